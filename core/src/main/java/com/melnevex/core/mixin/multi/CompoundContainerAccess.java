package com.melnevex.core.mixin.multi;

import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the two halves a {@link CompoundContainer} is built from, so a compound screen can tell which
 * half each visible slot belongs to.
 */
@Mixin(CompoundContainer.class)
public interface CompoundContainerAccess {

	/**
	 * The half whose slots come first in the compound container.
	 */
	@Accessor("container1")
	Container melnevex$first();

	/**
	 * The half whose slots follow the first half's slots.
	 */
	@Accessor("container2")
	Container melnevex$second();
}
