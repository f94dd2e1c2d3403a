// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.EntityCapability
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/** A typed way to ask an entity for something. */
public final class EntityCapability<T, C extends @Nullable Object> {
    private static final Map<Identifier, EntityCapability<?, ?>> ALL = new ConcurrentHashMap<>();

    /**
     * One provider per entity type here, the last registered winning; NeoForge keeps them all and
     * asks each in turn.
     */
    final Map<EntityType<?>, ICapabilityProvider<Entity, C, T>> byType = new ConcurrentHashMap<>();

    private EntityCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
    }

    @SuppressWarnings("unchecked")
    public static <T, C extends @Nullable Object> EntityCapability<T, C> create(Identifier name, Class<T> typeClass,
                                                                                Class<C> contextClass) {
        return (EntityCapability<T, C>) ALL.computeIfAbsent(name, n -> new EntityCapability<>(n, typeClass, contextClass));
    }

    public static <T> EntityCapability<T, @Nullable Direction> createSided(Identifier name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> EntityCapability<T, @Nullable Void> createVoid(Identifier name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

}
