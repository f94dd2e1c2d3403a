/*
 * Handles the shark sense effect sent through FxDispatch. Each sensed entity id is recorded
 * against the current game tick, and each sensed block position gets a spark. outlined answers
 * from that map, which is static client state pruned whenever a new reading arrives.
 */
package com.melnevex.adventure.client.species.fx;

import com.melnevex.adventure.client.species.FxDispatch;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.species.kit.Shark;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;

/**
 * The shark's electroreception on the client: the creatures in the last sense reading are outlined
 * through water and walls for a little longer than the gap between readings, and each powered
 * block in it gives off a spark.
 */
public final class SenseFx {
    /** Ticks an entity stays outlined after a reading; readings come every 20 ticks. */
    private static final int HOLD_TICKS = 30;
    /** Entity id → game tick it was last sensed. */
    private static final Int2LongOpenHashMap SENSED = new Int2LongOpenHashMap();

    public static void register() {
        FxDispatch.register(Shark.SENSE_FX, SenseFx::sense);
    }

    /** True while this entity was in a recent sense reading. */
    public static boolean outlined(Entity entity) {
        // Quick exit when nothing has been sensed.
        if (SENSED.isEmpty()) return false;
        // Long.MIN_VALUE marks an id that was never sensed, since no real game tick takes that
        // value.
        long at = SENSED.getOrDefault(entity.getId(), Long.MIN_VALUE);
        // For example, an entity sensed at tick 1000 is outlined through tick 1030 and not at
        // 1031.
        return at != Long.MIN_VALUE && entity.level().getGameTime() - at <= HOLD_TICKS;
    }

    /** The first {@code data} values are entity ids, the rest packed block positions. */
    private static void sense(AdventureNetwork.KitFx fx) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        // Readings older than the hold are dropped so the map only holds what may still show.
        SENSED.values().removeIf(at -> now - at > HOLD_TICKS);
        // data gives how many leading values are entities, clamped to the list. For example, data
        // 2 with 5 values means 2 entities and 3 blocks, and a negative count means none are
        // entities.
        int creatures = Math.clamp(fx.data(), 0, fx.values().size());
        for (int i = 0; i < creatures; i++) {
            // Entity ids arrive as longs and are narrowed back to int.
            SENSED.put((int) (long) fx.values().get(i), now);
        }
        for (int i = creatures; i < fx.values().size(); i++) {
            // Each spark appears at the block's centre with a slight upward drift.
            BlockPos pos = BlockPos.of(fx.values().get(i));
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    0.0, 0.02, 0.0);
        }
    }

    private SenseFx() {
    }
}
