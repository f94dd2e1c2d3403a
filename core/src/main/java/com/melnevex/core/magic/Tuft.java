package com.melnevex.core.magic;

import com.mojang.serialization.Codec;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Tuft, the mana of this world. The pool size is the {@link MagicAttributes#MAX_TUFT} attribute;
 * the current amount is the player's {@link #ATTACHMENT}, where the stored {@code -1} means "never
 * used" and reads as full.
 */
public final class Tuft {

    /** The current amount, saved, and synced to its own player. */
    public static final AttachmentType<Float> ATTACHMENT = AttachmentType.builder(() -> -1F)
            .serialize(Codec.FLOAT.fieldOf("tuft"))
            .sync((holder, to) -> holder == to && to.connection != null, ByteBufCodecs.FLOAT)
            .build();

    /** The pool size. */
    public static float max(Player player) {
        return (float) player.getAttributeValue(MagicAttributes.MAX_TUFT);
    }

    /** The current amount, the never-used sentinel reading as full, capped at the pool size. */
    public static float get(Player player) {
        float t = player.getExistingData(ATTACHMENT).orElse(-1F);
        return t < 0F ? max(player) : Math.min(t, max(player));
    }

    /** Sets the amount, clamped to {@code [0, max]}. */
    public static void set(Player player, float amount) {
        player.setData(ATTACHMENT, Math.clamp(amount, 0F, max(player)));
    }

    /** Fills the pool. */
    public static void fill(Player player) {
        player.setData(ATTACHMENT, max(player));
    }

    /** Gives back {@code amount}, up to the pool size. */
    public static void restore(Player player, float amount) {
        if (amount > 0F) {
            set(player, get(player) + amount);
        }
    }

    /** Regenerates toward the pool size by the regen attribute over {@code seconds}. */
    public static void regenerate(Player player, float seconds) {
        float now = get(player);
        float max = max(player);
        if (now >= max) {
            // A full pool stored as the sentinel or above the max is written down to the max once.
            if (player.getData(ATTACHMENT) != max) {
                player.setData(ATTACHMENT, max);
            }
            return;
        }
        float next = Math.min(max, now + (float) player.getAttributeValue(MagicAttributes.TUFT_REGEN) * seconds);
        // Skips the write (and its sync) while the value stays the same.
        if (next != now) {
            player.setData(ATTACHMENT, next);
        }
    }

    /** Whether the pool covers {@code amount}, with a small tolerance for float rounding. */
    public static boolean has(Player player, float amount) {
        return get(player) + 1e-3F >= amount;
    }

    /** Spends {@code amount}; false, spending nothing, when the pool is short. */
    public static boolean spend(Player player, float amount) {
        if (!has(player, amount)) {
            return false;
        }
        player.setData(ATTACHMENT, Math.max(0F, get(player) - amount));
        return true;
    }

    private Tuft() {}
}
