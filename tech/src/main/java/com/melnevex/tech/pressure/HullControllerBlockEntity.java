package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.MachineSlots;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.DoubleUnaryOperator;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * Shared base of every hull controller: it owns the controller's slots and power buffer,
 * scans and caches the room sealed around it, and registers itself with {@link PressureZones}.
 *
 * <p>Subclasses supply their {@link HullControllerBlock.Kind}, how many interior blocks they will
 * catalogue, whether hatches count as hull, the inside pressure, their extra readouts and the
 * per-tick work. The scan cadence, the power gate, the item port, the network identity and the
 * save format live here.
 */
public abstract class HullControllerBlockEntity extends BlockEntity implements MenuProvider, Device {
	/** Slot 0 is where the breathing gas sits; slot 1 is the emptied cylinder handed back out. */
	public static final int GAS_IN = 0, GAS_OUT = 1;

	/** Re-scan cadence; block changes requesting a scan are applied on these ticks only. */
	static final int SCAN_EVERY = 10;

	/** The status word shown on the screen. */
	public enum Status {
		SCANNING, NO_ROOM, LEAKS, UNLOADED, OVER_RATING,
		NO_POWER, NO_AIR, DRAINING, PRESSURIZING, HOLDING, IDLE,
		TREATING, DECOMPRESSING, VENTING, DRY, FLOODING, FLOODED,
		NEEDS_HATCHES,
		INTAKE_FLOODED;

		public String key() { return name().toLowerCase(Locale.ROOT); }
	}

	protected final MachinePower power;
	protected final MachineSlots slots;

	private boolean dirty = true;
	private long nextScan;
	private PressureZones.@Nullable Zone zone;
	/** Water found against the hull's outer wall, one position per world Y. */
	private final TreeMap<Integer, BlockPos> outsideWater = new TreeMap<>();

	protected HullScan.@Nullable Result space;
	protected Hulls.@Nullable Weakest weakest;
	protected Status status = Status.SCANNING;
	protected String deviceId = DeviceIds.fresh();

	/** Running total of what this machine has drawn from its power buffer, for status reports. */
	protected long spentMwTicks;

	/** Most surface litres of air the room hands out through its intake per tick. */
	public static final double INTAKE_SURFACE_L_PER_TICK = 2_000.0;
	private long intakeTick = Long.MIN_VALUE;
	private double intakeTakenL;

	/** The menu's data slots; wired at construction so the screen updates itself. */
	public final MachineData data;

	protected HullControllerBlockEntity(final BlockEntityType<?> type, final BlockPos pos,
										final BlockState state, final long capacityMj) {
		super(type, pos, state);
		this.power = new MachinePower(capacityMj, 500);
		this.slots = new MachineSlots(this::setChanged,
			MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT);
		this.slots.filter(GAS_IN, GasItems::holdsGas);
		this.data = new MachineData()
			.add(() -> status.ordinal())
			.clamped(() -> power.powerMilliwatts() / 100)
			// Stored and capacity are sent in joules, scaled down from millijoules.
			.clamped(() -> power.storedMillijoules() / 1000)
			.clamped(() -> power.capacityMillijoules() / 1000)
			.flag(power::supplied)
			.add(() -> space == null ? 0 : space.volume())
			.add(() -> weakest == null ? 0 : (int) Math.round(weakest.ratedAtm() * 10))
			.clamped(() -> Math.round(outsideAtm() * 100))
			.clamped(() -> Math.round(insideAtm() * 100))
			.clamped(() -> Math.round(gasLitres()))
			.clamped(() -> Math.round(extra(0)))
			.clamped(() -> Math.round(extra(1)))
			.clamped(() -> Math.round(extra(2)))
			.clamped(() -> Math.round(extra(3)));
	}

	public abstract HullControllerBlock.Kind kind();

	/** The largest sealed interior this machine will catalogue. */
	protected abstract int maxBlocks();

	/** Whether sealed hatches count as hull walls. */
	protected boolean hatchesAsWalls() { return false; }

