/*
 * Wires the species look into client rendering. It registers wide and slim layer definitions per
 * species plus a coat-3 construct variant, then bakes them into a shared model cache read by
 * SpeciesLayer and SpeciesArm. A render-state modifier copies the look, wing, deer rack and
 * armour-hiding data into each avatar's state every time it is filled. The preview fields override
 * only the local player's look. model returns null until the AddLayers event has baked the cache.
 */
package com.melnevex.adventure.client.species;

import com.melnevex.adventure.gear.ArmorLook;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesLook;
import com.melnevex.adventure.species.kit.Deer;
import com.melnevex.adventure.species.kit.DeerMath;
import com.melnevex.core.client.dev.ScreenCapture;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Client wiring for the species look: model layers, render-state data, first-person arm and
 * the local player's preview look.
 */
public final class SpeciesLookClient {

    /**
     * Holds null when the avatar has no look with a resolvable species.
     */
    public static final ContextKey<SpeciesLook> LOOK =
            new ContextKey<>(Identifier.fromNamespaceAndPath("melnevex_adventure", "species_look"));
    /** Whether the wings should be open (fall flying). */
    public static final ContextKey<Boolean> WINGS_OPEN =
            new ContextKey<>(Identifier.fromNamespaceAndPath("melnevex_adventure", "wings_open"));
    /** Deer rack state, set only for deer. */
    public static final ContextKey<DeerMath.Rack> RACK =
            new ContextKey<>(Identifier.fromNamespaceAndPath("melnevex_adventure", "deer_rack"));
    /** Snake hood unfurl; cleared by the render-state modifier. */
    public static final ContextKey<Float> HOOD =
            new ContextKey<>(Identifier.fromNamespaceAndPath("melnevex_adventure", "snake_hood"));
    /** Snake tongue flick; cleared by the render-state modifier. */
    public static final ContextKey<Float> TONGUE =
            new ContextKey<>(Identifier.fromNamespaceAndPath("melnevex_adventure", "snake_tongue"));

    /**
     * Species and coat are kept exactly as passed, while previewLook stores the normalised coat.
     */
    private static @Nullable Species previewSpecies;
    private static int previewCoat;
    private static @Nullable SpeciesLook previewLook;

    /** [wide(0)/slim(1)][species.ordinal()] */
    private static final SpeciesModel[][] MODELS = new SpeciesModel[2][Species.COUNT];
    /**
     * Construct models for coat 3, indexed 0 wide and 1 slim like MODELS.
     */
    private static final SpeciesModel[] SWEET_MODELS = new SpeciesModel[2];

    public static void register(IEventBus modBus) {
        modBus.addListener(SpeciesLookClient::layerDefinitions);
        modBus.addListener(SpeciesLookClient::addLayers);
        modBus.addListener(SpeciesLookClient::renderStates);
        // Arm rendering listens on the game event bus, not the mod bus.
        NeoForge.EVENT_BUS.addListener(SpeciesArm::render);
    }

    // Preview: the previewed look replaces the local player's look in lookOf.

    public static void preview(@Nullable Species species, int coat) {
        previewSpecies = species;
        previewCoat = coat;
        // A null species clears the preview look, so lookOf returns to attached data.
        previewLook = species == null ? null : new SpeciesLook(species.id(), species.normalizeCoat(coat));
    }

    public static void clearPreview() {
        preview(null, 0);
    }

    public static @Nullable Species previewSpecies() {
        return previewSpecies;
    }

    public static int previewCoat() {
        return previewCoat;
    }

    // Shared by the render-state modifier and the first-person arm.

    static @Nullable SpeciesLook lookOf(Entity avatar) {
        // The preview applies only to the local player; every other entity uses its attached data.
        if (previewLook != null && avatar == Minecraft.getInstance().player) {
            return previewLook;
        }
        SpeciesLook look = avatar.getExistingDataOrNull(SpeciesData.LOOK);
        // Looks whose species does not resolve count as no look.
        return look != null && look.speciesOrNull() != null ? look : null;
    }

    static @Nullable SpeciesModel model(Species species, int coat, boolean slim) {
        // The coat is normalised first, so any coat that normalises to 3 on a construct selects
        // the separate model. Other species with coat 3 use their regular model.
        if (species == Species.CONSTRUCT && species.normalizeCoat(coat) == 3) {
            return SWEET_MODELS[slim ? 1 : 0];
        }
        return MODELS[slim ? 1 : 0][species.ordinal()];
    }

