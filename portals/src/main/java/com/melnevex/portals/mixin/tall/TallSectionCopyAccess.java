package com.melnevex.portals.mixin.tall;

import net.minecraft.client.renderer.chunk.SectionCopy;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a copied section's block state container, which may be null. */
@Mixin(SectionCopy.class)
public interface TallSectionCopyAccess {

	/**
	 * Callers must handle null, which the copy holds when it has no block state container.
	 */
	@Accessor("section")
	@Nullable
	PalettedContainer<BlockState> melnevex$states();
}