	/** The machine's work for one tick; called after any due rescan. */
	protected abstract void work(ServerLevel level);

	/** Pressure inside the sealed room in atmospheres. */
	public abstract double insideAtm();

	/** Machine-specific readouts sent to the screen. */
	protected abstract double extra(int which);

	/** Outside pressure, cached for twenty ticks so rapid polling does not re-read the world
	 *  each time. */
	private double outsideCache = Double.NaN;
	private long outsideUntil;

	public double outsideAtm() {
		final long now = level == null ? 0 : level.getGameTime();
		// The cache is refreshed when it is empty, when twenty ticks have passed, or when game
		// time has gone backwards past the cached window, so a clock reset cannot leave a stale
		// value in place.
		if (Double.isNaN(outsideCache) || now >= outsideUntil || now < outsideUntil - 20) {
			// The reading is taken at the room's lowest Y when a room exists, and at the
			// controller's own Y otherwise.
			outsideCache = outsideAtm(space == null || space.volume() == 0
				? worldPosition.getY() : space.min().getY());
			outsideUntil = now + 20;
		}
		return outsideCache;
	}

	/** Outside pressure at a given height. */
	public double outsideAtm(final int y) {
		if (level == null) return 1.0;
		if (!outsideWater.isEmpty()) {
			// The nearest recorded outside water at or above this height, else below, sets the
			// pressure, corrected for the depth difference.
			Map.Entry<Integer, BlockPos> at = outsideWater.ceilingEntry(y);
			// The map is not empty here, so one of the two lookups always finds an entry. A height
			// above every recorded water falls back to the highest entry below it.
			if (at == null) at = outsideWater.floorEntry(y);
			final var r = Environment.read(level, at.getValue());
			if (r.underwater()) {
				// The result is clamped at zero so a large upward depth correction cannot give
				// negative pressure.
				return Math.max(0.0, r.pressureAtm()
					+ PlanetFacts.waterPressureChangeAtm(level, at.getKey(), y, r.salt()));
			}
		}
		// No outside water: use the air pressure at this column's height.
		return Hulls.outsideAtm(level, new BlockPos(worldPosition.getX(), y, worldPosition.getZ()));
	}

	/** Source-water blocks inside the room, highest first. */
	protected List<BlockPos> waterInside() {
		final List<BlockPos> out = new ArrayList<>();
		if (level == null || space == null) return out;
		for (final long p : space.interior()) {
			final BlockPos pos = BlockPos.of(p);
			// Unloaded positions are skipped only when measuring numerically. Otherwise the fluid
			// lookup runs for every interior block.
			if (numerical() && !level.isLoaded(pos)) continue;
			final FluidState fluid = level.getFluidState(pos);
			if (fluid.is(FluidTags.WATER) && fluid.isSource()) out.add(pos);
		}
		// Highest first is the order topLayer relies on to peel off the surface layer.
		out.sort(Comparator.<BlockPos>comparingInt(BlockPos::getY).reversed());
		return out;
	}

	/** Whether this level has planet facts, so water and room volume are measured block by block. */
	protected boolean numerical() {
		return level != null && PlanetFacts.surfaceOf(level) != null;
	}

	/** A full source is one cubic metre; a waterlogged block is half of one. */
	protected double waterVolumeM3(final BlockPos pos) {
		// Without planet facts every listed block counts as a full cubic metre, waterlogged or
		// not, and the loaded check is skipped.
		if (!numerical()) return 1.0;
		if (level == null || !level.isLoaded(pos)) return 0.0;
		final BlockState state = level.getBlockState(pos);
		if (!state.getFluidState().is(FluidTags.WATER) || !state.getFluidState().isSource()) return 0;
		return state.hasProperty(BlockStateProperties.WATERLOGGED)
			&& state.getValue(BlockStateProperties.WATERLOGGED) ? 0.5 : 1.0;
	}

	protected double waterVolumeM3(final List<BlockPos> positions) {
		double volume = 0.0;
		for (final BlockPos pos : positions) volume += waterVolumeM3(pos);
		return volume;
	}

