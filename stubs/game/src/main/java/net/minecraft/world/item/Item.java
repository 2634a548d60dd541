// Stand-in for Minecraft's Item (the game is not served by any registry).
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A kind of item. */
public class Item {
    private final int maxStackSize;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public Identifier getId() {
        return BuiltInRegistries.ITEM.getKey(this);
    }

    public String getDescriptionId() {
        return getId().toLanguageKey("item");
    }

    /** The translated name; without a translation, the id's words capitalised ("Oak Planks"). */
    public Component getName(ItemStack stack) {
        return Component.translatableWithFallback(getDescriptionId(), words(getId().getPath()));
    }

    public Component getName() {
        return getName(getDefaultInstance());
    }

    /** "oak_planks" becomes "Oak Planks". */
    public static String words(String path) {
        StringBuilder b = new StringBuilder();
        for (String w : path.split("_")) {
            if (w.isEmpty()) continue;
            if (!b.isEmpty()) b.append(' ');
            b.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return getId().toString();
    }

    /** Settings of an item: its stack size. */
    public static class Properties {
        private int maxStackSize = 64;

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }
    }
}
