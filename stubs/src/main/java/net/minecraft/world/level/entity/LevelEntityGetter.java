// Stand-in for Minecraft's net.minecraft.world.level.entity.LevelEntityGetter
package net.minecraft.world.level.entity;

import java.util.function.Consumer;

import net.minecraft.world.phys.AABB;

/** Looks up a level's entities: all of them, or those touching a box. */
public interface LevelEntityGetter<T> {
    Iterable<T> getAll();

    /** Hands every entity touching the box to the action. */
    void get(AABB area, Consumer<T> action);
}
