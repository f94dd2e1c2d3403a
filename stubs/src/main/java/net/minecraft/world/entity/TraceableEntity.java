// Stand-in for Minecraft's net.minecraft.world.entity.TraceableEntity
package net.minecraft.world.entity;

import org.jspecify.annotations.Nullable;

/** An entity someone else set going: an arrow, a fang, a thrown potion. */
public interface TraceableEntity {
    @Nullable Entity getOwner();
}
