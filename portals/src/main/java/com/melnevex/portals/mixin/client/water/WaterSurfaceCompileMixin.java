/*
 * Wraps each section compile so that, when the surface capture agrees to start for this compiler,
 * section origin and region, the compile runs between a begin and an end call on the capture. If
 * begin declines, the compile runs untouched and end is never called. Otherwise end is called
 * whether the compile returns or throws, and is passed true only on a normal return.
 */
package com.melnevex.portals.mixin.client.water;

import com.melnevex.portals.client.water.SurfaceCapture;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.List;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.core.SectionPos;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps section compilation so {@link SurfaceCapture} can record the water surface while a
 * section is compiled. The capture is ended in every case, and told whether the compile
 * finished normally.
 */
@Mixin(SectionCompiler.class)
abstract class WaterSurfaceCompileMixin {

    @WrapMethod(method = "compile(Lnet/minecraft/core/SectionPos;"
            + "Lnet/minecraft/client/renderer/chunk/RenderSectionRegion;"
            + "Lcom/mojang/blaze3d/vertex/VertexSorting;"
            + "Lnet/minecraft/client/renderer/SectionBufferBuilderPack;"
            + "Ljava/util/List;)Lnet/minecraft/client/renderer/chunk/SectionCompiler$Results;")
    private SectionCompiler.Results melnevex$captureSurface(SectionPos origin,
                                                            RenderSectionRegion region,
                                                            VertexSorting sorting,
                                                            SectionBufferBuilderPack buffers,
                                                            List<AddSectionGeometryEvent.AdditionalSectionRenderer> additional,
                                                            Operation<SectionCompiler.Results> original) {
        if (!SurfaceCapture.begin(this, origin, region)) {
            return original.call(origin, region, sorting, buffers, additional);
        }
        // Stays false if the original call throws, so end learns the compile was cut short; the
        // exception still propagates after the finally block.
        boolean captured = false;
        try {
            SectionCompiler.Results results = original.call(origin, region, sorting, buffers, additional);
            captured = true;
            return results;
        } finally {
            // Runs before the results reach the caller, so the capture is closed before anything
            // receives the compiled section.
            SurfaceCapture.end(captured);
        }
    }
}
