/*
 * One labelled rate acting on a player's Nerve, tagged as coming from the wider surroundings or
 * from something close by; NerveSources builds these.
 */
package com.melnevex.core.nerve;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Something working on a player's Nerve right now, at a rate per minute (negative drains).
 *
 * @param kind {@link Kind#PASSIVE} for the surroundings at large, {@link Kind#NEARBY} for a thing
 *             close by
 */
public record NerveSource(Identifier id, Component label, float perMinute, Kind kind) {

    public enum Kind {
        PASSIVE,
        NEARBY
    }
}
