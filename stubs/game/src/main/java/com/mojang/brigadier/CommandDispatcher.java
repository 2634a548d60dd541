// Stand-in for Brigadier's CommandDispatcher (the game is not served by any registry).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

/** Holds the registered command trees and runs input such as "bg mark" against them. */
public final class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return root.getChild(command.getLiteral());
    }

    /** Follows the words of the input through the tree and runs the command where they end. */
    public int execute(String input, S source) throws CommandSyntaxException {
        LiteralCommandNode<S> node = root;
        String[] words = input.trim().split("\\s+");
        for (String word : words) {
            LiteralCommandNode<S> next = node.getChild(word);
            if (next == null) {
                throw new CommandSyntaxException(node == root ? "Unknown command: " + word
                        : "Incorrect argument for command: " + word);
            }
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input.trim());
        return node.getCommand().run(new CommandContext<>());
    }
}
