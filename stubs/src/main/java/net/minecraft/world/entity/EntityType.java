// Stand-in for Minecraft's net.minecraft.world.entity.EntityType
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;

/** A kind of entity and how to make one. */
public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>((type, level) -> null);

    static {
        // The game's types are registered with the first use of any type.
        EntityTypes.load();
    }

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    public EntityType(EntityFactory<T> factory) {
        this(factory, 0.6F, 1.8F);
    }

    /** A kind of entity of the given size. */
    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.dimensions = EntityDimensions.scalable(width, height);
    }

    /** A kind of entity of the given spawn group and size. */
    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this(factory, width, height);
        this.category = category;
    }

    /** The type's entry in the entity type registry. */
    public net.minecraft.core.Holder<EntityType<?>> builtInRegistryHolder() {
        return net.minecraft.core.registries.BuiltInRegistries.forKey(net.minecraft.core.registries.Registries.ENTITY_TYPE).wrapAsHolder(this);
    }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public T create(Level level) {
        // Always calls the factory; Minecraft returns null instead when the type's feature flags
        // are not enabled in the level.
        return factory.create(this, level);
    }

    private MobCategory category = MobCategory.MISC;
    private boolean fireImmune;
    private int clientTrackingRange = 5;

    public MobCategory getCategory() { return category; }
    public int clientTrackingRange() { return clientTrackingRange; }

    private int updateInterval = 3;

    /** How many ticks apart the server sends the entity's position to clients. */
    public int updateInterval() { return updateInterval; }

    /** How a mod describes a new entity type: its factory, category, size and flags. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private float eyeHeight = -1.0F;
        private boolean fireImmune;
        private boolean notInPeaceful;
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> notInPeaceful() {
            this.notInPeaceful = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        private int updateInterval = 3;

        /** How many ticks apart the server sends the entity's position to clients. */
        public Builder<T> updateInterval(int ticks) {
            this.updateInterval = ticks;
            return this;
        }

        public EntityType<T> build(net.minecraft.resources.ResourceKey<EntityType<?>> key) {
            // The key, the eye height and notInPeaceful are dropped here; in Minecraft the built
            // type takes its eye height from the builder and its description id and loot table
            // from the key.
            EntityType<T> type = new EntityType<>(factory, width, height);
            type.category = category;
            type.fireImmune = fireImmune;
            type.clientTrackingRange = clientTrackingRange;
            type.updateInterval = updateInterval;
            return type;
        }
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** Makes one, for the given reason; the reason does not change what is made here. */
    public T create(Level level, EntitySpawnReason reason) { return create(level); }

    /** Whether this type is in {@code tag}, as the entity type registry's tags bind it. */
    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.forKey(Registries.ENTITY_TYPE).isInTag(tag, this);
    }

    /** The key of the type's own loot table, entities/<id>; empty for an unregistered type. */
    public java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> getDefaultLootTable() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? java.util.Optional.empty() : java.util.Optional.of(net.minecraft.resources.ResourceKey.create(
                Registries.LOOT_TABLE, id.withPrefix("entities/")));
    }

    /** The type's display name, from its registry id. */
    public Component getDescription() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return Component.translatable(id == null ? "entity.unregistered" : id.toLanguageKey("entity"));
    }

    /** Makes an entity of {@code type} and loads it from {@code input}, as a chunk load does. */
    public static java.util.Optional<Entity> create(EntityType<?> type, net.minecraft.world.level.storage.ValueInput input,
                                                    Level level, EntitySpawnReason reason) {
        Entity entity = type.create(level, reason);
        if (entity == null) return java.util.Optional.empty();
        entity.load(input);
        return java.util.Optional.of(entity);
    }

    /** The key of the type's name in the language files, such as {@code entity.minecraft.zombie}. */
    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : id.toLanguageKey("entity");
    }
}
