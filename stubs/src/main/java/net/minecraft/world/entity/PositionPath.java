// Stand-in for Minecraft's net.minecraft.world.entity.PositionPath
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Where a position update says an entity moves to. */
public record PositionPath(Vec3 endPosition) {
}
