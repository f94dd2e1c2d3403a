package com.melnevex.adventure.spec;

import com.melnevex.adventure.rpg.RpgEvents;
import com.melnevex.adventure.rpg.Skill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Passive {@link Skill#EXPLORING} XP. Walking into a chunk the player has never entered pays
 * {@link #NEW_CHUNK}; each full {@link #BLOCKS} blocks travelled on foot pays
 * {@link #PER_BLOCKS_TRAVELLED}. Both draw on a shared budget of {@link #PER_MINUTE} awards
 * per minute.
 *
 * <p>Distance only pays for {@link #NEW_LAND_TICKS} after the player last reached a chunk they
 * had never visited, so travelling back and forth over known ground stops paying.
 */
public final class Exploration {

    private Exploration() {}

    /** Exploring XP per chunk entered for the first time. */
    public static final int NEW_CHUNK = 1;
    /** Exploring XP per {@link #BLOCKS} blocks travelled on foot. */
    public static final int PER_BLOCKS_TRAVELLED = 1;
    /**
     * With 32 blocks per award, walking 3.2 blocks a second would earn one award every 10 seconds,
     * 6 a minute, while the window is open.
     */
    public static final int BLOCKS = 32;
    /** Most awards per minute, novelty and distance taken together. */
    public static final int PER_MINUTE = 40;
    /** How long after reaching a new chunk travelled blocks count. */
    static final long NEW_LAND_TICKS = 6_000L; // 5 minutes
    /** Ticks between samples. */
    static final int EVERY = 10;
    /**
     * Largest horizontal distance between two samples that still counts as travel; anything
     * larger is treated as a teleport and skipped.
     */
    static final double MOST_STEP = 24.0;
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_adventure");

    /** Every chunk the player has been in, per dimension; kept through death. */
    public static final Supplier<AttachmentType<VisitedChunks>> VISITED = ATTACHMENTS.register("visited_chunks",
            () -> AttachmentType.<VisitedChunks>builder(() -> new VisitedChunks())
                    .serialize(VisitedChunks.CODEC.fieldOf("chunks"))
                    .copyOnDeath()
                    .build());

    private static final Map<UUID, Walk> WALKS = new HashMap<>();

    /** Per-player walking state between samples, and the budget the minute's awards draw on. */
    private static final class Walk {
        /** Last chunk seen, so a chunk is tested once on entry rather than every sample. */
        long chunk = Long.MIN_VALUE;
        /** Distance counts while the game clock is before this. Set only on entering a never-visited chunk. */
        long newLandUntil = Long.MIN_VALUE;
        /** Position at the last sample, in a plane. NaN until there is one to measure from. */
        double x = Double.NaN;
        double z;
        /** Blocks travelled toward the next {@link #BLOCKS}. */
        double travelled;
        /**
         * Holds up to 40 awards and refills at 40 per 60, i.e. two thirds per unit of the clock
         * take is given.
         */
        final SpecMath.Allowance allowance = new SpecMath.Allowance(PER_MINUTE, PER_MINUTE / 60.0);
    }

    static void registerMod(final IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(Exploration::tick);
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedOutEvent e) -> WALKS.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((final ServerStoppedEvent e) -> WALKS.clear());
    }

    private static void tick(final PlayerTickEvent.Post event) {
        // Samples every 10th tick of the player's own counter, so players are sampled on different
        // ticks rather than all at once.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % EVERY != 0) {
            return;
        }
        if (player.isSpectator() || !player.isAlive()) {
            return;
        }

        // State is created lazily on the first sample and dropped on logout or server stop, so
        // travel and the minute's budget start fresh after each login.
        final Walk walk = WALKS.computeIfAbsent(player.getUUID(), u -> new Walk());
        final long now = player.level().getGameTime();

        long award = 0;
        final ChunkPos chunk = player.chunkPosition();
        // The key takes in the dimension, so the same chunk coordinates in two dimensions count as
        // two visits.
        final long key = VisitedChunks.key(player.level().dimension().identifier().toString(), chunk.x(), chunk.z());
        // Comparing against the last chunk means visit is only asked on a chunk change, not on
        // every sample.
        if (key != walk.chunk) {
            walk.chunk = key;
            // Visiting a known chunk leaves newLandUntil alone, so returning to old ground never
            // renews the distance window.
            if (player.getData(VISITED).visit(key)) {
                award += NEW_CHUNK;
                // New land: travelled blocks count for a while from here.
                walk.newLandUntil = now + NEW_LAND_TICKS;
            }
        }

        // Steps too large to be walking (teleports, dimension changes) are skipped, as are
        // flying and gliding.
        final double x = player.getX(), z = player.getZ();
        // The first sample only records a position; there is nothing to measure from yet.
        if (!Double.isNaN(walk.x)) {
            final double step = Math.hypot(x - walk.x, z - walk.z);
            final boolean afoot = !player.isFallFlying() && !player.getAbilities().flying;
            // A step of 24 or more is dropped entirely, including the part that was real walking.
            // At 10 ticks a sample, 24 blocks is 2.4 blocks per tick.
            if (step < MOST_STEP && afoot && now < walk.newLandUntil) {
                walk.travelled += step;
                // A loop rather than a single test, though a step under 24 never adds more than
                // one award; the remainder carries over.
                while (walk.travelled >= BLOCKS) {
                    walk.travelled -= BLOCKS;
                    award += PER_BLOCKS_TRAVELLED;
                }
            }
        }
        // The position updates even when the step was skipped, so the next step is measured from
        // where the player really is.
        walk.x = x;
        walk.z = z;

        // Creative players still mark chunks visited and use up the window; they just earn
        // nothing.
        if (award > 0 && !player.isCreative()) {
            final long paid = walk.allowance.take(award, now);
            if (paid > 0) RpgEvents.grantSkill(player, Skill.EXPLORING, paid);
        }
    }
}
