package com.melnevex.tech.sim.world;

import com.melnevex.tech.electricity.CopperWireBlock;
import com.melnevex.tech.electricity.ElectricNode;
import com.melnevex.tech.electricity.ElectricSource;
import com.melnevex.tech.electricity.ElectricStorage;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.electricity.PowerNet;
import com.melnevex.tech.electricity.WireGauge;
import com.melnevex.tech.electricity.WireLimits;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.logistics.FluidControllerBlockEntity;
import com.melnevex.tech.logistics.PipeSide;
import com.melnevex.tech.sim.Bank;
import com.melnevex.tech.sim.Boiler;
import com.melnevex.tech.sim.Generator;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Pipes;
import com.melnevex.tech.sim.Pump;
import com.melnevex.tech.sim.Site;
import com.melnevex.tech.sim.Turbine;
import com.melnevex.tech.sim.WireNet;
import com.melnevex.tech.steam.FluidPipeBlock;
import com.melnevex.tech.steam.FluidPipes;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jspecify.annotations.Nullable;

/** Groups wired and piped equipment into sites by walking the copper wires and fluid pipes in the world, and hands
 * back to the world the grids it cannot run itself. */
final class PowerTopology {
    /** Block-count ceiling for one walk. */
    static final int MAX_POSITIONS = 4096;

    private final FactoryWorld world;

    /** Positions whose surroundings need a fresh walk, per dimension. */
    private final Map<ResourceKey<Level>, LongLinkedOpenHashSet> dirty = new LinkedHashMap<>();
    /** Chunks reported as changed, per dimension, checked on the next apply. */
    private final Map<ResourceKey<Level>, LongLinkedOpenHashSet> loadedChunks = new LinkedHashMap<>();
    private final Set<ServerLevel> listening = Collections.newSetFromMap(new WeakHashMap<>());

    PowerTopology(FactoryWorld world) {
        this.world = world;
    }

    /** One listener per level, reporting every block and chunk change into the queues `apply` drains. */
    void listen(ServerLevel level) {
        // The set holds its levels weakly, so unloaded levels drop out of it. `add` is false when
        // the level already has a listener, so each level gets at most one.
        if (listening.add(level)) {
            GridManager.of(level).attach(Listener.class, () -> new Listener(this, level));
        }
    }

    /** Queues the position for the next apply. */
    void dirty(ServerLevel level, BlockPos pos) {
        listen(level);
        dirty.computeIfAbsent(level.dimension(), dim -> new LongLinkedOpenHashSet()).add(pos.asLong());
    }

    /** Queues the block and chunk changes GridManager reports for the next apply. */
    static final class Listener implements GridManager.Listener {
        private final PowerTopology topology;
        private final ServerLevel level;

        Listener(PowerTopology topology, ServerLevel level) {
            this.topology = topology;
            this.level = level;
        }

        @Override
        public void blocksChanged(BlockPos pos, int reach) {
            // Only the changed position is queued; `reach` is not used.
            topology.dirty.computeIfAbsent(level.dimension(), dim -> new LongLinkedOpenHashSet()).add(pos.asLong());
        }

        @Override
        public void chunkChanged(ChunkPos chunk) {
            topology.loadedChunks.computeIfAbsent(level.dimension(), dim -> new LongLinkedOpenHashSet()).add(chunk.pack());
        }
    }

    /** Colour id and gauge tier of a copper wire block. */
    private record WireBlock(int color, int gauge) {
    }

    /** `MACHINE` is factory equipment; the ports are other electric blocks touching a wire, as a load or as a
     * source. */
    private enum Role {MACHINE, PORT_LOAD, PORT_SOURCE}

    /** One piece of equipment a walk reached. */
    private record Machine(Role role, int terminals, int feed, boolean piped) {
    }

    /** Reads one level's wires, pipes and equipment: live where the chunk is loaded, as last recorded in the model
     * where it is not. */
    final class Look {
        final ServerLevel level;
        final String dim;
        /** Wires by position, as recorded in the model. */
        final Long2ObjectOpenHashMap<WireBlock> knownWires = new Long2ObjectOpenHashMap<>();
        /** Machine positions as recorded in the model, with their terminal sides. */
        final Long2IntOpenHashMap knownMachines = new Long2IntOpenHashMap();
        /** Load port positions as recorded in the model, with the feed side. */
        final Long2IntOpenHashMap knownPorts = new Long2IntOpenHashMap();
        /** Pipe positions as recorded in the model, with the block-flanged sides. */
        final Long2IntOpenHashMap knownPipes = new Long2IntOpenHashMap();
        /** Positions of the boilers, pumps and turbines recorded in the model. */
        final LongOpenHashSet knownPiped = new LongOpenHashSet();

