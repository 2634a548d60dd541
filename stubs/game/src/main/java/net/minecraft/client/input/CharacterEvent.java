// Stand-in for Minecraft's CharacterEvent (the game is not served by any registry).
package net.minecraft.client.input;

/** A typed character (a Unicode code point). */
public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
