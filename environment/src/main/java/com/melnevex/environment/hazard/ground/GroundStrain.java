package com.melnevex.environment.hazard.ground;

import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.environment.MelneVexEnvironment;
import com.melnevex.environment.hazard.HazardEffects;
import com.melnevex.environment.hazard.MineDamage;
import com.melnevex.environment.hazard.MineHazards;
import com.melnevex.environment.hazard.fire.Firedamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Ground strain per {@link ServerLevel}: a bounded set of strain zones. Each
 * brittle block broken under enough cover raises the strain of the zone around
 * it, and strain decays over time. Warning stages:
 * <ul>
 * <li><b>creaking (0.5)</b> — occasional creaks</li>
 * <li><b>dust (0.8)</b> — dust falling from the roof</li>
 * <li><b>burst (1.0)</b> — after a short warning, blocks around the hot point
 *     are thrown if the burst index is still at or above 0.4; otherwise the
 *     ground holds and the strain drops back</li>
 * </ul>
 */
public final class GroundStrain {

    /** Tracked zones per level; when full, the quietest zone not due to burst goes. */
    public static final int MAX_ZONES = 128;
    /** Break reach: blocks within this of a zone's hot point feed it. */
    public static final int ZONE_REACH = 6;
    /** Horizontal reach of the support search around a position. */
    static final int SUPPORT_REACH = 5;

    /**
     * Weak keys let an unloaded level and its zones be collected without a call to forget.
     */
    private static final Map<ServerLevel, GroundStrain> LEVELS = new WeakHashMap<>();

    /** The strain in one area of the ground. */
    public static final class Zone {
        double strain;
        long updated;
        BlockPos hot = BlockPos.ZERO;
        double index;
        double coverM;
        RockStress.Rock rock = RockStress.Rock.NONE;
        /**
         * The sentinel must be restored before a burst runs, or the zone would fire again every
         * tick.
         */
        long burstAt = Long.MIN_VALUE;   // Long.MIN_VALUE = not loading

        /** Strain as of the last decay. */
        public double strain() { return strain; }

        /** Loading for collapse — creaking; the burst lands at {@code burstAt}. */
        public boolean due() { return burstAt != Long.MIN_VALUE; }

        /** Where the ground is worst — the burst centre. */
        public BlockPos hot() { return hot; }

        /** The burst index at the time of the last break. */
        public double index() { return index; }
    }

    /** Open columns around a position and how many of them no support carries. */
    public record Span(int open, int unsupported) { }

    private final ServerLevel level;
    private final List<Zone> zones = new ArrayList<>();
    public int bursts;
    public int heldOff;

    private GroundStrain(ServerLevel level) {
        this.level = level;
    }