        Look(ServerLevel level) {
            this.level = level;
            this.dim = FactoryWorld.dimension(level);
            // A missing key reads as -1, meaning no pipe, so lookups and comparisons against
            // `pipe` need no containsKey check.
            knownPipes.defaultReturnValue(-1);
            for (Site site : world.model().sites(dim)) {
                if (!(site.power() instanceof WireNet net)) continue;
                for (WireNet.Wire w : net.wires()) {
                    knownWires.put(w.pos(), new WireBlock(w.color(), w.gauge()));
                }
                net.terminals().forEach(knownMachines::put);
                net.portLoads().forEach(knownPorts::put);
                for (Pipes.Pipe p : site.pipes().pipes()) knownPipes.put(p.pos(), p.flanges());
                for (Node node : site.nodes()) {
                    if (node instanceof Boiler || node instanceof Pump || node instanceof Turbine) {
                        knownPiped.add(node.key());
                    }
                }
            }
        }

        boolean inBounds(BlockPos pos) {
            return level.isInValidBounds(pos);
        }

        /** Whether the chunk holding the position is loaded. */
        boolean loaded(BlockPos pos) {
            // Block coordinates shift down to chunk coordinates, so x of -1 falls in chunk -1 and
            // x of 16 in chunk 1.
            return level.getChunkSource().hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        }

        /** Live off the block while it's loaded, as recorded in the model otherwise. */
        @Nullable
        WireBlock wire(BlockPos pos) {
            if (!inBounds(pos)) return null;
            if (!loaded(pos)) return knownWires.get(pos.asLong());
            BlockState state = level.getBlockState(pos);
            if (!state.is(ElectricityContent.COPPER_WIRE.get())) return null;
            return new WireBlock(state.getValue(CopperWireBlock.COLOR).getId(), state.getValue(CopperWireBlock.GAUGE));
        }

