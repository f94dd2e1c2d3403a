package com.melnevex.core.condition;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * A poller that reports the conditions a player currently has from some outside source.
 * Run every {@link #period} ticks, server-side, for each player.
 *
 * <p>A provider reports through the {@link Sink}; conditions it sourced before and no
 * longer reports are finished. The provider never revokes by naming, only by omission.
 */
public interface ConditionProvider
{

    /** The provider's id; stamped on every condition it reports. */
    Identifier id();

    /** Ticks between polls. */
    default int period()
    {
        // Twenty ticks is one poll a second at the normal tick rate.
        return 20;
    }

    /**
     * Collect the conditions currently sourced: report each through the sink. Report
     * nothing for a player who is not affected; the omission is the revoke.
     */
    void collect(ServerPlayer player, Sink sink);

    /** The sink a provider reports through; valid only inside {@link #collect}. */
    interface Sink
    {
        /**
         * Report one condition by its parts. The sink stamps {@link Condition#provider()}
         * with this provider's {@link ConditionProvider#id}. Returns the condition as
         * recorded.
         */
        Condition put(Identifier kind, int stage, float severity, Component until, Origin origin);

        /** Report a fully-formed condition. */
        void put(Condition condition);
    }
}