    private static void layerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (Species species : Species.VALUES) {
            // Each species gets two definitions, wide (false) and slim (true), matching the two
            // rows baked in addLayers.
            event.registerLayerDefinition(SpeciesParts.layer(species, false), () -> SpeciesParts.create(species, false));
            event.registerLayerDefinition(SpeciesParts.layer(species, true), () -> SpeciesParts.create(species, true));
        }
        event.registerLayerDefinition(SpeciesParts.layer(Species.CONSTRUCT, 3, false), () -> SpeciesParts.create(Species.CONSTRUCT, 3, false));
        event.registerLayerDefinition(SpeciesParts.layer(Species.CONSTRUCT, 3, true), () -> SpeciesParts.create(Species.CONSTRUCT, 3, true));
    }

    private static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Row index w is 0 for wide and 1 for slim, the same index model derives from its slim
        // flag.
        for (int w = 0; w < 2; w++) {
            for (Species species : Species.VALUES) {
                MODELS[w][species.ordinal()] = new SpeciesModel(event.getEntityModels()
                        .bakeLayer(SpeciesParts.layer(species, w == 1)), w == 1, species);
            }
            SWEET_MODELS[w] = new SpeciesModel(event.getEntityModels()
                    .bakeLayer(SpeciesParts.layer(Species.CONSTRUCT, 3, w == 1)), w == 1, Species.CONSTRUCT);
        }
        // A skin type with no player or mannequin renderer is skipped for that renderer.
        for (PlayerModelType skin : event.getSkins()) {
            boolean slim = skin == PlayerModelType.SLIM;
            AvatarRenderer<?> player = event.getPlayerRenderer(skin);
            if (player != null) {
                player.addLayer(new SpeciesLayer(player, slim));
            }
            AvatarRenderer<?> mannequin = event.getMannequinRenderer(skin);
            if (mannequin != null) {
                mannequin.addLayer(new SpeciesLayer(mannequin, slim));
            }
        }
    }

    // Copies the look and per-species state into each avatar's render state.

    private static void renderStates(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState renderState) {
                SpeciesLook look = lookOf(avatar);
                renderState.setRenderData(LOOK, look);
                // Stored as TRUE or null, never FALSE, so readers test for presence.
                renderState.setRenderData(WINGS_OPEN, look != null && avatar.isFallFlying() ? Boolean.TRUE : null);
                // Rack is computed only for deer, from the level and the avatar's X and Z
                // position.
                renderState.setRenderData(RACK, look != null && look.speciesOrNull() == Species.DEER
                        ? Deer.rack(avatar.level(), avatar.getX(), avatar.getZ()) : null);
                // Reset to null on every fill, so a value exists only if something sets it after
                // this point.
                renderState.setRenderData(HOOD, null);
                renderState.setRenderData(TONGUE, null);
                // The bit mask from ArmorLook decides which equipment slots are emptied.
                hideArmor(ArmorLook.mask(avatar), renderState);
            }
        });
    }

    /** Hide = empty the render-state slot wholesale: the vanilla head layer reads nothing, so skulls/one-offs vanish too. */
    static void hideArmor(int mask, AvatarRenderState state) {
        // Mask 0 hides nothing, so the state is left untouched.
        if (mask == 0) {
            return;
        }
        // Bits 0 to 3 map to head, chest, legs and feet. The head bit also clears the head item
        // and the worn head type and profile.
        if (ArmorLook.hidden(mask, 0)) {
            state.headEquipment = ItemStack.EMPTY;
            state.headItem.clear();
            state.wornHeadType = null;
            state.wornHeadProfile = null;
        }
        if (ArmorLook.hidden(mask, 1)) {
            state.chestEquipment = ItemStack.EMPTY;
        }
        if (ArmorLook.hidden(mask, 2)) {
            state.legsEquipment = ItemStack.EMPTY;
        }
        if (ArmorLook.hidden(mask, 3)) {
            state.feetEquipment = ItemStack.EMPTY;
        }
    }

    /** Registers every sheet view, the first-person arm shots and their tick hook. */
    public static void captureShots() {
        // One whole-screen capture is registered per sheet view.
        for (SpeciesLookSheet.View view : SpeciesLookSheet.View.values()) {
            ScreenCapture.registerWhole(view.shot(), p -> new SpeciesLookSheet(view));
        }
        ScreenCapture.registerChat("species_looks_arm", List.of((Supplier<Component>) SpeciesLookSheet::firstPersonArm));
        // The sweet variant passes coat 3, the construct coat that picks the separate model.
        ScreenCapture.registerChat("species_looks_arm_sweet",
                List.of((Supplier<Component>) () -> SpeciesLookSheet.firstPersonArm(3)));
        // The tick hook (one count a client tick) is added on every call, so this should run once only.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> SpeciesLookSheet.armShotTick());
    }

    private SpeciesLookClient() {}
}
