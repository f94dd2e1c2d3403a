// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat
package com.mojang.blaze3d.vertex;

/** The layout of a vertex, by name and size in bytes. */
public record VertexFormat(String name, int vertexSize) {
    public int getVertexSize() {
        return vertexSize;
    }

    /** A format built attribute by attribute, for vertex buffer slot {@code binding}. */
    public static Builder builder(int binding) {
        return new Builder();
    }

    /** Collects attributes in order; the vertex size is the sum of their sizes. */
    public static final class Builder {
        private final java.util.List<String> names = new java.util.ArrayList<>();
        private int size;

        public Builder addAttribute(String name, com.mojang.renderpearl.api.GpuFormat format) {
            names.add(name);
            size += format.bytes();
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(String.join("_", names).toLowerCase(java.util.Locale.ROOT), size);
        }
    }
}
