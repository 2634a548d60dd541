// Stand-in for Minecraft's ResourceKey (the game is not served by any registry).
package net.minecraft.resources;

/** A typed key: the registry it belongs to and the id inside it, e.g. a dimension. */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(Identifier registry, Identifier id) {
        return new ResourceKey<>(registry, id);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + identifier + "]";
    }
}
