/*
 * Runs a block that charges stored energy into a planned world and then asks the world maker to
 * create it, recording each world it made. The plan is edited through the device operations in
 * `call` and `set`, and `serverTick` pours energy from `power` into `chargedMj` while `charging`
 * is set. When the charge reaches the price, `make` checks the game-rule limits again, creates the
 * world, subtracts the price and rolls a new seed. The price grows with each recorded world.
 * Status, problem text and charge are shared by the tick, the device operations, the menu's `data`
 * and the saved state.
 */
package com.melnevex.tech.reality;

import com.melnevex.core.world.WorldMaker;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.computer.rack.ServerRackBlockEntity;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.machine.base.Reach;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The Dimension Creator: it charges up and then asks the world maker to make
 * a world from its plan.
 */
public final class DimensionCreatorBlockEntity extends BlockEntity implements MenuProvider, Device {
	/** What making costs per chunk across, in Joules at the normal rate. */
	public static final long JOULES_PER_CHUNK = 4_000L;

	/**
	 * Charge amounts in this class are milliJoules per tick or milliwatts per second; divided by
	 * 20 ticks this allows 19,200 mJ into the charge each tick.
	 */
	public static final long MAX_CHARGE_MW = 384_000L; // 384 W
	/**
	 * In milliJoules, so the store holds 20,000 J, the same figure the menu data reports as
	 * capacity.
	 */
	public static final long CAPACITY_MJ = 20_000_000L;
	public static final int CHARGE_MA = 16_000;

	/** The default side of a preview, in pixels. */
	public static final int PREVIEW_PIXELS = 48;
	/**
	 * Upper bound for the `preview` operation's pixel argument; the lower bound of 8 is written in
	 * `call`.
	 */
	public static final int PREVIEW_MAX = 96;
	public static final int MAX_NAME = 24;
	/**
	 * Largest seed that `set` accepts and the top of the range `nextSeed` and the constructor draw
	 * from.
	 */
	public static final int MAX_SEED = 999_999_999;

	public static final int CORE_SLOT = 0;
	public static final int DEFAULT_CREATOR_LIMIT = 8;
	public static final int DEFAULT_SERVER_LIMIT = 32;

	/**
	 * BLOCKED means not charging with a non-empty `problem`; NO_POWER means charging but nothing
	 * could be poured this tick.
	 */
	public enum Status {
		NO_CORE,
		IDLE,
		CHARGING,
		NO_POWER,
		BLOCKED
	}

