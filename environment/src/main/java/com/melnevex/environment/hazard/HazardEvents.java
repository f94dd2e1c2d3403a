/*
 * Event handlers only record block breaks, placements, igniter clicks and explosions into a
 * per-level Work queue. Each level tick, process drains that queue: breaks under a count and a 2
 * ms budget, placements and sparks in full, and air-region grows a few at a time. The same tick
 * advances ground strain and, every 20 game ticks, the per-second air, strain and inrush updates,
 * held-item readings and the firedamp scan. Per-player cooldowns and geophone timing live in
 * Notes. Level unload drops that level's state, and server stop clears everything.
 */
package com.melnevex.environment.hazard;

import com.melnevex.core.environment.BadAir;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Underground;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.hazard.air.AirRegion;
import com.melnevex.environment.hazard.air.GasSources;
import com.melnevex.environment.hazard.air.LevelAir;
import com.melnevex.environment.hazard.air.MineAirField;
import com.melnevex.environment.hazard.air.RegionFill;
import com.melnevex.environment.hazard.canary.CanaryCageItem;
import com.melnevex.environment.hazard.fire.Firedamp;
import com.melnevex.environment.hazard.ground.GeophoneItem;
import com.melnevex.environment.hazard.ground.GroundStrain;
import com.melnevex.environment.hazard.ground.RockStress;
import com.melnevex.environment.hazard.lamp.DavyLampItem;
import com.melnevex.environment.hazard.lamp.Flame;
import com.melnevex.environment.hazard.water.Inrush;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Everything the hazards have to watch, in one place.
 *
 * <p>The event handlers only record into a per-level {@link Work}; a per-tick driver works that off
 * under a count and a time budget.</p>
 */
public final class HazardEvents {

    /** Break events handled per tick, at most. */
    static final int BREAKS_PER_TICK = 64;
    /** Queued region grows handled per tick, at most. */
    static final int GROWS_PER_TICK = 4;
    /** Break budget per tick, in nanoseconds. */
    static final long BREAK_BUDGET_NANOS = 2_000_000L;

    /** Ticks without the smell before the sulphide smell is told again. */
    static final long SMELL_AGAIN = 1200L;
    /** Methane warning cooldown, in ticks. */
    static final long WARN_AGAIN = 200L;

    /** A broken block and the state it had. */
    private record Broken(BlockPos pos, BlockState was) {}

    /** A placed block, its state, and who placed it. */
    private record Placed(BlockPos pos, BlockState state, @Nullable Entity by) {}

    /** A block clicked with an igniter, and who held it. */
    private record Spark(BlockPos pos, @Nullable Entity by) {}

    /** Events queued for one level, in the order they happened. */
    private static final class Work {
        /**
         * Kept in event order; process takes breaks and grows from the front, so leftovers stay
         * first for the next tick.
         */
        final List<Broken> broken = new ArrayList<>();
        final List<Placed> placed = new ArrayList<>();
        final List<Spark> sparks = new ArrayList<>();
        /**
         * Positions to re-grow air around, from queueGrow and finished explosions.
         */
        final List<BlockPos> grow = new ArrayList<>();
    }

    /** Per-player message cooldowns and the geophone click rate. */
    private static final class Notes {
        /**
         * Half of Long.MIN_VALUE keeps now minus it from overflowing while being far past any
         * cooldown, so the first smell, warning and click fire at once.
         */
        long smelled = Long.MIN_VALUE / 2;
        long warned = Long.MIN_VALUE / 2;
        long nextTick = Long.MIN_VALUE / 2;
        /**
         * Set by held once a second; zero means the geophone is silent.
         */
        double ticksPerMinute;
    }

    /**
     * Weak keys let a level or player that is no longer referenced elsewhere be dropped without
     * explicit cleanup.
     */
    private static final Map<ServerLevel, Work> WORK = new WeakHashMap<>();
    private static final Map<ServerPlayer, Notes> NOTES = new WeakHashMap<>();

    private HazardEvents() {
    }

    private static Work work(ServerLevel level) {
        return WORK.computeIfAbsent(level, l -> new Work());
    }

    // ---------------------------------------------------------------- recording

