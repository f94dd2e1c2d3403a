/*
 * Carries the player and either the band change or the break outcome. Subclasses are immutable
 * once built.
 */
package com.melnevex.core.nerve;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Posted on the game bus when a player's Nerve crosses a band or breaks. */
public abstract class NerveEvent extends Event {
    private final ServerPlayer player;

    protected NerveEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Nerve moved into another band. */
    public static final class BandChanged extends NerveEvent {
        private final NerveBand from;
        private final NerveBand to;

        public BandChanged(ServerPlayer player, NerveBand from, NerveBand to) {
            super(player);
            this.from = from;
            this.to = to;
        }

        public NerveBand getFrom() {
            return from;
        }

        public NerveBand getTo() {
            return to;
        }

        /** Whether the move was for the worse. */
        public boolean worse() {
            // Ordinals grow toward worse bands, so a larger target ordinal means the move was for
            // the worse. An equal band gives false.
            return to.ordinal() > from.ordinal();
        }
    }

    /**
     * Nerve ran out. A break that {@link #resolve resolves} is weathered: the player finds their
     * footing at once. An unresolved one leaves them overwhelmed for a while.
     */
    public static final class Broke extends NerveEvent {
        /**
         * This is fixed when the event is built, and the class has no setter for it.
         */
        private final boolean resolve;

        public Broke(ServerPlayer player, boolean resolve) {
            super(player);
            this.resolve = resolve;
        }

        public boolean resolve() {
            return resolve;
        }
    }
}