	/** Interior gas volume in litres, less half a block for every waterloggable block when measured
	 *  numerically. */
	protected final double roomVolumeL() {
		if (space == null) return 0.0;
		// Each interior block is 1,000 litres. In numerical mode every waterloggable block loses
		// 500 litres whether or not it holds water. For example, 10 blocks with 2 stairs give
		// 10,000 − 1,000 = 9,000 L.
		double volume = space.volume() * 1_000.0;
		if (numerical()) {
			for (final long p : space.interior()) {
				final BlockPos pos = BlockPos.of(p);
				if (level.isLoaded(pos)
					&& level.getBlockState(pos).hasProperty(BlockStateProperties.WATERLOGGED)) volume -= 500.0;
			}
		}
		return Math.max(0.0, volume);
	}

	/** A pumped layer of water blocks and its measured volume. */
	protected record WaterLayer(List<BlockPos> blocks, double volumeM3) {
		protected WaterLayer { blocks = List.copyOf(blocks); }
	}

	/** Pump cost for a layer of water against the outside pressure. */
	protected double pumpLayerGameJ(final List<BlockPos> layer, final double insideAtm,
								 final double efficiency) {
		if (!numerical()) {
			// In the non-numerical case every block costs one cubic metre pumped against the
			// outside pressure at the first block's height. The caller must pass a non-empty
			// layer.
			return layer.size() * GasWork.gameJ(
				GasWork.pumpRealJ(1.0, insideAtm, outsideAtm(layer.getFirst().getY())), efficiency);
		}
		// Water is pumped out at the controller's height.
		final int outletY = worldPosition.getY();
		final double outletAtm = outsideAtm(outletY);
		double realJ = 0.0;
		final boolean salt = outsideSalt(outletY);
		// Salt water is taken as 1,027 kg/m³ and fresh water as 1,000 kg/m³.
		final double density = salt ? 1_027.0 : 1_000.0;
		for (final var block : layer) {
			realJ += GasWork.pumpRealJ(waterVolumeM3(block),
				insideAtm, outletAtm, density, PlanetFacts.potentialDifference(level, block.getY(), outletY));
			// The loop stops at the first non-finite sum, so one impossible block makes the whole
			// layer unpayable.
			if (!Double.isFinite(realJ)) return Double.POSITIVE_INFINITY;
		}
		return GasWork.gameJ(realJ, efficiency);
	}

	/** Whether the outside water is salt: measured outside water first, else the column's water level. */
	private boolean outsideSalt(final int y) {
		if (!outsideWater.isEmpty()) {
			Map.Entry<Integer, BlockPos> at = outsideWater.ceilingEntry(y);
			if (at == null) at = outsideWater.floorEntry(y);
			final Reading reading = Environment.read(level, at.getValue());
			if (reading.underwater()) return reading.salt();
		}
		final PlanetFacts.Column column = Environment.facts(level, worldPosition.getX(), worldPosition.getZ());
		return column.salt(column.waterLevel());
	}

	/** The leading blocks of a highest-first list that share its top Y. */
	protected static List<BlockPos> topLayer(final List<BlockPos> water) {
		if (water.isEmpty()) return List.of();
		final int y = water.getFirst().getY();
		final List<BlockPos> out = new ArrayList<>();
		for (final BlockPos p : water) {
			// The loop stops at the first lower block, which is only correct if the list is
			// already sorted highest first.
			if (p.getY() != y) break;
			out.add(p);
		}
		return out;
	}

