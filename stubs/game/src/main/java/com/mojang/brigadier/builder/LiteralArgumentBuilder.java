// Stand-in for Brigadier's LiteralArgumentBuilder (the game is not served by any registry).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;

/** Builds a literal command node: a word, what it runs, and the words that may follow it. */
public final class LiteralArgumentBuilder<S> {
    private final String literal;
    private Command<S> command;
    private final List<LiteralArgumentBuilder<S>> arguments = new ArrayList<>();

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> argument) {
        arguments.add(argument);
        return this;
    }

    public String getLiteral() {
        return literal;
    }

    public LiteralCommandNode<S> build() {
        LiteralCommandNode<S> node = new LiteralCommandNode<>(literal, command);
        for (LiteralArgumentBuilder<S> argument : arguments) node.addChild(argument.build());
        return node;
    }
}
