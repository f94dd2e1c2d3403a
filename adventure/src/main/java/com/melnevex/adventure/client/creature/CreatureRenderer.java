/*
 * Draws one creature type. The constructor bakes an adult model and a baby model and adds collar
 * and glow layers only if those textures are present. extractRenderState copies the mob's pose,
 * swim, action, collar and glow data into a CreatureRenderState. submit then swaps in the baby or
 * adult model before the base renderer draws. setupRotations adds swim pitch and the hide offset,
 * and each layer reads its values from the same state.
 */
package com.melnevex.adventure.client.creature;

import com.melnevex.adventure.creature.Acting;
import com.melnevex.adventure.creature.Collared;
import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.CreatureAction;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

/**
 * Renders any {@link Creature}. The model is chosen by the entity's life stage each frame;
 * collar and glow layers are added when their textures exist.
 */
public class CreatureRenderer<T extends Mob> extends MobRenderer<T, CreatureRenderState, CreatureModel> {
    private final CreatureModel adultModel;
    private final CreatureModel babyModel;
    private final Identifier texture;
    private final boolean swimmer;
    private final boolean pulsing;

    /**
     * The shadow radius is 0.6 times the entity type's width. For example, a width of 1.0 gives a
     * shadow of 0.6.
     */
    public CreatureRenderer(EntityRendererProvider.Context context, Creature<T> creature,
                            Function<ModelPart, CreatureModel> models) {
        super(context,
                models.apply(context.bakeLayer(CreatureLayers.adult(creature))),
                creature.type().getWidth() * 0.6f);
        // The base class stores the adult model in this.model. It is kept here because submit
        // overwrites this.model on every frame.
        this.adultModel = (CreatureModel) this.model;
        this.babyModel = models.apply(context.bakeLayer(CreatureLayers.baby(creature)));
        this.swimmer = creature.movement().swims();
        this.pulsing = creature.glow() == Creature.Glow.PULSE;

        // Textures follow textures/entity/<id>/<id><suffix>.png. For example, gazelle with
        // "_collar" becomes textures/entity/gazelle/gazelle_collar.png.
        String id = creature.id();
        this.texture = texture(id, "");
        Identifier collar = texture(id, "_collar");
        Identifier glow = texture(id, "_glow");

        // When a creature has no collar texture, no CollarLayer is added and its collar models are
        // never baked.
        if (context.getResourceManager().getResource(collar).isPresent()) {
            addLayer(new CollarLayer(this, collar,
                    models.apply(context.bakeLayer(CreatureLayers.adultCollar(creature))),
                    models.apply(context.bakeLayer(CreatureLayers.babyCollar(creature)))));
        }
        if (context.getResourceManager().getResource(glow).isPresent()) {
            RenderType lit = RenderTypes.eyes(glow);
            // The pulsing layer submits the glow model itself, with state.glow as the alpha of a
            // white tint. The non-pulsing branch uses a plain EyesLayer at constant strength.
            if (this.pulsing) {
                addLayer(new RenderLayer<>(this) {
                    @Override
                    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
                                       CreatureRenderState state, float yRot, float xRot) {
                        collector.order(1).submitModel(getParentModel(), state, poseStack, lit, lightCoords,
                                OverlayTexture.NO_OVERLAY, ARGB.color(state.glow, 0xFFFFFF),
                                null, state.outlineColor);
                    }
                });
            } else {
                addLayer(new EyesLayer<>(this) {
                    @Override
                    public RenderType renderType() {
                        return lit;
                    }
                });
            }
        }
    }

    /** Glow 0.35–1.0 on an 80-tick sine, desynchronised by id so a herd does not pulse in unison. */
    static float pulse(float ticks, int id, boolean hurt) {
        // A hurt creature glows at full strength, which overrides the pulse.
        if (hurt) {
            return 1;
        }
        // ticks·2π/80 gives an 80-tick period. At ticks 0 and id 0 the sine is 0, so the glow is
        // 0.35 + 0.65·0.5 = 0.675. The peak is 1.0 when the sine is 1, and the low is 0.35 when it
        // is -1.
        return 0.35f + 0.65f * (0.5f + 0.5f * Mth.sin(ticks * Mth.TWO_PI / 80f + id * 1.7f));
    }

    private static Identifier texture(String id, String layer) {
        return Identifier.fromNamespaceAndPath(
                com.melnevex.adventure.MelneVexAdventure.MOD_ID,
                "textures/entity/" + id + "/" + id + layer + ".png");
    }

    @Override
    public void submit(CreatureRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // Because one renderer serves every entity of the type, the model is reassigned before
        // each super.submit so that babies and adults don't share the last one drawn.
        this.model = state.isBaby ? babyModel : adultModel;
        super.submit(state, poseStack, collector, camera);
    }

    @Override
    public Identifier getTextureLocation(CreatureRenderState state) {
        return texture;
    }

    @Override
    public CreatureRenderState createRenderState() {
        return new CreatureRenderState();
    }

    @Override
    public void extractRenderState(T mob, CreatureRenderState state, float partialTicks) {
        super.extractRenderState(mob, state, partialTicks);
        state.isSitting = mob instanceof TamableAnimal pet && pet.isInSittingPose();
        state.isCrouching = mob.isCrouching();
        state.isSprinting = mob.isSprinting();
        // A creature counts as airborne only when it is not sitting, not on the ground, not in
        // water and not riding something.
        state.airborne = !state.isSitting && !mob.onGround() && !mob.isInWater() && !mob.isPassenger();
        state.isAggressive = mob.isAggressive();
        state.attackTime = mob.getSwingAnimation(partialTicks);
        state.collarColor = mob instanceof Collared collared ? collared.collarColor() : null;
        state.action = mob instanceof Acting acting ? acting.action() : CreatureAction.NONE;
        state.swimming = swimmer && mob.isInWater();
        // Non-swimmers and swimmers out of water get a pitch of 0, which setupRotations treats as
        // "no swim rotation".
        state.swimPitch = state.swimming ? mob.getXRot(partialTicks) : 0f;
        // tickCount plus partialTicks keeps the pulse smooth between ticks, and the entity id sets
        // the phase offset.
        state.glow = pulsing ? pulse(mob.tickCount + partialTicks, mob.getId(), mob.hurtTime > 0) : 1f;
    }

    /** Swimmers pitch around their middle with the swim angle; hiding creatures sink into the ground. */
    @Override
    protected void setupRotations(CreatureRenderState state, PoseStack poseStack, float bodyRot, float entityScale) {
        super.setupRotations(state, poseStack, bodyRot, entityScale);
        if (state.swimPitch != 0) {
            // The render translates up half the bounding-box height, rotates, then translates
            // back, so the pivot is the body's middle. A height of 1.0 pivots at 0.5.
            float half = state.boundingBoxHeight / 2f;
            poseStack.translate(0, half, 0);
            poseStack.rotateDegrees(Axis.XP, -state.swimPitch);
            poseStack.translate(0, -half, 0);
        }
        if (state.action == CreatureAction.HIDE) {
            // Hiding sinks the model by 80% of its height. For example, a height of 1.5 drops it
            // by 1.2.
            poseStack.translate(0, -state.boundingBoxHeight * 0.8f, 0);
        }
    }

    private static final class CollarLayer extends RenderLayer<CreatureRenderState, CreatureModel> {
        private final Identifier texture;
        private final CreatureModel adult;
        private final CreatureModel baby;

        CollarLayer(RenderLayerParent<CreatureRenderState, CreatureModel> parent, Identifier texture,
                    CreatureModel adult, CreatureModel baby) {
            super(parent);
            this.texture = texture;
            this.adult = adult;
            this.baby = baby;
        }

        @Override
        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
                           CreatureRenderState state, float yRot, float xRot) {
            // A null colour means the mob isn't Collared or has no collar, so nothing is drawn.
            if (state.collarColor == null) {
                return;
            }
            // The baby or adult collar model is picked the same way as the body model and tinted
            // with the dye's diffuse colour.
            coloredCutoutModelCopyLayerRender(state.isBaby ? baby : adult, texture, poseStack, collector,
                    lightCoords, state, state.collarColor.getTextureDiffuseColor(), 1);
        }
    }
}