	/** Removes water at a position: a waterlogged block is unwaterlogged, plain water becomes air. */
	protected static void dry(final ServerLevel level, final BlockPos pos) {
		final BlockState state = level.getBlockState(pos);
		if (state.hasProperty(BlockStateProperties.WATERLOGGED)
			&& state.getValue(BlockStateProperties.WATERLOGGED)) {
			level.setBlock(pos, state.setValue(BlockStateProperties.WATERLOGGED, false), 3);
		} else if (state.getFluidState().is(FluidTags.WATER)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
	}

	/** Remember the exterior water once per rescan, so pressure queries need not search for it. */
	private void findOutsideWater() {
		outsideWater.clear();
		if (level == null || space == null || !space.sealed()) return;
		for (final long w : space.walls()) {
			final BlockPos wall = BlockPos.of(w);
			for (final Direction d : Direction.values()) {
				final BlockPos n = wall.relative(d);
				// Only the first water block found at each Y is kept. Interior and wall positions,
				// unloaded chunks and non-water are skipped, so only true exterior water is
				// recorded.
				if (outsideWater.containsKey(n.getY()) || space.contains(n) || space.walls().contains(n.asLong())
					|| !level.isLoaded(n) || !level.getFluidState(n).is(FluidTags.WATER)) continue;
				outsideWater.put(n.getY(), n);
			}
		}
	}

	// --------------------------------------------------------- accessors -------------------

	public MachinePower power() { return power; }

	public MachineSlots slots() { return slots; }

	public Status status() { return status; }

	public HullScan.@Nullable Result space() { return space; }

	public Hulls.@Nullable Weakest weakest() { return weakest; }

	public double spentJoules() { return spentMwTicks / 20_000.0; }

	public Direction facing() {
		return getBlockState().getValue(AbstractFurnaceBlock.FACING);
	}

	/** One block in front of the controller, where the room scan starts. */
	public BlockPos inside() { return worldPosition.relative(facing()); }

	/** One block behind the controller, on the other side of the hull wall. */
	public BlockPos outside() { return worldPosition.relative(facing().getOpposite()); }

	/** Whether a position makes this machine's cached chamber stale. */
	boolean watches(final BlockPos pos) {
		// Changes within two blocks of the controller always matter. With no room or an empty
		// room, every position counts as a reason to rescan.
		if (worldPosition.distManhattan(pos) <= 2) return true;
		final HullScan.Result s = space;
		return s == null || s.volume() == 0 || s.near(pos, 1);
	}

	public void markDirty() { this.dirty = true; }

	// --------------------------------------------------------- scan & zone -----------------

	/** Re-scan the sealed space and its weakest seam. Called on the scan cadence. */
	public void rescan() {
		if (level == null) return;
		this.space = Hulls.scan(level, inside(), maxBlocks(), hatchesAsWalls());
		// A seam rating is only looked for when the room is sealed. Otherwise weakest stays null.
		this.weakest = space.sealed() ? Hulls.weakest(level, space.walls()) : null;
		findOutsideWater();
		// The outside cache is cleared because the room's lowest Y and the exterior water may both
		// have changed.
		outsideCache = Double.NaN;
		dirty = false;
		// Release the zone if the room it was holding has changed.
		if (zone != null && zone.space() != this.space) releaseZone();
		scanned();
	}

	/** Hook for subclasses that cache results of their own keyed to the scanned volume. */
	protected void scanned() {}

	/** Why the seal cannot take pressure, or null when it can. A seam loaded past its rating
	 *  counts as a failed seal. */
	protected @Nullable Status sealProblem() {
		if (space == null) return Status.SCANNING;
		return switch (space.seal()) {
			case NO_ROOM -> Status.NO_ROOM;
			case LEAKS -> Status.LEAKS;
			case UNLOADED -> Status.UNLOADED;
			// The 1e-6 margin keeps a difference exactly at the rating, give or take rounding,
			// from counting as over rating.
			case SEALED -> weakest != null && pressureDifference() > weakest.ratedAtm() + 1.0e-6
				? Status.OVER_RATING : null;
		};
	}

	/** Magnitude of the pressure difference across the hull. */
	protected double pressureDifference() {
		return Math.abs(outsideAtm() - insideAtm());
	}

	/** Publish, or update, the current sealed room's atmospheric transform. */
	protected void holdZone(final UnaryOperator<Reading> rule) {
		if (level == null || space == null || !space.sealed()) return;
		// An update for the same room only swaps the rule, so the registered zone is not torn down
		// and re-added every tick.
		if (zone != null && zone.space() == space) { zone.rule(rule); return; }
		releaseZone();
		zone = new PressureZones.Zone(level.dimension(), space, rule);
		EnvironmentModifier.register(zone);
	}

	/** Stop holding and withdraw the zone's transform. */
	public void releaseZone() {
		if (zone != null) {
			EnvironmentModifier.unregister(zone);
			zone = null;
		}
	}

	/** Whether this machine is holding its room right now. */
	public boolean holding() { return zone != null; }

	/**
	 * Hands up to this tick's intake budget of the room's air to a neighbouring intake; returns the
	 * surface litres taken.
	 */
	public final double takeIntakeAir(final double requestedSurfaceL) {
		if (!(level instanceof ServerLevel) || !holding() || space == null || !space.sealed()
			|| !Double.isFinite(requestedSurfaceL) || requestedSurfaceL <= 0) return 0.0;
		final double available = availableIntakeAir();
		if (available <= 0) return 0.0;
		final long tick = level.getGameTime();
		// The taken total belongs to a single game tick. The first request on a new tick resets
		// it, so the 2,000 L budget is per tick, not cumulative.
		if (tick != intakeTick) {
			intakeTick = tick;
			intakeTakenL = 0.0;
		}
		final double bounded = Math.min(requestedSurfaceL, available);
		if (bounded <= 0) return 0.0;
		double took = withdrawRoomAir(bounded);
		if (!Double.isFinite(took) || took <= 0) return 0.0;
		// The amount is clamped in case withdrawRoomAir reports more than was asked for, so the
		// tick total never exceeds the bounded request.
		took = Math.min(bounded, took);
		intakeTakenL += took;
		setChanged();
		return took;
	}

	/** Surface litres the room can still hand out this tick. */
	protected final double availableIntakeAir() {
		if (!(level instanceof ServerLevel) || !holding() || space == null || !space.sealed()) return 0.0;
		// Surface litres held are pressure times volume. For example, 2 atm in 9,000 L gives
		// 18,000 surface litres, so the per-tick cap of 2,000 binds first.
		final double available = insideAtm() * roomVolumeL();
		if (!Double.isFinite(available) || available <= 0) return 0.0;
		final double used = level.getGameTime() == intakeTick ? intakeTakenL : 0.0;
		return Math.min(available, Math.max(0.0, INTAKE_SURFACE_L_PER_TICK - used));
	}

	/** Removes air from the room and returns the surface litres taken; takes nothing by default. */
	protected double withdrawRoomAir(final double standardLitres) { return 0.0; }

	/** Whether air drawn from this room counts as ordinary air. */
	public boolean suppliesOrdinaryAir() { return true; }

	// --------------------------------------------------------- ticking ---------------------

	public void serverTick(final ServerLevel level, final BlockState state) {
		// A dirty flag alone does not trigger a scan. Scans run at most once every SCAN_EVERY
		// ticks, and changes in between are folded into the next one.
		if (dirty && level.getGameTime() >= nextScan) {
			nextScan = level.getGameTime() + SCAN_EVERY;
			rescan();
		}
		// Work runs every tick, even while a rescan is pending, using the last scan result.
		work(level);
		// Lit while the machine is working.
		final boolean lit = status == Status.HOLDING || status == Status.TREATING
			|| status == Status.DRAINING || status == Status.PRESSURIZING
			|| status == Status.DECOMPRESSING || status == Status.FLOODING;
		// The block state is written only when the lit flag actually changes, which avoids a block
		// update every tick.
		if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
			level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
		}
	}

