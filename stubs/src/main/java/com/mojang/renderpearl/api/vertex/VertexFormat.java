// Stand-in for Mojang's com.mojang.renderpearl.api.vertex.VertexFormat
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

/** The attributes of a vertex for one vertex buffer slot, in order; the size is their sum. */
public record VertexFormat(List<String> attributes, int vertexSize) {
    public static Builder builder(int binding) {
        return new Builder();
    }

    /** Collects attributes in order. */
    public static final class Builder {
        private final List<String> names = new ArrayList<>();
        private int size;

        public Builder addAttribute(String name, GpuFormat format) {
            names.add(name);
            size += format.bytes();
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(List.copyOf(names), size);
        }
    }
}
