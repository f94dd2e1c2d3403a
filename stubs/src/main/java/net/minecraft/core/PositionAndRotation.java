// Stand-in for Minecraft's net.minecraft.core.PositionAndRotation
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** A place and the way something there faces. */
public record PositionAndRotation(Vec3 position, float yRot, float xRot) {
}
