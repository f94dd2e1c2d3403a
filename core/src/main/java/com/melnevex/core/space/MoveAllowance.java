/*
 * Collects movement allowances from registered features and reports the widest one for a player.
 * The copy-on-write list lets sources be registered while another thread is iterating them.
 */
package com.melnevex.core.space;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToDoubleFunction;

import net.minecraft.server.level.ServerPlayer;

/**
 * How far a player may move in one tick beyond the vanilla movement check. Features that move players fast
 * (flight, space motion) register a source; the widest grant counts.
 */
public final class MoveAllowance {
    private static final List<ToDoubleFunction<ServerPlayer>> SOURCES = new CopyOnWriteArrayList<>();

    private MoveAllowance() {
    }

    public static void register(ToDoubleFunction<ServerPlayer> source) {
        SOURCES.add(source);
    }

    /** The largest allowance any source grants this player, in blocks per tick; 0 when none does. */
    public static double blocksPerTick(ServerPlayer player) {
        // Starting from zero means a negative grant never lowers the result, and with no sources
        // registered the player gets 0.
        double granted = 0.0;
        for (ToDoubleFunction<ServerPlayer> source : SOURCES) {
            granted = Math.max(granted, source.applyAsDouble(player));
        }
        return granted;
    }
}
