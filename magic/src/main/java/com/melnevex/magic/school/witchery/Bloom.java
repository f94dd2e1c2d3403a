package com.melnevex.magic.school.witchery;

import com.melnevex.magic.LenientCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

import org.jspecify.annotations.Nullable;

/**
 * Level-wide saved pools of plant life around stations. A pool's capacity
 * comes from counting tagged plants within {@link #PLANT_REACH} blocks (at most
 * {@link #PER_KIND} per kind, {@link #MOST} in all), re-counted at most once
 * every {@link #RESCAN_TICKS}, and it refills over game time. Drawing it below
 * {@link #WILT_BELOW} of its capacity starts a wilt during which crops near the
 * station grow more slowly.
 */
public final class Bloom extends SavedData {
    public static final int PLANT_REACH = 12;
    public static final int SHARE_REACH = 24;
    public static final int PER_KIND = 16;
    public static final int MOST = 128;
    /** A full pool refills over one day. */
    public static final long REFILL_TICKS = 24000;
    /** How long the wilt lasts once a draw leaves the pool under {@link #WILT_BELOW}. */
    public static final long WILT_TICKS = 24000;
    public static final double WILT_BELOW = 0.25;
    public static final long RESCAN_TICKS = 1200;

    public static final TagKey<net.minecraft.world.level.block.Block> PLANTS = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("melnevex_magic", "bloom_plants"));

    /** One station's stored life and the wilt it carries. */
    public static final class Pool {
        /**
         * wilt_until defaults to 0, meaning no wilt; counted defaults to Long.MIN_VALUE, so a pool
         * saved without it is re-counted on first use.
         */
        static final Codec<Pool> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("at").forGetter(p -> p.at),
                Codec.DOUBLE.fieldOf("stored").forGetter(p -> p.stored),
                Codec.INT.fieldOf("cap").forGetter(p -> p.cap),
                Codec.LONG.fieldOf("updated").forGetter(p -> p.updated),
                Codec.LONG.optionalFieldOf("wilt_until", 0L).forGetter(p -> p.wiltUntil),
                Codec.LONG.optionalFieldOf("counted", Long.MIN_VALUE).forGetter(p -> p.counted)
        ).apply(i, Pool::new));

        final BlockPos at;
        double stored;
        int cap;
        long updated;
        long wiltUntil;
        long counted;

        Pool(BlockPos at, double stored, int cap, long updated, long wiltUntil, long counted) {
            this.at = at.immutable();
            this.stored = stored;
            this.cap = cap;
            this.updated = updated;
            this.wiltUntil = wiltUntil;
            this.counted = counted;
        }

        public BlockPos at() { return at; }
        public double stored() { return stored; }
        public int cap() { return cap; }
        public boolean wilted(long now) { return now < wiltUntil; }
        public long wiltUntil() { return wiltUntil; }
    }

    public record Reading(double stored, int cap, long wiltLeft) {
        public static final Reading NONE = new Reading(0, 0, 0);
    }

    public static final Codec<Bloom> CODEC = RecordCodecBuilder.create(i -> i.group(
            LenientCodecs.list(Pool.CODEC, "Bloom pool").optionalFieldOf("pools", List.of()).forGetter(b -> List.copyOf(b.pools))
    ).apply(i, Bloom::new));
    public static final SavedDataType<Bloom> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("melnevex_magic", "bloom"), Bloom::new, CODEC);

    /** The capacity a scan's kind counts buy: at most {@link #PER_KIND} per kind, {@link #MOST} in all. */
    public static int capOf(Map<Block, Integer> kinds) {
        int sum = 0;
        // Each kind is capped at PER_KIND and negative counts add nothing; 20 oak leaves and 5
        // ferns give 16 + 5 = 21.
        for (int n : kinds.values()) sum += Math.min(PER_KIND, Math.max(0, n));
        return Math.min(MOST, sum);
    }

    /** The refill maths: a full pool's worth every {@link #REFILL_TICKS} of game time. */
    public static double refilled(double stored, int cap, long ticks) {
        if (cap <= 0) return 0;
        // Refill is linear: a cap of 100 regains 25 after 6000 ticks, and never passes the cap; an
        // empty cap always gives 0.
        return Math.min(cap, stored + cap * Math.max(0, ticks) / (double) REFILL_TICKS);
    }

    private final List<Pool> pools;

    public Bloom() { this(List.of()); }

    private Bloom(List<Pool> pools) {
        this.pools = new ArrayList<>(pools);
    }

    public static Bloom get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(Bloom::wiltSlowsCrops);
    }

    /** The station's pool, created full from a first count, re-counted at most each minute, refilled by game time. */
    public Pool pool(ServerLevel level, BlockPos station) {
        long now = level.getGameTime();
        // Stations within SHARE_REACH of an existing pool share it instead of getting their own.
        Pool pool = nearest(station);
        if (pool == null) {
            int cap = count(level, station);
            // A new pool starts full and is counted now, so it is not re-scanned for RESCAN_TICKS.
            pool = new Pool(station, cap, cap, now, 0, now);
            pools.add(pool);
            setDirty();
            return pool;
        }
        if (pool.counted == Long.MIN_VALUE || now - pool.counted >= RESCAN_TICKS) {
            // Refill is settled against the old cap before re-counting, so ticks already passed
            // are priced at the capacity they passed under.
            pool.stored = refilled(pool.stored, pool.cap, now - pool.updated);
            pool.updated = now;
            pool.cap = count(level, pool.at);
            pool.counted = now;
            // A smaller new count trims the stored amount down to the new cap.
            pool.stored = Math.min(pool.stored, pool.cap);
            setDirty();
        } else if (now != pool.updated) {
            pool.stored = refilled(pool.stored, pool.cap, now - pool.updated);
            pool.updated = now;
            setDirty();
        }
        return pool;
    }

    public Reading read(ServerLevel level, BlockPos station) {
        Pool p = pool(level, station);
        return new Reading(p.stored, p.cap, Math.max(0, p.wiltUntil - level.getGameTime()));
    }

    /** Draws {@code amount} if the pool holds it; a draw that ends under {@link #WILT_BELOW} opens the patch's wilt ({@link #WILT_TICKS}, ash rising). Never more than was asked. */
    public boolean draw(ServerLevel level, BlockPos station, double amount) {
        Pool p = pool(level, station);
        // The small tolerance lets a draw of exactly what is stored succeed despite rounding in
        // the refill.
        if (p.stored + 1.0e-6 < amount) return false;
        p.stored = Math.max(0, p.stored - amount);
        long now = level.getGameTime();
        // The wilt is renewed by every draw that ends under a quarter of the cap, so repeated
        // draws extend it.
        if (p.stored < p.cap * WILT_BELOW) {
            p.wiltUntil = now + WILT_TICKS;
            level.sendParticles(ParticleTypes.ASH, station.getX() + 0.5, station.getY() + 1.5, station.getZ() + 0.5, 24, 3, 1, 3, 0);
        }
        setDirty();
        return true;
    }

    public void reset(BlockPos pos) {
        // Removes every pool within SHARE_REACH, not only the nearest.
        if (pools.removeIf(p -> p.at.distSqr(pos) <= (double) SHARE_REACH * SHARE_REACH)) setDirty();
    }

    /** Sets the stored amount, clamped to the pool's capacity. */
    public void set(ServerLevel level, BlockPos station, double stored) {
        Pool p = pool(level, station);
        p.stored = Math.clamp(stored, 0, p.cap);
        setDirty();
    }

    @Nullable
    private Pool nearest(BlockPos station) {
        Pool best = null;
        double bestD = SHARE_REACH * (double) SHARE_REACH;
        for (Pool p : pools) {
            double d = p.at.distSqr(station);
            // Using <= means that at equal distance the later pool in the list wins.
            if (d <= bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    /** How many of each tagged plant kind stand within reach. */
    public static Map<Block, Integer> kinds(ServerLevel level, BlockPos at) {
        Map<Block, Integer> kinds = new HashMap<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dy = -PLANT_REACH; dy <= PLANT_REACH; dy++) {
            int y = at.getY() + dy;
            // Rows outside the build height are skipped, and unloaded blocks are never counted nor
            // force-loaded.
            if (y < level.getMinY() || y > level.getMaxY()) continue;
            for (int dx = -PLANT_REACH; dx <= PLANT_REACH; dx++) {
                for (int dz = -PLANT_REACH; dz <= PLANT_REACH; dz++) {
                    m.set(at.getX() + dx, y, at.getZ() + dz);
                    if (!level.isLoaded(m)) continue;
                    BlockState s = level.getBlockState(m);
                    if (s.is(PLANTS)) kinds.merge(s.getBlock(), 1, Integer::sum);
                }
            }
        }
        return kinds;
    }

    public static int count(ServerLevel level, BlockPos at) {
        return capOf(kinds(level, at));
    }

    /** Is a wilt over this place's patch? */
    public boolean wiltedAt(BlockPos pos, long now) {
        for (Pool p : pools) {
            // The wilt reaches only PLANT_REACH from the pool's centre, less than the SHARE_REACH
            // used to find a pool.
            if (p.wilted(now) && p.at.distSqr(pos) <= (double) PLANT_REACH * PLANT_REACH) return true;
        }
        return false;
    }

    private static void wiltSlowsCrops(CropGrowEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Bloom bloom = get(level);
        // A level with no pools skips the random draw and the pool search.
        if (bloom.pools.isEmpty()) return;
        // Half of the growth attempts pass unchecked, so a wilted crop grows at about half speed,
        // not zero.
        if (level.getRandom().nextBoolean()) return;
        if (bloom.wiltedAt(event.getPos(), level.getGameTime())) event.setResult(CropGrowEvent.Pre.Result.DO_NOT_GROW);
    }
}