    public static GroundStrain of(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, GroundStrain::new);
    }

    /**
     * Unlike of, never creates a tracker, so a read does not register a level.
     */
    public static @Nullable GroundStrain existing(ServerLevel level) {
        return LEVELS.get(level);
    }

    public static void forget(ServerLevel level) {
        LEVELS.remove(level);
    }

    /** Clears zones and counters. */
    public void clear() {
        zones.clear();
        heldOff = 0;
        bursts = 0;
    }

    public static void forgetAll() {
        LEVELS.clear();
    }

    /**
     * Adds strain for a broken brittle block and schedules a burst once the
     * zone's strain reaches the limit; realistic play gives a shorter warning.
     */
    public void onBreak(BlockPos pos, BlockState was) {
        // Only brittle rock stores strain; tuff, sandstone and coal give way quietly.
        var rock = RockStress.rock(BuiltInRegistries.BLOCK.getKey(was.getBlock()).toString());
        if (!rock.brittle()) {
            return;
        }
        boolean realistic = level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT);
        // Outside realistic play, strain only builds at or below FORGIVING_TOP_Y.
        if (!realistic && pos.getY() > RockStress.FORGIVING_TOP_Y) {
            return;
        }
        double cover = Environment.read(level, pos).coverM();
        // Quick reject at the worst case of a fully open 7x7 window: if even that cannot reach the
        // limit, the support search is skipped.
        if (RockStress.burstIndex(cover, rock.strengthMpa(), RockStress.WINDOW_COLUMNS) < RockStress.BURST_INDEX) {
            return;
        }
        Span span = span(level, pos);
        double index = RockStress.burstIndex(cover, rock.strengthMpa(), span.unsupported());
        // Strain grows only above the limit: 0.2 past it with all 49 columns unsupported adds
        // 0.125, so eight such breaks reach a burst.
        double add = RockStress.strainPerBreak(index, span.unsupported());
        if (add <= 0) {
            return;
        }
        long now = level.getGameTime();
        Zone z = zone(pos, now);
        z.strain += add;
        // The hot point follows the latest break, so the burst centres on the newest cut.
        z.hot = pos.immutable();
        z.index = index;
        z.coverM = cover;
        z.rock = rock;
        // The due check keeps a later break from pushing a scheduled burst back.
        if (z.strain >= RockStress.STRAIN_BURST && !z.due()) {
            double warning = realistic ? RockStress.REALISTIC_WARNING_S : RockStress.FORGIVING_WARNING_S;
            // Seconds become ticks: 0.75 s gives 15 ticks and 4 s gives 80.
            z.burstAt = now + Math.round(warning * 20);
            HazardEffects.creak(level, z.hot, 1.6F);
        }
    }

    /** The hottest zone within {@code radius} blocks, decayed to now, or {@code null}. */
    public @Nullable Zone near(BlockPos pos, int radius) {
        Zone best = null;
        long now = level.getGameTime();
        // Compared as squared distances so no square root is needed; a radius of 24 means 576.
        double bestD = (double) radius * radius;
        for (Zone z : zones) {
            // Every zone is decayed here, even those out of range, so their strain stays current
            // for readers.
            decay(z, now);
            double d = z.hot.distSqr(pos);
            if (d <= bestD && (best == null || z.strain > best.strain)) {
                best = z;
            }
        }
        return best;
    }

    /** Every tick: bursts that are due, and warning creaks for zones about to burst. */
    public void tick() {
        if (zones.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        // Iterates over a copy because a burst can run while zones are walked.
        for (Zone z : new ArrayList<>(zones)) {
            if (!z.due()) {
                continue;
            }
            if (now >= z.burstAt) {
                burst(z);
            } else if ((z.burstAt - now) % 10 == 0) {
                HazardEffects.creak(level, z.hot, 1.4F);
                roofDust(z, 6);
                level.playSound(null, z.hot, SoundEvents.GRAVEL_FALL, SoundSource.BLOCKS, 0.8F, 0.6F);
            }
        }
    }

    /** Once a second: decay, removal of faded zones, loading warnings. */
    public void tickSecond() {
        long now = level.getGameTime();
        Iterator<Zone> it = zones.iterator();
        while (it.hasNext()) {
            Zone z = it.next();
            decay(z, now);
            // A due zone is kept however low its strain falls, so a scheduled burst is never lost.
            if (z.strain < 0.02 && !z.due()) {
                it.remove();
            } else if (!z.due()) {
                if (z.strain >= RockStress.STRAIN_CREAK) {
                    // The creak chance climbs from 15% at strain 0.5 to 90% at 1.0.
                    if (level.getRandom().nextDouble() < (z.strain - 0.4) * 1.5) {
                        HazardEffects.creak(level, z.hot, (float) (0.5 + z.strain * 0.6));
                    }
                }
                if (z.strain >= RockStress.STRAIN_DUST) {
                    roofDust(z, 3);
                }
            }
        }
    }

    /** The ground lets go — or holds if the burst index has dropped below the limit. */
    private void burst(Zone z) {
        z.burstAt = Long.MIN_VALUE;
        // Recompute against the ground as it is now: supports may have been
        // placed or removed since the burst was scheduled.
        Span span = span(level, z.hot);
        double index = RockStress.burstIndex(z.coverM, z.rock.strengthMpa(), span.unsupported());
        if (index < RockStress.BURST_INDEX) {
            heldOff++;
            // Left just under the dust stage, so a single further cut can schedule another burst.
            z.strain = RockStress.STRAIN_DUST - 0.1;   // unloaded, not relaxed — one more cut rings it again
            HazardEffects.creak(level, z.hot, 1.2F);
            return;
        }
        bursts++;
        List<BlockPos> faces = faces(z.hot, RockStress.ejected(index));
        Vec3 centre = Vec3.atCenterOf(z.hot);
        for (BlockPos face : faces) {
            var state = level.getBlockState(face);
            // Stone and deepslate fall as their cobbled forms; other rock falls as itself.
            var rock = FallingBlockEntity.fall(level, face, shattered(state));
            // Thrown blocks fly toward the hot point at 0.25 blocks per tick, with a small random
            // sideways spread and a slight drop.
            Vec3 toward = centre.subtract(Vec3.atCenterOf(face)).normalize().scale(0.25);
            rock.setDeltaMovement(toward.add(
                    (level.getRandom().nextDouble() - 0.5) * 0.2, -0.1,
                    (level.getRandom().nextDouble() - 0.5) * 0.2));
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    face.getX() + 0.5, face.getY() + 0.5, face.getZ() + 0.5, 12, 0.4, 0.4, 0.4, 0.1);
        }
        level.sendParticles(ParticleTypes.CLOUD, centre.x, centre.y + 1.0, centre.z, 30, 1.5, 0.8, 1.5, 0.05);
        level.playSound(null, z.hot, MineHazards.ROCK_BURST.get(), SoundSource.BLOCKS, 2.5F, 0.9F);
        boolean realistic = level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT);
        float blow = realistic ? 10F : 6F;
        // Hits living entities within 3 blocks sideways and 2 up or down of the hot point's block.
        for (var e : level.getEntitiesOfClass(LivingEntity.class, new AABB(z.hot).inflate(3, 2, 3), LivingEntity::isAlive)) {
            e.hurtServer(level, level.damageSources().source(MineDamage.ROCK_BURST), blow);
            e.push(e.position().subtract(centre).normalize().scale(0.4).add(0, 0.1, 0));
        }
        MelneVexEnvironment.LOGGER.debug("Rock burst at {} (index {}): {} blocks thrown", z.hot, index, faces.size());
        if (realistic) {
            Firedamp.ignite(level, z.hot, null);
        }
        // Leaves 0.2 strain after a burst, below the creak stage.
        z.strain = RockStress.STRAIN_CREAK * 0.4;
    }

    /**
     * What gets thrown: exposed roof first, then walls with a free side — up
     * to {@code n}, nearest the hot point first. Only brittle blocks that are
     * neither supports nor block entities are taken.
     */
    private List<BlockPos> faces(BlockPos hot, int n) {
        List<BlockPos> roof = new ArrayList<>();
        List<BlockPos> walls = new ArrayList<>();
        int w = RockStress.WINDOW;
        // Searches one block below to four above the hot point, within the 7x7 window.
        for (BlockPos p : BlockPos.betweenClosed(hot.offset(-w, -1, -w), hot.offset(w, 4, w))) {
            var state = level.getBlockState(p);
            if (state.getBlock() instanceof SupportBlock || state.hasBlockEntity()
                    || !RockStress.rock(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()).brittle()) {
                continue;
            }
            if (open(p.below())) {
                roof.add(p.immutable());
            } else if (freeFace(p)) {
                walls.add(p.immutable());
            }
        }
        var nearest = Comparator.comparingDouble((BlockPos p) -> p.distSqr(hot));
        roof.sort(nearest);
        walls.sort(nearest);
        // Roof blocks fill the list first; walls only take the places that are left.
        List<BlockPos> out = new ArrayList<>(n);
        for (BlockPos p : roof) {
            if (out.size() < n) {
                out.add(p);
            }
        }
        for (BlockPos p : walls) {
            if (out.size() < n) {
                out.add(p);
            }
        }
        return out;
    }

    private boolean freeFace(BlockPos p) {
        for (var d : Direction.Plane.HORIZONTAL) {
            if (open(p.relative(d))) {
                return true;
            }
        }
        return false;
    }

    private boolean open(BlockPos p) {
        var s = level.getBlockState(p);
        // Fluid counts as closed, so flooded space neither frees a face nor counts as a void.
        return s.getFluidState().isEmpty() && !s.isCollisionShapeFullBlock(level, p);
    }

    static BlockState shattered(BlockState state) {
        if (state.is(Blocks.STONE)) {
            return Blocks.COBBLESTONE.defaultBlockState();
        }
        if (state.is(Blocks.DEEPSLATE)) {
            return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        }
        return state;
    }

    /** Dust from the roof over the zone, in a few random columns. */
    private void roofDust(Zone z, int count) {
        // Each column is walked up at most 4 blocks to the first solid block; dust shows only if
        // that block is above the floor.
        for (int i = 0; i < 3; i++) {
            BlockPos column = z.hot.offset(level.getRandom().nextInt(5) - 2, 0,
                    level.getRandom().nextInt(5) - 2);
            for (int dy = 0; dy <= 4; dy++) {
                BlockPos p = column.above(dy);
                if (open(p)) {
                    continue;
                }
                if (dy > 0) {
                    HazardEffects.dust(level, p, level.getBlockState(p), count);
                }
                break;
            }
        }
    }

    /**
     * Open columns in the 7x7 window around {@code pos} (open at its level or
     * one above), and how many of them lie outside the radius of every
     * support within reach.
     */
    public static Span span(ServerLevel level, BlockPos pos) {
        List<int[]> supports = new ArrayList<>();   // {x, z, radius}
        int r = SUPPORT_REACH;
        // Supports are found up to 5 blocks out sideways, from 2 below to 4 above, which reaches
        // past the 3-block window.
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-r, -2, -r), pos.offset(r, 4, r))) {
            if (level.getBlockState(p).getBlock() instanceof SupportBlock s) {
                supports.add(new int[]{p.getX(), p.getZ(), s.kind().radius()});
            }
        }
        int open = 0;
        int unsupported = 0;
        int w = RockStress.WINDOW;
        var m = new BlockPos.MutableBlockPos();
        for (int dx = -w; dx <= w; dx++) {
            for (int dz = -w; dz <= w; dz++) {
                int x = pos.getX() + dx;
                int z = pos.getZ() + dz;
                boolean air = false;
                for (int dy = 0; dy <= 1 && !air; dy++) {
                    m.set(x, pos.getY() + dy, z);
                    var s = level.getBlockState(m);
                    air = s.getFluidState().isEmpty() && !s.isCollisionShapeFullBlock(level, m);
                }
                if (!air) {
                    continue;   // a solid column is pillar, not void
                }
                open++;
                boolean carried = false;
                for (int[] support : supports) {
                    int sx = x - support[0];
                    int sz = z - support[1];
                    // Circular reach, measured as x and z squared; height does not matter.
                    if (sx * sx + sz * sz <= support[2] * support[2]) {
                        carried = true;
                        break;
                    }
                }
                if (!carried) {
                    unsupported++;
                }
            }
        }
        return new Span(open, unsupported);
    }

    private Zone zone(BlockPos pos, long now) {
        for (Zone z : zones) {
            // Boxed reach per axis, so a break up to 6 blocks away on each axis feeds the same
            // zone. The first match wins.
            if (Math.abs(z.hot.getX() - pos.getX()) <= ZONE_REACH
                    && Math.abs(z.hot.getY() - pos.getY()) <= ZONE_REACH
                    && Math.abs(z.hot.getZ() - pos.getZ()) <= ZONE_REACH) {
                // Decays before the caller adds strain, so the new strain is not halved along with
                // the old.
                decay(z, now);
                return z;
            }
        }
        if (zones.size() >= MAX_ZONES) {
            evictQuietest();
        }
        Zone z = new Zone();
        z.updated = now;
        z.hot = pos.immutable();
        zones.add(z);
        return z;
    }

    private static void decay(Zone z, long now) {
        // Always moves updated to now, so time is never decayed twice.
        if (now > z.updated) {
            z.strain = RockStress.decay(z.strain, (now - z.updated) / 20.0);
        }
        z.updated = now;
    }

    private void evictQuietest() {
        Zone quiet = null;
        for (Zone z : zones) {
            if (!z.due() && (quiet == null || z.strain < quiet.strain)) {
                quiet = z;
            }
        }
        // If every zone is due, the oldest zone is dropped anyway so the cap holds.
        zones.remove(quiet != null ? quiet : zones.getFirst());
    }
}
