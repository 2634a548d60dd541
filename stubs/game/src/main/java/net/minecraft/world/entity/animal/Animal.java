// Stand-in for Minecraft's Animal (the game is not served by any registry).
package net.minecraft.world.entity.animal;

import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * An animal that can be bred: fed its food while adult and not waiting, it is in love for 600
 * ticks; two of a kind in love near each other make a baby, which grows up in 24000 ticks. Each
 * parent then waits 6000 ticks before it can breed again. The server runs aiStep.
 */
public class Animal extends Mob {
    public static final int BABY_AGE = -24000;
    public static final int PARENT_AGE = 6000;
    public static final int LOVE_TICKS = 600;

    private int age;
    private int inLove;

    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** The items this kind eats. */
    public static Set<Item> foodOf(EntityType<?> type) {
        if (type == EntityType.COW || type == EntityType.SHEEP) return Set.of(Items.WHEAT);
        if (type == EntityType.PIG) return Set.of(Items.CARROT, Items.POTATO, Items.BEETROOT);
        if (type == EntityType.CHICKEN) {
            return Set.of(Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS);
        }
        if (type == EntityType.RABBIT) return Set.of(Items.CARROT, Items.GOLDEN_CARROT, Items.DANDELION);
        return Set.of();
    }

    public boolean isFood(ItemStack stack) {
        return !stack.isEmpty() && foodOf(getType()).contains(stack.getItem());
    }

    /** Negative while a baby, positive while waiting after breeding, 0 when ready. */
    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isBaby() {
        return age < 0;
    }

    public void setBaby(boolean baby) {
        age = baby ? BABY_AGE : 0;
    }

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    public boolean canBreed() {
        return age == 0 && !isBaby();
    }

    public void setInLove() {
        inLove = LOVE_TICKS;
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public void resetLove() {
        inLove = 0;
    }

    /** Ageing and love countdown, one tick. */
    public void aiStep() {
        if (age < 0) age++;
        else if (age > 0) age--;
        if (inLove > 0) inLove--;
    }

    @Override
    public float getBbWidth() {
        return isBaby() ? super.getBbWidth() / 2 : super.getBbWidth();
    }

    @Override
    public float getBbHeight() {
        return isBaby() ? super.getBbHeight() / 2 : super.getBbHeight();
    }
}