	/** The recipe of the next world, kept through reloads. */
	public record Plan(String name, int size, String terrain, String climate, int ocean, long seed) {
		/**
		 * The field names are the keys in saved block data, so renaming one stops older saves from
		 * loading that field.
		 */
		static final Codec<Plan> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("name").forGetter(Plan::name),
				Codec.INT.fieldOf("size").forGetter(Plan::size),
				Codec.STRING.fieldOf("terrain").forGetter(Plan::terrain),
				Codec.STRING.fieldOf("climate").forGetter(Plan::climate),
				Codec.INT.fieldOf("ocean").forGetter(Plan::ocean),
				Codec.LONG.fieldOf("seed").forGetter(Plan::seed))
				.apply(i, Plan::new));

		/**
		 * Carries every plan field across unchanged; the same request feeds both `make` and the
		 * preview.
		 */
		WorldMaker.Request request() {
			return new WorldMaker.Request(name, size, terrain, climate, ocean, seed);
		}
	}

	/** A world this machine had made. */
	public record Made(String id, String name, int size, String terrain, String climate, int ocean, long seed) {
		/**
		 * Like the plan codec, these keys are persisted with the block, inside the saved "worlds"
		 * list.
		 */
		static final Codec<Made> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("id").forGetter(Made::id),
				Codec.STRING.fieldOf("name").forGetter(Made::name),
				Codec.INT.fieldOf("size").forGetter(Made::size),
				Codec.STRING.fieldOf("terrain").forGetter(Made::terrain),
				Codec.STRING.fieldOf("climate").forGetter(Made::climate),
				Codec.INT.fieldOf("ocean").forGetter(Made::ocean),
				Codec.LONG.fieldOf("seed").forGetter(Made::seed))
				.apply(i, Made::new));
	}

	/**
	 * Receives energy through `powerTerminal`; charging spends from this store into `chargedMj`.
	 */
	private final MachinePower power = new MachinePower(CAPACITY_MJ, CHARGE_MA);
	private final MachineSlots core;
	/**
	 * Replaced whole on every edit, so readers always see one consistent set of fields.
	 */
	private Plan plan;
	private boolean charging;
	/**
	 * Kept across `cancel` and failed makes; only a successful `make` subtracts the price, leaving
	 * any surplus for the next world.
	 */
	private long chargedMj;
	/**
	 * Reset to zero every tick and set only when energy was poured, so reports show zero watts
	 * while idle.
	 */
	private long pouredMw;
	private Status status = Status.NO_CORE;
	/**
	 * Empty means no refusal; `fail` fills it and `set` or `make` clear it.
	 */
	private String problem = "";
	private final List<Made> worlds = new ArrayList<>();
	private @Nullable Identifier doorway;
	private @Nullable Identifier doorwayWorld;
	private long ticks;
	/**
	 * A fresh id for a new block; `loadAdditional` swaps in the saved one when present.
	 */
	private String deviceId = DeviceIds.fresh();
	/**
	 * Cached preview pixels for the plan and size held in `previewFor`.
	 */
	private @Nullable List<Object> preview;
	private String previewFor = "";
	/**
	 * Starts full at the burst of three, so three previews can be drawn at once after placing.
	 */
	private double previewTokens = 3;
	/**
	 * MIN_VALUE marks that no preview has been drawn, so the first call adds no refill.
	 */
	private long previewAt = Long.MIN_VALUE;
	/**
	 * Each value is read through a lambda at the moment the menu syncs. Energy is reduced to
	 * Joules, need and charge to kiloJoules, and poured power to tenths of a watt, so 384,000 mW
	 * shows as 3840.
	 */
	public final MachineData data = new MachineData().add(() -> status.ordinal())
			.clamped(() -> power.storedMillijoules() / 1000L).clamped(() -> 20000L).flag(power::supplied)
			.add(this::maxSize).add(() -> plan.size)
			.add(() -> DimensionCreatorRules.index(DimensionCreatorRules.TERRAINS, plan.terrain))
			.add(() -> DimensionCreatorRules.index(DimensionCreatorRules.CLIMATES, plan.climate)).add(() -> plan.ocean)
			.clamped(() -> needMillijoules() / 1000000L).clamped(() -> chargedMj / 1000000L)
			.clamped(() -> pouredMw / 100L).flag(() -> charging).add(worlds::size)
			.add(() -> DimensionCreatorRules.tier(maxSize())).add(() -> this.setup);
	/**
	 * Filled by `serverTick` once a second from `Reach.bits`; read only through `data`.
	 */
	private int setup;

	public DimensionCreatorBlockEntity(BlockPos pos, BlockState state) {
		super(RealityContent.CREATOR_ENTITY.get(), pos, state);
		// The single slot accepts only World Cores and marks the block changed on each edit.
		this.core = new MachineSlots(this::setChanged, MachineSlots.Role.UPGRADE).filter(CORE_SLOT,
				stack -> stack.getItem() instanceof WorldCoreItem);
		// The first seed comes from the position: floorMod keeps it non-negative even when the
		// product overflows, giving 1 to 999,999,999 and a different default world per block.
		this.plan = new Plan("pocket", 1, "hills", "temperate", 20,
				1 + Math.floorMod(pos.asLong() * 31, 999_999_999));
	}

	public MachineSlots core() { return core; }
	public MachinePower power()
	{
		return power;
	}
	public Status status() { return status; }
	public Plan plan() { return plan; }
	/**
	 * A copy, so callers cannot alter the record that drives pricing and limits.
	 */
	public List<Made> worlds() { return List.copyOf(worlds); }

	/** The largest plan the core allows, in chunks across; 0 without a core. */
	public int maxSize() {
		// The world core item decides the size from the stack in the slot; an empty slot gives 0,
		// which every check here treats as "no core".
		return WorldCoreItem.maxSize(core.stack(CORE_SLOT));
	}

	/** The cost of one world of this size, in Joules — pure of any machine state. */
	public static long cost(int size) {
		// Sizes below 1 are priced as one chunk; size 4 costs 16,000 J.
		return JOULES_PER_CHUNK * Math.max(1, size);
	}

	/** What the next world costs; every world made before it adds one more. */
	public static long price(int size, int made) {
		// With two worlds already made, a size-4 world costs 16,000 × 3 = 48,000 J; negative
		// counts act as zero.
		return cost(size) * (1L + Math.max(0, made));
	}

	/** What the next world costs, in milliJoules at the normal rate. */
	long needMillijoules() {
		// Counts only this machine's own worlds; 48,000 J becomes 48,000,000 mJ, which at 19,200
		// mJ per tick takes 2,500 ticks to charge.
		return price(plan.size, worlds.size()) * 1_000L;
	}

	/**
	 * The refusal for the next world, or null when it may be made: this
	 * machine's cap first, then the server's, each naming its game rule.
	 */
	@Nullable String limitProblem(ServerLevel level) {
		int mine = level.getGameRules().get(RealityContent.CREATOR_WORLD_LIMIT);
		if (worlds.size() >= mine) {
			return "this creator has made its " + mine + " worlds (game rule melnevex_tech:creator_world_limit)";
		}
		int all = level.getGameRules().get(RealityContent.MADE_WORLD_LIMIT);
		// Without a world maker the server count is taken as zero, so only this machine's cap can
		// refuse.
		int made = WorldMaker.get().map(m -> m.worlds(level.getServer()).size()).orElse(0);
		if (made >= all) {
			return "the server holds its " + all + " made worlds (game rule melnevex_tech:made_world_limit)";
		}
		return null;
	}

	public void serverTick(ServerLevel level, BlockState state) {
		// The check below fires on the first tick after load and then every 20 ticks.
		ticks++;
		if (ticks % 20 == 1) {
			List<BlockEntity> joined = Reach.byData(level, worldPosition);
			// Packs four conditions for the menu: a core is fitted, power is supplied, a terminal
			// or server rack is joined, and a gateway is joined.
			setup = Reach.bits(maxSize() > 0, power.supplied(),
					Reach.any(joined, TerminalBlockEntity.class, ServerRackBlockEntity.class),
					Reach.any(joined, GatewayBlockEntity.class));
		}
		power.run(0L);
		pouredMw = 0L;
		int max = maxSize();
		if (max == 0) {
			status = Status.NO_CORE;
		} else if (!charging) {
			// After a `fail`, `charging` is false and `problem` is set, so the status stays
			// BLOCKED until the plan is edited or a new make starts.
			status = problem.isEmpty() ? Status.IDLE : Status.BLOCKED;
		} else if (plan.size > max) {
			charging = false;
			fail("the plan is " + plan.size + " chunks across but this core allows " + max);
		} else {
			long need = needMillijoules() - chargedMj;
			// The pour is the least of what is still needed, the per-tick cap and what the store
			// holds; if the plan shrank, `need` can be negative, so nothing is poured.
			long pour = Math.min(Math.min(need, MAX_CHARGE_MW / 20), power.storedMillijoules());
			if (pour > 0L && power.spend(pour)) {
				chargedMj += pour;
				pouredMw = pour * 20L;
				status = Status.CHARGING;
				if (ticks % 10 == 0) {
					swirl(level, false);
				}
				setChanged();
			} else {
				// With nothing left to pour because the charge is full, the status stays CHARGING
				// and `make` runs just below.
				status = need > 0L ? Status.NO_POWER : Status.CHARGING;
			}
			// Compared against the current price, so shrinking the plan mid-charge can finish it
			// at once, with the surplus kept.
			if (chargedMj >= needMillijoules()) {
				make(level);
			}
		}
		boolean lit = status == Status.CHARGING;
		// The block is updated only when the lit state differs, so an unchanged state causes no
		// update.
		if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
			level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
		}
	}

	/**
	 * Leaves `charging` as each caller set it; every caller clears it first, so a failure never
	 * keeps charging.
	 */
	private void fail(String why) {
		problem = why;
		status = Status.BLOCKED;
		setChanged();
	}

	/** Hand the charged plan to the world maker and keep the handle. */
	private void make(ServerLevel level) {
		// Cleared first, so every return below leaves the machine idle rather than retrying each
		// tick.
		charging = false;
		Optional<WorldMaker> maker = WorldMaker.get();
		if (maker.isEmpty()) {
			fail("no world maker is installed (Hard Hoof Portals is missing)");
			return;
		}
		// The game rules, before anything is charged away.
		String limit = limitProblem(level);
		if (limit != null) {
			fail(limit);
			return;
		}
		// Read before the new world is recorded, because adding it raises the price the next call
		// would compute.
		long need = needMillijoules();
		var made = maker.get().create(level.getServer(), plan.request());
		if (!made.ok()) {
			fail(made.problem());
			return;
		}
		WorldMaker.World world = made.value().orElseThrow();
		// Only now is the charge spent; on each failure above it stays whole.
		chargedMj -= need;
		// Records the plan the world was made from before the plan is replaced below.
		worlds.add(new Made(world.id().toString(), plan.name, plan.size, plan.terrain, plan.climate, plan.ocean, plan.seed));
		problem = "";
		swirl(level, true);
		level.playSound(null, worldPosition, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 0.6f, 1.4f);
		// The next plan starts from a fresh seed under the same name.
		plan = new Plan(plan.name, plan.size, plan.terrain, plan.climate, plan.ocean, nextSeed(level));
		setChanged();
	}

	private static long nextSeed(ServerLevel level) {
		// Gives 1 to MAX_SEED inclusive, never 0, although `set` accepts 0.
		return 1 + level.getRandom().nextInt(MAX_SEED);
	}

	private void swirl(ServerLevel level, boolean burst) {
		// Sixty reverse-portal particles for a finished world; four ordinary ones every tenth
		// charging tick.
		int n = burst ? 60 : 4;
		for (int i = 0; i < n; i++) {
			// A random angle and a radius of 0.7 to 1.3 place each particle on a ring around the
			// block centre, at a height 0.2 to 1.8 above its base.
			double a = level.getRandom().nextDouble() * Math.PI * 2.0;
			double r = 0.7 + level.getRandom().nextDouble() * 0.6;
			level.sendParticles(burst ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.PORTAL,
					worldPosition.getX() + 0.5 + Math.cos(a) * r,
					worldPosition.getY() + 0.2 + level.getRandom().nextDouble() * 1.6,
					worldPosition.getZ() + 0.5 + Math.sin(a) * r, 1, 0.0, 0.0, 0.0, burst ? 0.05 : 0.2);
		}
	}

	private void close(ServerLevel level) {
		if (doorway != null) {
			// Asks the world maker to close the doorway only when one is held; the fields are
			// cleared either way.
			WorldMaker.get().ifPresent(m -> m.closeDoorway(level.getServer(), doorway));
		}
		doorway = null;
		doorwayWorld = null;
		setChanged();
	}

	// --- the Device side ---

	/** Sets part of the plan. */
	public void set(String key, Object value) {
		Plan p = plan;
		// Keys are matched case-insensitively; each branch validates the value and builds a new
		// plan, so a thrown DeviceException leaves the plan unchanged.
		switch (key.toLowerCase(Locale.ROOT)) {
			case "size" -> {
				int n = DimensionCreatorRules.number(value);
				int max = maxSize();
				if (max == 0) {
					throw new DeviceException("put a World Core in the creator first");
				}
				// Size must lie between 1 and the fitted core's limit; with a size-4 core, 5 is
				// refused.
				if (n < 1 || n > max) {
					throw new DeviceException("this core makes worlds 1 to " + max + " chunks across");
				}
				p = new Plan(p.name, n, p.terrain, p.climate, p.ocean, p.seed);
			}
			case "terrain" -> p = new Plan(p.name, p.size,
					DimensionCreatorRules.pick(DimensionCreatorRules.TERRAINS, value, "terrain"), p.climate, p.ocean, p.seed);
			case "climate" -> p = new Plan(p.name, p.size, p.terrain,
					DimensionCreatorRules.pick(DimensionCreatorRules.CLIMATES, value, "climate"), p.ocean, p.seed);
			case "ocean", "sea" -> {
				int n = DimensionCreatorRules.number(value);
				if (n < 0 || n > 95) {
					throw new DeviceException("the sea covers 0 to 95 percent");
				}
				p = new Plan(p.name, p.size, p.terrain, p.climate, n, p.seed);
			}
			case "seed" -> {
				long n = DimensionCreatorRules.number(value);
				if (n < 0 || n > MAX_SEED) {
					throw new DeviceException("a seed is 0 to " + MAX_SEED);
				}
				p = new Plan(p.name, p.size, p.terrain, p.climate, p.ocean, n);
			}
			case "name" -> {
				// The raw value is passed through the rules' name filter, and an empty result
				// means nothing usable was left.
				String n = DimensionCreatorRules.name(String.valueOf(value));
				if (n.isEmpty()) {
					throw new DeviceException("a name needs letters or digits");
				}
				p = new Plan(n, p.size, p.terrain, p.climate, p.ocean, p.seed);
			}
			default -> throw new DeviceException("the plan has no '" + key + "'; it has size, terrain, climate, ocean, seed and name");
		}
		plan = p;
		// A problem shown while idle is cleared by any edit; during charging it is left for the
		// tick loop.
		if (!charging) {
			problem = "";
		}
		setChanged();
	}

	@Override
	public DeviceInfo info() {
		String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
		// Uses a network-given name when one is stored for this position, else the block's
		// translated name; off a server only the translated name is possible.
		String label = level instanceof ServerLevel server ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
		return new DeviceInfo(deviceId, "dimension_creator", label);
	}

	@Override
	public String rename(String name) {
		if (level instanceof ServerLevel server) {
			String set = NetworkNames.set(server, worldPosition, name);
			// When the name store returns null, the label currently shown is returned instead.
			return set == null ? info().label() : set;
		}
		throw new DeviceException("the creator is not in a world");
	}

	@Override
	public List<OpSpec> ops() {
		return List.of(
				OpSpec.of("status", "{status, problem, core_size, plan, need_j, charged_j, watts, stored_j, doorway}"),
				OpSpec.of("options", "{terrains, climates, max_size, j_per_chunk, max_watts, max_worlds, server_max_worlds}"),
				OpSpec.of("set", "Sets part of the plan: size, terrain, climate, ocean, seed or name.", "key", "value"),
				OpSpec.of("preview",
						"The planned world's map as a list of RGB numbers, pixels by pixels (default " + PREVIEW_PIXELS + ").",
						"pixels"),
				OpSpec.of("make", "Starts charging; the world is made when the charge is full."),
				OpSpec.of("cancel", "Stops charging. The charge so far is kept for the next world."),
				OpSpec.of("worlds", "The worlds this creator made: [{n, id, name, size, terrain, climate, ocean, seed}]. A Gateway opens doorways to them."));
	}

	@Override
	public Object call(String op, List<Object> args) {
		// Numbers returned to callers are doubles throughout, including counts and sizes.
		return switch (op) {
			case "status" -> report();
			case "options" -> {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("terrains", List.copyOf(DimensionCreatorRules.TERRAINS));
				m.put("climates", List.copyOf(DimensionCreatorRules.CLIMATES));
				m.put("max_size", (double) maxSize());
				m.put("j_per_chunk", (double) JOULES_PER_CHUNK);
				m.put("max_watts", MAX_CHARGE_MW / 1000.0);
				// The game-rule limits can only be read on a server level, so the two entries are
				// absent elsewhere.
				if (level instanceof ServerLevel server) {
					m.put("max_worlds", (double) server.getGameRules().get(RealityContent.CREATOR_WORLD_LIMIT));
					m.put("server_max_worlds", (double) server.getGameRules().get(RealityContent.MADE_WORLD_LIMIT));
				}
				yield m;
			}
			case "set" -> {
				if (args.size() < 2) {
					throw new DeviceException("set needs a key and a value, like: set size 4");
				}
				set(String.valueOf(args.get(0)), args.get(1));
				yield report();
			}
			case "preview" -> {
				int pixels = args.isEmpty() ? PREVIEW_PIXELS : DimensionCreatorRules.number(args.getFirst());
				if (pixels < 8 || pixels > PREVIEW_MAX) {
					throw new DeviceException("a preview is 8 to " + PREVIEW_MAX + " pixels across");
				}
				// A record's string form lists all its fields, so any plan change or a different
				// pixel count misses the cache.
				String key = plan + "@" + pixels;
				if (preview == null || !key.equals(previewFor)) {
					// A token is spent only on a cache miss; repeating a cached request is free.
					drawing(world().getGameTime());
					WorldMaker maker = WorldMaker.get().orElseThrow(() -> new DeviceException("no world maker is installed"));
					var map = maker.preview(world().getServer(), plan.request(), pixels);
					if (!map.ok()) {
						throw new DeviceException(map.problem());
					}
					List<Object> out = new ArrayList<>(pixels * pixels);
					for (int rgb : map.value().orElseThrow()) {
						out.add((double) rgb);
					}
					preview = List.copyOf(out);
					previewFor = key;
				}
				// A fresh mutable copy each time, so callers cannot change the cached list.
				yield new ArrayList<>(preview);
			}
			case "make" -> {
				int max = maxSize();
				if (max == 0) {
					throw new DeviceException("put a World Core in the creator first");
				}
				// Refused here rather than in the tick, so no charging starts for a plan the core
				// cannot make.
				if (plan.size > max) {
					throw new DeviceException("this core makes worlds up to " + max + " chunks across");
				}
				if (WorldMaker.get().isEmpty()) {
					throw new DeviceException("no world maker is installed");
				}
				// The same limits are checked again in `make`, since worlds may be made elsewhere
				// while this one charges.
				String limit = limitProblem(world());
				if (limit != null) {
					throw new DeviceException(limit); // the refusal, before anything is charged
				}
				charging = true;
				problem = "";
				setChanged();
				yield report();
			}
			case "cancel" -> {
				charging = false;
				setChanged();
				yield report();
			}
			case "worlds" -> {
				List<Object> out = new ArrayList<>();
				// Worlds are numbered from 1 in the listing, in the order they were made.
				for (int i = 0; i < worlds.size(); i++) {
					out.add(describe(i));
				}
				yield out;
			}
			case "open" -> throw new DeviceException("the creator makes worlds; a Gateway opens doorways to them: gate open <world>");
			case "close" -> {
				close(world());
				yield report();
			}
			// Reuses the device rename; no argument passes an empty name to the name store.
			case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
			default -> throw new DeviceException("the dimension creator has no operation '" + op + "'");
		};
	}

	private ServerLevel world() {
		if (level instanceof ServerLevel server) {
			return server;
		}
		throw new DeviceException("the creator is not in a world");
	}

	/** The preview allowance: refills over time up to a small burst, and each painting spends one. */
	void drawing(long now) {
		// Refill at 0.05 per tick is one preview per second. Example: empty at tick 100, a call at
		// tick 130 refills 1.5, spends one and leaves 0.5.
		if (previewAt != Long.MIN_VALUE && now > previewAt) {
			previewTokens = Math.min(PREVIEW_BURST, previewTokens + (now - previewAt) * PREVIEWS_PER_TICK);
		}
		// Recorded even when the call is refused, so the next refill counts from this call.
		previewAt = now;
		if (previewTokens < 1) {
			throw new DeviceException("the creator is still drawing; ask for a new preview again in a second");
		}
		previewTokens -= 1;
	}

	static final double PREVIEW_BURST = 3;
	static final double PREVIEWS_PER_TICK = 0.05;

	private Map<String, Object> report() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", status.name().toLowerCase(Locale.ROOT));
		m.put("problem", problem);
		m.put("core_size", (double) maxSize());
		Map<String, Object> p = new LinkedHashMap<>();
		p.put("name", plan.name);
		p.put("size", (double) plan.size);
		// Chunks are 16 blocks across, so size 4 reports 64 blocks.
		p.put("blocks", plan.size * 16.0);
		p.put("terrain", plan.terrain);
		p.put("climate", plan.climate);
		p.put("ocean", (double) plan.ocean);
		p.put("seed", (double) plan.seed);
		m.put("plan", p);
		m.put("charging", charging);
		m.put("need_j", needMillijoules() / 1000.0);
		m.put("charged_j", chargedMj / 1000.0);
		m.put("watts", pouredMw / 1000.0);
		m.put("stored_j", power.storedMillijoules() / 1000.0);
		m.put("worlds", (double) worlds.size());
		return m;
	}

	private Map<String, Object> describe(int i) {
		Made w = worlds.get(i);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("n", (double) (i + 1));
		m.put("id", w.id);
		m.put("name", w.name);
		m.put("size", (double) w.size);
		m.put("terrain", w.terrain);
		m.put("climate", w.climate);
		m.put("ocean", (double) w.ocean);
		m.put("seed", (double) w.seed);
		return m;
	}

	// --- Terminal power ---

	public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
		// Power is offered only from the face opposite the block's facing; any other side, or a
		// null side, gets null.
		return side != null && side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite() ? power : null;
	}

	public String problem() {
		return problem;
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable(getBlockState().getBlock().getDescriptionId());
	}

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
		return new DimensionCreatorMenu(id, inv, core, data, worldPosition);
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		if (level == null) {
			return;
		}
		// A copy is dropped and the slot then emptied, so the core is not kept by the removed
		// block as well.
		Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), core.stack(CORE_SLOT).copy());
		core.setStack(CORE_SLOT, ItemStack.EMPTY);
		if (level instanceof ServerLevel server) {
			// An open doorway is closed when the block goes, before its stored handle is lost.
			close(server);
		}
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		core.serialize(out);
		power.save(out);
		out.store("plan", Plan.CODEC, plan);
		out.putBoolean("charging", charging);
		out.putLong("charged_mj", chargedMj);
		out.putString("problem", problem);
		out.store("worlds", Made.CODEC.listOf(), List.copyOf(worlds));
		// The doorway is written only as a pair; `loadAdditional` reads each half on its own, and
		// an unparseable id comes back as null.
		if (doorway != null && doorwayWorld != null) {
			out.putString("doorway", doorway.toString());
			out.putString("doorway_world", doorwayWorld.toString());
		}
		DeviceIds.save(out, deviceId);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		core.deserialize(in);
		power.load(in);
		// A missing plan keeps the constructor's default with its position-based seed.
		in.read("plan", Plan.CODEC).ifPresent(p -> plan = p);
		charging = in.getBooleanOr("charging", false);
		chargedMj = in.getLongOr("charged_mj", 0L);
		problem = in.getStringOr("problem", "");
		// Cleared first so loading into an existing entity does not append to the old list, which
		// would also raise the price.
		worlds.clear();
		in.read("worlds", Made.CODEC.listOf()).ifPresent(worlds::addAll);
		doorway = in.getString("doorway").map(Identifier::tryParse).orElse(null);
		doorwayWorld = in.getString("doorway_world").map(Identifier::tryParse).orElse(null);
		deviceId = DeviceIds.load(in, deviceId);
	}
}
