/*
 * Runs the finite-water engine of each server level and is the one door through which game hooks,
 * commands and other mods read or move water. Every change goes through a fresh WaterVolume.Work:
 * it is read and edited, flushed, and then the touched cells are woken. Each tick takes a batch
 * from the per-level WakeQueue, steps it in regions or in one pass, and lets settle wake the
 * neighbours of cells that moved. Puddles, rain, river baseflow and floods, quakes and client
 * updates follow in a fixed order. All state of a level lives in one State held in STATES, and
 * every position is folded onto the wrap tile before it is used as a key.
 */
package com.melnevex.portals.water;

import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jspecify.annotations.Nullable;

/**
 * The finite water engine of each server level. Cells that may move are woken onto a
 * {@link WakeQueue}; every tick a batch of them is stepped by the {@link FiniteWater} rules over a
 * {@link WaterVolume.Work} grid, in parallel regions when the batch is large and spread out, and
 * the cells that moved wake their neighbours. Resting puddles wait on a {@link PuddleClock} and
 * soak away; rain collects in basins, rivers draw on and feed groundwater banks, and the ocean's
 * waves run in {@link OceanWaves}.
 *
 * <p>Every operation keeps volume exact: water is only moved, and what leaves the world (soaked,
 * absorbed, displaced with nowhere to go) is counted and reported to the watchers.</p>
 */
public final class WaterSimulation {
    /**
     * Local aliases of FiniteWater's units, so the millibucket arithmetic below reads short: FULL
     * is one block's worth, as SPONGE_MAX shows, and EIGHTH is the step used for rain catches and
     * bucket fills.
     */
    private static final int FULL = FiniteWater.FULL;
    private static final int EIGHTH = FiniteWater.EIGHTH;

    /** Cells stepped at most per level per tick. */
    static final int BATCH = 2048;
    /** Chunks within this distance of a player are stepped in the near lane. */
    static final int NEAR_CHUNKS = 6;
    /** Ticks a puddle rests before it soaks away. */
    static final int PUDDLE_DELAY = 600;
    /** The most puddles waiting per level. */
    static final int PUDDLE_LIMIT = 65_536;
    /** Puddles soaked at most per tick. */
    static final int SOAK_BUDGET = 64;
    /** The most a sponge absorbs: a vanilla sponge's 65 blocks. */
    static final int SPONGE_MAX = 65 * FULL;
    /** How far from a rain cell the rim of its basin is looked for. */
    static final int RIM_REACH = 8;
    /** Groundwater released into a river bed per call, in bank units. */
    static final int BASEFLOW_UNITS = 8;
    /** Region size, in blocks along each axis, when a batch is stepped in regions. */
    static final int REGION = 32;
    /** How far beyond its cells a region may read: the longest walk of the rules, plus a chunk. */
    static final int REGION_MARGIN = FiniteWater.LEVEL_REACH + 16;
    /** Ticks between rain catches near players while it rains. */
    static final int RAIN_INTERVAL = 10;
    /** Ticks between the updates sent to clients. */
    static final int EVENTS_INTERVAL = 40;
    /**
     * Ticks between the current fields sent to each player; like EVENTS_INTERVAL it is tested
     * against game time, so at a time divisible by 40 both updates go out in the same tick.
     */
    static final int CURRENTS_INTERVAL = 10;
    /** Game ticks between natural quakes, at least and at most. */
    static final long QUAKE_MIN = 96_000L;
    /**
     * quake adds QUAKE_MIN plus a random fraction in [0, 1) of the 144,000-tick spread, so a wait
     * is at least QUAKE_MIN and always below QUAKE_MAX.
     */
    static final long QUAKE_MAX = 240_000L;

    /** Batches of at least this many cells are stepped in regions. */
    public static int regionMinCells = 512;
    /** In percent: regions are used only when no region holds more than this share of the batch. */
    public static int regionMaxShare = 60;

    /** Told of water soaked or absorbed out of the world, with where and how much. */
    public static volatile @Nullable BiConsumer<BlockPos, Integer> soakWatcher;
    /** Told of water a placed block pushed out of the world, with where and how much. */
    public static volatile @Nullable BiConsumer<BlockPos, Integer> displaceWatcher;

    /** One level's counters for the last tick and in all. */
    public record Stats(long tickNanos, long flowNanos, int stepped, int awake, int puddles, long displaced,
            long regionSteps) {
    }

    /** One level's engine state. */
    private static final class State {
        /**
         * Folded BlockPos longs waiting to be stepped; tick gives it the near chunks and promotes
         * before each batch is taken.
         */
        final WakeQueue queue = new WakeQueue();
        /**
         * Holds the cells that rested as puddles, each with the game time it was added, until due
         * hands them to soak.
         */
        final PuddleClock puddles = new PuddleClock(PUDDLE_DELAY, PUDDLE_LIMIT);
        /**
         * Carried from step to step; a region run works on a copy, and endStep with the parts
         * folds the copies back in.
         */
        final FiniteWater.Momentum momentum = new FiniteWater.Momentum();
        final OceanWaves ocean = new OceanWaves();
        /**
         * Running total in millibuckets of what lost took out of the world; nothing here resets
         * it, so it grows for the life of this State.
         */
        long displaced;
        /**
         * Counts only the cells whose region results were kept; cells that were rerun over the
         * whole level are not counted.
         */
        long regionSteps;
        /**
         * Cycles 0 to 3 and advances once per non-empty batch; every step of that batch, in
         * regions or not, gets the same phase.
         */
        int phase;
        /**
         * Timings and count of the last tick only, overwritten by every tick and read by stats.
         */
        long tickNanos;
        long flowNanos;
        int stepped;
    }

    /**
     * Weak keys let an unreachable level drop its state; the unload listener also removes it. All
     * access holds the class lock: state is static synchronized and the listener locks
     * WaterSimulation.class.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    /**
     * Shared by the water commands and the top-level tsunami command, so both ask for the same
     * game-master permission.
     */
    private static final Predicate<CommandSourceStack> GAMEMASTER =
            source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

    /**
     * Static-only holder; never instantiated.
     */
    private WaterSimulation() {
    }

    /**
     * Creates the State lazily on first use, so any hook may call it before the first tick; a
     * level that was unloaded and comes back starts with an empty queue and zeroed counters.
     */
    private static synchronized State state(ServerLevel level) {
        return STATES.computeIfAbsent(level, ignored -> new State());
    }

    // ---- wiring ------------------------------------------------------------------------

