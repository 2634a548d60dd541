// The server's own copy of the world in the stand-in game (no real server exists).
package standin.server;

import net.minecraft.world.level.Level;

/** The authoritative world: the same flat ground as the client's, changed only by the server. */
public final class ServerWorld extends Level {
    ServerWorld() {
        super(Level.OVERWORLD);
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    void tickTime() {
        gameTime++;
    }
}
