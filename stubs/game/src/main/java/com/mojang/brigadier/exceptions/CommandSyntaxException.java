// Stand-in for Brigadier's CommandSyntaxException (the game is not served by any registry).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
