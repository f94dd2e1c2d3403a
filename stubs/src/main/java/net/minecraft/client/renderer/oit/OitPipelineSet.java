// Stand-in for Minecraft's net.minecraft.client.renderer.oit.OitPipelineSet
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** One pipeline per OIT stage, made from a shared base. */
public record OitPipelineSet(RenderPipeline depthBoundsPipeline, RenderPipeline transmittancePipeline,
                             RenderPipeline accumulatePipeline) {

    public static Builder builder(Identifier id, RenderPipeline.Builder base) {
        return new Builder(id, base);
    }

    public RenderPipeline getPipeline(OitStage stage) {
        return switch (stage) {
            case DEPTH_BOUNDS -> depthBoundsPipeline;
            case TRANSMITTANCE -> transmittancePipeline;
            case ACCUMULATE -> accumulatePipeline;
        };
    }

    public static final class Builder {
        private final Identifier id;
        private final RenderPipeline.Builder base;

        private Builder(Identifier id, RenderPipeline.Builder base) {
            this.id = id;
            this.base = base;
        }

        public OitPipelineSet build() {
            return new OitPipelineSet(stage("depth_bounds"), stage("transmittance"), stage("accumulate"));
        }

        private RenderPipeline stage(String name) {
            return base.copy().withLocation(id.withSuffix("/" + name)).build();
        }
    }
}
