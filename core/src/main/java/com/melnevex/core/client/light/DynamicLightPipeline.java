/*
 * Feeds dynamic light to terrain on the GPU. begin binds the current level's light buffer to a
 * terrain pass and raises bound, the registered modifier then swaps TERRAIN in for the pipelines
 * it is asked about, and end lowers bound again, so begin and end must bracket each such pass.
 * healthy latches a failed compile until resourcesReloaded clears it, and upload packs a field's
 * lit cells into a new buffer.
 */
package com.melnevex.core.client.light;

import com.melnevex.core.MelneVexCore;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.pipeline.RegisterPipelineModifiersEvent;

import org.jspecify.annotations.Nullable;

/**
 * The live path of dynamic lights: a terrain pipeline that adds the field's light, swapped in by
 * a pipeline modifier while a terrain pass with a field is drawing. The field's light goes to
 * the GPU as a list of lit cells (x, y, z, level as four ints).
 */
final class DynamicLightPipeline {
    static final RenderPipeline TERRAIN = new RenderPipeline(
            Identifier.fromNamespaceAndPath("melnevex_core", "pipeline/dynamic_light_terrain"));
    private static final Identifier MODIFIER = Identifier.fromNamespaceAndPath("melnevex_core", "dynamic_light");

    /**
     * failed latches once the compiled pipeline is missing, and warned keeps the warning to once
     * per resource load.
     */
    private static boolean failed;
    private static boolean warned;
    /** True between begin and end of a terrain pass that has the field bound. */
    private static boolean bound;

    private DynamicLightPipeline() {}

    static void registerModifier(RegisterPipelineModifiersEvent event) {
        // Outside a bound pass every pipeline passes through unchanged.
        event.register(MODIFIER, pipeline -> bound ? TERRAIN : pipeline);
    }

    /** Optional, so a compile failure turns the live path off instead of failing the load. */
    static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerOptionalPipeline(TERRAIN);
    }

    /** Whether the pipeline compiled; after a failure it stays off until resources reload. */
    static boolean healthy() {
        if (failed) return false;
        CompiledRenderPipeline compiled;
        try {
            // A throw while looking up the compiled pipeline counts as a failed compile.
            compiled = RenderSystem.getCompiledPipelineNullable(TERRAIN);
        } catch (RuntimeException e) {
            compiled = null;
        }
        if (compiled == null) {
            // Once failed is set, later calls return at the top without asking RenderSystem again.
            failed = true;
            if (!warned) {
                warned = true;
                MelneVexCore.LOGGER.warn("Dynamic lights: the pipeline {} did not compile; baking into chunks instead",
                        TERRAIN.getLocation());
            }
        }
        return !failed;
    }

    static void resourcesReloaded() {
        failed = false;
        warned = false;
    }

    /** Binds the field of the level being drawn to the pass; false when there is none to bind. */
    static boolean begin(RenderPass pass) {
        LevelLightField field = DynamicLights.fieldForTerrain();
        // An unhealthy pipeline leaves bound false, so the modifier never swaps in a pipeline that
        // did not compile.
        if (field == null || !healthy()) return false;
        GpuBufferSlice light = field.gpu();
        // A field with no GPU slice leaves the pass as it was and bound false.
        if (light == null) return false;
        pass.setUniform("DynamicLight", light);
        bound = true;
        return true;
    }

    static void end() {
        bound = false;
    }

    /** Writes the field's lit cells to a new GPU buffer; null when nothing is lit. */
    static @Nullable GpuBuffer upload(LevelLightField field) {
        Long2IntMap cells = field.cells();
        if (cells.isEmpty()) return null;
        // Sixteen bytes per cell, as four 4-byte ints in native order for the GPU, so three lit
        // cells take 48 bytes.
        ByteBuffer data = ByteBuffer.allocateDirect(cells.size() * 16).order(ByteOrder.nativeOrder());
        for (Long2IntMap.Entry e : cells.long2IntEntrySet()) {
            // The key is a packed block position, and BlockPos unpacks each coordinate from it.
            long cell = e.getLongKey();
            data.putInt(BlockPos.getX(cell)).putInt(BlockPos.getY(cell)).putInt(BlockPos.getZ(cell)).putInt(e.getIntValue());
        }
        // flip sets the limit to what was written and the position back to 0, so the device reads
        // every cell from the start.
        data.flip();
        return RenderSystem.getDevice().createBuffer(() -> "MelneVex dynamic light", GpuBuffer.USAGE_UNIFORM, data);
    }
}
