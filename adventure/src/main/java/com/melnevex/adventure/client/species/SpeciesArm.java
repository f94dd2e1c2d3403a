/*
 * Draws the species model's arm during the first-person arm render event. It resolves the look
 * from the avatar render state, falling back to the local player. It then takes the shared cached
 * model from SpeciesLookClient.model, poses the requested arm and submits only that part with the
 * species texture.
 */
package com.melnevex.adventure.client.species;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesLook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/** First-person: renders the species model's relaxed arm part. */
public final class SpeciesArm {

    static void render(RenderArmEvent event) {
        // Our render data first, then the live entity fallback.
        AvatarRenderState avatar = event.getPlayerRenderState().avatarRenderState;
        // The avatar state can be absent, so a null state skips straight to the fallback. LOOK is
        // filled by the render-state modifier in SpeciesLookClient.
        SpeciesLook look = avatar == null ? null : avatar.getRenderData(SpeciesLookClient.LOOK);
        Minecraft mc = Minecraft.getInstance();
        if (look == null && mc.player != null) {
            // lookOf also applies the preview look, so a previewed species shows here even before
            // any render state carries it.
            look = SpeciesLookClient.lookOf(mc.player);
        }
        Species species = look == null ? null : look.speciesOrNull();
        // No resolvable species means this method draws nothing.
        if (species == null) {
            return;
        }
        // Without an avatar state, the wide model is used.
        boolean slim = avatar != null && avatar.skin.model() == PlayerModelType.SLIM;
        SpeciesModel model = SpeciesLookClient.model(species, look.coat(), slim);
        // Models with no arm parts, or not yet baked, are skipped.
        if (model == null || !model.hasArmParts()) {
            return;
        }
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        ModelPart arm = right ? model.rightArm : model.leftArm;
        // The model instance is shared with the third-person layer, so leftover animation
        // rotations are cleared before posing.
        arm.resetPose();
        arm.visible = true;
        // Mirrored tilt of 0.1 rad for the right arm and -0.1 rad for the left.
        arm.zRot = right ? 0.1F : -0.1F; // slight inward tilt, empty-hand relaxed
        model.showArmParts();
        event.getSubmitNodeCollector().order(1).submitModelPart(arm, event.getPoseStack(),
                RenderTypes.entityCutout(SpeciesParts.texture(species, look.coat())),
                event.getLightCoords(), OverlayTexture.NO_OVERLAY, null);
    }

    private SpeciesArm() {}
}
