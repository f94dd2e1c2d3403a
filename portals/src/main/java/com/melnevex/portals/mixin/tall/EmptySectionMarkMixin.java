/*
 * Adds a flag to each render section, which TallView reads and writes through its DropMark
 * interface to record that the section was dropped as empty.
 */
package com.melnevex.portals.mixin.tall;

import com.melnevex.portals.client.TallView;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(SectionRenderDispatcher.RenderSection.class)
abstract class EmptySectionMarkMixin implements TallView.DropMark {

	/**
	 * Volatile, so a write is visible to other threads without locking.
	 */
	@Unique
	private volatile boolean melnevex$dropped;

	@Override
	public boolean melnevex$droppedEmpty() {
		return melnevex$dropped;
	}

	@Override
	public void melnevex$setDroppedEmpty(boolean dropped) {
		melnevex$dropped = dropped;
	}
}
