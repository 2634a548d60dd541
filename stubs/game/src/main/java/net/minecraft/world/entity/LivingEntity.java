// Stand-in for Minecraft's LivingEntity (the game is not served by any registry).
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity that can hold items and swing its arm. */
public class LivingEntity extends Entity {
    public boolean swinging;
    public InteractionHand swingingArm;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.EMPTY;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    @Override
    public void tick() {
        super.tick();
        swinging = false;
    }
}