        /** Same as `wire`: flanges live, as recorded in the model once the chunk unloads; -1 for no pipe. */
        int pipe(BlockPos pos) {
            if (!inBounds(pos)) return -1;
            if (!loaded(pos)) return knownPipes.get(pos.asLong());
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof FluidPipeBlock)) return -1;
            int flanges = 0;
            for (Direction d : Direction.values()) {
                // Each flanged face sets the bit of its 3D data value, so a flange on DOWN alone
                // gives 1 and one on UP alone gives 2.
                if (state.getValue(FluidPipeBlock.SIDES.get(d)) == PipeSide.BLOCK) flanges |= 1 << d.get3DDataValue();
            }
            return flanges;
        }

        /** The equipment standing at a block, if it touches a wire or pipe. Unloaded, it stands as recorded in the
         * model, so a chunk unload neither cuts a site nor adds to one. */
        @Nullable
        Machine machine(BlockPos pos) {
            if (!inBounds(pos)) return null;
            if (!loaded(pos)) {
                long key = pos.asLong();
                if (knownMachines.containsKey(key)) {
                    // Recorded machines have no feed side, so `feed` is -1.
                    return new Machine(Role.MACHINE, knownMachines.get(key), -1, knownPiped.contains(key));
                }
                if (knownPorts.containsKey(key)) {
                    int side = knownPorts.get(key);
                    // An unloaded load port has a single terminal, on its feed side.
                    return new Machine(Role.PORT_LOAD, 1 << side, side, false);
                }
                return null;
            }
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null) return null;
            if (be instanceof FactoryView view && (view.wired() || view.piped())) {
                // Factory equipment counts only where a terminal touches a wire or it touches a pipe.
                int terminals = view.wired() ? view.terminals() : 0;
                boolean onWire = terminals != 0 && touchesWire(pos, terminals);
                boolean onPipe = view.piped() && touchesPipe(pos);
                if (!onWire && !onPipe) return null;
                return new Machine(Role.MACHINE, terminals, -1, view.piped());
            }
            // Other electric blocks are ports, fed on the first side that touches a wire.
            int terminals = 0;
            int feed = -1;
            Role role = null;
            for (Direction side : Direction.values()) {
                ElectricNode node = level.getCapability(ElectricityCapabilities.NODE, pos, side);
                if (node == null) continue;
                terminals |= 1 << side.get3DDataValue();
                if (feed < 0 && wire(pos.relative(side)) != null) {
                    feed = side.get3DDataValue();
                    // Storage counts as a load even when it also acts as a source. Only a pure
                    // source drives the wires.
                    role = node instanceof ElectricSource && !(node instanceof ElectricStorage) ? Role.PORT_SOURCE : Role.PORT_LOAD;
                }
            }
            // Electric blocks with no node side touching a wire stay out of the walk.
            return feed < 0 ? null : new Machine(role, terminals, feed, false);
        }

        private boolean touchesWire(BlockPos pos, int terminals) {
            for (Direction side : Direction.values()) {
                if ((terminals & (1 << side.get3DDataValue())) != 0 && wire(pos.relative(side)) != null) return true;
            }
            return false;
        }

        private boolean touchesPipe(BlockPos pos) {
            for (Direction side : Direction.values()) {
                if (pipe(pos.relative(side)) >= 0) return true;
            }
            return false;
        }

        /** Whether a loaded block beside a pipe is fluid handling outside the factory: a fluid controller, or a
         * fluid handler on a flanged face. */
        boolean foreign(BlockPos pos, Direction face, boolean flanged) {
            // A position that is out of bounds or unloaded never counts as foreign.
            if (!inBounds(pos) || !loaded(pos)) return false;
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof FluidControllerBlockEntity) return true;
            // Piped factory equipment joins the walk instead.
            if (be instanceof FactoryView view && view.piped()) return false;
            return flanged && level.getCapability(Capabilities.Fluid.BLOCK, pos, face) != null;
        }

        /** Capacity and resistance of the wire reachable from the position, as seen by the given loads. */
        PowerNet.Wiring wiringFrom(BlockPos pos, Iterable<Long> loads) {
            record Step(BlockPos pos, int resistance, int from) {
            }
            var queue = new java.util.ArrayDeque<Step>();
            LongOpenHashSet seen = new LongOpenHashSet();
            // Breadth first, each wire with the summed resistance of the run that reached it
            LongArrayList wires = new LongArrayList();
            IntArrayList gauges = new IntArrayList();
            IntArrayList colors = new IntArrayList();
            IntArrayList runs = new IntArrayList();
            for (Direction d : Direction.values()) queue.add(new Step(pos.relative(d), 0, -1));
            // The walk stops once 1024 positions are seen, and that count includes the non-wire
            // neighbours it marked.
            while (!queue.isEmpty() && seen.size() < 1024) {
                Step step = queue.removeFirst();
                if (!inBounds(step.pos)) continue;
                WireBlock wire = wire(step.pos);
                if (wire != null) {
                    // Each wire is checked only against the colour of the wire that reached it.
                    // The six first steps carry `from` -1, so a wire of any colour touching the
                    // start is taken.
                    if (step.from >= 0 && !CopperWireBlock.colorsConnect(net.minecraft.world.item.DyeColor.byId(step.from), net.minecraft.world.item.DyeColor.byId(wire.color))) {
                        continue;
                    }
                    // A position is marked seen only after the colour check, so a wire refused
                    // from one colour can still be reached through a wire whose colour connects.
                    if (!seen.add(step.pos.asLong())) continue;
                    WireGauge gauge = WireGauge.fromTier(wire.gauge);
                    // The running resistance is capped at 1,000,000 milliohms so long runs cannot
                    // overflow the int sum. At 5 milliohms per block, the third wire on a run
                    // carries 15.
                    int next = Math.min(1_000_000, step.resistance + gauge.resistanceMilliohmsPerBlock);
                    wires.add(step.pos.asLong());
                    gauges.add(wire.gauge);
                    colors.add(wire.color);
                    runs.add(next);
                    for (Direction d : Direction.values()) queue.addLast(new Step(step.pos.relative(d), next, wire.color));
                    continue;
                }
                // A non-wire position is marked seen and never expanded, so the walk crosses no
                // gaps.
                seen.add(step.pos.asLong());
            }
            WireLimits.Limits limits = new WireLimits(pos.asLong(), wires.toLongArray(), gauges.toIntArray(), colors.toIntArray(), runs.toIntArray()).forLoads(loads);
            return new PowerNet.Wiring(limits.capacityMilliamps(), limits.resistanceMilliohms());
        }
    }

    /** What one walk reached: wires, equipment and pipes by position. */
    private static final class Joined {
        final TreeMap<Long, WireBlock> wires = new TreeMap<>();
        final TreeMap<Long, Machine> machines = new TreeMap<>();
        final TreeMap<Long, Integer> pipes = new TreeMap<>();
        /** Whether a pipe touched fluid handling outside the factory. */
        boolean foreign;
        private @Nullable List<long[]> grids;

        /** Whether a source port feeds the wires. */
        boolean driven() {
            for (Machine m : machines.values()) if (m.role == Role.PORT_SOURCE) return true;
            return false;
        }

        /** Connected groups of the joined pipes, each sorted by position key; computed once. */
        List<long[]> grids() {
            // The groups are cached on first use, so `pipes` must not change after this is called.
            if (grids != null) return grids;
            List<long[]> out = new ArrayList<>();
            LongOpenHashSet seen = new LongOpenHashSet();
            for (long start : pipes.keySet()) {
                if (!seen.add(start)) continue;
                LongArrayList grid = new LongArrayList();
                LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
                queue.enqueue(start);
                while (!queue.isEmpty()) {
                    long at = queue.dequeueLong();
                    grid.add(at);
                    for (Direction d : Direction.values()) {
                        long next = BlockPos.offset(at, d);
                        if (pipes.containsKey(next) && seen.add(next)) queue.enqueue(next);
                    }
                }
                long[] keys = grid.toLongArray();
                // Each group is sorted so the same pipes always give the same array.
                java.util.Arrays.sort(keys);
                out.add(keys);
            }
            grids = out;
            return out;
        }

        /** Whether any pipe group is larger than the fluid pipe network allows. */
        boolean overflows() {
            for (long[] grid : grids()) if (grid.length > FluidPipes.FLUID_PIPES.maxNodes()) return true;
            return false;
        }

        boolean worldRun() {
            return driven() || foreign || overflows();
        }
    }

    /** Walks the wires, pipes and equipment connected to `start`, claiming every position it queues; null when
     * `start` is already claimed or holds none of them. */
    @Nullable
    private Joined explore(Look look, BlockPos start, LongOpenHashSet claimed) {
        // `claimed` is shared by every walk in one apply, so each position belongs to at most one
        // walk.
        if (claimed.contains(start.asLong())) return null;
        WireBlock startWire = look.wire(start);
        // A position is read as a wire first, then as a pipe, then as equipment. Later reads run
        // only when the earlier ones find nothing.
        int startPipe = startWire == null ? look.pipe(start) : -1;
        Machine startMachine = startWire == null && startPipe < 0 ? look.machine(start) : null;
        if (startWire == null && startPipe < 0 && startMachine == null) return null;

        Joined joined = new Joined();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        queue.enqueue(start.asLong());
        // Positions are claimed when queued, not when dequeued, so the same position is never
        // queued twice.
        claimed.add(start.asLong());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // The cap counts what the walk has recorded, not what it has queued. Positions still
        // queued when it stops stay claimed, so no later walk from another seed picks them up.
        while (!queue.isEmpty() && joined.wires.size() + joined.pipes.size() + joined.machines.size() < MAX_POSITIONS) {
            long key = queue.dequeueLong();
            BlockPos pos = BlockPos.of(key);
            WireBlock wire = look.wire(pos);
            if (wire != null) {
                joined.wires.put(key, wire);
                for (Direction d : Direction.values()) {
                    at.setWithOffset(pos, d);
                    long next = at.asLong();
                    if (claimed.contains(next)) continue;
                    WireBlock other = look.wire(at);
                    if (other != null) {
                        // Wires join only where their colours connect.
                        if (!CopperWireBlock.colorsConnect(net.minecraft.world.item.DyeColor.byId(wire.color), net.minecraft.world.item.DyeColor.byId(other.color))) {
                            continue;
                        }
                    } else {
                        Machine m = look.machine(at);
                        // Equipment joins a wire only through its terminals.
                        if (m == null || (m.terminals & (1 << d.getOpposite().get3DDataValue())) == 0) continue;
                    }
                    claimed.add(next);
                    queue.enqueue(next);
                }
                continue;
            }
            int pipe = look.pipe(pos);
            if (pipe >= 0) {
                joined.pipes.put(key, pipe);
                for (Direction d : Direction.values()) {
                    at.setWithOffset(pos, d);
                    long next = at.asLong();
                    if (claimed.contains(next)) continue;

                    if (look.pipe(at) >= 0) {
                        claimed.add(next);
                        queue.enqueue(next);
                        continue;
                    }
                    Machine m = look.machine(at);
                    if (m != null && m.piped) {
                        claimed.add(next);
                        queue.enqueue(next);
                    } else if (look.foreign(at, d.getOpposite(), (pipe & (1 << d.get3DDataValue())) != 0)) {
                        joined.foreign = true;
                    }
                }
                continue;
            }
            Machine machine = look.machine(pos);
            if (machine == null) continue;
            joined.machines.put(key, machine);
            for (Direction d : Direction.values()) {
                at.setWithOffset(pos, d);
                long next = at.asLong();
                if (claimed.contains(next)) continue;
                // Equipment extends the walk only to wires on its terminal sides, and only to
                // pipes when it is piped.
                boolean joins = ((machine.terminals & (1 << d.get3DDataValue())) != 0 && look.wire(at) != null) || (machine.piped && look.pipe(at) >= 0);
                if (joins) {
                    claimed.add(next);
                    queue.enqueue(next);
                }
            }
        }
        return joined;
    }

    /** Whether the grid this equipment stands on must be left to the world: driven by a source port, touching
     * foreign fluid handling, or with a pipe group too large. */
    boolean worldRun(ServerLevel level, FactoryView view) {
        listen(level);
        Look look = look(level);
        // The walk uses a fresh claimed set, so it runs apart from any apply in progress.
        Joined joined = explore(look, view.blockEntity().getBlockPos(), new LongOpenHashSet());
        // A position that holds no wire, pipe or equipment is not left to the world.
        return joined != null && joined.worldRun();
    }

    /** Checks the changed chunks, then walks and settles around every queued position. */
    void apply() {
        checkLoadedChunks();
        if (dirty.isEmpty()) return;
        // The queue is copied and then cleared, so positions queued while this apply runs wait for
        // the next apply instead of changing the map being iterated.
        LinkedHashMap<ResourceKey<Level>, LongLinkedOpenHashSet> pending = new LinkedHashMap<>(dirty);
        dirty.clear();
        for (var e : pending.entrySet()) {
            ServerLevel level = world.server().getLevel(e.getKey());
            if (level == null) continue;
            apply(level, e.getValue());
        }
    }

    private final Map<ResourceKey<Level>, Look> looks = new java.util.HashMap<>();
    private long looksVersion = -1L;

    /** One look per dimension, rebuilt whenever the world's version changes or the level differs. */
    private Look look(ServerLevel level) {
        // Every cached look is dropped when the world version moves, since its recorded wires,
        // pipes and machines may be stale.
        if (looksVersion != world.version()) {
            looks.clear();
            looksVersion = world.version();
        }
        Look look = looks.get(level.dimension());
        // A look is also rebuilt when a different level object now stands for the same dimension.
        if (look == null || look.level != level) looks.put(level.dimension(), look = new Look(level));
        return look;
    }

    /** Whether the position and its six neighbours still read as recorded in the model. */
    private static boolean unchanged(Look look, BlockPos pos) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // When i is -1 the position itself is checked, and 0 to 5 are its neighbours by 3D data
        // value.
        for (int i = -1; i < 6; i++) {
            if (i < 0) at.set(pos);
            else at.setWithOffset(pos, Direction.from3DDataValue(i));
            if (!look.loaded(at)) continue; // An unloaded position reads as recorded
            long key = at.asLong();
            if (!Objects.equals(look.wire(at), look.knownWires.get(key))) return false;
            int pipe = look.pipe(at);
            // Both sides read -1 where there is no pipe, so an absent pipe matches an absent
            // record.
            if (pipe != look.knownPipes.get(key)) return false;
            Machine m = look.machine(at);
            boolean knownMachine = look.knownMachines.containsKey(key);
            boolean knownPort = look.knownPorts.containsKey(key);
            if (m == null) {
                if (knownMachine || knownPort) return false;
                // An empty spot beside a known pipe counts as changed once it holds foreign fluid handling.
                if (pipe < 0 && besideKnownPipe(look, at)) {
                    for (Direction d : Direction.values()) {
                        long next = BlockPos.offset(key, d);
                        int flanges = look.knownPipes.get(next);
                        // The stored flanges belong to the neighbouring pipe, so its face towards
                        // this spot is the opposite of `d`.
                        if (flanges >= 0 && look.foreign(at, d, (flanges & (1 << d.getOpposite().get3DDataValue())) != 0))
                            return false;
                    }
                }
                continue;
            }
            switch (m.role) {
                case MACHINE:
                    if (!knownMachine || look.knownMachines.get(key) != m.terminals || m.piped != look.knownPiped.contains(key))
                        return false;
                    break;
                case PORT_LOAD:
                    if (!knownPort || look.knownPorts.get(key) != m.feed) return false;
                    break;
                default:
                    // Source ports are never recorded in the model, so any source found forces a
                    // fresh walk.
                    return false; // A source port always counts as changed
            }
        }
        return true;
    }

    /** Whether any neighbour of the position is a known pipe. */
    private static boolean besideKnownPipe(Look look, BlockPos pos) {
        long key = pos.asLong();
        for (Direction d : Direction.values()) {
            if (look.knownPipes.get(BlockPos.offset(key, d)) >= 0) return true;
        }
        return false;
    }

    /** Walks from every changed position and its neighbours, plus the nodes of every site reached, then settles each
     * walked grid. */
    private void apply(ServerLevel level, LongLinkedOpenHashSet changed) {
        Look look = look(level);
        String dim = look.dim;
        LongLinkedOpenHashSet seeds = new LongLinkedOpenHashSet();
        for (long key : changed) {
            BlockPos pos = BlockPos.of(key);
            // Nothing the walk reads changed here.
            if (unchanged(look, pos)) continue;
            seeds.add(key);
            // The neighbours are seeded too, because removing a block may split a grid into pieces
            // that each need their own walk.
            for (Direction d : Direction.values()) seeds.add(pos.relative(d).asLong());
        }
        if (seeds.isEmpty()) return;
        LongOpenHashSet claimed = new LongOpenHashSet();
        List<Joined> found = new java.util.ArrayList<>();
        Set<Site> touched = new java.util.LinkedHashSet<>();
        while (!seeds.isEmpty()) {
            long seed = seeds.removeFirstLong();
            Site site = world.site(dim, seed);
            if (site != null && touched.add(site)) {
                // Every node of a site met along the way is seeded, so pieces cut off from it are
                // walked and settled as well.
                for (Node node : site.nodes()) seeds.add(node.key());
            }
            Joined joined = explore(look, BlockPos.of(seed), claimed);
            if (joined == null) {
                // A node the walk no longer reaches is settled on its own.
                if (site != null && site.node(seed) != null && !claimed.contains(seed)) {
                    claimed.add(seed);
                    Joined alone = new Joined();
                    // The view may be absent when the node's chunk is not loaded.
                    FactoryView view = world.view(dim, seed);
                    // Without a loaded view the node is recorded with no terminals and not piped.
                    alone.machines.put(seed, new Machine(Role.MACHINE, view != null ? view.terminals() : 0, -1, view != null && view.piped()));
                    found.add(alone);
                }
                continue;
            }
            found.add(joined);
            // The sites of the machines the walk reached are seeded too.
            for (long key : joined.machines.keySet()) {
                Site s = world.site(dim, key);
                if (s != null && touched.add(s)) {
                    for (Node node : s.nodes()) seeds.add(node.key());
                }
            }
        }
        // All walks first, then the settles, since a settle moves site bindings
        for (Joined joined : found) settle(look, joined);
    }

    /** Puts the nodes of one walked grid into a single wired site shaped after it, or hands them back when the grid
     * is left to the world. */
    private void settle(Look look, Joined joined) {
        String dim = look.dim;
        List<Long> machines = new java.util.ArrayList<>();
        for (var e : joined.machines.entrySet()) {
            if (e.getValue().role == Role.MACHINE) machines.add(e.getKey());
        }
        // Ports and wires with no machine give nothing to bind, so the model is left as it is.
        if (machines.isEmpty()) return; // Wire reaching no machine changes nothing the model holds
        // A grid left to the world is handed back whole and never shaped into a wired site.
        if (joined.worldRun()) {
            handBack(look, machines);
            return;
        }
        // A machine with no node, or only a frozen one, is bound again from its loaded view.
        List<Node> nodes = new java.util.ArrayList<>();
        for (long key : machines) {
            Site site = world.site(dim, key);
            Node node = site == null ? null : site.node(key);
            // A frozen site's node is not reused; the machine is bound again from its view so it
            // lands in a live site.
            if (node != null && !site.frozen()) {
                nodes.add(node);
                continue;
            }
            // A machine in an unloaded chunk with no usable node is skipped, because only a loaded
            // view can be bound.
            FactoryView view = look.loaded(BlockPos.of(key)) && look.level.getBlockEntity(BlockPos.of(key)) instanceof FactoryView v ? v : null;
            if (view == null) continue;
            world.bind(look.level, view);
            site = world.site(dim, key);
            node = site == null ? null : site.node(key);
            if (node != null) nodes.add(node);
        }
        if (nodes.isEmpty()) return;
        // Loads are the load nodes and the load ports
        List<Long> loads = new java.util.ArrayList<>();
        for (Node node : nodes) if (WireNet.isLoad(node)) loads.add(node.key());
        joined.machines.forEach((key, m) -> {
            if (m.role == Role.PORT_LOAD) loads.add(key);
        });
        // Each generator, turbine and bank gets the wiring it sees towards the loads
        Map<Long, PowerNet.Wiring> wiring = new TreeMap<>();
        for (Node node : nodes) if (node instanceof Generator || node instanceof Turbine || node instanceof Bank) {
            wiring.put(node.key(), look.wiringFrom(BlockPos.of(node.key()), loads));
        }
        List<WireNet.Wire> wires = new java.util.ArrayList<>(joined.wires.size());
        joined.wires.forEach((pos, w) -> wires.add(new WireNet.Wire(pos, w.color, w.gauge)));
        Map<Long, Integer> ports = new TreeMap<>();
        Map<Long, Integer> terminals = new TreeMap<>();
        joined.machines.forEach((key, m) -> {
            if (m.role == Role.PORT_LOAD) ports.put(key, m.feed);
            else if (m.role == Role.MACHINE) terminals.put(key, m.terminals);
        });
        // The fallback is the wiring of the lowest keyed source, since the TreeMap is ordered by
        // key. It is zero capacity and zero resistance when the grid has no generator, turbine or
        // bank.
        PowerNet.Wiring fallback = wiring.isEmpty() ? new PowerNet.Wiring(0, 0) : wiring.values().iterator().next();
        List<Pipes.Pipe> pipes = new java.util.ArrayList<>(joined.pipes.size());
        joined.pipes.forEach((pos, flanges) -> pipes.add(new Pipes.Pipe(pos, flanges)));
        Map<Long, long[]> targets = pushTargets(joined, nodes);
        // Keep the current site when it already holds exactly these nodes
        Site first = nodes.getFirst().site();
        // Matching size plus every node sharing one site means that site holds exactly these nodes
        // and no others.
        boolean same = first != null && first.power() instanceof WireNet && first.nodes().size() == nodes.size();
        for (Node node : nodes) same &= node.site() == first;
        Site target;
        if (same) {
            target = first;
        } else {
            target = world.newSite(dim, true);
            // Moving nodes may empty and drop their old sites.
            for (Node node : nodes) move(dim, node, target);
        }
        WireNet net = (WireNet) target.power();
        // The net is reshaped and marked changed only when the walked shape differs, so an
        // unchanged grid does not bump the world version.
        if (!net.sameShape(wiring, fallback, wires, ports, terminals)) {
            net.shape(wiring, fallback, wires, ports, terminals);
            net.changed(target, target.now());
            world.touch();
        }
        // Pipes are reshaped only when their layout or push targets differ, for the same reason.
        if (!target.pipes().sameShape(pipes, targets)) {
            target.pipes().shape(pipes, targets);
            world.touch();
        }
    }

    /** For each boiler and pump, the nodes plugged into flanged faces of the pipe groups beside it, itself
     * excluded. */
    private static Map<Long, long[]> pushTargets(Joined joined, List<Node> nodes) {
        Map<Long, long[]> out = new TreeMap<>();
        if (joined.pipes.isEmpty()) return out;
        LongOpenHashSet ours = new LongOpenHashSet();
        for (Node node : nodes) ours.add(node.key());
        Long2IntOpenHashMap gridOf = new Long2IntOpenHashMap();
        List<long[]> grids = joined.grids();
        List<TreeSet<Long>> plugs = new java.util.ArrayList<>(grids.size());
        for (int g = 0; g < grids.size(); g++) {
            TreeSet<Long> at = new TreeSet<>();
            for (long pipe : grids.get(g)) {
                gridOf.put(pipe, g);
                int flanges = joined.pipes.get(pipe);
                for (Direction d : Direction.values()) {
                    if ((flanges & (1 << d.get3DDataValue())) == 0) continue;
                    long plug = BlockPos.offset(pipe, d);
                    // A plug counts only when it is one of this grid's nodes and sits on a flanged
                    // face of the group.
                    if (ours.contains(plug)) at.add(plug);
                }
            }
            plugs.add(at);
        }
        for (Node node : nodes) {
            if (!(node instanceof Boiler) && !(node instanceof Pump)) continue;
            TreeSet<Long> to = new TreeSet<>();
            Set<Integer> seen = new HashSet<>();
            for (Direction d : Direction.values()) {
                long beside = BlockPos.offset(node.key(), d);
                if (!gridOf.containsKey(beside)) continue;
                int g = gridOf.get(beside);
                // Each pipe group is added once, even when the node touches it on several faces.
                if (seen.add(g)) to.addAll(plugs.get(g));
            }
            // A boiler or pump plugged into its own pipe group never pushes to itself.
            to.remove(node.key());
            if (!to.isEmpty()) out.put(node.key(), to.stream().mapToLong(Long::longValue).toArray());
        }
        return out;
    }

    private void move(String dim, Node node, Site to) {
        Site from = node.site();
        if (from == to) return;
        if (from != null) {
            from.remove(node.key());
            // An emptied site is dropped from the model
            if (from.nodes().isEmpty()) world.model().remove(dim, from.id());
        }
        to.add(node);
        world.index(dim).put(node.key(), to);
        world.touch();
    }

    /** Takes the machines of a grid left to the world out of their live sites: bound views are handed back, the
     * other nodes go into one new site that is then frozen. */
    private void handBack(Look look, List<Long> machines) {
        String dim = look.dim;
        Site frozen = null;
        for (long key : machines) {
            Site site = world.site(dim, key);
            // Machines already in a frozen site are left where they are.
            if (site == null || site.frozen()) continue;
            FactoryView view = world.view(dim, key);
            // Bound views go back through the world, and only unbound nodes are collected into the
            // frozen site.
            if (view != null && view.factoryLink().bound()) {
                world.handBack(view);
                continue;
            }
            Node node = site.node(key);
            if (node == null) continue;
            if (frozen == null) frozen = world.newSite(dim, false);
            move(dim, node, frozen);
        }
        // The site is frozen only after every node has moved in, and only if at least one node
        // did.
        if (frozen != null) frozen.freeze();
    }

    /** Queues the positions in the changed chunks that may join a known grid: non-factory blocks beside a known
     * pipe, or sources beside a known wire or machine, and new pipes or equipment across a chunk border from a known
     * pipe or piped machine. */
    private void checkLoadedChunks() {
        if (loadedChunks.isEmpty()) return;
        LinkedHashMap<ResourceKey<Level>, LongLinkedOpenHashSet> pending = new LinkedHashMap<>(loadedChunks);
        loadedChunks.clear();
        for (var e : pending.entrySet()) {
            ServerLevel level = world.server().getLevel(e.getKey());
            if (level == null) continue;
            Look look = look(level);
            Long2ObjectOpenHashMap<LongArrayList> border = null;
            for (long chunkKey : e.getValue()) {
                // A chunk that has unloaded again since it was reported is skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
                if (chunk == null) continue;

                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof FactoryView) continue;
                    BlockPos pos = be.getBlockPos();
                    boolean source = false;
                    for (Direction side : Direction.values()) {
                        if (level.getCapability(ElectricityCapabilities.NODE, pos, side) instanceof ElectricSource s && !(s instanceof ElectricStorage)) {
                            source = true;
                            break;
                        }
                    }
                    for (Direction d : Direction.values()) {
                        long next = pos.relative(d).asLong();
                        // Any non-factory block next to a known pipe is queued, but next to a
                        // known wire or machine only a pure source is queued. A load port met
                        // along the wire is recorded already.
                        boolean nearWire = source && (look.knownWires.containsKey(next) || look.knownMachines.containsKey(next));
                        boolean nearPipe = look.knownPipes.get(next) >= 0;
                        if (nearWire || nearPipe) {
                            // A block is queued once, on the first matching neighbour found.
                            dirty.computeIfAbsent(level.dimension(), k -> new LongLinkedOpenHashSet()).add(pos.asLong());
                            break;
                        }
                    }
                }
                // With no known pipes there are no borders to check, so the border map is never
                // built.
                if (look.knownPipes.isEmpty()) continue;
                if (border == null) border = borders(look);
                LongArrayList edge = border.get(chunkKey);
                if (edge == null) continue;
                // The list is copied to an array before it is iterated.
                for (long known : edge.toLongArray()) {
                    for (Direction d : Direction.values()) {
                        long across = BlockPos.offset(known, d);
                        BlockPos acrossPos = BlockPos.of(across);
                        // Only the neighbour that lies in the newly loaded chunk is checked, and
                        // only if the model does not already record a pipe or machine there.
                        if (ChunkPos.pack(acrossPos.getX() >> 4, acrossPos.getZ() >> 4) != chunkKey || look.knownPipes.get(across) >= 0 || look.knownMachines.containsKey(across)) {
                            continue;
                        }
                        if (look.pipe(acrossPos) >= 0 || look.machine(acrossPos) != null) {
                            dirty.computeIfAbsent(level.dimension(), k -> new LongLinkedOpenHashSet()).add(across);
                        }
                    }
                }
            }
        }
    }

    /** Per chunk, the known pipes and piped machines whose horizontal neighbour lies in that chunk while they stand in
     * another. */
    private static Long2ObjectOpenHashMap<LongArrayList> borders(Look look) {
        Long2ObjectOpenHashMap<LongArrayList> out = new Long2ObjectOpenHashMap<>();
        LongArrayList known = new LongArrayList();
        for (long key : look.knownPipes.keySet()) known.add(key);
        for (long key : look.knownPiped) known.add(key);
        for (int i = 0; i < known.size(); i++) {
            long key = known.getLong(i);
            long own = ChunkPos.pack(BlockPos.getX(key) >> 4, BlockPos.getZ(key) >> 4);
            for (Direction d : Direction.values()) {
                // A vertical step keeps x and z, so it stays in the same chunk.
                if (d.getAxis() == Direction.Axis.Y) continue; // A vertical step never leaves its chunk
                long next = BlockPos.offset(key, d);
                long chunk = ChunkPos.pack(BlockPos.getX(next) >> 4, BlockPos.getZ(next) >> 4);
                if (chunk == own) continue;
                // A known position sitting at a chunk corner is listed under both neighbouring
                // chunks.
                out.computeIfAbsent(chunk, c -> new LongArrayList()).add(key);
            }
        }
        return out;
    }

}
