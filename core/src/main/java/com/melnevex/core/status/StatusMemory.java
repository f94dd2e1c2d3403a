package com.melnevex.core.status;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Per-player memory behind the conditions: a free-form NBT tag of counters and timestamps that outlast the conditions themselves, such as the nights awake that lead to Sleepless.
 *
 * <p>The memory is kept through death.
 */
public final class StatusMemory {
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_core");

    /**
     * copyOnDeath carries the memory onto the respawned player.
     */
    public static final Supplier<AttachmentType<CompoundTag>> MEMORY = ATTACHMENTS.register("status_memory",
            () -> AttachmentType.builder(() -> new CompoundTag())
                    .serialize(CompoundTag.CODEC.fieldOf("memory"))
                    .copyOnDeath()
                    .build());

    private StatusMemory() {}

    /** Registers the memory attachment. */
    static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /** A copy of the player's memory; changing it does not change the memory. */
    public static CompoundTag get(Player player) {
        // The copy keeps callers from changing the stored tag directly.
        return player.getData(MEMORY).copy();
    }

    /** Changes a copy of the memory and stores it back. */
    public static void update(Player player, Consumer<CompoundTag> change) {
        // Works on a copy and sets it back, so the attachment sees a change and a failing change
        // stores nothing.
        CompoundTag next = player.getData(MEMORY).copy();
        change.accept(next);
        player.setData(MEMORY, next);
    }

    /** The long at a key, or the fallback. */
    public static long getLong(Player player, String key, long fallback) {
        return player.getData(MEMORY).getLongOr(key, fallback);
    }

    /** The int at a key, or the fallback. */
    public static int getInt(Player player, String key, int fallback) {
        return player.getData(MEMORY).getIntOr(key, fallback);
    }

    /** Counts one more at the int key and returns the new count. */
    public static int count(Player player, String key) {
        // A one-element array lets the lambda pass the new count out.
        int[] n = new int[1];
        update(player, tag -> {
            n[0] = tag.getIntOr(key, 0) + 1;
            tag.putInt(key, n[0]);
        });
        return n[0];
    }

    // Memory keys.

    /** Game time when fresh food was last eaten. */
    public static final String LAST_FRESH = "last_fresh";

    /** Nights without sleep: the count behind Sleepless. */
    public static final String NIGHTS_AWAKE = "nights_awake";

    /** Marks that tonight has been counted. */
    public static final String NIGHT_SEEN = "night_seen";

    /** Marks that the player slept. */
    public static final String SLEPT = "slept";

    /** Goat rams taken so far. */
    public static final String GOAT_HITS = "goat_hits";

    /** Food poisonings survived so far. */
    public static final String FOOD_POISONINGS = "food_poisonings";

    /** Key for the last sky state seen. */
    public static final String LAST_SKY = "last_sky";

    /** Key for the deep diver state. */
    public static final String DEEP_DIVER = "deep_diver";
}
