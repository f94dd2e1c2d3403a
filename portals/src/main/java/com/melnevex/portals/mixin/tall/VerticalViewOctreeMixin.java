package com.melnevex.portals.mixin.tall;

import com.melnevex.portals.client.TallView;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.Octree;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Client side: in vertical view the section occlusion octree ({@code GraphStorage}) is sized by TallView's vertical
 * section range instead of the render distance.
 */
@Mixin(targets = "net.minecraft.client.renderer.SectionOcclusionGraph$GraphStorage")
abstract class VerticalViewOctreeMixin {

	/**
	 * Replaces only the render distance argument given to the Octree constructor; the other
	 * arguments pass through unchanged.
	 */
	@WrapOperation(
			method = "<init>",
			at = @At(value = "NEW", target = "net/minecraft/client/renderer/Octree"))
	private Octree melnevex$verticalOctree(
			SectionPos cameraSection,
			int renderDistance,
			int sectionsPerChunk,
			int minBlockY,
			Operation<Octree> original) {
		// The flag is read when the graph storage is built, so a change takes effect only for
		// storage built afterwards.
		int range = TallView.verticalView ? TallView.verticalSections(renderDistance) : renderDistance;
		return original.call(cameraSection, range, sectionsPerChunk, minBlockY);
	}
}
