package com.melnevex.adventure.rpg;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Tuft — the mana of this world — lives in the RPG layer.
 *
 * <p>The pool size is the {@code MAX_TUFT} attribute, and the current amount is stored in the
 * player's {@code RpgData.TUFT} attachment. Spending and regeneration are implemented here.
 *
 * <p>The stored sentinel {@code -1} means "never used": such a player is treated as full.
 */
public final class Tuft {

    /** Maximum Tuft for this player — the attribute value. */
    public static float max(Player player) {
        return (float) player.getAttributeValue(AdventureAttributes.MAX_TUFT);
    }

    /** Current Tuft, treating the uninitialised sentinel as full. */
    public static float get(Player player) {
        float t = player.getExistingData(RpgData.TUFT).orElse(-1F);
        // A stored value above the current max, for example after gear lowering MAX_TUFT is
        // removed, is read as the max.
        return t < 0F ? max(player) : Math.min(t, max(player));
    }

    /** Fills the pool — on login and respawn. */
    public static void fill(ServerPlayer player) {
        player.setData(RpgData.TUFT, max(player));
    }

    /** Regenerates toward the maximum. Called from the player tick. */
    public static void regenerate(ServerPlayer player, float seconds) {
        float now = get(player);
        float max = max(player);
        if (now >= max) {
            // A full pool stored above the max, or as the sentinel, is written down to the max
            // once so the stored value matches.
            if (player.getData(RpgData.TUFT) != max) {
                player.setData(RpgData.TUFT, max);
            }
            return;
        }
        float next = Math.min(max, now + (float) player.getAttributeValue(AdventureAttributes.TUFT_REGEN) * seconds);
        // Skip the write (and its sync) when the value did not change.
        if (next != now) {
            player.setData(RpgData.TUFT, next);
        }
    }

    public static boolean has(Player player, float amount) {
        // The small tolerance lets float rounding pass: 9.9995 stored still covers a cost of 10.
        return get(player) + 1e-3F >= amount;
    }

    /** Spends Tuft. Returns false (spending nothing) when the pool is short. */
    public static boolean spend(ServerPlayer player, float amount) {
        if (!has(player, amount)) {
            return false;
        }
        float now = get(player);
        // Clamped at zero so the tolerance in has() can never store a negative value, which would
        // read as the full sentinel.
        player.setData(RpgData.TUFT, Math.max(0F, now - amount));
        return true;
    }

    private Tuft() {}
}
