// Stand-in for Minecraft's net.minecraft.world.level.entity.LevelEntityGetter
package net.minecraft.world.level.entity;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** Looks up a level's entities by id, by UUID, or by the box they touch. */
public interface LevelEntityGetter<T> {
    @Nullable T get(int id);

    @Nullable T get(UUID id);

    Iterable<T> getAll();

    /** Hands every entity touching the box to the action. */
    void get(AABB area, Consumer<T> action);
}
