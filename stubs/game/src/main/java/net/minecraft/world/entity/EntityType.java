// Stand-in for Minecraft's EntityType (the game is not served by any registry).
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** A kind of entity: its size and how to make one. */
public final class EntityType<T extends Entity> {
    public static final EntityType<Animal> PIG = register("pig", Animal::new, 0.9f, 0.9f);
    public static final EntityType<Animal> COW = register("cow", Animal::new, 0.9f, 1.4f);
    public static final EntityType<Animal> SHEEP = register("sheep", Animal::new, 0.9f, 1.3f);
    public static final EntityType<Animal> CHICKEN = register("chicken", Animal::new, 0.4f, 0.7f);
    public static final EntityType<Animal> RABBIT = register("rabbit", Animal::new, 0.4f, 0.5f);
    public static final EntityType<Mob> ZOMBIE = register("zombie", Mob::new, 0.6f, 1.95f);
    public static final EntityType<Mob> SKELETON = register("skeleton", Mob::new, 0.6f, 1.99f);
    public static final EntityType<Mob> CREEPER = register("creeper", Mob::new, 0.6f, 1.7f);
    public static final EntityType<Mob> SPIDER = register("spider", Mob::new, 1.4f, 0.9f);
    public static final EntityType<Player> PLAYER = register("player", null, 0.6f, 1.8f);

    private final Factory<T> factory;
    private final float width;
    private final float height;

    private EntityType(Factory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String id, Factory<T> factory, float width, float height) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), new EntityType<>(factory, width, height));
    }

    /** Loads this class, which registers every entity type. */
    public static void bootstrap() {
    }

    /** A new entity of this type, not yet in the level; null for types that cannot be made so. */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public Identifier getId() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(this);
    }

    public String getDescriptionId() {
        return getId().toLanguageKey("entity");
    }

    /** The translated name; without a translation, the id's words capitalised. */
    public Component getDescription() {
        return Component.translatableWithFallback(getDescriptionId(), Item.words(getId().getPath()));
    }

    @Override
    public String toString() {
        return getId().toString();
    }

    /** Makes an entity of a type in a level. */
    public interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
