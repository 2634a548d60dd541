// Stand-in for Minecraft's Mob (the game is not served by any registry).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A living entity with a mind of its own (animals and monsters). They stand still here. */
public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
