// Stand-in for Minecraft's net.minecraft.world.entity.EntityReference
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** An entity known by UUID, resolved in a level when needed. */
public final class EntityReference<E extends Entity> {
    private final UUID uuid;

    private EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <E extends Entity> EntityReference<E> of(E entity) {
        return new EntityReference<>(entity.getUUID());
    }

    public static <E extends Entity> EntityReference<E> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public UUID getUUID() { return uuid; }

    public boolean matches(Entity entity) {
        return entity != null && uuid.equals(entity.getUUID());
    }

    /** The live entity in {@code level} with this UUID, if it is of {@code type}. */
    public @Nullable E getEntity(Level level, Class<? extends E> type) {
        for (Entity entity : level.entities()) {
            if (uuid.equals(entity.getUUID()) && type.isInstance(entity)) return type.cast(entity);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityReference<?> other && other.uuid.equals(uuid);
    }

    @Override
    public int hashCode() { return uuid.hashCode(); }
}
