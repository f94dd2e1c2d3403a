// Stand-in for Minecraft's net.minecraft.client.model.geom.PartPose
package net.minecraft.client.model.geom;

/** A part's offset, rotation (radians) and scale relative to its parent. */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot,
                       float xScale, float yScale, float zScale) {
    public static final PartPose ZERO = offsetAndRotation(0, 0, 0, 0, 0, 0);

    public static PartPose offset(float x, float y, float z) {
        return offsetAndRotation(x, y, z, 0, 0, 0);
    }

    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot, 1.0F, 1.0F, 1.0F);
    }

    public PartPose scaled(float factor) {
        return new PartPose(x * factor, y * factor, z * factor, xRot, yRot, zRot,
                xScale * factor, yScale * factor, zScale * factor);
    }
}