	/**
	 * Charge this work against the power buffer and report whether it was paid. Non-finite or
	 * oversized demands spend nothing and fail.
	 */
	protected boolean pay(final double joules) {
		// The limit keeps joules × 20,000 within a long before the cast.
		if (!Double.isFinite(joules) || joules > Long.MAX_VALUE / 20_000.0) {
			// All-or-nothing: spend zero and report failure.
			power.run(0);
			return false;
		}
		// One joule is 20,000 milliwatt-ticks, that is 1,000 mW for 20 ticks. For example, 0.5 J
		// becomes 10,000. The result is rounded up so fractional costs are never under-charged.
		final long mw = (long) Math.ceil(Math.max(0.0, joules) * 20_000.0);
		final boolean paid = power.run(mw);
		// The running total saturates at Long.MAX_VALUE instead of wrapping negative.
		if (paid) spentMwTicks = spentMwTicks > Long.MAX_VALUE - mw ? Long.MAX_VALUE : spentMwTicks + mw;
		return paid;
	}

	/** Whether this tick's incoming power plus stored energy can pay a price without committing it. */
	protected final boolean canPay(final double joules) {
		if (!Double.isFinite(joules) || joules > Long.MAX_VALUE / 20_000.0) return false;
		final long required = (long) Math.ceil(Math.max(0.0, joules) * 20_000.0);
		final long incoming = power.windowTicks() > 0
			? (long) power.suppliedMillivoltsRaw() * power.suppliedMilliampsRaw() / 1_000 : 0L;
		// The price is affordable if incoming power alone covers it, or if stored energy covers
		// the shortfall.
		return incoming >= required || required - incoming <= power.storedMilliwattTicks();
	}

