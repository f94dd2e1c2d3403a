/*
 * Stores a per-player insight value as a data attachment that defaults to 0.0, is saved under the
 * field "insight" and is copied to the new player on death. get reads the value without creating
 * the attachment, and add clamps the new total to the range 0 to MOST before storing it. register
 * must be called on the mod bus so the attachment type exists.
 */
package com.melnevex.magic.school.eldritch;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Insight: how far past the ordinary a player's sight has been stretched,
 * in blocks a Glimpse reaches beyond its own. Gained from insight shards,
 * kept through death.
 */
public final class Insight {

    /** The most insight a player holds. */
    public static final double MOST = 40.0;

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    /**
     * The default supplier gives 0.0. copyOnDeath carries the value over when the player respawns.
     */
    public static final Supplier<AttachmentType<Double>> ATTACHMENT = ATTACHMENTS.register("insight",
            () -> AttachmentType.builder(() -> 0.0).serialize(Codec.DOUBLE.fieldOf("insight")).copyOnDeath().build());

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /** The insight {@code player} holds. */
    public static double get(Player player) {
        // getExistingData does not attach anything, so a player who never gained insight reads 0.0
        // and nothing is stored for them.
        return player.getExistingData(ATTACHMENT).orElse(0.0);
    }

    /** Add insight, up to {@link #MOST}; the insight held after. */
    public static double add(Player player, double amount) {
        // Negative amounts are accepted and the result is floored at 0. Gains are capped: 39 + 2
        // stores 40, not 41.
        double next = Math.clamp(get(player) + amount, 0.0, MOST);
        player.setData(ATTACHMENT, next);
        return next;
    }

    private Insight() {
    }
}
