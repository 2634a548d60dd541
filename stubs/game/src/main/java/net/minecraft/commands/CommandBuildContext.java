// Stand-in for Minecraft's CommandBuildContext (the game is not served by any registry).
package net.minecraft.commands;

/** Handed to command registration; the stand-in's commands need nothing from it. */
public final class CommandBuildContext {
}
