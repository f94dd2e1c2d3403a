/*
 * Answers three questions about a doorway crossing. traveller says whether an entity may use
 * doorways at all, trip says whether a given source-to-destination trip is allowed, and arrived
 * applies the portal cooldown afterwards. A refusal comes back as an Optional holding a Refusal
 * whose reason() gives readable text; an empty Optional means the traveller may go.
 */
package com.melnevex.portals.crossing;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

/** Who may travel through a doorway, and where to. */
public final class PortalRules {
    private PortalRules() {
    }

    /** Why a traveller or a trip is refused. */
    public enum Refusal {
        SPECTATOR("spectators do not travel by portal"),
        CANNOT_USE_PORTALS("this entity never uses portals"),
        NETHER_CLOSED("entering the Nether through portals is switched off");

        private final String reason;

        Refusal(String reason) {
            this.reason = reason;
        }

        public String reason() {
            return reason;
        }
    }

    /** Why this entity may not use a doorway at all, or empty when it may. */
    public static Optional<Refusal> traveller(Entity entity) {
        // A ServerPlayer is judged by its server-side game mode; any other entity by isSpectator.
        if (entity instanceof ServerPlayer player ? player.gameMode() == GameType.SPECTATOR : entity.isSpectator()) {
            return Optional.of(Refusal.SPECTATOR);
        }
        // Vanilla's own answer, which refuses the wither and the dragon; riding is handled by the
        // crossing itself, so passengers are allowed here.
        if (!entity.canUsePortal(true)) {
            return Optional.of(Refusal.CANNOT_USE_PORTALS);
        }
        return Optional.empty();
    }

    /**
     * Why the trip from {@code from} to {@code to} is refused, or empty: a doorway into the Nether
     * from elsewhere obeys the source world's rule on entering it through portals.
     */
    public static Optional<Refusal> trip(Entity traveller, ServerLevel from, ServerLevel to) {
        // Only a trip into the Nether from another dimension is checked, and the rule is read from
        // the source level, not the destination. Trips from the Nether to the Nether, and trips to
        // any other dimension, always pass.
        if (to.dimension() == Level.NETHER && from.dimension() != Level.NETHER
                && !from.getGameRules().get(GameRules.ALLOW_ENTERING_NETHER_USING_PORTALS)) {
            return Optional.of(Refusal.NETHER_CLOSED);
        }
        return Optional.empty();
    }

    /** After arriving: the traveller and its passengers wait out the portal cooldown, as after any portal. */
    public static void arrived(Entity traveller) {
        // The cooldown is set on the whole stack of the entity and its passengers, so every rider
        // gets it, not only the entity passed in.
        traveller.getSelfAndPassengers().forEach(Entity::setPortalCooldown);
    }
}
