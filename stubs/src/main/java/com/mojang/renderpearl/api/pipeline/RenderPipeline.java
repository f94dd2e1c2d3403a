// Stand-in for Mojang's com.mojang.renderpearl.api.pipeline.RenderPipeline
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

/** A GPU pipeline description, known by its location. */
public class RenderPipeline {
    private final Identifier location;

    public RenderPipeline(Identifier location) {
        this.location = location;
    }

    public Identifier getLocation() {
        return location;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder started from shared snippets; the stand-in's snippets carry nothing to copy. */
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    /** A reusable part of a pipeline description. */
    public record Snippet(Identifier location) {
    }

    /** Describes a pipeline step by step; only its location is kept by the stand-in. */
    public static final class Builder {
        private Identifier location;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            return this;
        }

        public Builder withShaderDefine(String define) {
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            return this;
        }

        public Builder withVertexBinding(int slot, com.mojang.blaze3d.vertex.VertexFormat format) {
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        /** A depth state, or none for a pipeline that neither tests nor writes depth. */
        public Builder withDepthStencilState(java.util.Optional<DepthStencilState> state) {
            return this;
        }

        public Builder withVertexBinding(int slot, com.mojang.renderpearl.api.vertex.VertexFormat format) {
            return this;
        }

        /** A copy, so variants can branch from a shared base. */
        public Builder copy() {
            Builder b = new Builder();
            b.location = location;
            return b;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location);
        }
    }
}
