// Stand-in for Minecraft's DeltaTracker (the game is not served by any registry).
package net.minecraft.client;

/** Time within the current tick for rendering; HUD elements get it, the stand-in's ignore it. */
public final class DeltaTracker {
}
