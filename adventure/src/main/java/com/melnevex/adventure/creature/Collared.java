package com.melnevex.adventure.creature;

import net.minecraft.world.item.DyeColor;

import org.jspecify.annotations.Nullable;

/** A creature that can wear a collar; the renderer draws the collar layer in its colour. */
public interface Collared {

    /** The collar's colour, or null while it wears none. */
    @Nullable DyeColor collarColor();
}
