package com.melnevex.environment.hazard.air;

import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.Underground;
import com.melnevex.environment.hazard.HazardEffects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * The per-level air model behind {@link MineAirField}: every underground
 * air region in one dimension, grown on demand.
 *
 * <p>Server thread only. Regions live in memory; only the record of opened
 * pockets is saved with the level.
 */
public final class LevelAir {

    //#region constants

    /** Regions kept alive per level; past it, the least hazardous one goes. */
    public static final int MAX_REGIONS = 32;

    /** A region of clean, unventilated air is dropped after this many ticks untouched. */
    static final long IDLE_TICKS = 600L;

    //#endregion

    //#region state

    final ServerLevel level;
    final List<AirRegion> regions = new ArrayList<>();
    private @Nullable OpenedPockets opened;

    /** The last pocket this level opened; read just after the fact. */
    public Underground.@Nullable Pocket lastOpened;

    LevelAir(ServerLevel level) {
        this.level = level;
    }

    //#endregion

    //#region lookup

    public ServerLevel level() {
        return level;
    }

    public List<AirRegion> regions() {
        // Callers get a read-only view; mutation goes through this class so eviction and idle
        // rules hold.
        return Collections.unmodifiableList(regions);
    }

    /** The region whose volume holds this block, or null. */
    public @Nullable AirRegion regionAt(int x, int y, int z) {
        for (AirRegion r : regions) {
            if (r.contains(x, y, z)) return r;
        }
        return null;
    }

