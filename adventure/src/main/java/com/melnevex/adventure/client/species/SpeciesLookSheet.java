package com.melnevex.adventure.client.species;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.kit.DeerMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The species look-sheet: a grid of avatar render-states, each posed in a named
 * situation and drawn from a fixed angle.
 */
final class SpeciesLookSheet extends Screen {

    /**
     * Which set of figures the sheet shows.
     */
    enum View {
        FRONT, BACK, SIDE, HEADS, MOTION, COATS, RACK, HOOD, CONSTRUCT;

        /** The screenshot name for this view. */
        String shot() {
            // The FRONT view keeps the bare name, and every other view adds its lower-case name,
            // for example species_looks_coats.
            return this == FRONT ? "species_looks" : "species_looks_" + name().toLowerCase(Locale.ROOT);
        }
    }

    private enum Frame { WHOLE, LYING, HEAD }

    /** One figure: who they are, and the pose they're shot in. */
    private record Figure(String label, Species species, int coat, float bodyRot, boolean slim,
            Consumer<AvatarRenderState> setup, Frame frame) {
        /**
         * Figures built without a frame are drawn whole.
         */
        Figure(String label, Species s, int coat, float bodyRot, boolean slim, Consumer<AvatarRenderState> setup) {
            this(label, s, coat, bodyRot, slim, setup, Frame.WHOLE);
        }
    }

    private static final PlayerSkin WIDE = skin("wide", PlayerModelType.WIDE);
    private static final PlayerSkin SLIM = skin("slim", PlayerModelType.SLIM);
    /**
     * A setup that leaves the reset state unchanged.
     */
    private static final Consumer<AvatarRenderState> AS_IS = st -> {};

    private final List<Figure> figures = new ArrayList<>();
    private final int cols;

