/*
 * Render layer added to player and mannequin renderers that submits the species model over the
 * avatar. It reads the look only from the render state, with no entity fallback. It uses the fixed
 * slim flag to pick the wide or slim cached model and draws it with the species and coat texture.
 */
package com.melnevex.adventure.client.species;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesLook;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/** Draws the species model over the vanilla parts. */
public final class SpeciesLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Fixed per renderer: one layer is built per skin type, with true for the slim skin.
     */
    private final boolean slim;

    public SpeciesLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer, boolean slim) {
        super(renderer);
        this.slim = slim;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords,
                       AvatarRenderState state, float yRot, float xRot) {
        // Invisible avatars get no species model at all.
        if (state.isInvisible) {
            return;
        }
        SpeciesLook look = state.getRenderData(SpeciesLookClient.LOOK);
        Species species = look == null ? null : look.speciesOrNull();
        if (species == null) {
            return;
        }
        SpeciesModel model = SpeciesLookClient.model(species, look.coat(), slim);
        // Null until the models have been baked in the AddLayers event.
        if (model == null) {
            return;
        }
        // The white tint leaves texture colours unchanged. The overlay coords from the state carry
        // the hurt and death tint, and the outline colour follows the state's glow outline.
        submitNodeCollector.submitModel(model, state, poseStack,
                RenderTypes.entityCutout(SpeciesParts.texture(species, look.coat())),
                lightCoords, LivingEntityRenderer.getOverlayCoords(state, 0.0F),
                0xFFFFFFFF, null, state.outlineColor);
    }
}
