// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat
package com.mojang.blaze3d.vertex;

/** The layout of a vertex, by name and size in bytes. */
public record VertexFormat(String name, int vertexSize) {
    public int getVertexSize() {
        return vertexSize;
    }

}
