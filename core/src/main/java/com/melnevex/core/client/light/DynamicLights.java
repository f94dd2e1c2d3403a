/*
 * Keeps one LevelLightField per ClientLevel and feeds it from a single shared LightSources list.
 * Each client tick rescans nearby entities that give off light. Each render frame then updates the
 * field of the current level, chooses between the shader pipeline and RemeshFallback, and every
 * 256th frame sweeps idle fields. Level renderers bracket their drawing with beginLevel and
 * endLevel, so fieldForTerrain and withDynamicLight can find the field of whatever level is being
 * drawn. Block, column and opening changes are passed on to the matching field, and every path
 * here that removes a field from FIELDS also closes it.
 */
package com.melnevex.core.client.light;

import com.melnevex.core.MelneVexCore;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLConstructModEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.pipeline.RegisterPipelineModifiersEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapsUpdatedEvent;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "melnevex_core", value = Dist.CLIENT)
public final class DynamicLights {

    /**
     * Keyed by instance identity, so each ClientLevel gets its own field. Fields are created
     * lazily by field(), and each removal closes the field it removes.
     */
    private static final Reference2ObjectOpenHashMap<ClientLevel, LevelLightField> FIELDS =
            new Reference2ObjectOpenHashMap<>();
    private static final LightSources SOURCES = new LightSources();
    /**
     * Renderers currently drawing, innermost on top. beginLevel pushes and endLevel pops, and the
     * top entry decides which level's field terrain uses.
     */
    private static final ArrayDeque<LevelRenderer> DRAWING = new ArrayDeque<>();
    /**
     * Always-empty map handed to inject for fields that receive nothing from a portal source. It
     * is shared, so nothing may put entries into it.
     */
    private static final Long2IntOpenHashMap NOTHING = new Long2IntOpenHashMap();

    /**
     * A sweep runs every 256 frames, so an idle field lasts between about 601 and 856 frames after
     * its usedFrame.
     */
    private static final int KEEP_FRAMES = 600; // frames an unused field without portal feed survives a sweep
    /**
     * While this is null, portal exits and secondary level renderers are ignored.
     */
    private static @Nullable PortalMouthProvider portals;
    private static long frame;
    private static float partialTick;
    private static boolean warnedFull;

    private DynamicLights() {
    }

    /**
     * Closes every field so that each one is rebuilt lazily under the new provider.
     */
    public static void setPortalMouthProvider(@Nullable PortalMouthProvider provider) {
        portals = provider;
        closeAll();
    }

    /**
     * Only reaches a level that already has a field; for any other level the change is dropped.
     */
    public static void openingsChanged(ClientLevel level, int cx, int cy, int cz) {
        LevelLightField field = FIELDS.get(level);
        if (field != null) {
            field.volume.sectionChanged(cx, cy, cz);
        }
    }

    /**
     * The field is closed and forgotten; field() builds a fresh one the next time the level is
     * needed.
     */
    public static void rebuild(ClientLevel level) {
        LevelLightField field = FIELDS.remove(level);
        if (field != null) {
            field.close();
        }
    }

    static @Nullable PortalMouthProvider portalMouths() {
        return portals;
    }

    @SubscribeEvent
    static void construct(FMLConstructModEvent event) {
        event.enqueueWork(() -> {
            var container = event.getContainer();
            container.registerConfig(ModConfig.Type.CLIENT, DynamicLightConfig.SPEC, "melnevex_core-dynamic_lights.toml");
            container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        });
    }

    @SubscribeEvent
    static void registerModifier(RegisterPipelineModifiersEvent event) {
        DynamicLightPipeline.registerModifier(event);
    }

    @SubscribeEvent
    static void registerPipelines(RegisterRenderPipelinesEvent event) {
        DynamicLightPipeline.registerPipelines(event);
    }

    @SubscribeEvent
    static void addPacks(AddPackFindersEvent event) {
        // Adds the bundled dynamic_lights resource pack as a built-in client pack placed at the
        // top.
        event.addPackFinders(
                Identifier.fromNamespaceAndPath("melnevex_core", "resourcepacks/dynamic_lights"),
                PackType.CLIENT_RESOURCES,
                Component.translatableWithFallback("pack.melnevex_core.dynamic_lights", "Hard Hoof dynamic lights"),
                PackSource.BUILT_IN, true, Pack.Position.TOP);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, or with the feature off, the source seats are emptied so that no entities
        // stay referenced.
        if (mc.level == null || !DynamicLightConfig.enabled()) {
            SOURCES.clear();
            return;
        }
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        // The scan radius is the render distance in blocks plus 32; for example, 12 chunks gives
        // 12*16+32 = 224 blocks.
        SOURCES.scan(mc.level, camera, mc.options.getEffectiveRenderDistance() * 16.0 + 32.0);
    }

