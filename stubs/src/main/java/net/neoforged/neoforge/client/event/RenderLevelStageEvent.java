// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent
package net.neoforged.neoforge.client.event;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4fc;

/** Fired at the stages of drawing a level, with the pass to draw into. */
public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final LevelRenderState levelRenderState;
    private final RenderPass renderPass;
    private final Matrix4fc modelViewMatrix;

    protected RenderLevelStageEvent(LevelRenderer levelRenderer, LevelRenderState levelRenderState,
                                    RenderPass renderPass, Matrix4fc modelViewMatrix) {
        this.levelRenderer = levelRenderer;
        this.levelRenderState = levelRenderState;
        this.renderPass = renderPass;
        this.modelViewMatrix = modelViewMatrix;
    }

    public LevelRenderer getLevelRenderer() {
        return levelRenderer;
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }

    public RenderPass getRenderPass() {
        return renderPass;
    }

    public Matrix4fc getModelViewMatrix() {
        return modelViewMatrix;
    }

    /** After the opaque features are drawn. */
    public static class AfterOpaqueFeatures extends RenderLevelStageEvent {
        public AfterOpaqueFeatures(LevelRenderer renderer, LevelRenderState state, RenderPass pass, Matrix4fc modelView) {
            super(renderer, state, pass, modelView);
        }
    }

    /** After the opaque clouds are drawn. */
    public static class AfterCloudsOpaque extends RenderLevelStageEvent {
        public AfterCloudsOpaque(LevelRenderer renderer, LevelRenderState state, RenderPass pass, Matrix4fc modelView) {
            super(renderer, state, pass, modelView);
        }
    }

    /** After one OIT stage of the clouds. */
    public static class AfterCloudsOitStage extends RenderLevelStageEvent {
        private final OitStage oitStage;

        public AfterCloudsOitStage(LevelRenderer renderer, LevelRenderState state, RenderPass pass, Matrix4fc modelView,
                                   OitStage oitStage) {
            super(renderer, state, pass, modelView);
            this.oitStage = oitStage;
        }

        public OitStage getOitStage() {
            return oitStage;
        }
    }

    /** After the opaque blocks are drawn. */
    public static class AfterOpaqueBlocks extends RenderLevelStageEvent {
        public AfterOpaqueBlocks(LevelRenderer renderer, LevelRenderState state, RenderPass pass, Matrix4fc modelView) {
            super(renderer, state, pass, modelView);
        }
    }

    /** After one OIT stage of the tripwire and other translucent blocks. */
    public static class AfterTripwireBlocks extends RenderLevelStageEvent {
        private final OitStage oitStage;

        public AfterTripwireBlocks(LevelRenderer renderer, LevelRenderState state, RenderPass pass, Matrix4fc modelView,
                                   OitStage oitStage) {
            super(renderer, state, pass, modelView);
            this.oitStage = oitStage;
        }

        public OitStage getOitStage() {
            return oitStage;
        }
    }
}
