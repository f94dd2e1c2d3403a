// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexSorting
package com.mojang.blaze3d.vertex;

/** The order translucent quads are drawn in: the quad indices sorted by their centres. */
public interface VertexSorting {
}
