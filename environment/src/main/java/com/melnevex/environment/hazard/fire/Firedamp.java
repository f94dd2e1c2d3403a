package com.melnevex.environment.hazard.fire;

import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.GasMix;
import com.melnevex.environment.MelneVexEnvironment;
import com.melnevex.environment.hazard.HazardEvents;
import com.melnevex.environment.hazard.HazardReadouts;
import com.melnevex.environment.hazard.MineDamage;
import com.melnevex.environment.hazard.air.AirRegion;
import com.melnevex.environment.hazard.air.LevelAir;
import com.melnevex.environment.hazard.air.MineAirField;
import com.melnevex.environment.hazard.air.RegionFill;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

import org.jspecify.annotations.Nullable;

/**
 * Firedamp explosions. When a flame stands in an air region whose mix is
 * explosive, the region's methane burns all at once: flame particles over the
 * pocket, an explosion scaled by the cube root of the methane burned, and the
 * region's mix left as afterdamp.
 *
 * <p>Under forgiving rules a newly primed pocket first warns nearby players and
 * only ignites once its grace time has run out; under realistic rules it
 * ignites at once.
 */
public final class Firedamp {

    /**
     * The record of a single ignition: where, methane burned, power, game time, and the region's
     * mix after burning.
     */
    public record Blast(BlockPos at, double methaneM3, float power, long time, GasMix afterdamp) {
    }

    /** Explosion power per cube root of the methane burned. */
    public static final double POWER_PER_CBRT = 1.2;

    /** Upper limits on explosion power under forgiving and realistic rules. */
    public static final float FORGIVING_MAX = 4.5f;
    public static final float REALISTIC_MAX = 8.0f;

    /** Ticks a primed pocket waits before igniting under forgiving rules. */
    public static final long FORGIVING_GRACE_TICKS = 200;

    /** How close a flame has to be before the warning overlay reaches a miner. */
    public static final double WARN_REACH = 32.0;

    /**
     * Keyed weakly so an unloaded level does not stay reachable through this map.
     */
    private static final Map<ServerLevel, Blast> LAST = new WeakHashMap<>();
    /** When each pocket was first seen primed, for the grace clock. */
    private static final Map<AirRegion, Long> PRIMED = new WeakHashMap<>();

    /**
     * A plain static flag with no synchronisation, so it assumes ignitions run on the server
     * thread.
     */
    private static boolean exploding;

    private Firedamp() {
    }

    /** The blast strength a pocket of this much methane earns. Pure. */
    public static float power(double methaneM3, boolean realistic) {
        // Negative methane counts as none; 27 m3 gives 1.2 times 3, power 3.6.
        double p = POWER_PER_CBRT * Math.cbrt(Math.max(0, methaneM3));
        // Power is never below 1.0, even for a trace of methane; the cap is 8.0 under realistic
        // rules and 4.5 otherwise, so 125 m3 (6.0) is cut to 4.5 when forgiving.
        return (float) Math.clamp(p, 1.0, realistic ? REALISTIC_MAX : FORGIVING_MAX);
    }

    /** Whether one of our own explosions is in progress. */
    public static boolean exploding() {
        return exploding;
    }

    @Nullable
    public static Blast last(ServerLevel level) {
        return LAST.get(level);
    }

