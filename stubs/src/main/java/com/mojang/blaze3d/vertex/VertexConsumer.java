// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexConsumer
package com.mojang.blaze3d.vertex;

/** Takes vertices one attribute at a time. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setLight(int packedLight);
}
