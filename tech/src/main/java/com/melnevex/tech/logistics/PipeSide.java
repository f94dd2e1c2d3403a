/*
 * Three side states, where connected() is true for PIPE and BLOCK. The serialized name is the
 * constant in lower case, so BLOCK is written as block.
 */
package com.melnevex.tech.logistics;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** What one side of a pipe or cable does: nothing, join the next pipe, or plug into a block. */
public enum PipeSide implements StringRepresentable {
    NONE,
    PIPE,
    BLOCK;

    /** Whether anything is joined on this side. */
    public boolean connected() {
        return this != NONE;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