	/** Draw outside air into the room within the energy budget; returns the surface litres taken. */
	protected final double drawIntakeAir(final ServerLevel server, final Reading intake,
									   final double hullVolumeL, final double roomAtm, final double targetAtm,
									   final double roomBudgetGameJ, final double efficiency, final double spentGameJ) {
		final HullControllerBlockEntity room = PressureZones.intakeRoom(server, outside()).orElse(null);
		// An intake that would draw from this controller's own room has no air to gain.
		if (room == this) { status = Status.NO_AIR; power.run(0); return 0.0; }
		if (room == null ? !PressureZones.airCompatible(intake) : !room.suppliesOrdinaryAir()) {
			// Only ordinary air may be drawn in.
			status = Status.NO_AIR;
			power.run(0);
			return 0.0;
		}
		final double sourceAtm = PressureZones.intakeAirAtm(server, outside());
		if (!Double.isFinite(sourceAtm) || sourceAtm <= 0) { status = Status.NO_AIR; power.run(0); return 0.0; }
		final double sourceVolumeL = room == null ? 0.0 : room.roomVolumeL();
		// The request is the surface litres needed to raise the room from its current pressure to
		// the target. For example, (1.0 − 0.6) × 9,000 = 3,600 L.
		double request = Math.max(0.0, (targetAtm - roomAtm) * hullVolumeL);
		if (room != null) request = Math.min(request, room.availableIntakeAir());
		if (!Double.isFinite(request) || request <= 0) { status = Status.NO_AIR; power.run(0); return 0.0; }
		// Price of a transfer: filling from the open outside, or moving air out of a neighbouring room.
		DoubleUnaryOperator price = litres -> GasWork.gameJ(room == null
			? GasWork.fillRealJ(hullVolumeL, roomAtm, roomAtm + litres / hullVolumeL, sourceAtm)
			: GasWork.physicalTransferRealJ(litres, sourceVolumeL, sourceAtm, hullVolumeL, roomAtm),
			efficiency) + spentGameJ;
		double lo = 0.0, hi = request;
		double all = price.applyAsDouble(request);
		// If the whole request is affordable it is taken at once. Otherwise 60 halvings of the
		// interval narrow the largest affordable amount to within request / 2^60.
		if (Double.isFinite(all) && all <= roomBudgetGameJ + spentGameJ && canPay(all)) lo = request;
		else for (int i = 0; i < 60; i++) {
			final double mid = (lo + hi) * 0.5;
			final double cost = price.applyAsDouble(mid);
			if (Double.isFinite(cost) && cost <= roomBudgetGameJ + spentGameJ && canPay(cost)) lo = mid;
			else hi = mid;
		}
		// If nothing is affordable, the failure is reported as a power problem rather than a lack
		// of air.
		if (lo <= 0) { status = Status.NO_POWER; power.run(0); return 0.0; }
		final double took = PressureZones.takeAir(server, outside(), lo);
		if (took <= 0) { status = Status.NO_AIR; power.run(0); return 0.0; }
		// The price is recomputed on the amount actually taken, which may be less than requested.
		if (!pay(price.applyAsDouble(took))) {
			// No ticker should run between the exact query above and this same-thread action.
			throw new IllegalStateException("hull intake power changed during a server-thread transfer");
		}
		return took;
	}