    SpeciesLookSheet(View view) {
        super(Component.literal("Species looks"));
        switch (view) {
            case FRONT -> {
                // Front: one of each species, the construct slim, and the raccoon
                // straight on.
                for (Species s : Species.VALUES) figures.add(new Figure(name(s), s, 0, 215f, false, AS_IS));
                figures.add(new Figure("construct, slim", Species.CONSTRUCT, 0, 215f, true, AS_IS));
                figures.add(new Figure("raccoon, front", Species.RACCOON, 0, 180f, false, AS_IS));
            }
            case BACK -> {
                for (Species s : Species.VALUES) figures.add(new Figure(name(s), s, 0, 35f, false, AS_IS));
                // Straight from behind: the slim construct and the bat.
                figures.add(new Figure("construct, slim", Species.CONSTRUCT, 0, 0f, true, AS_IS));
                figures.add(new Figure("bat, straight", Species.BAT, 0, 0f, false, AS_IS));
            }
            case SIDE -> {
                for (Species s : Species.VALUES) figures.add(new Figure(name(s), s, 0, 270f, false, AS_IS));
            }
            case HEADS -> {
                for (Species s : Species.VALUES) {
                    // The raccoon gets its own head angle of 190 degrees instead of 205.
                    figures.add(new Figure(name(s), s, 0, s == Species.RACCOON ? 190f : 205f, false, AS_IS, Frame.HEAD));
                }
            }
            case MOTION -> {
                Consumer<AvatarRenderState> walk = st -> { st.walkAnimationPos = 1.4f; st.walkAnimationSpeed = 0.9f; };
                Consumer<AvatarRenderState> crouch = st -> st.isCrouching = true;
                for (Species s : new Species[] {Species.HELLCAT, Species.ARCTIC_FOX, Species.RACCOON, Species.GOAT}) {
                    figures.add(new Figure(name(s) + ", walking", s, 0, 270f, false, walk));
                }
                // Crouching, for two species.
                figures.add(new Figure("bunny, crouching", Species.BUNNY, 0, 235f, false, crouch));
                figures.add(new Figure("hellcat, crouching", Species.HELLCAT, 0, 300f, false, crouch));
                // Bat gliding with wings open, in the lying frame.
                figures.add(new Figure("bat, gliding", Species.BAT, 0, 235f, false, st -> {
                    st.isFallFlying = true;
                    st.fallFlyingTimeInTicks = 30.0f;
                    st.setRenderData(SpeciesLookClient.WINGS_OPEN, true);
                }, Frame.LYING));
                // Wings open while standing.
                figures.add(new Figure("bat, wings open", Species.BAT, 0, 20f, false,
                        st -> st.setRenderData(SpeciesLookClient.WINGS_OPEN, true)));
                // Axolotl swimming, in the lying frame.
                figures.add(new Figure("axolotl, swimming", Species.AXOLOTL, 0, 250f, false,
                        st -> {
                            st.swimAmount = 1.0f;
                            st.isInWater = true;
                            st.isVisuallySwimming = true;
                            st.walkAnimationPos = 1.4f;
                            st.walkAnimationSpeed = 0.6f;
                        }, Frame.LYING));
            }
            case COATS -> {
                // Every coat of every species, one row per coat index.
                for (int coat = 0; coat < 4; coat++) {
                    for (Species s : Species.VALUES) {
                        // Species with fewer coats leave that slot out, so a coat row can be
                        // shorter than Species.COUNT and later rows shift left.
                        if (coat < s.coatCount()) figures.add(new Figure(name(s) + " " + coat, s, coat, 230f, false, AS_IS));
                    }
                }
                // Then every species in an iron helmet and chestplate.
                for (Species s : Species.VALUES) {
                    figures.add(new Figure("armoured", s, 0, 215f, false, st -> {
                        st.headEquipment = new ItemStack(Items.IRON_HELMET);
                        st.chestEquipment = new ItemStack(Items.IRON_CHESTPLATE);
                    }));
                }
            }
            case RACK -> {
                for (DeerMath.Rack rack : DeerMath.Rack.VALUES) {
                    figures.add(new Figure("deer, " + rack.name().toLowerCase(Locale.ROOT).replace('_', ' '),
                            Species.DEER, 0, 215f, false, st -> st.setRenderData(SpeciesLookClient.RACK, rack)));
                }
                // The other deer coats with a hard rack.
                for (int coat = 1; coat < Species.DEER.coatCount(); coat++) {
                    figures.add(new Figure("deer " + coat + ", rut", Species.DEER, coat, 200f, false,
                            st -> st.setRenderData(SpeciesLookClient.RACK, DeerMath.Rack.HARD)));
                }
                figures.add(new Figure("deer, running", Species.DEER, 0, 270f, false, st -> {
                    st.walkAnimationPos = 1.4f;
                    st.walkAnimationSpeed = 1.0f;
                    st.setRenderData(SpeciesLookClient.RACK, DeerMath.Rack.VELVET_3);
                }));
                // A hard rack under an iron helmet.
                figures.add(new Figure("deer, helmet", Species.DEER, 0, 215f, false, st -> {
                    st.headEquipment = new ItemStack(Items.IRON_HELMET);
                    st.setRenderData(SpeciesLookClient.RACK, DeerMath.Rack.HARD);
                }));
            }
            case HOOD -> {
                Consumer<AvatarRenderState> spread = st -> st.setRenderData(SpeciesLookClient.HOOD, 1.0f);
                // The folded hood next to the spread one.
                figures.add(new Figure("snake, hood folded", Species.SNAKE, 0, 215f, false, st -> {
                    st.setRenderData(SpeciesLookClient.HOOD, 0.0f);
                    st.setRenderData(SpeciesLookClient.TONGUE, 0.0f);
                }));
                figures.add(new Figure("snake, hood spread", Species.SNAKE, 0, 215f, false, spread));
                // The spread hood from behind.
                figures.add(new Figure("snake, spread, back", Species.SNAKE, 0, 35f, false, spread));
                figures.add(new Figure("snake, tongue", Species.SNAKE, 0, 205f, false, st -> {
                    st.setRenderData(SpeciesLookClient.HOOD, 0.0f);
                    st.setRenderData(SpeciesLookClient.TONGUE, 1.0f);
                }, Frame.HEAD));
                // The warning pose: hood and a tongue flick on one figure.
                figures.add(new Figure("snake, spread, tongue", Species.SNAKE, 0, 180f, false, st -> {
                    st.setRenderData(SpeciesLookClient.HOOD, 1.0f);
                    st.setRenderData(SpeciesLookClient.TONGUE, 1.0f);
                }, Frame.HEAD));
                // Coat 0 is already shown by the earlier figures, so this loop starts at coat 1.
                for (int coat = 1; coat < Species.SNAKE.coatCount(); coat++) {
                    figures.add(new Figure("snake " + coat + ", spread", Species.SNAKE, coat, 200f, false, spread));
                }
                // Mid-stride.
                figures.add(new Figure("snake, walking", Species.SNAKE, 0, 270f, false, st -> {
                    st.walkAnimationPos = 1.4f;
                    st.walkAnimationSpeed = 0.9f;
                }));
                // Rearing: the crouch pose with the tongue partly out.
                figures.add(new Figure("snake, rearing", Species.SNAKE, 0, 235f, false, st -> {
                    st.isCrouching = true;
                    st.setRenderData(SpeciesLookClient.TONGUE, 0.8f);
                }));
                // The spread hood under an iron helmet.
                figures.add(new Figure("snake, helmet", Species.SNAKE, 0, 215f, false, st -> {
                    st.headEquipment = new ItemStack(Items.IRON_HELMET);
                    st.setRenderData(SpeciesLookClient.HOOD, 1.0f);
                }));
                // Swimming, in the lying frame.
                figures.add(new Figure("snake, swimming", Species.SNAKE, 2, 250f, false, st -> {
                    st.swimAmount = 1.0f;
                    st.isInWater = true;
                    st.isVisuallySwimming = true;
                    st.walkAnimationPos = 1.4f;
                    st.walkAnimationSpeed = 0.6f;
                }, Frame.LYING));
            }
            case CONSTRUCT -> {
                // Every construct coat, then the sweetheart coat in several poses
                // with both wide and slim arms.
                for (int coat = 0; coat < Species.CONSTRUCT.coatCount(); coat++) {
                    figures.add(new Figure("construct " + coat, Species.CONSTRUCT, coat, 215f, false, AS_IS));
                }
                for (boolean slim : new boolean[] {false, true}) {
                    String arms = slim ? "slim" : "wide";
                    figures.add(new Figure("sweetheart " + arms + ", front", Species.CONSTRUCT, 3, 215f, slim, AS_IS));
                    figures.add(new Figure("sweetheart " + arms + ", back", Species.CONSTRUCT, 3, 35f, slim, AS_IS));
                    figures.add(new Figure("sweetheart " + arms + ", side", Species.CONSTRUCT, 3, 270f, slim, AS_IS));
                    figures.add(new Figure("sweetheart " + arms + ", walking", Species.CONSTRUCT, 3, 215f, slim,
                            st -> { st.walkAnimationPos = 1.4f; st.walkAnimationSpeed = 0.9f; }));
                    // Crouching, and in iron helmet and chestplate.
                    figures.add(new Figure("sweetheart " + arms + ", crouching", Species.CONSTRUCT, 3, 215f, slim,
                            st -> st.isCrouching = true));
                    figures.add(new Figure("sweetheart " + arms + ", armoured", Species.CONSTRUCT, 3, 215f, slim, st -> {
                        st.headEquipment = new ItemStack(Items.IRON_HELMET);
                        st.chestEquipment = new ItemStack(Items.IRON_CHESTPLATE);
                    }));
                }
            }
        }
        // The coats view puts one species per column, so each row holds one coat index; front,
        // back, rack and hood use 5 columns, all others 4.
        cols = view == View.COATS ? Species.COUNT
                : (view == View.FRONT || view == View.BACK || view == View.RACK || view == View.HOOD) ? 5 : 4;
    }