    public static void install(IEventBus modBus) {
        // Volume storage is wired first, as every operation below reads and writes through
        // WaterVolume.
        WaterVolume.install(modBus);
        modBus.addListener(WaterSimulation::registerPayloads);
        // Runs after the game's own level tick, and only for server levels; client levels never
        // step water.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                tick(level);
            }
        });
        // Drops the state when the level unloads, so queued cells and waiting puddles are not kept
        // past it.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                synchronized (WaterSimulation.class) {
                    STATES.remove(level);
                }
            }
        });
        NeoForge.EVENT_BUS.addListener(WaterSimulation::registerCommands);
        // A block an entity places over water pushes the water aside, once the placement stands.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (BlockEvent.EntityPlaceEvent event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                // The snapshot holds the state that stood before the placement and getPlacedBlock
                // the new one; WaterVolume.placed gets both, so it can compare what was there with
                // what now stands.
                WaterVolume.placed(level, event.getPos(), event.getBlockSnapshot().getState(), event.getPlacedBlock());
            }
        });
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads are registered as server-to-client only, under version "1" of this
        // registrar.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(WaterEventsPayload.TYPE, WaterEventsPayload.STREAM_CODEC);
        registrar.playToClient(WaterCurrentPayload.TYPE, WaterCurrentPayload.STREAM_CODEC);
    }

    /** {@code /water clear [radius]}, {@code /water volume}, {@code /water tsunami} and {@code /tsunami [amplitude]}, for game masters. */
    private static void registerCommands(RegisterCommandsEvent event) {
        // /water clear defaults to a radius of 8 and accepts 0 to 64; volume and the nested
        // tsunami inherit the game-master requirement of the water literal.
        event.getDispatcher().register(Commands.literal("water")
                .requires(GAMEMASTER)
                .then(Commands.literal("clear")
                        .executes(ctx -> clearCommand(ctx, 8))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, 64))
                                .executes(ctx -> clearCommand(ctx, IntegerArgumentType.getInteger(ctx, "radius")))))
                .then(Commands.literal("volume").executes(WaterSimulation::volumeCommand))
                .then(tsunami()));
        // The same tsunami tree is registered again at the top level; it does not sit under the
        // water literal there, so it gets its own requirement.
        event.getDispatcher().register(tsunami().requires(GAMEMASTER));
    }

    /** {@code tsunami [amplitude]}: the amplitude a saved event may have, 4 when not given. */
    private static LiteralArgumentBuilder<CommandSourceStack> tsunami() {
        // Amplitude is bounded by the argument type to 0.1 through 12.0, so tsunamiCommand never
        // sees a value outside it.
        return Commands.literal("tsunami")
                .executes(ctx -> tsunamiCommand(ctx, 4.0))
                .then(Commands.argument("amplitude", DoubleArgumentType.doubleArg(0.1, 12.0))
                        .executes(ctx -> tsunamiCommand(ctx, DoubleArgumentType.getDouble(ctx, "amplitude"))));
    }

    private static int volumeCommand(CommandContext<CommandSourceStack> ctx) {
        // The command's position is converted to the block it lies in; stored folds it again.
        int mb = stored(ctx.getSource().getLevel(), BlockPos.containing(ctx.getSource().getPosition()));
        ctx.getSource().sendSuccess(() -> Component.literal(mb + " mB here"), false);
        return 1;
    }

    /**
     * Reports both totals and broadcasts to other operators, as sendSuccess with true does.
     */
    private static int clearCommand(CommandContext<CommandSourceStack> ctx, int radius) {
        ServerLevel level = ctx.getSource().getLevel();
        long[] cleared = clear(level, BlockPos.containing(ctx.getSource().getPosition()), radius);
        ctx.getSource().sendSuccess(() -> Component.literal("Cleared " + cleared[0] + " mB from " + cleared[1] + " cells"), true);
        // Command results are ints: a count above Integer.MAX_VALUE is clamped, so 3,000,000,000
        // emptied cells returns 2,147,483,647.
        return (int) Math.min(Integer.MAX_VALUE, cleared[1]);
    }

    private static int tsunamiCommand(CommandContext<CommandSourceStack> ctx, double amplitude) {
        ServerLevel level = ctx.getSource().getLevel();
        Vec3 at = ctx.getSource().getPosition();
        // Floor rather than a cast, so a negative position such as -3.2 gives block -4 and the
        // tsunami centre below is -3.5.
        int x = (int) Math.floor(at.x);
        int z = (int) Math.floor(at.z);
        if (!OceanWaves.canStart(level, x, z)) {
            ctx.getSource().sendFailure(Component.literal("A tsunami needs deep water at sea level here"));
            return 0;
        }
        // The event is stored in the level's saved data, where tick later expires it and
        // sendEvents sends it to clients.
        WaterSavedData data = level.getDataStorage().computeIfAbsent(WaterSavedData.TYPE);
        data.add(new WaterWaves.Tsunami(x + 0.5, z + 0.5, level.getGameTime(), amplitude));
        ctx.getSource().sendSuccess(() -> Component.literal("A tsunami starts at " + x + ", " + z), true);
        return 1;
    }

    // ---- positions ---------------------------------------------------------------------

    private static FiniteWater.Cell cell(BlockPos pos) {
        // No folding here; every caller folds the position first.
        return new FiniteWater.Cell(pos.getX(), pos.getY(), pos.getZ());
    }

    /** The position folded onto the level's wrap tile, where the cell really is. */
    private static BlockPos fold(ServerLevel level, BlockPos pos) {
        // A null tile means the level does not wrap, and the position is used unchanged.
        WrapTile tile = Wrapped.of(level);
        return tile == null ? pos : tile.block(pos);
    }

    private static void report(@Nullable BiConsumer<BlockPos, Integer> watcher, BlockPos pos, int mb) {
        // Skips a zero amount, so watchers only hear of real losses.
        if (watcher != null && mb != 0) {
            watcher.accept(pos, mb);
        }
    }

    /** Wakes a cell and its six neighbours. */
    private static void wakeAround(ServerLevel level, BlockPos pos) {
        // Seven keys in all; the cell itself is queued as well, so a cell that changed is stepped
        // again.
        wake(level, pos);
        for (Direction d : Direction.values()) {
            wake(level, pos.relative(d));
        }
    }

    // ---- the hooks of other mods and of the game ----------------------------------------

    /** Stored millibuckets at a position. */
    public static int stored(ServerLevel level, BlockPos pos) {
        // Read-only; nothing is woken.
        return WaterVolume.stored(level, fold(level, pos));
    }

    /** Takes up to {@code maxMb} from the body of water at the position, highest water first. */
    public static int withdraw(ServerLevel level, BlockPos pos, int maxMb) {
        BlockPos at = fold(level, pos);
        WaterVolume.Work work = new WaterVolume.Work(level);
        // The body of water is reached from the cell by FiniteWater.take; the work holds the
        // changes until flush.
        int taken = FiniteWater.take(work, cell(at), maxMb, false);
        work.flush();
        // Nothing is woken when nothing was taken, so an empty withdraw leaves the queue alone.
        if (taken > 0) wakeAround(level, at);
        return taken;
    }

    /** Places up to {@code mb} at the position and in the room connected to it; how much went in. */
    public static int deposit(ServerLevel level, BlockPos pos, int mb) {
        // Non-atomic: any part that fits is placed and the amount is returned.
        return pour(level, pos, mb, false);
    }

    /** As {@link #deposit}; when {@code atomic}, nothing is placed unless all of it fits. */
    public static int pour(ServerLevel level, BlockPos pos, int amount, boolean atomic) {
        BlockPos at = fold(level, pos);
        WaterVolume.Work work = new WaterVolume.Work(level);
        // The amount placed may be less than asked; with atomic set, take the result as all or
        // none.
        int placed = FiniteWater.pour(work, cell(at), amount, atomic, true);
        work.flush();
        if (placed > 0) wakeAround(level, at);
        return placed;
    }

    /** Space left for water at the position. */
    public static int room(ServerLevel level, BlockPos pos) {
        WaterVolume.Work work = new WaterVolume.Work(level);
        FiniteWater.Cell c = cell(fold(level, pos));
        // An unloaded cell reports no room; the max keeps an over-full cell from giving a negative
        // result.
        return work.loaded(c) ? Math.max(0, work.capacity(c) - work.amount(c)) : 0;
    }

    /** Moves up to {@code maxMb} from the water at {@code from} into the room at {@code to}. */
    public static int transfer(ServerLevel level, BlockPos from, BlockPos to, int maxMb) {
        BlockPos source = fold(level, from);
        BlockPos target = fold(level, to);
        WaterVolume.Work work = new WaterVolume.Work(level);
        FiniteWater.Cell into = cell(target);
        // Space at the target is measured first, so no more is taken from the source than the
        // target can hold; an unloaded target gives 0 and nothing is taken.
        int space = work.loaded(into) ? Math.max(0, work.capacity(into) - work.amount(into)) : 0;
        // Example: maxMb 1000 with 300 mB of space takes at most 300.
        int taken = FiniteWater.take(work, cell(source), Math.min(maxMb, space), false);
        int placed = FiniteWater.pour(work, into, taken, false, true);
        // Take and both pours share one work, so the world sees a single flushed change and the
        // total volume stays the same.
        if (placed < taken) {
            // What did not fit goes back where it came from.
            FiniteWater.pour(work, cell(source), taken - placed, false, true);
        }
        work.flush();
        // Both ends are woken only when something actually arrived.
        if (placed > 0) {
            wakeAround(level, source);
            wakeAround(level, target);
        }
        return placed;
    }

    /**
     * Rewrites the block at the position, keeping the water it carries: what the new state cannot
     * hold goes to the room around it. Refused, changing nothing, when there is no such room.
     */
    public static boolean reshape(ServerLevel level, BlockPos pos, BlockState next) {
        BlockPos at = fold(level, pos);
        // No loaded chunk at the folded position means the block is not changed at all.
        if (WaterVolume.chunk(level, at) == null) return false;
        int held = WaterVolume.stored(level, at);
        // Example: 1000 mB held, with a new state that holds 250, keeps 250 and must find room for
        // an excess of 750.
        int keep = Math.min(held, WaterVolume.capacity(next));
        int excess = held - keep;
        if (excess > 0) {
            // A probe work is never flushed; only its result decides whether the excess would fit
            // everywhere, before anything is changed.
            WaterVolume.Work probe = new WaterVolume.Work(level);
            if (FiniteWater.pour(probe, cell(at), excess, true, false) < excess) {
                return false;
            }
        }
        // The block is placed before the second work is made, so that work reads the new state's
        // capacity.
        WaterVolume.place(level, at, next);
        WaterVolume.Work work = new WaterVolume.Work(level);
        // force sets the kept amount in the new cell, and the atomic pour then spreads the excess
        // the probe found room for.
        work.force(cell(at), keep);
        if (excess > 0) FiniteWater.pour(work, cell(at), excess, true, false);
        work.flush();
        wakeAround(level, at);
        return true;
    }

    /** A bucket's scoop: up to a bucket from the surface of the water at the position. */
    public static int scoop(ServerLevel level, BlockPos pos) {
        // One bucket is FULL, taken highest water first like any withdraw.
        return withdraw(level, pos, FULL);
    }

    /** Whether a scoop of this much fills a bucket: six eighths do. */
    public static boolean fills(int mb) {
        // Example: a scoop of five eighths does not fill a bucket, six or more do.
        return mb >= 6 * EIGHTH;
    }

    /** A sponge at {@code start} absorbs the water around it, up to a vanilla sponge's worth. */
    public static boolean absorb(ServerLevel level, BlockPos start) {
        BlockPos at = fold(level, start);
        WaterVolume.Work work = new WaterVolume.Work(level);
        int taken = 0;
        // Takes from the six neighbours in Direction order, each time capped at what is left of
        // SPONGE_MAX; the sponge's own cell is never drained.
        for (Direction d : Direction.values()) {
            if (taken >= SPONGE_MAX) break;
            taken += FiniteWater.take(work, cell(at.relative(d)), SPONGE_MAX - taken, false);
        }
        work.flush();
        if (taken > 0) {
            // Absorbed water leaves the world, so it is reported to the soak watcher, not the
            // displace watcher.
            report(soakWatcher, at, taken);
            wakeAround(level, at);
        }
        return taken > 0;
    }

    /** Takes up to {@code maxMb} from this one cell only, as a sink does. */
    public static int drain(ServerLevel level, BlockPos pos, int maxMb) {
        BlockPos at = fold(level, pos);
        WaterVolume.Work work = new WaterVolume.Work(level);
        FiniteWater.Cell c = cell(at);
        int here = work.loaded(c) ? work.amount(c) : 0;
        // A negative maxMb, an empty cell or an unloaded one all give 0; unlike withdraw, nothing
        // beyond this one cell is touched.
        int taken = Math.max(0, Math.min(maxMb, here));
        if (taken > 0) {
            work.set(c, here - taken);
            work.flush();
            wakeAround(level, at);
        }
        return taken;
    }

    /** A block placed into water: its water joins the body around, never on the block; what finds no room leaves the world. */
    public static void displace(ServerLevel level, BlockPos pos, int held) {
        if (held <= 0) return;
        BlockPos at = fold(level, pos);
        WaterVolume.Work work = new WaterVolume.Work(level);
        // join puts the water into the body around the cell, not on the cell; anything it cannot
        // place is counted as lost below.
        int placed = FiniteWater.join(work, cell(at), held);
        work.flush();
        lost(level, at, held - placed);
        // The cell is woken even when all the water was lost, since the block itself changed.
        wakeAround(level, at);
    }

    /** A small amount under a placed block simply leaves the world. */
    public static void deleted(ServerLevel level, BlockPos pos, int held) {
        if (held <= 0) return;
        // Counted and reported as lost only; nothing is woken.
        lost(level, fold(level, pos), held);
    }

    /** A water cell changed shape: as much as the new state holds stays, the rest goes to the room around. */
    public static void relocate(ServerLevel level, BlockPos pos, int held) {
        BlockPos at = fold(level, pos);
        WaterVolume.Work work = new WaterVolume.Work(level);
        FiniteWater.Cell c = cell(at);
        // A negative held counts as zero; an unloaded cell keeps nothing, and everything goes to
        // the pour.
        int keep = work.loaded(c) ? Math.min(Math.max(0, held), work.capacity(c)) : 0;
        work.force(c, keep);
        // Example: 1000 mB into a cell holding 500 keeps 500; if the pour places 300 of the other
        // 500, the last 200 are lost.
        int rest = Math.max(0, held) - keep;
        int placed = rest > 0 ? FiniteWater.pour(work, c, rest, false, false) : 0;
        work.flush();
        lost(level, at, rest - placed);
        wakeAround(level, at);
    }

    private static void lost(ServerLevel level, BlockPos pos, int mb) {
        // Only positive amounts count, so callers may pass a difference without checking it.
        if (mb <= 0) return;
        state(level).displaced += mb;
        report(displaceWatcher, pos, mb);
    }

    /** Water volume pushed out of the level by placed blocks, in all. */
    public static long displaced(ServerLevel level) {
        return state(level).displaced;
    }

    // ---- waking and stepping -----------------------------------------------------------

    /** Wakes a cell, so the engine steps it. */
    public static void wake(ServerLevel level, BlockPos pos) {
        // Queue keys are always folded, so the same cell reached through two copies of the tile is
        // one key.
        long key = fold(level, pos).asLong();
        State state = state(level);
        state.queue.add(key);
        // Also tells the puddle clock the cell moved at this game time.
        state.puddles.moved(key, level.getGameTime());
    }

    /** The game's water tick: the cell is handed to the engine, which is the only thing that moves water. */
    public static void step(ServerLevel level, BlockPos pos) {
        // Stepping only wakes: the water is moved in a later tick, in the engine's batch.
        wake(level, pos);
    }

    public static boolean awake(ServerLevel level, BlockPos pos) {
        // True only for cells still waiting; cells already taken into a batch are no longer in the
        // queue.
        return state(level).queue.contains(fold(level, pos).asLong());
    }

    public static int awakeCount(ServerLevel level) {
        return state(level).queue.size();
    }

    public static int nearAwakeCount(ServerLevel level) {
        // How many waiting cells are in the near lane.
        return state(level).queue.nearSize();
    }

    /** Cells stepped in regions, in all. */
    public static long regionSteps(ServerLevel level) {
        return state(level).regionSteps;
    }

    public static Stats stats(ServerLevel level) {
        State s = state(level);
        // A snapshot built on each call; awake and puddles are live sizes, the timings and stepped
        // come from the last tick.
        return new Stats(s.tickNanos, s.flowNanos, s.stepped, s.queue.size(), s.puddles.size(), s.displaced, s.regionSteps);
    }

    private static void tick(ServerLevel level) {
        long start = System.nanoTime();
        State s = state(level);
        long now = level.getGameTime();
        // The near lane is set from the players' current chunks before promote, so promotion
        // follows where players are now.
        s.queue.nearChunks(nearChunks(level));
        // Promotes at most BATCH / 4, 512 cells, per tick.
        s.queue.promote(BATCH / 4);
        // At most BATCH cells per tick; the rest wait for later ticks.
        int count = Math.min(s.queue.size(), BATCH);
        s.stepped = count;
        long flowStart = System.nanoTime();
        if (count > 0) {
            long[] batch = new long[count];
            s.queue.take(batch, count);
            // The phase changes only for a non-empty batch and stays in 0 to 3.
            s.phase = (s.phase + 1) & 3;
            stepBatch(level, s, batch, now);
        }
        // flowNanos covers only the stepping; puddles, rain, waves and updates below count in
        // tickNanos alone.
        s.flowNanos = System.nanoTime() - flowStart;
        // At most SOAK_BUDGET puddles soak per tick; soak rechecks each one, so a cell that filled
        // again keeps its water.
        s.puddles.due(now, SOAK_BUDGET, key -> soak(level, s, BlockPos.of(key)));
        // Only while it rains, and every RAIN_INTERVAL ticks.
        if (now % RAIN_INTERVAL == 0 && level.isRaining()) {
            rain(level);
        }
        WaterSavedData data = level.getDataStorage().computeIfAbsent(WaterSavedData.TYPE);
        // Expired events go before the quake check and the wave tick, so neither sees a finished
        // tsunami.
        data.expire(now);
        quake(level, data, now);
        s.ocean.tick(level, data);
        if (now % EVENTS_INTERVAL == 0) {
            sendEvents(level, data, now);
        }
        if (now % CURRENTS_INTERVAL == 0) {
            sendCurrents(level, now);
        }
        s.tickNanos = System.nanoTime() - start;
    }

    /** The chunks within {@link #NEAR_CHUNKS} of the level's players. */
    private static LongOpenHashSet nearChunks(ServerLevel level) {
        // A set, so chunks shared by nearby players are counted once.
        LongOpenHashSet out = new LongOpenHashSet();
        WrapTile tile = Wrapped.of(level);
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            // Each player covers a square of 13 by 13 chunks, 169 in all.
            for (int dx = -NEAR_CHUNKS; dx <= NEAR_CHUNKS; dx++) {
                for (int dz = -NEAR_CHUNKS; dz <= NEAR_CHUNKS; dz++) {
                    long chunk = ChunkPos.pack(at.x() + dx, at.z() + dz);
                    // On a wrapped level each chunk is folded, so it matches the folded keys of
                    // the queue.
                    out.add(tile == null ? chunk : tile.chunk(chunk));
                }
            }
        }
        return out;
    }

    /** One batch: in regions when it is large and spread out, else in one pass over the level. */
    private static void stepBatch(ServerLevel level, State s, long[] batch, long now) {
        LongArrayList rest = new LongArrayList();
        // Small batches always run in one pass over the level.
        if (batch.length >= regionMinCells) {
            Map<Long, LongArrayList> groups = new HashMap<>();
            for (long key : batch) {
                // Regions are cubes of REGION blocks; floorDiv puts x = -1 in region -1 and x = 31
                // in region 0.
                long region = BlockPos.asLong(Math.floorDiv(BlockPos.getX(key), REGION),
                        Math.floorDiv(BlockPos.getY(key), REGION), Math.floorDiv(BlockPos.getZ(key), REGION));
                groups.computeIfAbsent(region, ignored -> new LongArrayList()).add(key);
            }
            int largest = groups.values().stream().mapToInt(LongArrayList::size).max().orElse(0);
            // Example: a batch of 1000 with regionMaxShare 60 uses regions only if no region holds
            // more than 600 of its cells; integer math in long avoids overflow.
            if (largest * 100L <= (long) regionMaxShare * batch.length) {
                rest.addAll(stepRegions(level, s, groups.values(), now));
            } else {
                // Too much of the batch in one region: the whole batch runs in a single pass
                // instead.
                rest.addAll(LongArrayList.wrap(batch));
            }
        } else {
            rest.addAll(LongArrayList.wrap(batch));
        }
        // rest holds whatever must run over the whole level: a small batch, a lopsided one, or
        // what stepRegions handed back.
        if (!rest.isEmpty()) {
            // The second argument scales with the cells to step.
            WaterVolume.Work work = new WaterVolume.Work(level, rest.size() * 4);
            // The single pass uses the level's own momentum directly, not a copy.
            work.momentum = s.momentum;
            FiniteWater.Pass pass = new FiniteWater.Pass();
            int[] moved = new int[rest.size()];
            for (int i = 0; i < rest.size(); i++) {
                // moved[i] lines up with rest.getLong(i); settle reads the two together.
                moved[i] = FiniteWater.step(work, cell(BlockPos.of(rest.getLong(i))), s.phase, pass);
            }
            // Momentum is closed for the step before the changes are flushed and the cells
            // settled.
            s.momentum.endStep();
            work.flush();
            settle(level, s, work, rest, moved, pass, now);
        }
    }

    /** A region's pass, run on its own grid. */
    private record RegionRun(WaterVolume.Work work, FiniteWater.Momentum momentum, LongArrayList cells, int[] moved,
            FiniteWater.Pass pass) {
    }

    /**
     * Steps each group of cells over its own region grid, on the water workers when there are
     * several. Returns the cells that must be stepped over the whole level instead: those of a
     * region that reached beyond its bounds, or all of them when two regions touched one cell.
     */
    private static LongArrayList stepRegions(ServerLevel level, State s, Iterable<LongArrayList> groups, long now) {
        List<RegionRun> runs = new ArrayList<>();
        for (LongArrayList cells : groups) {
            // The bounds span x and z only; a region grid covers every height of its columns.
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (int i = 0; i < cells.size(); i++) {
                long key = cells.getLong(i);
                minX = Math.min(minX, BlockPos.getX(key));
                maxX = Math.max(maxX, BlockPos.getX(key));
                minZ = Math.min(minZ, BlockPos.getZ(key));
                maxZ = Math.max(maxZ, BlockPos.getZ(key));
            }
            // Widened by REGION_MARGIN so the rules' longest walk from any cell stays inside the
            // grid.
            minX -= REGION_MARGIN;
            minZ -= REGION_MARGIN;
            maxX += REGION_MARGIN;
            maxZ += REGION_MARGIN;
            Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
            // A shift by 4 turns block into chunk coordinates and rounds down for negatives as
            // well.
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                    // getChunkNow loads nothing: unloaded chunks are left out of the grid.
                    LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                    if (chunk != null) chunks.put(ChunkPos.pack(cx, cz), chunk);
                }
            }
            WaterVolume.Work work = WaterVolume.Work.region(level, cells.size() * 4, chunks, minX, minZ, maxX, maxZ);
            // Each region works on its own copy of the momentum, so parallel runs never share it.
            FiniteWater.Momentum part = new FiniteWater.Momentum(s.momentum);
            work.momentum = part;
            runs.add(new RegionRun(work, part, cells, new int[cells.size()], new FiniteWater.Pass()));
        }
        List<Future<?>> pending = new ArrayList<>();
        for (RegionRun run : runs) {
            Runnable task = () -> {
                for (int i = 0; i < run.cells().size(); i++) {
                    run.moved()[i] = FiniteWater.step(run.work(), cell(BlockPos.of(run.cells().getLong(i))), s.phase, run.pass());
                }
            };
            // Runs go to the water workers only when the pool is enabled and there are two or
            // more; otherwise each runs in turn on this thread.
            if (WaterPool.ENABLED && runs.size() > 1) {
                pending.add(WaterPool.submit(() -> {
                    task.run();
                    return null;
                }));
            } else {
                task.run();
            }
        }
        LongArrayList rest = new LongArrayList();
        // Every future is waited for before any result is read; a failure in one region aborts the
        // tick with an IllegalStateException.
        for (Future<?> future : pending) {
            try {
                future.get();
            } catch (Exception failure) {
                throw new IllegalStateException("a water region failed", failure);
            }
        }
        List<RegionRun> kept = new ArrayList<>();
        for (RegionRun run : runs) {
            // A run that reached beyond its grid is set aside and its cells go back to the
            // whole-level pass.
            if (run.work().escaped) {
                rest.addAll(run.cells());
            } else {
                kept.add(run);
            }
        }
        // When every run escaped, nothing is merged and the caller reruns all of them.
        if (kept.isEmpty()) {
            return rest;
        }
        LongArrayList touched = new LongArrayList();
        List<WaterVolume.Work> works = new ArrayList<>();
        for (RegionRun run : kept) {
            touched.addAll(run.work().touched());
            works.add(run.work());
        }
        // Combines the kept grids over the cells they touched; a null result means two grids
        // changed the same cell.
        WaterVolume.Work merged = WaterVolume.Work.merge(level, works, touched);
        if (merged == null) {
            // Two regions touched one cell: their results are dropped and the whole batch runs again.
            for (RegionRun run : kept) rest.addAll(run.cells());
            return rest;
        }
        List<FiniteWater.Momentum> parts = new ArrayList<>();
        for (RegionRun run : kept) parts.add(run.momentum());
        // The kept momentum copies are folded back only when the merge succeeded.
        s.momentum.endStep(parts);
        // One flush writes every kept region together.
        merged.flush();
        for (RegionRun run : kept) {
            s.regionSteps += run.cells().size();
            // Every run settles against the merged work, so puddle checks read the combined state
            // and not one region's own.
            settle(level, s, merged, run.cells(), run.moved(), run.pass(), now);
        }
        return rest;
    }

    /** After a pass: moved cells wake their neighbours, deferred ones stay awake, resting puddles wait to soak. */
    private static void settle(ServerLevel level, State s, WaterVolume.Work work, LongArrayList cells, int[] moved,
            FiniteWater.Pass pass, long now) {
        for (int i = 0; i < cells.size(); i++) {
            BlockPos pos = BlockPos.of(cells.getLong(i));
            // A moved cell wakes itself and its neighbours; a still one is checked as a puddle
            // and, if it is one, starts waiting at this tick.
            if (moved[i] > 0) {
                wakeAround(level, pos);
            } else if (FiniteWater.puddle(work, cell(pos))) {
                s.puddles.add(pos.asLong(), now);
            }
        }
        // Deferred cells are queued straight away, without wake, so the puddle clock is not told
        // they moved.
        for (FiniteWater.Cell deferred : pass.deferred) {
            s.queue.add(BlockPos.asLong(deferred.x(), deferred.y(), deferred.z()));
        }
    }

    // ---- puddles -----------------------------------------------------------------------

    /** Whether the cell is a puddle waiting to soak away. */
    public static boolean soaking(ServerLevel level, BlockPos pos) {
        // A cell counts only while it waits in the clock.
        return state(level).puddles.waiting(fold(level, pos).asLong());
    }

    /** Soaks every puddle in the box now, without waiting; how much soaked away. */
    public static long soakNow(ServerLevel level, BlockPos from, BlockPos to) {
        State s = state(level);
        long soaked = 0;
        // The corners may be given in any order; the box is inclusive, so (0,0,0) to (2,1,2)
        // covers 3 by 2 by 3, 18 cells.
        int minX = Math.min(from.getX(), to.getX()), maxX = Math.max(from.getX(), to.getX());
        int minY = Math.min(from.getY(), to.getY()), maxY = Math.max(from.getY(), to.getY());
        int minZ = Math.min(from.getZ(), to.getZ()), maxZ = Math.max(from.getZ(), to.getZ());
        // The probe only reads puddle status and is never flushed.
        WaterVolume.Work probe = new WaterVolume.Work(level);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = fold(level, new BlockPos(x, y, z));
                    // A cell is soaked if it waits in the clock or is a puddle now; soak checks
                    // again and gives 0 for anything that is not.
                    if (s.puddles.waiting(pos.asLong()) || FiniteWater.puddle(probe, cell(pos))) {
                        soaked += soak(level, s, pos);
                    }
                }
            }
        }
        return soaked;
    }

    /** A puddle soaks away, if it still is one; how much went. */
    private static int soak(ServerLevel level, State s, BlockPos pos) {
        // Taken off the clock first, so a cell that is no longer a puddle also stops waiting.
        s.puddles.remove(pos.asLong());
        WaterVolume.Work work = new WaterVolume.Work(level);
        FiniteWater.Cell c = cell(pos);
        if (!FiniteWater.puddle(work, c)) {
            return 0;
        }
        int mb = work.amount(c);
        // The whole amount leaves the world and is reported to the soak watcher.
        work.set(c, 0);
        work.flush();
        report(soakWatcher, pos, mb);
        wakeAround(level, pos);
        return mb;
    }

    // ---- rain and rivers ---------------------------------------------------------------

    /** Rain reaches the spot: nothing but water stands over it up to the sky. */
    public static boolean openToSky(ServerLevel level, BlockPos pos) {
        BlockPos top = pos;
        while (!level.getFluidState(top).isEmpty() && top.getY() < level.getMaxY()) top = top.above();
        return level.canSeeSky(top);
    }

    /**
     * One catch of rain, an eighth of a bucket, at the position (or above it, when it is the
     * ground): only under open sky where rain falls, and only where water already stands or the
     * ground is a basin whose rim rises on all four sides. How much was caught.
     */
    public static int collectRain(ServerLevel level, BlockPos pos, boolean raining) {
        BlockPos at = fold(level, pos);
        WaterVolume.Work work = new WaterVolume.Work(level);
        // A solid cell of no capacity is taken as the ground, and the catch goes into the cell
        // above it.
        if (work.loaded(cell(at)) && work.capacity(cell(at)) == 0) {
            at = at.above();
        }
        FiniteWater.Cell c = cell(at);
        // Refused when the cell is unloaded or solid, covered, dry here, or in a biome whose
        // precipitation here is not rain.
        if (!work.loaded(c) || work.capacity(c) == 0 || !openToSky(level, at)
                || !(raining || level.isRainingAt(at))
                || level.getBiome(at).value().getPrecipitationAt(at, level.getSeaLevel()) != Biome.Precipitation.RAIN) {
            return 0;
        }
        // A puddle does not count as standing water; only real water lets rain in without a basin.
        boolean water = work.amount(c) > 0 && !FiniteWater.puddle(work, c);
        int ground = at.getY() - 1;
        int[] rim = new int[4];
        Direction[] sides = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        for (int i = 0; i < 4; i++) {
            // One rim value per side, north, east, south, west, all measured from the same ground
            // height.
            rim[i] = rimEdge(work, at, sides[i], ground);
        }
        if (!FiniteWater.collectsRain(ground, rim, water)) {
            return 0;
        }
        // One eighth, not atomic; the result says how much went in.
        int placed = FiniteWater.pour(work, c, EIGHTH, false, true);
        work.flush();
        if (placed > 0) wakeAround(level, at);
        return placed;
    }

    /** The edge of a basin in one direction: a wall rises above the ground, a drop or open ground does not. */
    private static int rimEdge(WaterVolume.Work work, BlockPos at, Direction side, int ground) {
        // Walks outward at most RIM_REACH cells. Example with the catch at y 64 and ground 63: a
        // solid block gives 64, a wall; an open cell with open space below it gives 62, a drop.
        for (int k = 1; k <= RIM_REACH; k++) {
            BlockPos p = at.relative(side, k);
            FiniteWater.Cell c = cell(p);
            // An unloaded cell, or RIM_REACH open cells on solid footing, give the ground height
            // itself: open ground, no wall.
            if (!work.loaded(c)) return ground;
            if (work.capacity(c) == 0) return at.getY();
            FiniteWater.Cell under = c.offset(0, -1, 0);
            if (work.loaded(under) && work.capacity(under) > 0) return ground - 1;
        }
        return ground;
    }

    /** The water surface over a bed: the top of the wet cells stacked on it. */
    private static double surface(WaterVolume.Work work, BlockPos bed) {
        FiniteWater.Cell c = cell(bed.above());
        // A bed under no water gives the bed's top, its y plus one.
        double surface = c.y();
        while (work.loaded(c) && work.amount(c) > 0) {
            int mb = work.amount(c);
            // Example: bed at y 60 with a full cell at 61 and a half cell at 62 gives 62.5.
            surface = c.y() + Math.min(mb, FULL) / (double) FULL;
            // A partly filled cell ends the column; only full cells let the climb go on.
            if (mb < FULL) break;
            c = c.offset(0, 1, 0);
        }
        return surface;
    }

    /**
     * Baseflow: a river bed whose water stands below its stage draws up to a bucket from the
     * groundwater bank into the river. A dug-out bed is no river. How many bank units were drawn.
     */
    public static int releaseGroundwater(ServerLevel level, BlockPos bed, int stage, GroundwaterBank bank) {
        BlockPos at = fold(level, bed);
        WaterVolume.Work work = new WaterVolume.Work(level);
        FiniteWater.Cell floor = cell(at);
        // The bed itself must be loaded and solid; a bed with capacity has been dug out.
        if (!work.loaded(floor) || work.capacity(floor) > 0 || surface(work, at) >= stage) {
            return 0;
        }
        FiniteWater.Cell river = cell(at.above());
        int room = work.loaded(river) ? Math.max(0, work.capacity(river) - work.amount(river)) : 0;
        // Whole units only, at most BASEFLOW_UNITS, and no more than fit the room above the bed;
        // the bank may hand over fewer still.
        int units = Math.min(BASEFLOW_UNITS, room / GroundwaterBank.UNIT);
        units = bank.withdraw(units);
        if (units <= 0) return 0;
        int placed = FiniteWater.pour(work, river, units * GroundwaterBank.UNIT, false, true);
        work.flush();
        // Whole units only were drawn and they all fitted the room counted above.
        wakeAround(level, at.above());
        // Converted back into bank units.
        return placed / GroundwaterBank.UNIT;
    }

    /**
     * Floodwater: water standing above a river's stage over its bed is exported into the
     * groundwater bank, in whole units and as far as the bank has room; water at the stage stays.
     * How many units went.
     */
    public static int exportFloodwater(ServerLevel level, BlockPos bed, int stage, GroundwaterBank bank) {
        BlockPos at = fold(level, bed);
        WaterVolume.Work work = new WaterVolume.Work(level);
        // The bank's free room, in units, caps the whole export.
        int room = bank.capacity() - bank.stored();
        int exported = 0;
        // Highest water first, down to the stage.
        FiniteWater.Cell top = cell(at.above());
        // Climbs to the highest cell with water above it; the starting cell counts as top even
        // when it is dry.
        while (work.loaded(top.offset(0, 1, 0)) && work.amount(top.offset(0, 1, 0)) > 0) {
            top = top.offset(0, 1, 0);
        }
        // Goes down from the top and stops below the stage or when the bank is full.
        for (FiniteWater.Cell c = top; c.y() >= stage && room > 0; c = c.offset(0, -1, 0)) {
            int here = work.loaded(c) ? work.amount(c) : 0;
            // Only whole units leave a cell; the part below one UNIT stays in it.
            int units = Math.min(room, here / GroundwaterBank.UNIT);
            if (units <= 0) continue;
            work.set(c, here - units * GroundwaterBank.UNIT);
            room -= units;
            exported += units;
        }
        if (exported == 0) return 0;
        // The bank is recharged with exactly what left the cells, so the volume is kept.
        bank.recharge(exported);
        work.flush();
        wakeAround(level, at.above());
        return exported;
    }

    /**
     * A wave lifts water: up to {@code mb} from {@code source} into the crest above the cell beside
     * it, through the face between them. A solid face or crest stops it. How much moved.
     */
    public static int pressureTransfer(ServerLevel level, BlockPos source, BlockPos crest, int mb) {
        BlockPos from = fold(level, source);
        BlockPos to = fold(level, crest);
        WaterVolume.Work work = new WaterVolume.Work(level);
        FiniteWater.Cell a = cell(from);
        FiniteWater.Cell b = cell(to);
        // The face cell stands in the crest's column at the source's height; it and the crest must
        // both have capacity.
        FiniteWater.Cell face = new FiniteWater.Cell(b.x(), a.y(), b.z());
        if (!work.loaded(a) || !work.loaded(b) || !work.loaded(face) || work.capacity(face) == 0 || work.capacity(b) == 0) {
            return 0;
        }
        // Example: 500 asked, 300 at the source and 1000 of room at the crest moves 300; a
        // negative request moves nothing.
        int moved = Math.min(Math.max(0, mb), Math.min(work.amount(a), Math.max(0, work.capacity(b) - work.amount(b))));
        if (moved <= 0) return 0;
        // Amounts are set directly: the water does not spread, and the wake below lets the engine
        // move it on.
        work.set(a, work.amount(a) - moved);
        work.set(b, work.amount(b) + moved);
        work.flush();
        wakeAround(level, from);
        wakeAround(level, to);
        return moved;
    }

    /** Rain catches at random open columns around the players. */
    private static void rain(ServerLevel level) {
        RandomSource random = level.getRandom();
        for (ServerPlayer player : level.players()) {
            // One random column per player within 64 blocks each way, nextInt(129) giving 129
            // offsets from -64 to 64.
            int x = player.getBlockX() + random.nextInt(129) - 64;
            int z = player.getBlockZ() + random.nextInt(129) - 64;
            // Columns in unloaded chunks are skipped, never loaded.
            if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) continue;
            // MOTION_BLOCKING gives the first height above the column's top blocking block;
            // collectRain moves up again if that cell is solid.
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // false makes collectRain check rain at the spot itself; it also folds the position.
            collectRain(level, new BlockPos(x, top, z), false);
        }
    }

    // ---- oceans ------------------------------------------------------------------------

    /** Now and then the sea floor quakes near a player and a tsunami starts. */
    private static void quake(ServerLevel level, WaterSavedData data, long now) {
        RandomSource random = level.getRandom();
        // Zero means no quake is scheduled yet: the first one is scheduled and nothing else
        // happens in this tick.
        if (data.nextQuake() == 0L) {
            data.nextQuake(now + QUAKE_MIN + (long) (random.nextDouble() * (QUAKE_MAX - QUAKE_MIN)));
            return;
        }
        if (now < data.nextQuake() || level.players().isEmpty()) return;
        // The next quake is scheduled before any site is tried, so a quake that finds no ocean
        // still waits a full gap.
        data.nextQuake(now + QUAKE_MIN + (long) (random.nextDouble() * (QUAKE_MAX - QUAKE_MIN)));
        ServerPlayer near = level.players().get(random.nextInt(level.players().size()));
        for (int attempt = 0; attempt < 16; attempt++) {
            // Up to 16 random columns within 256 blocks of one random player; the first that is
            // ocean and can start a wave gets a tsunami with an amplitude from 1 to under 5.
            int x = near.getBlockX() + random.nextInt(513) - 256;
            int z = near.getBlockZ() + random.nextInt(513) - 256;
            if (OceanWaves.isOcean(level, x, z) && OceanWaves.canStart(level, x, z)) {
                data.add(new WaterWaves.Tsunami(x + 0.5, z + 0.5, now, 1.0 + random.nextDouble() * 4.0));
                return;
            }
        }
    }

    private static void sendEvents(ServerLevel level, WaterSavedData data, long now) {
        WrapTile tile = Wrapped.of(level);
        // A level without a wrap tile sends sizes of 0; every player gets the same payload with
        // all saved events.
        WaterEventsPayload payload = new WaterEventsPayload(level.dimension().identifier(),
                tile == null ? 0 : tile.blocksX(), tile == null ? 0 : tile.blocksZ(), now, data.events());
        for (ServerPlayer player : level.players()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /** The current field around each player: a grid of flows and surfaces. */
    private static void sendCurrents(ServerLevel level, long now) {
        // Fetched once for all players.
        WaterSavedData data = level.getDataStorage().computeIfAbsent(WaterSavedData.TYPE);
        // half is the offset from the grid's centre point to its first row and column.
        int half = (WaterCurrentPayload.SIDE - 1) / 2 * WaterCurrentPayload.SPACING;
        for (ServerPlayer player : level.players()) {
            // floorDiv snaps the player to the spacing grid before the shift; for a spacing of 4,
            // x = -5 snaps to -8, not -4.
            int originX = Math.floorDiv(player.getBlockX(), WaterCurrentPayload.SPACING) * WaterCurrentPayload.SPACING - half;
            int originZ = Math.floorDiv(player.getBlockZ(), WaterCurrentPayload.SPACING) * WaterCurrentPayload.SPACING - half;
            List<WaterCurrentPayload.Current> cells = new ArrayList<>(WaterCurrentPayload.SIDE * WaterCurrentPayload.SIDE);
            // Rows go by z and columns by x, so cell (i, j) sits at index j * SIDE + i in the
            // list.
            for (int j = 0; j < WaterCurrentPayload.SIDE; j++) {
                for (int i = 0; i < WaterCurrentPayload.SIDE; i++) {
                    int x = originX + i * WaterCurrentPayload.SPACING;
                    int z = originZ + j * WaterCurrentPayload.SPACING;
                    WaterSnapshot s = sample(level, data, x, z, now);
                    cells.add(new WaterCurrentPayload.Current((float) s.currentX(), (float) s.currentZ(),
                            (float) s.surface(), s.tsunami()));
                }
            }
            PacketDistributor.sendToPlayer(player,
                    new WaterCurrentPayload(level.dimension().identifier(), originX, originZ, now, cells));
        }
    }

    // ---- reading the water -------------------------------------------------------------

    /**
     * The current at a water cell: toward each side by how much lower its water stands, in
     * eighths, and not normalized, so a drop of four eighths pushes four times as hard as one.
     */
    public static Vec3 flow(BlockGetter level, BlockPos pos, FluidState fluid) {
        // Vanilla fluid amounts run from 1 to 8, so drops below are counted in eighths.
        int own = fluid.getAmount();
        double x = 0;
        double z = 0;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(side);
            FluidState there = level.getFluidState(next);
            int drop;
            if (there.is(Fluids.WATER) || there.is(Fluids.FLOWING_WATER)) {
                // A neighbour holding as much or more gives no push, since only positive drops are
                // added.
                drop = own - there.getAmount();
            } else if (level.getBlockState(next).isAir()) {
                // Air counts as a full drop: all of this cell's water can run that way.
                drop = own;
            } else {
                continue;
            }
            // Example: own 8 with 4 to the east adds 0.5 to x, and air to the north adds 1.0
            // toward negative z.
            if (drop > 0) {
                x += side.getStepX() * drop / 8.0;
                z += side.getStepZ() * drop / 8.0;
            }
        }
        return new Vec3(x, 0, z);
    }

    /** The water at a column: surface, current, wave and flood depth, and whether a tsunami runs there. */
    public static WaterSnapshot sample(ServerLevel level, int x, int z) {
        // The public form reads the saved data and the current game time.
        return sample(level, level.getDataStorage().computeIfAbsent(WaterSavedData.TYPE), x, z, level.getGameTime());
    }

    private static WaterSnapshot sample(ServerLevel level, WaterSavedData data, int x, int z, long now) {
        // Height 0 is a placeholder; only the folded x and z are used.
        BlockPos column = fold(level, new BlockPos(x, 0, z));
        if (level.getChunkSource().getChunkNow(column.getX() >> 4, column.getZ() >> 4) == null) {
            // An unloaded column reports still water at sea level and nothing else, except no
            // tsunami.
            return new WaterSnapshot(0, 0, level.getSeaLevel(), 0, 0, false);
        }
        // The top blocking block of the column; water stops motion, so a wet column's top is its
        // water.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, column.getX(), column.getZ()) - 1;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(column.getX(), top, column.getZ());
        int stored = WaterVolume.stored(level, at);
        boolean tsunami = false;
        for (WaterWaves.Tsunami event : data.events()) {
            // The tsunami test uses the unfolded x and z, set against each active event's origin
            // within 512 blocks.
            tsunami |= event.active(now) && Math.hypot(x - event.originX(), z - event.originZ()) < 512;
        }
        if (stored == 0) {
            // A dry top gives its upper face as the surface.
            return new WaterSnapshot(0, 0, top + 1, 0, 0, tsunami);
        }
        double surface = top + Math.min(stored, FULL) / (double) FULL;
        // Flow is read from an immutable copy before the loop below moves the mutable position.
        Vec3 current = flow(level, at.immutable(), level.getFluidState(at));
        int bottom = top;
        // Walks down while cells are wet, keeping above the level's floor; bottom ends at the
        // lowest wet cell.
        while (bottom > level.getMinY() && WaterVolume.stored(level, at.setY(bottom - 1)) > 0) {
            bottom--;
        }
        double wave = OceanWaves.isOcean(level, x, z) ? Math.max(0, surface - level.getSeaLevel()) : 0;
        // Example: a half-full top at y 63 over wet cells down to y 61 gives a surface of 63.5 and
        // a depth of 2.5.
        return new WaterSnapshot(current.x, current.z, surface, wave, surface - bottom, tsunami);
    }

    // ---- clearing ----------------------------------------------------------------------

    /**
     * Removes the water within {@code radius} of the centre, except sea water: water in an ocean
     * at or below sea level. Returns the millibuckets removed and the cells emptied.
     */
    public static long[] clear(ServerLevel level, BlockPos centre, int radius) {
        // One work for the whole cube, flushed once at the end.
        WaterVolume.Work work = new WaterVolume.Work(level);
        long removed = 0;
        long cells = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = centre.getX() + dx;
                int z = centre.getZ() + dz;
                // Ocean is checked once per column, with the unfolded x and z.
                boolean ocean = OceanWaves.isOcean(level, x, z);
                // The cube has 2r + 1 cells on a side, 17 by 17 by 17 for the default radius of 8.
                for (int dy = -radius; dy <= radius; dy++) {
                    BlockPos pos = fold(level, new BlockPos(x, centre.getY() + dy, z));
                    // Ocean cells at or below sea level are skipped, so the sea stays while water
                    // above it is removed.
                    if (ocean && pos.getY() <= level.getSeaLevel()) continue;
                    FiniteWater.Cell c = cell(pos);
                    int here = work.loaded(c) ? work.amount(c) : 0;
                    if (here <= 0) continue;
                    work.set(c, 0);
                    removed += here;
                    cells++;
                }
            }
        }
        work.flush();
        // Only the centre and its six neighbours are woken, not every emptied cell.
        if (removed > 0) wakeAround(level, centre);
        return new long[] {removed, cells};
    }
}
