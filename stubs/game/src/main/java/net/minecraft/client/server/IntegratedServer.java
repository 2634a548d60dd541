// Stand-in for Minecraft's IntegratedServer (the game is not served by any registry).
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;

/** A single-player world's server; the stand-in always plays multiplayer, so none runs. */
public final class IntegratedServer {
    private final Path worldPath;

    public IntegratedServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id());
    }
}
