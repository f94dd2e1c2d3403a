package com.melnevex.tech.electricity;

import com.melnevex.tech.grid.GridKind;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Walks the copper-wire network around a source, collecting its wires, sources and loads,
 * and hands the pooled supply out to the loads on it.
 */
public final class SourceNetwork {
    /** Cap on the positions one walk may visit. */
    public static final int MAX_VISITED = 1024;

    /** Ticks one battery discharge covers. */
    public static final int DELIVERY_TICKS = 5;

    /**
     * The copper-wire grid: two wires connect only where their dye colours connect.
     */
    public static final GridKind COPPER_WIRE = new GridKind(
        "copper_wire",
        state -> state.is(ElectricityContent.COPPER_WIRE.get()),
        (first, second, side) -> CopperWireBlock.colorsConnect(
            first.getValue(CopperWireBlock.COLOR), second.getValue(CopperWireBlock.COLOR)
        ),
        MAX_VISITED
    );

    /** What one delivery handed out: current, voltage, power and the cable limit it ran against. */
    public record Delivered(int milliamps, int millivolts, long milliwatts, int cableLimitMa) {
        /** Nothing delivered. */
        public static final Delivered NONE = new Delivered(0, 0, 0L);

        /** A delivery with no cable limit recorded. */
        public Delivered(int milliamps, int millivolts, long milliwatts) {
            this(milliamps, millivolts, milliwatts, 0);
        }
    }
    /** One connected cable grid and the endpoint nodes it feeds, gathered by a single scan. */
    public record Network(
		List<BlockPos> wires,
		Set<Long> sources,
		Set<Long> primary,
		TreeMap<Long, ElectricLoad> loads,
		int capacityMa,
		int resistanceMohm
	) {
		/**
		 * Whether @pos is the source that drives this network. {@link #primary} is every enabled
		 * source except batteries; when it is empty, any enabled source may own the grid.
		 */
		public boolean ownedBy(BlockPos pos) {
			// With no primary source, batteries among the enabled sources compete for ownership.
			Set<Long> owners = primary.isEmpty() ? sources : primary;

			return CircuitSolver.owningSource(owners) == pos.asLong();
		}

		/**
		 * Whether any load with a resistance on the grid requests current at this voltage.
		 */
		public boolean hasDemand(int sourceMillivolts) {
			return loads.values().stream()
				.anyMatch(l -> l.resistanceMilliohms() > 0 && l.requestedMilliamps(sourceMillivolts) > 0);
		}
	}

    /**
     * Read access to the level carrying the grid, so the walk can run against something other
     * than a live level.
     */
    public interface View {
        boolean inBounds(BlockPos pos);

        boolean chunkLoaded(int chunkX, int chunkZ);

        BlockState state(BlockPos pos);

        @Nullable ElectricNode node(BlockPos pos, Direction side);

        /** Whether @pos is safe to read: in bounds and on a loaded chunk. */
        default boolean isLoaded(BlockPos pos) {
            return inBounds(pos) && chunkLoaded(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ())
            );
        }