	// --------------------------------------------------------- breathing gas ---------------

	/** The gas in the input slot, or null if it holds none. */
	public @Nullable BreathingGas gas() {
		return GasItems.gas(slots.stack(GAS_IN));
	}

	/** Litres of gas the whole input stack holds at surface pressure, not just one tank's. */
	public double gasLitres() {
		final BreathingGas g = gas();
		return g == null ? 0.0 : g.surfaceLitres() * slots.stack(GAS_IN).getCount();
	}

	/** Spend gas from the input stack, spread evenly over its tanks. Once the tanks fall below half
	 *  an atmosphere they move to the output slot, if that is empty. Every change goes through
	 *  {@link MachineSlots#setStack}. */
	protected double takeGas(final double litres) {
		final ItemStack stack = slots.stack(GAS_IN);
		final BreathingGas g = GasItems.gas(stack);
		if (g == null || litres <= 0) return 0;
		// At least one tank is assumed, so the per-tank division never divides by zero.
		final int n = Math.max(1, stack.getCount());
		final double took = Math.min(litres, g.surfaceLitres() * n);
		final ItemStack next = stack.copy();
		// Each tank gives an equal share. For example, 300 L from a stack of 3 removes 100 L from
		// each tank.
		GasItems.set(next, GasMix.take(g, took / n));
		slots.setStack(GAS_IN, next);
		final BreathingGas left = GasItems.gas(next);
		// Tanks below half an atmosphere move out only when the output slot is empty. Otherwise
		// they stay in the input slot.
		if (left != null && left.pressureAtm() < 0.5 && slots.stack(GAS_OUT).isEmpty()) {
			slots.setStack(GAS_OUT, next);
			slots.setStack(GAS_IN, ItemStack.EMPTY);
		}
		setChanged();
		return took;
	}

	// --------------------------------------------------------- ComputerCraft ---------------

	@Override
	public DeviceInfo info() {
		final String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
		// Prefer the name set on the network, falling back to the block's name.
		final String label = level instanceof ServerLevel server
			? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
		return new DeviceInfo(deviceId, kind().deviceKind(), label);
	}

	@Override
	public String rename(final String label) {
		if (!(level instanceof ServerLevel server)) throw new DeviceException("the controller is not in a world");
		final String set = NetworkNames.set(server, worldPosition, label);
		// No stored name: report the current label instead.
		return set == null ? info().label() : set;
	}

	/** The status block every controller repeats; subclasses add their own facts to the map. */
	protected Map<String, Object> commonStatus() {
		final Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", status.key());
		m.put("sealed", space != null && space.sealed());
		m.put("volume", space == null ? 0.0 : space.volume());
		m.put("inside_atm", insideAtm());
		m.put("outside_atm", outsideAtm());
		m.put("hull_rating_atm", weakest == null ? 0.0 : weakest.ratedAtm());
		if (weakest != null) {
			m.put("weakest", Map.of(
				"x", (double) weakest.pos().getX(), "y", (double) weakest.pos().getY(),
				"z", (double) weakest.pos().getZ()));
		}
		// Watts and joules rather than the menu's milliwatts and millijoules.
		m.put("watts", power.powerMilliwatts() / 1_000.0);
		m.put("stored_j", power.storedMillijoules() / 1_000.0);
		m.put("capacity_j", power.capacityMillijoules() / 1_000.0);
		m.put("supplied", power.supplied());
		m.put("spent_j", spentJoules());
		final BreathingGas g = gas();
		m.put("gas", g == null ? null : gasMap(g));
		return m;
	}