    /** Queues a re-grow of the air regions around a position. */
    public static void queueGrow(ServerLevel level, BlockPos pos) {
        // Stored immutable because callers may pass a mutable position that changes after the
        // call.
        work(level).grow.add(pos.immutable());
    }

    static void onBreak(BreakBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Only position and prior state are kept; whether the block really changed is checked
            // later in broken.
            work(level).broken.add(new Broken(event.getPos().immutable(), event.getState()));
        }
    }

    static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            work(level).placed.add(new Placed(event.getPos().immutable(), event.getPlacedBlock(), event.getEntity()));
        }
    }

    static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // The spark goes on the block beside the clicked face, or above it when no face is given.
        if (event.getLevel() instanceof ServerLevel level && event.getItemStack().is(HazardTags.IGNITERS)) {
            work(level).sparks.add(new Spark(
                    event.getPos().relative(event.getFace() == null ? Direction.UP : event.getFace()),
                    event.getEntity()));
        }
    }

    static void onExplosionStart(ExplosionEvent.Start event) {
        // While Firedamp.exploding() is true, explosions are not recorded as sparks or grows.
        if (event.getLevel() instanceof ServerLevel level && !Firedamp.exploding()) {
            Vec3 c = event.getExplosion().center();
            work(level).sparks.add(new Spark(BlockPos.containing(c), event.getExplosion().getIndirectSourceEntity()));
        }
    }

    static void onExplosionDone(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level && !Firedamp.exploding()) {
            queueGrow(level, BlockPos.containing(event.getExplosion().center()));
        }
    }

    static void onUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Clears this level's per-level state; NOTES is keyed by player and left untouched
            // here.
            MineAirField.INSTANCE.unload(level);
            GroundStrain.forget(level);
            Inrush.forget(level);
            WORK.remove(level);
        }
    }

    static void onServerStopped(ServerStoppedEvent event) {
        // Clears every store, including player notes, so no state outlives the server.
        MineAirField.INSTANCE.unloadAll();
        GroundStrain.forgetAll();
        Inrush.forgetAll();
        WORK.clear();
        NOTES.clear();
    }

    // ---------------------------------------------------------------- ticking

    static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // WORK.get rather than work() avoids creating an empty queue for levels that recorded
            // nothing.
            Work w = WORK.get(level);
            if (w != null) {
                process(level, w);
            }
            GroundStrain ground = GroundStrain.existing(level);
            if (ground != null) {
                ground.tick();
            }
            long now = level.getGameTime();
            // The once-a-second work runs on game ticks divisible by 20.
            if (now % 20L == 0L) {
                second(level);
            }
            // Clicks are checked every tick so their random gaps are not rounded to whole seconds.
            geophones(level, now);
        }
    }

    private static void process(ServerLevel level, Work w) {
        // The time check follows each break, so at least one is handled when any are queued. With
        // 100 queued and the budget never hit, 64 are handled and 36 stay at the front.
        int n = Math.min(BREAKS_PER_TICK, w.broken.size());
        int done = 0;
        long start = System.nanoTime();
        while (done < n) {
            broken(level, w.broken.get(done++));
            if (System.nanoTime() - start >= BREAK_BUDGET_NANOS) {
                break;
            }
        }
        // Removes exactly the handled prefix, keeping the rest in order.
        w.broken.subList(0, done).clear();

        if (!w.placed.isEmpty()) {
            // Copied and cleared first, so anything queued while handling waits for the next tick
            // instead of altering this loop.
            List<Placed> placed = new ArrayList<>(w.placed);
            w.placed.clear();
            for (Placed p : placed) {
                placed(level, p);
            }
        }

        if (!w.sparks.isEmpty()) {
            List<Spark> sparks = new ArrayList<>(w.sparks);
            w.sparks.clear();
            for (Spark s : sparks) {
                Firedamp.ignite(level, s.pos(), s.by());
            }
        }

        // At most four grows per tick, taken from the front.
        int g = Math.min(GROWS_PER_TICK, w.grow.size());
        for (int i = 0; i < g; i++) {
            grow(level, w.grow.get(i));
        }
        w.grow.subList(0, g).clear();
    }

    private static void broken(ServerLevel level, Broken b) {
        BlockPos pos = b.pos();
        // Shifting by 4 turns block into chunk coordinates; a break in an unloaded chunk is
        // dropped rather than loading it.
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return;
        BlockState now = level.getBlockState(pos);
        // The block still has its old state, so the break did not take effect.
        if (now == b.was()) return;
        // Surface breaks open nothing underground.
        if (pos.getY() >= level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) - 1) return;
        // Air, ground strain and water inrush each react to the same break, in that order.
        air(level, pos, b.was());
        GroundStrain.of(level).onBreak(pos, b.was());
        Inrush.of(level).onBreak(pos);
    }

    private static void air(ServerLevel level, BlockPos pos, BlockState was) {
        LevelAir air = MineAirField.INSTANCE.of(level);
        Underground under = Underground.of(level);
        // A break grows air only if it touches a region, breaks coal ore with gas there, or lies
        // beside an unopened pocket; the pocket search is skipped when a region is already near.
        boolean near = air.regionAround(pos) != null;
        double coal = was.is(BlockItemTags.COAL_ORES.block())
                ? under.coalGas(level, pos.getX(), pos.getY(), pos.getZ())
                : 0.0;
        boolean pocket = !near && pocketBeside(level, under, air, pos);
        if (!near && coal <= 0.0 && !pocket) return;
        AirRegion region = air.grow(pos);
        // Methane is released only when a region formed and the ore held gas.
        if (region != null && coal > 0.0) {
            region.release(GasMix.METHANE, GasSources.coalMethaneM3(coal));
        }
    }

    /** Whether the position or a neighbour lies in a gas pocket that has not been opened yet. */
    private static boolean pocketBeside(ServerLevel level, Underground under, LevelAir air, BlockPos pos) {
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        boolean any = false;
        // A cheap scan of the 3×3 chunks around the position comes first, stopping at the first
        // pocket, so per-block lookups run only where pockets exist.
        for (int dx = -1; dx <= 1 && !any; dx++) {
            for (int dz = -1; dz <= 1 && !any; dz++) {
                any = !under.pockets(level, cx + dx, cz + dz).isEmpty();
            }
        }
        if (!any) return false;
        // -1 is the position itself, 0..5 its six neighbours.
        for (int i = -1; i < 6; i++) {
            // Direction.values() has six entries, so i from -1 to 5 covers the block and each face
            // neighbour.
            BlockPos q = i < 0 ? pos : pos.relative(Direction.values()[i]);
            Underground.Pocket p = under.pocket(level, q.getX(), q.getY(), q.getZ());
            if (p != null && !air.opened(p)) {
                return true;
            }
        }
        return false;
    }

    private static void placed(ServerLevel level, Placed p) {
        BlockState state = level.getBlockState(p.pos());
        // A record whose block has changed since is stale and ignored.
        if (state != p.state()) return;
        // A placed flame ignites rather than filling air.
        if (RegionFill.isFlame(state)) {
            Firedamp.ignite(level, p.pos(), p.by());
            return;
        }
        LevelAir air = MineAirField.INSTANCE.existing(level);
        // Only a fluid or a full collision block fills air; existing is used so a placement never
        // creates air state for a level without it.
        if (air != null && (!state.getFluidState().isEmpty() || state.isCollisionShapeFullBlock(level, p.pos()))) {
            air.filled(p.pos());
        }
    }

    private static void grow(ServerLevel level, BlockPos pos) {
        LevelAir air = MineAirField.INSTANCE.of(level);
        Underground under = Underground.of(level);
        // Grows only next to an existing region or within the 3×3 chunks around one holding
        // pockets.
        if (air.regionAround(pos) == null && !pocketNear(level, under, pos)) return;
        // Tries the 27 blocks of the surrounding cube and stops at the first that yields a region;
        // betweenClosed reuses one mutable position, hence immutable.
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
            AirRegion r = air.grow(p.immutable());
            if (r != null) {
                return;
            }
        }
    }

    private static boolean pocketNear(ServerLevel level, Underground under, BlockPos pos) {
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!under.pockets(level, cx + dx, cz + dz).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The three per-second simulations advance before held items are read and firedamp is scanned.
     */
    private static void second(ServerLevel level) {
        LevelAir air = MineAirField.INSTANCE.existing(level);
        if (air != null) {
            air.tickSecond();
        }
        GroundStrain ground = GroundStrain.existing(level);
        if (ground != null) {
            ground.tickSecond();
        }
        Inrush inrush = Inrush.existing(level);
        if (inrush != null) {
            inrush.tickSecond();
        }
        for (ServerPlayer player : level.players()) {
            held(level, player);
        }
        if (air != null) {
            Firedamp.scan(level, air);
        }
    }

    private static void held(ServerLevel level, ServerPlayer player) {
        if (player.isRemoved()) {
            return;
        }
        // The reading stored on the player is preferred; otherwise one is taken at eye level.
        Reading r = player.getExistingDataOrNull(EnvironmentContent.READING.get());
        if (r == null) {
            r = Environment.read(level, BlockPos.containing(player.getEyePosition()));
        }
        Notes notes = NOTES.computeIfAbsent(player, p -> new Notes());
        long now = level.getGameTime();

        // What they carry, shown where they stand.
        boolean geophone = false;
        // Both hands are checked; a lamp goes out underwater and otherwise follows the gas.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof DavyLampItem) {
                DavyLampItem.show(stack, r.underwater() ? Flame.OUT : Flame.of(r.gas()));
            } else if (stack.getItem() instanceof CanaryCageItem) {
                CanaryCageItem.breathe(stack, r);
            } else if (stack.getItem() instanceof GeophoneItem) {
                geophone = true;
            }
        }

        // A held geophone clicks at a rate set by the strain zone near the player.
        if (geophone) {
            GroundStrain ground = GroundStrain.existing(level);
            // The strain zone found within range 24 sets the rate; no ground state or no zone
            // means silence.
            GroundStrain.Zone zone = ground == null ? null : ground.near(player.blockPosition(), 24);
            notes.ticksPerMinute = zone == null ? 0.0 : RockStress.ticksPerMinute(zone.strain());
        } else {
            notes.ticksPerMinute = 0.0;
        }

        // Smell and methane messages apply only when the medium is air.
        if (r.medium() != Reading.Medium.AIR) return;

        // Sulphide smell: told again only after a spell without it.
        double sulfide = BadAir.ppmAtOneAtm(r.gas().hydrogenSulfide(), r.pressureAtm());
        if (BadAir.smellsOfSulfide(sulfide)) {
            // smelled is refreshed every second the smell persists, so the message repeats only
            // after more than 1200 ticks without it.
            if (now - notes.smelled > SMELL_AGAIN) {
                player.sendOverlayMessage(HazardReadouts.message("smell.sulfide"));
            }
            notes.smelled = now;
        }

        // Methane warning, only outside the realistic environment.
        if (r.gas().explosive() && !level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT)
                && now - notes.warned > WARN_AGAIN) {
            // Repeats at most every 200 ticks while explosive gas persists, and never with the
            // realistic environment rule on.
            player.sendOverlayMessage(HazardReadouts.message("warning.firedamp"));
            notes.warned = now;
        }
    }

    /** Geophone clicks, sent only to the player holding one. */
    private static void geophones(ServerLevel level, long now) {
        // Quick exit when no player has notes.
        if (NOTES.isEmpty()) return;
        for (ServerPlayer player : level.players()) {
            Notes notes = NOTES.get(player);
            // Skips players with no rate or whose next click is not yet due.
            if (notes == null || notes.ticksPerMinute <= 0.0 || now < notes.nextTick) continue;
            HazardEffects.toPlayer(player, MineHazards.ROCK_TICK.get(), 0.7F,
                    0.9F + player.getRandom().nextFloat() * 0.4F);
            // Exponentially distributed gaps, with the mean set by the click rate.
            double meanTicks = 1200.0 / notes.ticksPerMinute;
            // -ln(1 - u) times the mean gives an exponential gap, and 1 - u keeps log away from
            // zero since nextDouble can return 0. At 60 clicks a minute the mean is 20 ticks, and
            // a gap is at least 2 ticks.
            notes.nextTick = now + Math.max(2L, Math.round(-Math.log(1.0 - player.getRandom().nextDouble()) * meanTicks));
        }
    }
}
