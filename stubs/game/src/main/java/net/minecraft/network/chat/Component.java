// Stand-in for Minecraft's Component (the game is not served by any registry).
package net.minecraft.network.chat;

/** A text shown to the player: literal, or translated when read. */
public interface Component {
    /** The text as it reads now, translations resolved with their arguments. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** Resolved from the mods' lang files; a missing key shows the key. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    /** Like translatable, but a missing key shows the fallback. */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }
}
