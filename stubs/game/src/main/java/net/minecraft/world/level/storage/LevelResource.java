// Stand-in for Minecraft's LevelResource (the game is not served by any registry).
package net.minecraft.world.level.storage;

/** A path inside a world save folder; ROOT is the folder itself. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");

    public String getId() {
        return id;
    }
}
