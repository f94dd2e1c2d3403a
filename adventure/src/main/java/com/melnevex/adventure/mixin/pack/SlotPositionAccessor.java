/*
 * Exposes setters for a Slot's x and y position; @Mutable lets them write those fields even when
 * final.
 */
package com.melnevex.adventure.mixin.pack;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Slot.class)
public interface SlotPositionAccessor {
    @Mutable @Accessor("x") void melnevex$setX(int x);
    @Mutable @Accessor("y") void melnevex$setY(int y);
}
