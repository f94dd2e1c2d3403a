// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexConsumer
package com.mojang.blaze3d.vertex;

/** Takes vertices one attribute at a time. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setLight(int packedLight);

    /** A vertex at (x, y, z) moved by the pose. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f at = pose.pose().transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(at.x(), at.y(), at.z());
    }

    default VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return setColor((alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255);
    }

    /** The overlay (hurt tint, crumbling) coordinates; the stand-in keeps none. */
    default VertexConsumer setOverlay(int packedOverlay) {
        return this;
    }

    /** The vertex normal, turned by the pose; the stand-in keeps none. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }
}