        static View of(ServerLevel level) {
            return new View() {
                @Override
                public boolean inBounds(BlockPos pos) {
                    return level.isInValidBounds(pos);
                }

                @Override
                public boolean chunkLoaded(int chunkX, int chunkZ) {
                    return level.getChunkSource().hasChunk(chunkX, chunkZ);
                }

                @Override
                public BlockState state(BlockPos pos) {
                    return level.getBlockState(pos);
                }

                @Override
                public @Nullable ElectricNode node(BlockPos pos, Direction side) {
                    return level.getCapability(ElectricityCapabilities.NODE, pos, side);
                }
            };
        }
    }

    private SourceNetwork() {
    }

    public static Network scan(ServerLevel level, BlockPos source, boolean enabled) {
        return scan(level, source, enabled, false);
    }

    public static Network scan(ServerLevel level, BlockPos source, boolean enabled, boolean storage) {
        Network network = WireReach.of(level).scan(source, enabled, storage);

        ElectricityRuntime.scanned(level, network);

        return network;
    }

    /**
     * Breadth-first walk from @source through connecting wires, recording each wire's gauge,
     * colour and run resistance, and every node touching a wire.
     */
    public static Network walk(
		View view,
		BlockPos source,
		boolean enabled,
			boolean storage
	) {
		record Step(BlockPos pos, int resistance, @Nullable DyeColor from) {}

		ArrayDeque<Step> queue = new ArrayDeque<>();
		Set<Long> seen = new HashSet<>();
		List<BlockPos> wires = new ArrayList<>();
		Set<Long> sources = new HashSet<>();
		Set<Long> primary = new HashSet<>();
		TreeMap<Long, ElectricLoad> loads = new TreeMap<>();
		IntArrayList gauges = new IntArrayList();
		IntArrayList colors = new IntArrayList();
		IntArrayList runs = new IntArrayList();

		// A disabled source still walks its grid but is not listed as a source.
		if (enabled) {
			sources.add(source.asLong());
		}
		if (enabled && !storage) {
			primary.add(source.asLong());
		}

		for (Direction direction : Direction.values()) {
			queue.add(new Step(source.relative(direction), 0, null));
		}

		// Stops once MAX_VISITED positions are seen, so a larger grid is cut short and later wires
		// and nodes are left out.
		while (!queue.isEmpty() && seen.size() < MAX_VISITED) {
			Step step = queue.removeFirst();
			// Unloaded or out-of-bounds positions are skipped without being marked seen, so they
			// can be tried again from another neighbour.
			if (!view.isLoaded(step.pos)) {
				continue;
			}

			BlockState state = view.state(step.pos);
			if (state.is(ElectricityContent.COPPER_WIRE.get())) {
				DyeColor color = state.getValue(CopperWireBlock.COLOR);
				// A wire reached from a wire must match its colour; the first ring beside the
				// source has no colour and always enters. The colour test runs before marking
				// seen, so a wire refused from one colour can still be entered later from another.
				if (step.from != null && !CopperWireBlock.colorsConnect(step.from, color) || !seen.add(step.pos.asLong())) {
					continue;
				}

				int tier = state.getValue(CopperWireBlock.GAUGE);
				WireGauge gauge = WireGauge.fromTier(tier);
				// Run resistance grows by the gauge's per-block value and stops at 1000000; e.g.
				// three gauge-ONE wires give 400, 800, 1200.
				int nextResistance = Math.min(
					1000000,
					step.resistance() + gauge.resistanceMilliohmsPerBlock
				);

				wires.add(step.pos.immutable());
				gauges.add(tier);
				colors.add(color.getId());
				runs.add(nextResistance);

				for (Direction direction : Direction.values()) {
					queue.addLast(new Step(step.pos.relative(direction), nextResistance, color));
				}

				continue;
			}

			// Non-wire positions are marked seen but never expanded, so the walk only spreads
			// through wire; each one also counts towards MAX_VISITED.
			if (!seen.add(step.pos.asLong())) {
				continue;
			}

			// A node joins the network through the first side facing a wire that exposes a node;
			// the break stops the scan of other sides.
			for (Direction side : Direction.values()) {
				BlockPos neighbour = step.pos.relative(side);
				if (view.isLoaded(neighbour) && view.state(neighbour).is(ElectricityContent.COPPER_WIRE.get())) {
					ElectricNode touching = view.node(step.pos, side);
					if (touching != null) {
						if (touching instanceof ElectricSource electricSource && electricSource.sourceEnabled()) {
							sources.add(step.pos.asLong());
							// Batteries count as sources but not as primary, so they never drive
							// the grid while a non-battery source is enabled.
							if (!(touching instanceof ElectricStorage)) {
								primary.add(step.pos.asLong());
							}
						}
						if (touching instanceof ElectricLoad electricLoad) {
							loads.put(step.pos.asLong(), electricLoad);
						}

						break;
					}
				}
			}
		}

		WireLimits.Limits limits = limits(
			source,
			wires,
			gauges.toIntArray(),
			colors.toIntArray(),
			runs.toIntArray()
		).forLoads(loads.keySet());

		return new Network(
			wires, sources, primary, loads,
			limits.capacityMilliamps(), limits.resistanceMilliohms()
		);
	}

    /**
     * Builds the per-wire capacity and run-length table for the walked wires.
     */
    static WireLimits limits(
		BlockPos source,
		List<BlockPos> wires,
		int[] gauges,
		int[] wireColors,
		int[] runResistance
	) {
		long[] nodes = new long[wires.size()];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = wires.get(i).asLong();
		}

		return new WireLimits(source.asLong(), nodes, gauges, wireColors, runResistance);
	}

    /**
     * Pools this source with the other enabled primary sources at the same voltage, feeds every
     * load and battery on the grid, and splits what was drawn between the sources.
     */
    public static Delivered deliver(
		ServerLevel level,
		BlockPos source,
		Network network,
		int sourceMillivolts,
			int ownMilliamps
	) {
		ArrayList<PooledSource> helpers = new ArrayList<>();
		if (level != null) {
			// TreeSet sorts the keys so helpers, and so channels 1..n, come in a fixed order
			// between ticks.
			for (long key : new TreeSet<>(network.primary())) {
				BlockPos at = BlockPos.of(key);
				// Only helpers at exactly this voltage pool; one at another voltage is left out.
				if (key != source.asLong() && level.isLoaded(at)
					&& level.getBlockEntity(at) instanceof PooledSource helper
					&& helper.sourceEnabled() && helper.sourceMillivolts() == sourceMillivolts) {
					helpers.add(helper);
				}
			}
		}

		// Channel 0 is this source's own offer, 1..n the helpers in key order.
		int[] offers = new int[1 + helpers.size()];
		// Negative offers count as zero so they cannot shrink the pool.
		offers[0] = Math.max(0, ownMilliamps);
		long pool = offers[0];
		for (int i = 0; i < helpers.size(); i++) {
			offers[i + 1] = Math.max(0, helpers.get(i).helpMilliamps());
			pool += offers[i + 1];
		}

		ArrayList<CircuitSolver.Demand> machines = new ArrayList<>();
		ArrayList<CircuitSolver.Bank> banks = new ArrayList<>();
		for (Map.Entry<Long, ElectricLoad> e : network.loads().entrySet()) {
			ElectricLoad load = e.getValue();
			CircuitSolver.Demand demand = new CircuitSolver.Demand(
				e.getKey(),
				load.resistanceMilliohms(),
				load.requestedMilliamps(sourceMillivolts),
				load.baseMilliamps(sourceMillivolts)
			);

			if (load instanceof ElectricStorage bank) {
				banks.add(new CircuitSolver.Bank(e.getKey(), bank.dischargeMilliamps(sourceMillivolts), demand));
			} else {
				machines.add(demand);
			}
		}

		// Machines and batteries are solved together against the pooled supply and the cable limits.
		CircuitSolver.Pooled pooled = CircuitSolver.pooled(
			sourceMillivolts,
			(int) Math.min(Integer.MAX_VALUE, pool),
			network.capacityMa(),
			network.resistanceMohm(),
			machines,
			banks
		);

		int accepted = 0;
		long ownConsumers = 0L;
		long charge = 0L;
		for (CircuitSolver.Delivery delivery : pooled.machines()) {
			ElectricLoad endpoint = network.loads().get(delivery.stableKey());
			if (endpoint != null) {
				endpoint.acceptElectricity(delivery.supply());
			}
			// accepted is the highest voltage any load took, used to mark the wire live.
			accepted = Math.max(accepted, delivery.supply().millivolts());
			ownConsumers += delivery.supply().milliwatts();
		}
		// Batteries that supplied current are told how much they gave.
		pooled.discharges().forEach((key, ma) -> {
			if (ma > 0 && network.loads().get(key) instanceof ElectricStorage bank) {
				// Power in milliwatts is mV times mA over 1000; e.g. 12000 mV at 250 mA gives 3000
				// mW.
				bank.discharge(new ElectricSupply(sourceMillivolts, ma, (long) sourceMillivolts * ma / 1000L, false), DELIVERY_TICKS);
			}
		});
		for (CircuitSolver.Delivery delivery : pooled.charges()) {
			ElectricLoad endpoint = network.loads().get(delivery.stableKey());
			if (endpoint != null) {
				endpoint.acceptElectricity(delivery.supply());
			}
			accepted = Math.max(accepted, delivery.supply().millivolts());
			charge += delivery.supply().milliwatts();
		}

		// Only a real delivery lights the wire.
		int live = pooled.machineMilliamps() + pooled.chargeMilliamps();
		if (live > 0 && !network.wires().isEmpty()) {
			ElectricityRuntime.markLive(level, source, network.wires(), accepted, live);
		}

		// Split what was drawn across the offers; each helper is credited its share and this
		// source keeps channel 0.
		int[] shares = CircuitSolver.fill(pooled.fromOwn() + pooled.chargeMilliamps(), offers);

		int start = shares[0];
		for (int i = 0; i < helpers.size(); i++) {
			int share = shares[i + 1];
			// Each helper's lane starts where the previous one ended, so part can tell which lanes
			// fall inside the machine draw.
			helpers.get(i).help(level.getGameTime(), part(start, share, pooled, ownConsumers, charge, accepted));
			start += share;
		}

		return part(0, shares[0], pooled, ownConsumers, charge, accepted);
	}

    /** One source's slice of the delivered power, occupying lane [start, start+share). */
    public static Delivered part(
		int start,
		int share,
		CircuitSolver.Pooled pooled,
		long ownConsumers,
			long charge,
		int millivolts
	) {
		int ownMa = pooled.machineMilliamps();
		int own = pooled.fromOwn();
		int chargeMa = pooled.chargeMilliamps();

		// The lane [start, start+share) is split where it crosses fromOwn: the part below counts
		// as machine current, the rest as charge. E.g. start 100, share 200, own 250 gives 150
		// machine mA and 50 charge mA.
		int machines = Math.clamp((long) Math.min(start + share, own) - start, 0, share);
		int chargeMilliamps = share - machines;
		// Power is split in proportion to current, and a zero total gives zero so nothing divides
		// by zero.
		long mw = (ownMa == 0 ? 0 : ownConsumers * machines / ownMa)
			+ (chargeMa == 0 ? 0 : charge * chargeMilliamps / chargeMa);

		return new Delivered(share, millivolts, mw, pooled.cableLimitMa());
	}
}