    public @Nullable AirRegion regionAt(BlockPos pos) {
        return regionAt(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * The region this block belongs to: its own voxel first, else any
     * 6-neighbour's.
     */
    public @Nullable AirRegion regionAround(BlockPos pos) {
        // A block that is itself solid belongs to no region, so a neighbour's region is the
        // fallback.
        AirRegion r = regionAt(pos);
        if (r != null) return r;
        for (Direction d : Direction.values()) {
            r = regionAt(pos.getX() + d.getStepX(),
                    pos.getY() + d.getStepY(),
                    pos.getZ() + d.getStepZ());
            if (r != null) return r;
        }
        return null;
    }

    //#endregion

    //#region pockets — opened-earth registry

    //#region pockets/accessors

    /** True once this pocket has been released into a region. */
    public boolean opened(Underground.Pocket pocket) {
        return pockets().opened(pocket);
    }

    /** This level's opened-pocket record, fetched from level data on first use. */
    public OpenedPockets pockets() {
        // Level data storage is only consulted once; the record is cached for the life of this
        // ledger.
        if (opened == null) {
            opened = level.getDataStorage().computeIfAbsent(OpenedPockets.TYPE);
        }
        return opened;
    }

    //#endregion

    //#region pockets/release

    /**
     * Releases a pocket's gas into the region that breached it, once only.
     *
     * <p>The volume released is {@link GasSources#pocketReleaseM3}'s answer
     * for the air pressure at the breach.
     */
    void open(AirRegion region, Underground.Pocket pocket, BlockPos breach) {
        // The persisted set decides "once only": a second breach of the same pocket, even after a
        // reload, releases nothing.
        if (!pockets().open(pocket)) return;
        // Set before the release so a reader straight after this call sees the pocket even if
        // nothing else changed.
        this.lastOpened = pocket;
        boolean realistic = level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT);
        // Pressure is read at the breach, not at the pocket heart, since that is where the gas
        // escapes into.
        double airKpa = Environment.read(level, breach).pressureKpa();
        double m3 = GasSources.pocketReleaseM3(
                pocket.volume(), pocket.overpressureKpa(), airKpa, realistic);
        region.release(pocket.mix(), m3);
        if (pocket.gas() == Underground.Gas.FIREDAMP && pocket.overpressureKpa() > 0) {
            //  A pressurised firedamp pocket bursts out at the breach.
            HazardEffects.outburst(level, breach,
                    new BlockPos(pocket.x(), pocket.y(), pocket.z()),
                    pocket.overpressureKpa());
        }
    }

    //#endregion

    //#endregion

    //#region mutation — called by sources, vents, and block events

    //#region alter/release

    /**
     * Adds gas to the region containing this block, growing one if there
     * is none. Returns the region, or null if none could be grown.
     */
    public @Nullable AirRegion release(BlockPos pos, GasMix gas, double m3) {
        AirRegion r = regionAt(pos);
        // Growing may still fail (solid or unloaded seed), so the null check after it is needed.
        if (r == null) r = grow(pos);
        if (r == null) return null;
        r.release(gas, m3);
        r.touched = level.getGameTime();
        return r;
    }

    /**
     * Adds ventilation flow to the region at or next to this block, growing
     * one if there is none. Negative flow counts as none.
     */
    public void ventilate(BlockPos pos, double m3PerSecond) {
        AirRegion r = regionAround(pos);
        if (r == null) r = grow(pos);
        if (r == null) return;
        // Clamping keeps a negative input from cancelling flow other vents added this second.
        r.ventilation += Math.max(0, m3PerSecond);
        r.touched = level.getGameTime();
    }

    /**
     * A solid block now stands here: remove it from its region, and drop
     * the region once it is empty.
     */
    public void filled(BlockPos pos) {
        AirRegion r = regionAt(pos);
        if (r != null) {
            r.remove(pos.asLong());
            // An emptied region would otherwise linger and still win lookups through contains.
            if (r.volume() == 0) regions.remove(r);
        }
    }

    //#endregion

    //#endregion

    //#region growth — measuring a voidspace

    //#region region/grow

    /**
     * Finds (or creates) the region at or next to {@code seed}, grows it
     * from there and opens every pocket the fill reached. Returns null if
     * a new region would be empty, e.g. the seed block is solid or its
     * chunk is unloaded.
     */
    public @Nullable AirRegion grow(BlockPos seed) {
        AirRegion region = regionAround(seed);
        boolean fresh = region == null;
        // A fresh region is only kept if the fill gives it volume; an existing one is returned
        // even if empty.
        if (fresh) region = new AirRegion();
        List<Underground.Pocket> found = RegionFill.grow(level, this, region, seed);
        if (region.volume() == 0) {
            //  Solid on closer look: leave no seed behind.
            return fresh ? null : region;
        }
        region.touched = level.getGameTime();
        if (fresh) {
            // The new region must be listed before evicting so the size check counts it; evict is
            // told to spare it.
            regions.add(region);
            if (regions.size() > MAX_REGIONS) evict(region);
        }
        //  The fill is over: every pocket the region now touches is released into it.
        for (Underground.Pocket p : found) open(region, p, seed);
        return region;
    }

    //#endregion

    //#region region/cull

    //#region cull/instances

    /**
     * Once a second per level: breathe every region, and drop regions that
     * are idle or whose centre chunk is no longer loaded.
     */
    public void tickSecond() {
        long now = level.getGameTime();
        // Walks backwards so removing index i does not skip the next region.
        for (int i = regions.size() - 1; i >= 0; i--) {
            AirRegion r = regions.get(i);
            r.breathe(1.0);
            BlockPos c = r.centre();
            // A region with any foreign gas or recent ventilation is kept however long untouched;
            // only clean, still air times out.
            boolean idle = r.mix.equals(GasMix.AIR)
                    && r.lastVentilation <= 0
                    && now - r.touched > IDLE_TICKS;
            // The centre's chunk decides: a region straddling chunks goes when that one unloads
            // even if others stay loaded.
            if (idle || !level.hasChunk(c.getX() >> 4, c.getZ() >> 4)) {
                regions.remove(i);
            }
        }
    }

    //#endregion

    //#region cull/helpers

    /**
     * Drops the region with the lowest hazard score, never {@code keep}.
     */
    /** Drops a region another has absorbed. */
    void forget(AirRegion region) {
        regions.remove(region);
    }

    private void evict(AirRegion keep) {
        AirRegion worst = null;
        for (AirRegion r : regions) {
            if (r == keep) continue;
            // Strict less-than keeps the first of equal scores; with the touched term ties are
            // rare.
            if (worst == null || score(r) < score(worst)) worst = r;
        }
        if (worst != null) regions.remove(worst);
    }

    private static double score(AirRegion r) {
        GasMix m = r.mix;
        double bad = m.methane() * 10 + m.carbonDioxide()
                + m.carbonMonoxide() * 1000 + m.hydrogenSulfide() * 1000
                + Math.max(0, GasMix.AIR.oxygen() - m.oxygen()); //  stale is bad
        // The 1e6 factor keeps hazard dominant; touched times 1e-9 only breaks ties, favouring the
        // least recently touched. E.g. tick 1,000,000 adds just 0.001.
        return bad * 1e6 + r.touched * 1e-9; //  equal hazard: oldest first
    }

    //#endregion

    //#endregion
}
