/*
 * Immutable content of a machine header chip; its one piece of behaviour derives the chip eye's
 * Mood from pulse.
 */
package com.melnevex.core.client.ui;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * What a machine screen's header chip says: a short word, the detail behind it (tooltip and
 * status line), the lane colour, and whether it pulses because the player has something to fix.
 */
public record UiStatus(Component text, @Nullable Component detail, int color, boolean pulse) {

    /** The chip's eye: blocked while the player must fix something, awake otherwise. */
    public UiEye.Mood mood() {
        return pulse ? UiEye.Mood.BLOCKED : UiEye.Mood.AWAKE;
    }
}
