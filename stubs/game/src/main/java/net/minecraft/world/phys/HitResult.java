// Stand-in for Minecraft's HitResult (the game is not served by any registry).
package net.minecraft.world.phys;

/** What the player looks at: a block, an entity, or nothing (MISS). */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    /** The kind of a hit. */
    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