    /**
     * Turns an id such as arctic_fox into the label text arctic fox.
     */
    private static String name(Species s) {
        return s.id().replace('_', ' ');
    }

    /** Ticks left on the first-person arm shot, and the hotbar slot to restore after it. */
    private static int armShotTicks = -1, armShotSlot = -1;

    /** The first-person arm shot in coat 1. */
    static Component firstPersonArm() {
        return firstPersonArm(1);
    }

    /**
     * Previews the construct in the given coat for the first-person arm shot and
     * returns the shot's label.
     */
    static Component firstPersonArm(int coat) {
        Minecraft mc = Minecraft.getInstance();
        SpeciesLookClient.preview(Species.CONSTRUCT, coat);
        if (mc.player != null) {
            // Remember the held slot and switch to the first empty hotbar slot.
            Inventory inventory = mc.player.getInventory();
            // The held slot is saved before switching so armShotTick can restore it; if no hotbar
            // slot is empty the selection stays where it was.
            armShotSlot = inventory.getSelectedSlot();
            for (int i = 0; i < Inventory.getSelectionSize(); i++) {
                if (inventory.getItem(i).isEmpty()) {
                    inventory.setSelectedSlot(i);
                    break;
                }
            }
        }
        // About two seconds at 20 ticks per second.
        armShotTicks = 41;
        return Component.literal((coat == 3 ? "Sweetheart" : "Copper")
                + " Construct: shoulder plate on the first-person arm");
    }

    /** Counts the arm shot down, then restores the held slot and the preview. */
    static void armShotTick() {
        if (armShotTicks < 0) return;
        // The pre-decrement means the restore runs on the tick that brings the count to zero; from
        // 41 that is the 41st call, and the count is then set to -1 so later calls do nothing.
        if (--armShotTicks > 0) return;
        armShotTicks = -1;
        SpeciesLookClient.clearPreview();
        Minecraft mc = Minecraft.getInstance();
        // The slot is only restored when one was recorded, which needs a player at the time the
        // shot started.
        if (mc.player != null && armShotSlot >= 0) mc.player.getInventory().setSelectedSlot(armShotSlot);
    }

    private static PlayerSkin skin(String model, PlayerModelType type) {
        // Both skins use the default steve texture for the given arm model; only the model type
        // differs between them.
        return new PlayerSkin(new ClientAsset.ResourceTexture(
                Identifier.withDefaultNamespace("entity/player/" + model + "/steve")), null, null, type, true);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFF55606C);

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        EntityRenderer<? super LocalPlayer, ?> renderer = mc.getEntityRenderDispatcher().getRenderer(mc.player);

