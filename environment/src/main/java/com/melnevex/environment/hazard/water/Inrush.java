package com.melnevex.environment.hazard.water;

import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Underground;
import com.melnevex.environment.MelneVexEnvironment;
import com.melnevex.environment.hazard.MineHazards;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/**
 * Water inrushes: breaking a block next to aquifer water whose head stands above it opens a
 * {@link Breach}. Each second a breach floods the reachable room below its head at a rate set by its
 * pressure, until its volume budget runs out or no room is left. A full block over a breach holds at
 * low pressure, but is washed out after {@link #WASH_OUT_TICKS} otherwise; {@link MineHazards#GROUT}
 * seals a breach for good.
 *
 * Class user: one instance per level, from {@link #of}.
 */
public final class Inrush {
    /** Flood rate: blocks per second per atmosphere of pressure. */
    public static final double BLOCKS_PER_S_PER_ATM = 4;

    /** Most blocks one breach floods per second. */
    public static final int MAX_RATE = 16;

    /**
     * Blocks one breach may flood: modest by default, larger with {@code realistic_environment}.
     */
    public static final int FORGIVING_VOLUME = 192;
    public static final int REALISTIC_VOLUME = 2048;

    /** Most positions the flood's search visits around the breach. */
    public static final int SEARCH = 1024;

    /** Game ticks a full block may plug a pressurised breach before the water washes it out. */
    public static final int WASH_OUT_TICKS = 60;

    /** Most breaches tracked per level; the oldest is dropped first. */
    public static final int MAX_BREACHES = 8;

    /** How long a settled breach is kept, in game ticks, before it is dropped. */
    static final long SETTLED_TICKS = 60 * 20;

    /**
     * Weak keys let an unloaded level be collected with its breaches; plain map, so use from the
     * server thread only.
     */
    private static final Map<ServerLevel, Inrush> LEVELS = new WeakHashMap<>();

    private final ServerLevel level;
    private final List<Breach> breaches = new ArrayList<>();

    private Inrush(final ServerLevel level) {
        this.level = level;
    }

    public static Inrush of(final ServerLevel level) {
        // Lazily creates the state; existing() is the form that never creates one.
        return LEVELS.computeIfAbsent(level, Inrush::new);
    }

    /** The level's state if one was made, else {@code null}. */
    public static @Nullable Inrush existing(final ServerLevel level) {
        return LEVELS.get(level);
    }

    /** Forgets the level's state. */
    public static void forget(final ServerLevel level) {
        LEVELS.remove(level);
    }

    public static void forgetAll() {
        LEVELS.clear();
    }

    /**
     * An opened breach: {@link #at} is the broken block, {@link #headY} the aquifer's head that sets
     * its pressure, and {@link #left} the volume still to be flooded.
     */
    public static final class Breach {
        final BlockPos at;
        final int headY;
        int left;
        int flooded;

        /** {@link Long#MIN_VALUE} until this breach stops flooding. */
        long settledAt = Long.MIN_VALUE;

        /** When a full block first plugged this breach; {@link Long#MIN_VALUE} while it is open. */
        long pluggedAt = Long.MIN_VALUE;

        boolean sealed;

        Breach(final BlockPos at, final int headY, final int left) {
            this.at = at;
            this.headY = headY;
            this.left = left;
        }

        public BlockPos at() {
            return at;
        }

        public int headY() {
            return headY;
        }

        public int flooded() {
            return flooded;
        }

        public boolean settled() {
            return settledAt != Long.MIN_VALUE;
        }

        /** Grouted, or plugged at low pressure: this breach lets no more water in. */
        public boolean sealed() {
            return sealed;
        }

        /** Pressure from the head by the depth proxy, 10.33 m of water per atmosphere. */
        public double pressureAtm() {
            // Depth proxy only: 10.33 blocks of head above the breach make one atmosphere, e.g.
            // head 21 blocks up gives about 2.03 atm.
            return Math.max(0, headY - at.getY()) / 10.33;
        }

        /** Pressure from the head as the level's planet facts give it, never below zero. */
        public double pressureAtm(final Level level) {
            return Math.max(0, PlanetFacts.waterPressureChangeAtm(level, headY, at.getY(), false));
        }
    }

    public List<Breach> breaches() {
        return Collections.unmodifiableList(breaches);
    }