	static Map<String, Object> gasMap(final BreathingGas g) {
		final Map<String, Object> m = new LinkedHashMap<>();
		m.put("name", GasMix.name(GasMix.Gas.of(g)));
		m.put("oxygen", g.oxygen());
		m.put("helium", g.helium());
		m.put("atm", g.pressureAtm());
		m.put("litres", g.surfaceLitres());
		return m;
	}

	/** A script's numeric argument, given as a number or as text holding one. */
	static double number(final Object what, final String label) {
		if (what instanceof Number n) return n.doubleValue();
		try {
			return Double.parseDouble(String.valueOf(what).trim());
		} catch (final NumberFormatException e) {
			throw new DeviceException(label + " must be a number, not " + what);
		}
	}

	// --------------------------------------------------------- capabilities ----------------

	/** Items are reached from the sides; the front and back offer none. */
	public @Nullable ResourceHandler<ItemResource> items(final @Nullable Direction side) {
		// A null side exposes all slots without the side rule.
		if (side == null) return slots;
		final Direction f = facing();
		if (side == f || side == f.getOpposite()) return null;
		return slots.sided(PortMode.BOTH);
	}

	public @Nullable MachinePower powerTerminal(final @Nullable Direction side) {
		// Power is accepted only from the back, the face opposite the scan direction.
		return side != null && side == facing().getOpposite() ? power : null;
	}

	// --------------------------------------------------------- lifecycle -------------------

	@Override
	public void onLoad() {
		super.onLoad();
		// Only server-side instances join the zone registry, and each one is marked for a fresh
		// scan after loading.
		if (level instanceof ServerLevel) {
			PressureZones.add(this);
			dirty = true;
		}
	}

	@Override
	public void setRemoved() {
		releaseZone();
		PressureZones.remove(this);
		super.setRemoved();
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable(getBlockState().getBlock().getDescriptionId());
	}

	@Override
	public AbstractContainerMenu createMenu(final int id, final Inventory inventory, final Player player) {
		return new HullControllerMenu(id, inventory, kind(), slots, data, worldPosition);
	}

	/** Drops the controller's items when the block is removed. */
	@Override
	public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
		if (level == null) return;
		for (int i = 0; i < slots.size(); i++) {
			Containers.dropItemStack(
				level, pos.getX(), pos.getY(), pos.getZ(), slots.stack(i).copy());
		}
	}

	// --------------------------------------------------------- persistence -----------------

	@Override
	protected void saveAdditional(final ValueOutput out) {
		super.saveAdditional(out);
		this.slots.serialize(out);
		this.power.save(out);
		out.putLong("spent_mwt", spentMwTicks);
		DeviceIds.save(out, deviceId);
	}

	@Override
	protected void loadAdditional(final ValueInput in) {
		super.loadAdditional(in);
		// Items are read into a temporary slot set and copied across, so this entity keeps its own
		// slot count and input filter. Extra saved slots are ignored and missing ones are emptied.
		final MachineSlots saved = new MachineSlots(() -> { });
		saved.deserialize(in);
		for (int i = 0; i < slots.size(); i++) {
			slots.setStack(i, i < saved.size() ? saved.stack(i).copy() : ItemStack.EMPTY);
		}
		this.power.load(in);
		// A negative stored total is clamped to zero.
		spentMwTicks = Math.max(0, in.getLongOr("spent_mwt", 0L));
		deviceId = DeviceIds.load(in, deviceId);
	}

	/** Test hook: inserts a stack into the input slot and returns how many went in. */
	public int insertForTest(final ItemStack stack) {
		try (Transaction tx = Transaction.openRoot()) {
			final int in = slots.insert(GAS_IN, ItemResource.of(stack), stack.getCount(), tx);
			tx.commit();
			return in;
		}
	}
}
