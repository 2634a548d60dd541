// Stand-in for Brigadier's LiteralCommandNode (the game is not served by any registry).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;

/** One word of a command, with the command run when input ends here and the words that may follow. */
public final class LiteralCommandNode<S> {
    private final String literal;
    private Command<S> command;
    private final Map<String, LiteralCommandNode<S>> children = new LinkedHashMap<>();

    public LiteralCommandNode(String literal, Command<S> command) {
        this.literal = literal;
        this.command = command;
    }

    public Command<S> getCommand() {
        return command;
    }

    public LiteralCommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds a child, merging it into an existing child of the same word. */
    public void addChild(LiteralCommandNode<S> node) {
        LiteralCommandNode<S> existing = children.get(node.literal);
        if (existing == null) {
            children.put(node.literal, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (LiteralCommandNode<S> child : node.children.values()) existing.addChild(child);
    }
}