    @SubscribeEvent
    static void frame(RenderFrameEvent.Pre event) {
        // The counter advances even while the feature is disabled, so field ages keep counting
        // against it.
        frame++;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Everything is torn down while there is no level or the feature is off; the fallback is
        // stopped and still marked dirty.
        if (level == null || !DynamicLightConfig.enabled()) {
            if (!FIELDS.isEmpty()) {
                closeAll();
            }
            RemeshFallback.stop();
            RemeshFallback.markDirty();
            return;
        }

        partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Light is baked into meshes when a shader pack is active or the pipeline reports itself
        // unhealthy. The last argument to update is true only when baking is not used.
        boolean bake = IrisCompat.shaderPackInUse() || !DynamicLightPipeline.healthy();

        LevelLightField field = field(level);
        field.update(frame, SOURCES, partialTick, !bake);
        if (bake) {
            RemeshFallback.start(field);
            RemeshFallback.publish(field);
        } else {
            RemeshFallback.stop();
        }
        RemeshFallback.markDirty();

        // Low 8 bits zero means once every 256 frames.
        if ((frame & 0xFF) == 0) {
            sweep(level);
        }
    }

    @SubscribeEvent
    static void resourcesReloaded(ClientResourceLoadFinishedEvent event) {
        DynamicLightPipeline.resourcesReloaded();
    }

    // Cached emissions come from data maps, so they are dropped when those change.
    @SubscribeEvent
    static void dataMapsUpdated(DataMapsUpdatedEvent event) {
        LightSources.clearCache();
    }

    @SubscribeEvent
    static void levelUnloaded(LevelEvent.Unload event) {
        // Only client levels own fields, so other unload events fall through.
        if (event.getLevel() instanceof ClientLevel level) {
            LevelLightField field = FIELDS.remove(level);
            if (field != null) {
                field.close();
            }
        }
    }

