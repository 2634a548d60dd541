// Stand-in for Brigadier's CommandContext (the game is not served by any registry).
package com.mojang.brigadier.context;

/** One run of a command, from a source; the commands here read nothing from it. */
public final class CommandContext<S> {
}