    /**
     * Ignites the explosive pocket at or next to {@code at}: burns its methane,
     * flashes and explodes. Returns null if nothing explosive is there or one of
     * our explosions is already in progress.
     */
    @Nullable
    public static Blast ignite(ServerLevel level, BlockPos at, @Nullable Entity cause) {
        // Stops a firedamp explosion that lights another flame from recursing into a second
        // ignition during level.explode.
        if (exploding) {
            return null;
        }
        LevelAir air = MineAirField.INSTANCE.existing(level);
        if (air == null) {
            return null;
        }
        AirRegion region = explosiveAt(air, at);
        if (region == null) {
            return null;
        }
        // Clears the grace clock so the burnt region starts fresh if it refills.
        PRIMED.remove(region);
        boolean realistic = level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT);
        double methane = region.burn(region.mix().explosive());
        float power = power(methane, realistic);
        // The mix is read after burn(), so the blast records the afterdamp left behind.
        Blast blast = new Blast(at.immutable(), methane, power, level.getGameTime(), region.mix());
        LAST.put(level, blast);
        MelneVexEnvironment.LOGGER.debug("Firedamp at {} in {}: {} m3 of methane, power {}",
            at, level.dimension().identifier(), methane, power);
        flash(level, region);
        explode(level, at, power, cause);
        HazardEvents.queueGrow(level, at);
        return blast;
    }

    /** The explosive pocket at {@code at}, or else at the first neighbour that has a region. */
    @Nullable
    private static AirRegion explosiveAt(LevelAir air, BlockPos at) {
        // When the block itself has no region, the first neighbour in Direction order that has one
        // is used, and explosiveness is tested at that neighbour.
        AirRegion region = air.regionAt(at);
        BlockPos probe = at;
        if (region == null) {
            for (Direction d : Direction.values()) {
                BlockPos n = at.relative(d);
                region = air.regionAt(n);
                if (region != null) {
                    probe = n;
                    break;
                }
            }
        }
        return region != null && region.at(probe).explosive() ? region : null;
    }

    private static void explode(ServerLevel level, BlockPos at, float power, @Nullable Entity cause) {
        // Blocks only break when both the TNT and mob griefing rules allow it.
        boolean breaks = level.getGameRules().get(GameRules.TNT_EXPLODES)
            && level.getGameRules().get(GameRules.MOB_GRIEFING);
        DamageSource source = cause == null
            ? level.damageSources().source(MineDamage.FIREDAMP_EXPLOSION)
            : level.damageSources().source(MineDamage.FIREDAMP_EXPLOSION, cause);
        // Reset in finally so an exception from the explosion cannot leave every later ignition
        // blocked.
        exploding = true;
        try {
            level.explode(null, source, null, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                power, false, breaks ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
        } finally {
            exploding = false;
        }
    }

    /** Flame particles over a sample of about 48 of the pocket's blocks. */
    private static void flash(ServerLevel level, AirRegion region) {
        int[] n = {0};
        // Sampling every n-th block keeps particles near 48; a region under 96 blocks flashes all
        // of them, and 100 blocks with a step of 2 flashes 50.
        int every = Math.max(1, region.volume() / 48);
        region.forEachBlock(p -> {
            // The counter sits in an array because the lambda can only capture effectively final
            // locals.
            if (n[0]++ % every != 0) {
                return;
            }
            level.sendParticles(ParticleTypes.FLAME,
                BlockPos.getX(p) + 0.5, BlockPos.getY(p) + 0.5, BlockPos.getZ(p) + 0.5,
                3, 0.4, 0.4, 0.4, 0.02);
        });
    }

    // Primed-pocket scanning

    /**
     * Clears the grace clock of pockets with too little methane or no flame,
     * and ignites pockets where a flame stands in explosive gas. Under
     * forgiving rules the first sighting only warns and starts the grace clock.
     */
    public static void scan(ServerLevel level, LevelAir air) {
        boolean realistic = level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT);
        long now = level.getGameTime();
        // Iterates a copy because ignite() burns regions and queues growth, which may change the
        // live collection.
        for (AirRegion region : new ArrayList<>(air.regions())) {
            // Methane times 1.6 below 0.05, under about 0.031 methane, is treated as not primed
            // and stops the clock.
            double explosive = region.mix().methane() * 1.6;
            if (explosive < 0.05) {
                PRIMED.remove(region);
                continue;
            }
            BlockPos flame = explosiveFlame(level, air, region);
            if (flame == null) {
                PRIMED.remove(region);
                continue;
            }
            // Realistic rules skip the clock entirely and ignite on the first scan that finds a
            // flame.
            if (!realistic) {
                Long since = PRIMED.get(region);
                if (since == null) {
                    // The first sighting only starts the clock and warns; ignition comes on a
                    // later scan.
                    PRIMED.put(region, now);
                    warn(level, flame);
                    continue;
                }
                if (!graceOver(since, now)) {
                    continue;
                }
            }
            ignite(level, flame, null);
        }
    }

    /** Whether a pocket primed at {@code since} has spent its grace. Pure. */
    public static boolean graceOver(long since, long now) {
        // 200 ticks is ten seconds at the normal tick rate.
        return now - since >= FORGIVING_GRACE_TICKS;
    }

    /**
     * A flame in the pocket that stands in explosive gas: first from the
     * region's known flames (skipping unloaded chunks and dropping flames that
     * went out), otherwise the first flame found anywhere in the pocket.
     */
    @Nullable
    private static BlockPos explosiveFlame(ServerLevel level, LevelAir air, AirRegion region) {
        // Check the flames this region already knows first.
        LongArrayList flames = region.flames();
        // Walks backwards so removing a dead flame does not shift the indices still to visit.
        for (int i = flames.size() - 1; i >= 0; i--) {
            BlockPos p = BlockPos.of(flames.getLong(i));
            // Flames in unloaded chunks are skipped but kept, since their state cannot be read.
            if (!level.hasChunk(p.getX() >> 4, p.getZ() >> 4)) {
                continue;
            }
            if (!RegionFill.isFlame(level.getBlockState(p))) {
                flames.removeLong(i);
                continue;
            }
            if (explosiveAt(air, p) != null) {
                return p;
            }
        }
        // Otherwise search the whole pocket for a flame.
        long[] found = {Long.MIN_VALUE};
        region.forEachBlock(pos -> {
            if (found[0] == Long.MIN_VALUE && RegionFill.isFlame(level.getBlockState(BlockPos.of(pos)))) {
                found[0] = pos;
            }
        });
        if (found[0] == Long.MIN_VALUE) {
            return null;
        }
        BlockPos p = BlockPos.of(found[0]);
        return explosiveAt(air, p) != null ? p : null;
    }

    /** One warning overlay to every player within {@link #WARN_REACH} of the flame. */
    private static void warn(ServerLevel level, BlockPos flame) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(flame.getX() + 0.5, flame.getY() + 0.5, flame.getZ() + 0.5)
                    <= WARN_REACH * WARN_REACH) {
                player.sendOverlayMessage(HazardReadouts.message("warning.firedamp"));
            }
        }
    }
}
