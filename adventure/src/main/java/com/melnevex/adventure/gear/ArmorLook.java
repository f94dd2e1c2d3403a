package com.melnevex.adventure.gear;

import com.melnevex.adventure.rpg.RpgData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Hidden armor: one bit per armor slot, stored as a mask in the player's data.
 */
public final class ArmorLook {

    public static final int HEAD = 0, CHEST = 1, LEGS = 2, FEET = 3;
    public static final int SLOTS = 4;

    private static final String[] NAMES = {"helmet", "chestplate", "leggings", "boots"};

    private ArmorLook() {}

    /**
     * Slots outside 0..3 are never reported hidden, whatever bits the mask carries.
     */
    public static boolean hidden(int mask, int slot) {
        return slot >= 0 && slot < SLOTS && (mask & (1 << slot)) != 0;
    }

    public static int with(int mask, int slot, boolean hide) {
        if (slot < 0 || slot >= SLOTS) {
            return mask & all();
        }
        // The result is always trimmed to the four slot bits, so stray high bits from stored data
        // are dropped.
        return (hide ? (mask | 1 << slot) : (mask & ~(1 << slot))) & all();
    }

    public static int all() {
        // 2^4 - 1 = 15, the mask with all four slot bits set.
        return (1 << SLOTS) - 1;
    }

    public static String name(int slot) {
        // Out-of-range slots are clamped to the nearest end instead of throwing.
        return NAMES[Math.clamp(slot, 0, SLOTS - 1)];
    }

    public static int mask(Entity entity) {
        Integer m = entity.getExistingDataOrNull(RpgData.HIDDEN_ARMOR);
        // A player with no stored mask has nothing hidden.
        return m == null ? 0 : (m & all());
    }

    /**
     * Set one slot and persist it, no-op if nothing changed, so callers can set defensively.
     */
    public static void set(ServerPlayer player, int slot, boolean hide) {
        if (slot < 0 || slot >= SLOTS) return;
        int now = mask(player);
        int next = with(now, slot, hide);
        // Writing only on change avoids needless data updates.
        if (next != now) player.setData(RpgData.HIDDEN_ARMOR, next);
    }
}
