// Stand-in for Mojang's com.mojang.renderpearl.api.pipeline.BindGroupLayout
package com.mojang.renderpearl.api.pipeline;

/** A named set of uniforms a pipeline binds. */
public record BindGroupLayout(String name) {
    public static Builder builder() {
        return new Builder();
    }

    /** Collects the uniforms of a layout; the layout is named after them. */
    public static final class Builder {
        private final java.util.List<String> names = new java.util.ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            names.add(name);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(String.join("+", names));
        }
    }
}