    @SubscribeEvent
    static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Fields, source seats and fallback state are all reset together when the player logs out.
        closeAll();
        SOURCES.clear();
        RemeshFallback.reset();
    }

    /**
     * Get-or-create. portalExits also calls it, so destination levels that are not the current one
     * can gain a field here.
     */
    private static LevelLightField field(ClientLevel level) {
        LevelLightField field = FIELDS.get(level);
        if (field == null) {
            field = new LevelLightField(level);
            FIELDS.put(level, field);
        }
        return field;
    }

    /**
     * Each field is closed before the map is cleared, so none is dropped unclosed.
     */
    private static void closeAll() {
        for (LevelLightField field : FIELDS.values()) {
            field.close();
        }
        FIELDS.clear();
    }

    /**
     * Candidates are gathered first and removed after the loop, so FIELDS is not changed while its
     * values are being iterated. The main level and fields that report fedByPortals are never
     * swept.
     */
    private static void sweep(ClientLevel main) {
        List<ClientLevel> gone = new ArrayList<>();
        for (LevelLightField field : FIELDS.values()) {
            if (field.level != main && !field.fedByPortals() && frame - field.usedFrame > KEEP_FRAMES) {
                gone.add(field.level);
            }
        }
        for (ClientLevel level : gone) {
            FIELDS.remove(level).close();
        }
    }

    /**
     * Logs only once; nothing here resets the flag.
     */
    static void warnFull() {
        if (!warnedFull) {
            warnedFull = true;
            MelneVexCore.LOGGER.warn("Dynamic lights: more than {} lit sections in one level; the rest stay dark", 2048);
        }
    }

    /**
     * Turns the exits of the current level's field into light arriving at portal mouths in other
     * levels. Each exit value minus one is the level delivered, so values of 1 or less deliver
     * nothing; for example, 8 arrives as 7. Calls for any level other than the current one are
     * ignored.
     */
    static void portalExits(LevelLightField from) {
        PortalMouthProvider provider = portals;
        if (provider == null || from.level != Minecraft.getInstance().level) {
            return;
        }

        Map<ClientLevel, Long2IntOpenHashMap> arriving = new IdentityHashMap<>();
        for (Long2IntMap.Entry exit : from.volume.exits().long2IntEntrySet()) {
            int level = exit.getIntValue() - 1;
            if (level <= 0) {
                continue;
            }
            PortalMouthProvider.Mouth mouth = provider.destination(from.level, exit.getLongKey());
            if (mouth == null) {
                continue;
            }
            Long2IntOpenHashMap cells = arriving.computeIfAbsent(mouth.level(), k -> new Long2IntOpenHashMap());
            // Absent keys read 0, so the first positive arrival is stored, and after that only a
            // brighter one replaces it.
            if (cells.get(mouth.cell()) < level) {
                cells.put(mouth.cell(), level);
            }
        }

        // Fields that get nothing from this source this time are still injected, with the empty
        // map.
        for (LevelLightField field : FIELDS.values()) {
            if (!arriving.containsKey(field.level)) {
                field.inject(from.level, NOTHING);
            }
        }
        for (Map.Entry<ClientLevel, Long2IntOpenHashMap> entry : arriving.entrySet()) {
            // Destination fields are created on demand, so a linked level gets a field before it
            // is ever drawn.
            field(entry.getKey()).inject(from.level, entry.getValue());
        }
    }

    /**
     * Pushes even on an early return, so every call must be paired with endLevel to keep DRAWING
     * balanced.
     */
    public static void beginLevel(LevelRenderer renderer) {
        DRAWING.push(renderer);
        PortalMouthProvider provider = portals;
        if (provider == null || renderer == Minecraft.getInstance().levelRenderer || FIELDS.isEmpty()) {
            return;
        }
        ClientLevel level = provider.levelFor(renderer);
        LevelLightField field = level == null ? null : FIELDS.get(level);
        if (field != null) {
            // Secondary levels are updated with null sources, because SOURCES was scanned from the
            // main level.
            field.update(frame, null, partialTick, !RemeshFallback.active());
        }
    }

    public static void endLevel() {
        // poll rather than pop, so an unmatched call on an empty stack does nothing instead of
        // throwing.
        DRAWING.poll();
    }

    public static boolean beginTerrain(RenderPass pass) {
        return DynamicLightPipeline.begin(pass);
    }

    public static void endTerrain() {
        DynamicLightPipeline.end();
    }

    /**
     * The main renderer maps straight to mc.level. Other renderers need the provider and give null
     * without one.
     */
    static @Nullable LevelLightField fieldForTerrain() {
        LevelRenderer renderer = DRAWING.peek();
        if (renderer == null || FIELDS.isEmpty()) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        PortalMouthProvider provider = portals;
        ClientLevel level = renderer == mc.levelRenderer ? mc.level : provider == null ? null : provider.levelFor(renderer);
        return level == null ? null : FIELDS.get(level);
    }

    /**
     * Only raises the block-light part of packed light and never lowers it: block 4 with dynamic
     * 10 becomes 10, while block 12 with dynamic 10 stays 12. Off the render thread, for a
     * non-client level, or with no field, the value is returned unchanged.
     */
    public static int withDynamicLight(Level level, int x, int y, int z, int packed) {
        if (FIELDS.isEmpty() || !(level instanceof ClientLevel client) || !RenderSystem.isOnRenderThread()) {
            return packed;
        }
        LevelLightField field = FIELDS.get(client);
        if (field == null) {
            return packed;
        }
        int dyn = field.level(x, y, z);
        return dyn > LightCoordsUtil.block(packed) ? LightCoordsUtil.withBlock(packed, dyn) : packed;
    }

    /**
     * Returns early when no fields exist; otherwise the change goes only to this level's field.
     */
    public static void blockChanged(ClientLevel level, BlockPos pos, BlockState state) {
        if (FIELDS.isEmpty()) {
            return;
        }
        LevelLightField field = FIELDS.get(level);
        if (field != null) {
            field.blockChanged(pos.getX(), pos.getY(), pos.getZ(), state);
        }
    }

    public static void columnChanged(ClientLevel level, int cx, int cz) {
        if (FIELDS.isEmpty()) {
            return;
        }
        LevelLightField field = FIELDS.get(level);
        if (field != null) {
            field.columnChanged(cx, cz);
        }
    }

    public static int bakedBlockLight(ClientLevel level, BlockPos pos, int baked) {
        return RemeshFallback.blockLight(level, pos, baked);
    }
}
