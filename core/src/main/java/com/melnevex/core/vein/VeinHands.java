package com.melnevex.core.vein;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Registry of hands that can claim an empty-handed break.
 */
public final class VeinHands {
    private static final List<Hand> HANDS = new ArrayList<>();

    private VeinHands() {}

    /** A way of digging without a tool in the main hand. */
    public interface Hand {
        boolean active(Player player);

        boolean digs(Player player, BlockState state);

        int budget(Player player, int pool, boolean descending);

        boolean worn(Player player);

        /** How many times faster than the default this hand digs; 1 by default. */
        default int pace(Player player) {
            return 1;
        }
    }

    /**
     * Registration ignores a hand already present by equals, so repeated calls keep one entry and
     * the first-registered order.
     */
    public static synchronized void register(Hand hand) {
        if (!HANDS.contains(hand)) HANDS.add(hand);
    }

    /** The first active hand while the main hand is empty, or `null`. */
    public static synchronized @Nullable Hand of(Player player) {
        if (!player.getMainHandItem().isEmpty()) return null;
        for (Hand hand : HANDS) if (hand.active(player)) return hand;
        return null;
    }

    /** The pace of the player's active hand, never below 1; 1 when no hand is active. */
    public static int pace(Player player) {
        Hand hand = of(player);
        return hand == null ? 1 : Math.max(1, hand.pace(player));
    }
}
