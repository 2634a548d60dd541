// Stand-in for Minecraft's KeyMapping (the game is not served by any registry).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** A named action bound to a key: counts clicks until consumed and knows whether it is held. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key key;
    private final Category category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** True once per click made since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A key press: every mapping bound to the key gets a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : all()) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    /** A key going down or up: every mapping bound to the key follows it. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : all()) {
            if (mapping.key == key) mapping.down = down;
        }
    }

    public static KeyMapping byName(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    public static Collection<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL.values());
        }
    }

    /** A group of key mappings in the controls list; each id may be registered once. */
    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();
        public static final Category MOVEMENT = register(Identifier.withDefaultNamespace("movement"));

        public static Category register(Identifier id) {
            synchronized (CATEGORIES) {
                for (Category category : CATEGORIES) {
                    if (category.id.equals(id)) throw new IllegalArgumentException("Category already registered: " + id);
                }
                Category category = new Category(id);
                CATEGORIES.add(category);
                return category;
            }
        }
    }
}
