// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.jspecify.annotations.Nullable;

/** Where renderers hand over what to draw this frame; the stand-in draws nothing. */
public interface SubmitNodeCollector {
    /** The collector for a later (higher) draw order. */
    default SubmitNodeCollector order(int order) {
        // This stub ignores the order and returns the same collector. The game hands back a
        // separate collector for each order.
        return this;
    }

    default <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light,
                                 int overlay, int color, @Nullable TextureAtlasSprite sprite, int outlineColor) {
    }

    /** Hand-built geometry, drawn by {@code renderer} into a buffer of the render type. */
    default void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
    }

    /** Writes vertices for {@link #submitCustomGeometry}. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer buffer);
    }

    default void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay,
                                 @Nullable TextureAtlasSprite sprite) {
    }
}