    /** Call when a block is broken. Returns the new breach, or {@code null} if none. */
    public @Nullable Breach onBreak(final BlockPos pos) {
        final Underground under = Underground.of(level);
        // A break beside an open breach only widens it, so sealed ones do not stop a new breach
        // here.
        for (final Breach b : breaches) {
            // A live breach right next to this block: no new one.
            if (b.at.distManhattan(pos) <= 1 && !b.sealed) {
                return null;
            }
        }
        // The broken block and its six neighbours are checked for aquifer water whose head stands
        // above the break; the aquifer is looked up again only when the column changes.
        int i = -1;
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        Underground.Aquifer here = null;
        int hereX = Integer.MIN_VALUE, hereZ = Integer.MIN_VALUE;
        // i = -1 checks the break itself, then 0..5 its six neighbours in Direction order; the
        // first match wins.
        for (; i < 6; i++) {
            // setWithOffset moves q in place and returns it, so each neighbour is offset from pos,
            // not from the last q.
            q.set(i < 0 ? pos : q.setWithOffset(pos, Direction.values()[i]));
            if (q.getX() != hereX || q.getZ() != hereZ) {
                here = under.aquifer(level, q.getX(), q.getZ());
                hereX = q.getX();
                hereZ = q.getZ();
            }
            // The head must stand above the break, not above q; water counts if the aquifer says
            // so or real water lies inside its band.
            final boolean body = here != null && here.headY() > pos.getY()
                    && (here.water(q.getY()) || q.getY() >= here.bottom() && q.getY() <= here.top()
                    && level.getFluidState(q).is(FluidTags.WATER));
            if (body) {
                // Breaches are kept in opening order, so removeFirst drops the oldest.
                if (breaches.size() >= MAX_BREACHES) {
                    breaches.removeFirst();
                }
                final boolean realistic = level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT);
                final Breach b = new Breach(pos.immutable(), here.headY(),
                        realistic ? REALISTIC_VOLUME : FORGIVING_VOLUME);
                breaches.add(b);
                level.playSound(null, pos, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, SoundSource.BLOCKS, 1.5f, 0.7f);
                MelneVexEnvironment.LOGGER.debug("Aquifer breach at {}: head y {}, {} atm", pos, b.headY, b.pressureAtm(level));
                return b;
            }
        }
        return null;
    }

    /**
     * Advances every breach by one second: drops sealed and long-settled ones, seals grouted ones,
     * holds or washes out plugs depending on the pressure, and floods the rest while they are open.
     */
    public void tickSecond() {
        final long now = level.getGameTime();
        // Backwards so removing index i leaves the indices still to visit unchanged.
        for (int i = breaches.size() - 1; i >= 0; i--) {
            final Breach b = breaches.get(i);
            // Settled breaches stay SETTLED_TICKS (one minute) so they still block a new breach
            // beside them before being dropped.
            if (b.sealed || b.settled() && (now - b.settledAt) > SETTLED_TICKS) {
                breaches.remove(i);
                continue;
            }
            final int cx = b.at.getX() >> 4, cz = b.at.getZ() >> 4;
            // Unloaded breaches are skipped without aging their plug timer, but settled ones can
            // still be dropped above.
            if (level.hasChunk(cx, cz)) {
                final BlockState bState = level.getBlockState(b.at);
                final FluidState bf = bState.getFluidState();
                // Grout seals the breach for good.
                if (bState.is(MineHazards.GROUT.get())) {
                    b.sealed = true;
                    level.playSound(null, b.at, SoundEvents.MUD_PLACE, SoundSource.BLOCKS, 1, 0.8f);
                    continue;
                }
                // A full dry block plugs the breach: below 0.5 atm it holds for good, otherwise the
                // water washes it out after WASH_OUT_TICKS.
                final boolean stallable = bf.isEmpty() && bState.isCollisionShapeFullBlock(level, b.at);
                if (stallable) {
                    // Below 0.5 atm a plug seals at once; at or above it the timer starts on the
                    // first second plugged.
                    if (b.pressureAtm(level) < 0.5) {
                        b.sealed = true;
                    } else if (b.pluggedAt == Long.MIN_VALUE) {
                        b.pluggedAt = now;
                    } else if (now - b.pluggedAt >= WASH_OUT_TICKS) {
                        level.destroyBlock(b.at, true);
                        // The plug is replaced by a water source so the breach is open again next
                        // second.
                        level.setBlockAndUpdate(b.at, Blocks.WATER.defaultBlockState());
                        level.playSound(null, b.at, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 1.5f, 0.8f);
                        b.pluggedAt = Long.MIN_VALUE;
                    }
                    continue;
                }
                // Any gap in the plug resets the timer, so plugs must stand WASH_OUT_TICKS in a
                // row.
                b.pluggedAt = Long.MIN_VALUE;
                if (!b.settled()) {
                    flood(b, now);
                }
            }
        }
    }

    private void flood(final Breach b, final long now) {
        final double pressure = b.pressureAtm(level);
        // On a planet, a head no higher than the breach lets nothing in.
        if (pressure <= 0 && PlanetFacts.surfaceOf(level) != null) {
            b.settledAt = now;
            return;
        }
        // 4 blocks per atmosphere, at least 1 and at most 16: 2.03 atm gives 8 per second.
        int budget = Math.clamp(Math.round(BLOCKS_PER_S_PER_ATM * pressure), 1, MAX_RATE);
        budget = Math.min(budget, b.left);

        final List<BlockPos> room = room(b);
        // Out of volume or no reachable room both settle the breach for good; it never reopens.
        if (budget <= 0 || room.isEmpty()) {
            b.settledAt = now;
            return;
        }
        // Lowest first, then nearest to the breach.
        int placed = 0;
        {
            // The search gives unsorted cells; lowest first fills bottom up, nearest breaks ties.
            room.sort((p, q) -> p.getY() != q.getY() ? Integer.compare(p.getY(), q.getY())
                    : Integer.compare(p.distManhattan(b.at), q.distManhattan(b.at)));
            final int n = Math.min(budget, room.size());
            for (int i = 0; i < n; i++) {
                level.setBlockAndUpdate(room.get(i), Blocks.WATER.defaultBlockState());
                placed++;
            }
            b.left -= placed;
            b.flooded += placed;
        }

        if (placed > 0) {
            level.sendParticles(ParticleTypes.SPLASH, b.at.getX() + 0.5, b.at.getY() + 0.5, b.at.getZ() + 0.5, 20, 0.3, 0.3, 0.3, 0.3);
            // Sound roughly every 8 blocks: true when this second's placements crossed a multiple
            // of 8.
            if (b.flooded % 8 < placed) {
                level.playSound(null, b.at, SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, 1.2f, 0.8f);
            }
        }
        // Volume budget spent: the breach settles.
        if (b.left <= 0) {
            b.settledAt = now;
        }
    }

    /** Cells the flood can reach from the breach below its head, breadth-first; the caller sorts them. */
    private List<BlockPos> room(final Breach b) {
        final List<BlockPos> room = new ArrayList<>();
        final LongOpenHashSet seen = new LongOpenHashSet();
        final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        queue.enqueue(b.at.asLong());
        seen.add(b.at.asLong());
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // SEARCH caps positions seen, not queued, so at most 1024 cells are looked at each second.
        while (!queue.isEmpty() && seen.size() < SEARCH) {
            final long p = queue.dequeueLong();
            m.set(p);
            final BlockState state = level.getBlockState(m);
            final FluidState fluid = state.getFluidState();
            final boolean water = fluid.is(FluidTags.WATER);
            // Only air and water carry the flood; anything but a water source below the head can take more.
            if (!water && !state.isAir()) {
                continue;
            }
            // Includes the breach cell itself when open; flowing water and air below the head both
            // count.
            if (!fluid.isSource() && m.getY() < b.headY) {
                room.add(m.immutable());
            }
            for (final Direction d : Direction.values()) {
                final long n = BlockPos.offset(p, d);
                final int x = BlockPos.getX(n), y = BlockPos.getY(n), z = BlockPos.getZ(n);
                // Never climbs to headY, so the flood stays below its head; unloaded chunks are
                // never entered.
                if (y < b.headY && y >= level.getMinY() && level.hasChunk(x >> 4, z >> 4) && seen.add(n)) {
                    queue.enqueue(n);
                }
            }
        }
        return room;
    }

    /** Drops every breach of this level. */
    public void clear() {
        breaches.clear();
    }
}
