// Stand-in for Minecraft's net.minecraft.world.entity.PositionMoveRotation
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** A position, motion and facing, as a teleport carries them. */
public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
