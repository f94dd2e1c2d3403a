// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexSorting
package com.mojang.blaze3d.vertex;

import org.joml.Vector3fc;

/** The order translucent quads are drawn in: the quad indices sorted by their centres. */
@FunctionalInterface
public interface VertexSorting {
    int[] sort(Vector3fc[] centres);
}
