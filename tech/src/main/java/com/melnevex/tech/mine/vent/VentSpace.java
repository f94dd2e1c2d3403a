package com.melnevex.tech.mine.vent;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.Reading;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * One enclosed air space, found by a flood fill from a seed block, and the heat balance of the
 * airflow and cooling that is fed into it.
 *
 * <p>The space registers a {@link Zone} modifier that replaces the temperature of air readings
 * inside it with the mixed air temperature from {@link VentPhysics}.
 */
public final class VentSpace {

    /** Most air blocks one flood fill will take. */
    public static final int CAP = 2048;

    /**
     * A space is refilled once this many ticks have passed since it was built; the check lives
     * with the caller of refill.
     */
    public static final long REFILL_TICKS = 200;

    /** While set, the zone leaves readings untouched, so {@link #still} sees the unmodified air. */
    private static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> false);

    /**
     * Kept so the zone can ignore readings taken in other dimensions.
     */
    private final ResourceKey<Level> dimension;

    /** Where the flood fill started. */
    private final BlockPos seed;

    /** The filled space. Replaced whole on a refill. */
    private volatile Shape shape;

    /** Rebuilt from {@link #shares} on every {@link #rebalance}. */
    private volatile Balance balance = Balance.NONE;

    /**
     * Game ticks of the last fill and of the last request for this space.
     */
    private long builtAt;
    private long asked;

    /** Contributions to the balance, keyed by their source. */
    private final Map<Long, Share> shares = new HashMap<>();

    /** The modifier this space registers; one per space, so it can be unregistered again. */
    final Zone zone = new Zone();

    /** One contributor's airflow and cooling, stamped with a tick. */
    public record Share(double airWPerK, double airWPerKTimesC, double coolingW, long tick) {}

    /** The summed heat exchange of the space with the air inside it. */
    public record Balance(double airWPerK, double airWPerKTimesC, double rockWPerK, double coolingW) {
        public static final Balance NONE = new Balance(0, 0, 0, 0);

        /**
         * True with any airflow or cooling; otherwise the zone leaves the reading alone.
         */
        public boolean active() {
            return airWPerK > 0 || coolingW > 0;
        }

        /** The flow-weighted intake temperature, or NaN without airflow. */
        public double intakeC() {
            // Example: flows of 2 W/K at 10 °C and 3 W/K at 20 °C give 80 / 5 = 16 °C.
            return airWPerK > 0 ? airWPerKTimesC / airWPerK : Double.NaN;
        }

        /**
         * Without airflow or cooling, the unmodified temperature passes straight through.
         */
        public double airC(double stillC) {
            return active()
                    ? VentPhysics.mixedAirC(airWPerK, airWPerKTimesC, rockWPerK, stillC, coolingW)
                    : stillC;
        }

        /** Cooling still needed, on top of what is already fed in, to hold {@code targetC}. */
        public double moreCoolingToHold(double stillC, double targetC) {
            // Negative when the current cooling already exceeds what holding the target needs.
            return VentPhysics.coolingToHoldW(
                    airWPerK, airWPerKTimesC, rockWPerK, stillC, targetC) - coolingW;
        }
    }

    /** The filled space. Built, swapped whole, never mutated. */
    public record Shape(
            /** Packed positions ({@link net.minecraft.core.BlockPos#asLong()}). */
            LongSet blocks,
            /** Corners of the bounding box of the filled blocks. */
            BlockPos min,
            BlockPos max,
            /** Faces of solid blocks or world edges the fill touched. */
            int rockFaces,
            /** Whether the fill reached air open to the sky. */
            boolean sky,
            /** Whether the fill stopped at {@link VentSpace#CAP}. */
            boolean capped,
            /** Where the zone applies. */
            EnvironmentModifier.Reach reach) {

        /** An empty shape at {@code at}; {@code sky} tells whether the seed was open to the sky. */
        static Shape empty(BlockPos at, boolean sky) {
            // Reach NOWHERE keeps the zone from touching any reading while the space is empty.
            return new Shape(LongSets.EMPTY_SET, at, at, 0, sky, false, EnvironmentModifier.Reach.NOWHERE);
        }

        public int volume() {
            return blocks.size();
        }

        public boolean contains(BlockPos pos) {
            return blocks.contains(pos.asLong());
        }

        public boolean contains(long pos) {
            return blocks.contains(pos);
        }

    }

    /**
     * The fill runs before the timestamps are set, so a new space starts with a fresh shape and
     * the shares start empty, giving Balance.NONE.
     */
    VentSpace(ServerLevel level, BlockPos seed, long now) {
        this.dimension = level.dimension();
        this.seed = seed.immutable();
        this.shape = fill(level, seed);
        this.asked = now;
        this.builtAt = now;
    }

    public BlockPos seed() {
        return seed;
    }

    public Shape shape() {
        return shape;
    }

    public Balance balance() {
        return balance;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean contains(BlockPos pos) {
        return shape.contains(pos);
    }

    long builtAt() {
        return builtAt;
    }

    long asked() {
        return asked;
    }

    void asked(long now) {
        this.asked = now;
    }

    Map<Long, Share> shares() {
        return shares;
    }

    /** Everything in the balance except what {@code key} contributed. */
    public Balance without(long key) {
        // A key with no share leaves the balance as it is; rock conductance is never split by
        // contributor.
        final var own = shares.get(key);
        final var b = balance;
        if (own == null) return b;
        return new Balance(
                b.airWPerK - own.airWPerK,
                b.airWPerKTimesC - own.airWPerKTimesC,
                b.rockWPerK,
                b.coolingW - own.coolingW);
    }

    /** Re-flood from the seed and rebalance. */
    void refill(ServerLevel level, long now) {
        // The shape is swapped as one object, so readers on other threads see either the old shape
        // or the new one, never a mix.
        shape = fill(level, seed);
        this.builtAt = now;
        rebalance();
    }

    /** Sums the shares into a new balance, with the rock conductance of the current shape. */
    void rebalance() {
        // Summed from scratch each time, so a removed share drops out of the totals with no
        // subtraction.
        double a = 0, at = 0, c = 0;
        for (final Share s : shares.values()) {
            a += s.airWPerK;
            at += s.airWPerKTimesC;
            c += s.coolingW;
        }
        balance = new Balance(a, at, VentPhysics.rockWPerK(shape.rockFaces()), c);
    }

    public static boolean isAir(ServerLevel level, BlockPos pos) {
        final var state = level.getBlockState(pos);
        // Air means no fluid and no full-block collision, so slabs, fences and open doors count as
        // air.
        return state.getFluidState().isEmpty() && !state.isCollisionShapeFullBlock(level, pos);
    }

    /** At or above the {@code WORLD_SURFACE} heightmap. */
    public static boolean sky(ServerLevel level, BlockPos pos) {
        return pos.getY() >= level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
    }

    /** 6-connected flood fill through air from {@code seed}. */
    public static Shape fill(ServerLevel level, BlockPos seed) {
        final var dimension = level.dimension();
        // An unloaded seed chunk or a solid seed gives an empty shape without reading further
        // blocks.
        if (!level.hasChunk(seed.getX() >> 4, seed.getZ() >> 4) || !isAir(level, seed))
            return Shape.empty(seed, false);
        // Seed open to the sky: nothing to fill.
        if (sky(level, seed)) return Shape.empty(seed, true);

        // Positions go into seen when enqueued, not when dequeued, so no block is queued twice.
        final var seen = new LongOpenHashSet();
        final var queue = new LongArrayFIFOQueue();
        seen.add(seed.asLong());
        queue.enqueue(seed.asLong());
        int rock = 0, minX = seed.getX(), minY = seed.getY(), minZ = seed.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;
        boolean sky = false, capped = false;
        final var n = new BlockPos.MutableBlockPos();

        while (!queue.isEmpty()) {
            final var p = queue.dequeueLong();
            final int px = BlockPos.getX(p), py = BlockPos.getY(p), pz = BlockPos.getZ(p);
            // Rock faces are counted once per face, so a block walled on three sides adds three.
            for (final Direction d : Direction.values()) {
                n.set(px + d.getStepX(), py + d.getStepY(), pz + d.getStepZ());
                final long nl = n.asLong();
                if (seen.contains(nl)) continue;
                if (n.getY() < level.getMinY() || n.getY() > level.getMaxY()) {
                    // Outside the build height counts as rock.
                    rock++;
                    continue;
                }
                // Unloaded neighbours count as neither rock nor air, so the fill can be smaller
                // near chunk borders.
                if (!level.hasChunk(n.getX() >> 4, n.getZ() >> 4)) continue; // unloaded: skipped
                if (!isAir(level, n)) {
                    rock++;
                    continue;
                }
                // Air open to the sky: flag it, never enqueue it.
                if (sky(level, n)) {
                    sky = true;
                    continue;
                }
                // Stop growing at the cap.
                if (seen.size() >= CAP) {
                    capped = true;
                    continue;
                }
                seen.add(nl);
                queue.enqueue(nl);
                minX = Math.min(minX, n.getX());
                minY = Math.min(minY, n.getY());
                minZ = Math.min(minZ, n.getZ());
                maxX = Math.max(maxX, n.getX());
                maxY = Math.max(maxY, n.getY());
                maxZ = Math.max(maxZ, n.getZ());
            }
        }

        final var min = new BlockPos(minX, minY, minZ);
        final var max = new BlockPos(maxX, maxY, maxZ);
        // The set is wrapped read-only so a shape, once published, cannot change under readers.
        return new Shape(
                LongSets.unmodifiable(seen),
                min,
                max,
                rock,
                sky,
                capped,
                EnvironmentModifier.Reach.box(
                        dimension,
                        AABB.encapsulatingFullBlocks(min, max)));
    }

    /** Reads the environment with every vent zone bypassed. */
    public static Reading still(Level level, BlockPos pos) {
        // The finally block always clears the flag, even when the read throws, so later reads on
        // this thread see zone temperatures again.
        BYPASS.set(true);
        try {
            return Environment.read(level, pos);
        } finally {
            BYPASS.set(false);
        }
    }

    /**
     * Copies every field except the temperature.
     */
    static Reading withTemperature(Reading r, double temperatureC) {
        return new Reading(
                r.medium(),
                r.pressureKpa(),
                temperatureC,
                r.oxygenKpa(),
                r.depthM(),
                r.altitudeM(),
                r.zone(),
                r.salt(),
                r.floorM(),
                r.coverM(),
                r.trend(),
                r.gas());
    }

    /** Gives air readings inside the space the mixed air temperature of the balance. */
    final class Zone implements EnvironmentModifier {

        @Override
        public Reading modify(Level level, BlockPos pos, Reading reading) {
            // Skipped during still(), so the mixing formula takes the unmodified temperature as
            // input and the zone does not feed back into itself.
            if (reading.medium() != Reading.Medium.AIR || BYPASS.get())
                return reading;
            // The reach box carries no dimension check of its own, so one is made here.
            if (!level.dimension().equals(dimension)) return reading;
            // Balance is read once into a local so the active check and the mix use the same
            // snapshot.
            final var b = balance;
            if (!b.active() || !shape.contains(pos)) return reading;
            return withTemperature(reading, b.airC(reading.temperatureC()));
        }

        @Override
        public Source source() {
            return Source.TECH;
        }

        // Read from the current shape, so a refill moves the reach too.
        @Override
        public Reach reach() {
            return shape.reach();
        }
    }
}