        // Row count rounds up so a partly filled last row still gets cells; with 13 figures and 4
        // columns that is (13 + 3) / 4 = 4 rows.
        int rows = (figures.size() + cols - 1) / cols;
        int cw = width / cols, ch = height / rows;
        // The preview is switched for every figure below, so the player's own species and coat are
        // saved here and put back in the finally block even if a figure throws.
        Species savedSpecies = SpeciesLookClient.previewSpecies();
        int savedCoat = SpeciesLookClient.previewCoat();
        try {
            for (int i = 0; i < figures.size(); i++) {
                Figure f = figures.get(i);
                int x0 = (i % cols) * cw, y0 = (i / cols) * ch;
                // Cell background and label.
                g.fill(x0 + 1, y0 + 1, x0 + cw - 1, y0 + ch - 1, 0xFF6C7886);
                g.centeredText(font, f.label(), x0 + cw / 2, y0 + 3, 0xFFFFFFFF);

                SpeciesLookClient.preview(f.species(), f.coat());
                EntityRenderState raw = renderer.createRenderState(mc.player, 1.0f);
                // Only avatar states carry the skin, arm and render-data fields set below; any
                // other state type leaves the cell with its background and label but no figure.
                if (!(raw instanceof AvatarRenderState state)) continue;

                // Shadow, outline and name tag are cleared so that only the figure shows in its
                // cell.
                state.shadowPieces.clear();      // no drop shadow
                state.outlineColor = 0;          // no outline
                state.nameTag = null;            // no name tag
                state.skin = f.slim() ? SLIM : WIDE;
                // A fixed age makes idle animation frames the same on every draw.
                state.ageInTicks = 40f;          // a fixed animation time
                state.walkAnimationPos = 0f;
                state.walkAnimationSpeed = 0f;
                state.isCrouching = false;
                // Empty hands and neutral arm poses unless the setup says otherwise.
                state.rightHandItemState.clear();
                state.leftHandItemState.clear();
                state.rightHandItemStack = ItemStack.EMPTY;
                state.leftHandItemStack = ItemStack.EMPTY;
                state.rightArmPose = HumanoidModel.ArmPose.EMPTY;
                state.leftArmPose = HumanoidModel.ArmPose.EMPTY;
                state.bodyRot = f.bodyRot();
                state.yRot = 0f;
                state.xRot = 0f;
                // Undo the state's scale so every figure is framed at the same size.
                state.boundingBoxWidth /= state.scale;
                state.boundingBoxHeight /= state.scale;
                state.scale = 1.0f;
                // The setup runs last so it can override any of the neutral values above, such as
                // walking, crouching or held equipment.
                f.setup().accept(state);

                // Flipped upright by a half turn about Z and tilted a little about X;
                // lying figures are tilted further.
                Quaternionf rotation = new Quaternionf().rotateZ(3.1415927f).mul(new Quaternionf().rotateX(f.frame() == Frame.LYING ? -35 * 0.017453292f : -10 * 0.017453292f));
                // The figure scale follows the smaller of the cell height less the 14 pixels of
                // label and margin, and 1.6 times the cell width, so tall narrow cells don't
                // overflow; a 100 by 80 cell gives min(66, 160) / 2.3, about 28.7.
                float scale = Math.min(ch - 14, cw * 1.6f) / 2.3f;
                Vector3f at = switch (f.frame()) {
                    // Half the box height plus 0.1 aims at the middle of the body; this relies on
                    // the box having been unscaled above.
                    case WHOLE -> new Vector3f(0, state.boundingBoxHeight / 2.0f + 0.1f, 0);
                    case LYING -> new Vector3f(0.8f, 0.3f, 0);
                    case HEAD -> new Vector3f(0, 1.62f, 0); // eye height
                };
                // Head shots zoom 2.6 times on eye height, so most of the body falls outside the
                // cell.
                if (f.frame() == Frame.HEAD) scale *= 2.6f;
                // Lying figures are zoomed in a little.
                if (f.frame() == Frame.LYING) scale *= 1.2f;
                g.entity(state, scale, at, rotation, new Quaternionf().rotateX((f.frame() == Frame.LYING ? -35 : -10) * 0.017453292f),
                        x0 + 2, y0 + 12, x0 + cw - 2, y0 + ch - 2);
            }
        } finally {
            // Restoring the saved preview keeps the sheet from leaving the last figure's species
            // and coat behind after the screen draws.
            SpeciesLookClient.preview(savedSpecies, savedCoat);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the sheet is open, which the arm shot tick counter depends
        // on.
        return false;
    }
}
