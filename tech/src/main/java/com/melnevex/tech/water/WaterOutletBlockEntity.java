package com.melnevex.tech.water;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.steam.SteamTank;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * An outlet basin: water piped in pools in its tank and, while open, pours out into the world in front
 * of it.
 *
 * <p>It releases up to {@link #MB_PER_TICK} mB a tick, in bursts every {@link #CYCLE} ticks, and reports
 * why it has not poured: it is shut, its tank is empty, or the mouth is backed up - the same facts
 * {@link #describe()} shows and {@code status} reports to a computer.
 */
public final class WaterOutletBlockEntity extends BlockEntity implements Device {
	/** mB released per tick while open. */
	public static final int MB_PER_TICK = 100;

	/** The basin's own buffer, mB. */
	public static final int CAPACITY = 4000;

	/** Ticks between releases; each basin's phase is offset by its position. */
	public static final int CYCLE = 5;

	/** How the last release went, and - when not releasing - why. */
	public enum Status {
		RELEASING,
		CLOSED,
		EMPTY,
		BACKED_UP
	}

	/** The basin's buffer; accepts water only. */
	private final SteamTank tank = new SteamTank(CAPACITY, f -> f.isSame(Fluids.WATER), true, false, this::setChanged);

	private boolean shut;
	private boolean powered;
	private int flow;
	private long released;
	/**
	 * Starts as EMPTY until the first release cycle sets it.
	 */
	private Status status = Status.EMPTY;
	private String deviceId = DeviceIds.fresh();

	public WaterOutletBlockEntity(BlockPos pos, BlockState state) {
		super(WaterControlContent.WATER_OUTLET_ENTITY.get(), pos, state);
	}

	/** The basin's buffer (see {@link #tank(Direction)} for the sides it is reachable from). */
	public SteamTank tank() {
		return tank;
	}

	/** The last release's outcome, as the screen and {@code status} both say. */
	public Status status() {
		return status;
	}

	/** True when the player's toggle has it pouring; a redstone signal forces it shut whatever the toggle. */
	public boolean open() {
		return !shut && !powered;
	}

	/** The last cycle's release rate, mB/s. */
	public int flow() {
		return flow;
	}

	/** Running total poured out, mB. */
	public long released() {
		return released;
	}

	/** The nozzle direction: out the block's front; the pipes take every other side. */
	public Direction mouthFacing() {
		return getBlockState().getValue(WaterOutletBlock.FACING);
	}

	/** The world position the water lands in: one step out from the front. */
	public BlockPos mouth() {
		return worldPosition.relative(mouthFacing());
	}

	/** The basin's buffer from every side but the nozzle. */
	public @Nullable SteamTank tank(@Nullable Direction side) {
		// The nozzle side exposes no tank, so pipes can connect on every side but the front.
		return side == mouthFacing() ? null : tank;
	}

	/** Redstone forces it shut without touching the player's open/close toggle. */
	void redstone(boolean on) {
		// Repeated signals of the same level cause no save.
		if (on == powered) {
			return;
		}
		powered = on;
		setChanged();
	}

	public void setShut(boolean value) {
		if (value == shut) {
			return;
		}
		shut = value;
		setChanged();
	}

	void serverTick(ServerLevel level) {
		// Each basin fires on one tick in CYCLE, picked by its packed position mod CYCLE; floorMod
		// keeps the phase in 0..CYCLE-1 even when asLong() is negative.
		if (level.getGameTime() % CYCLE != Math.floorMod(worldPosition.asLong(), CYCLE)) {
			return; // the tickers of neighbouring basins never fire on the same beat
		}
		release(WaterWorld.of(level));
	}

	/**
	 * One release cycle: deposits up to {@code MB_PER_TICK * CYCLE} mB at the mouth and records why
	 * nothing went out when that is the case.
	 *
	 * @return mB that actually reached the world this cycle.
	 */
	public int release(WaterWorld water) {
		int out = 0;
		Status before = status;
		int flowBefore = flow;
		if (!open()) {
			status = Status.CLOSED;
		} else if (tank.amount() <= 0) {
			status = Status.EMPTY;
		} else {
			// At most MB_PER_TICK * CYCLE = 500 mB goes out per cycle, so the average is still
			// MB_PER_TICK a tick; the tank amount caps it further.
			out = water.deposit(mouth(), Math.min(tank.amount(), MB_PER_TICK * CYCLE));
			// deposit may take nothing, and the tank is drained only by what the world actually
			// took.
			if (out > 0) {
				tank.take(out);
			}
			released += out;
			// Nothing went out: a nearly empty basin against a finite supply counts as empty,
			// otherwise the mouth is backed up.
			status = out > 0 ? Status.RELEASING
					: tank.amount() < 125 && water.finite() ? Status.EMPTY : Status.BACKED_UP;
		}
		// Converts this cycle's output to mB per second at 20 ticks a second: 500 mB over 5 ticks
		// gives 500 * 20 / 5 = 2000 mB/s.
		flow = out * 20 / CYCLE;
		// Marks the entity dirty only when something saveable or shown changed, so idle basins
		// don't resave every cycle.
		if (out > 0 || status != before || flow != flowBefore) {
			setChanged();
		}
		return out;
	}

	/**
	 * When the basin is broken, the water still in it is deposited in front of the mouth, then on the
	 * horizontal sides; whatever none of them take is lost.
	 */
	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		if (tank.amount() > 0 && level instanceof ServerLevel server) {
			WaterWorld water = WaterWorld.of(server);
			int left = tank.amount();
			// The front gets the first share, and each horizontal side only gets what is left
			// over, so the sum taken can never exceed the original amount.
			left -= water.deposit(pos.relative(state.getValue(WaterOutletBlock.FACING)), left);
			for (var side : Direction.Plane.HORIZONTAL) {
				if (left > 0) {
					left -= water.deposit(pos.relative(side), left);
				}
			}
			// Takes only what the world accepted; the remainder stays in the tank and is lost with
			// the block.
			tank.take(tank.amount() - left);
		}
		super.preRemoveSideEffects(pos, state);
	}

	/** The status line shown on screen, with the water held and the flow. */
	public Component describe() {
		return Component.translatable("message.melnevex_tech.water_outlet." + status.name().toLowerCase(Locale.ROOT),
				tank.amount(), flow);
	}

	// ---------------------------------------------------------------- bus -------------------------------

	@Override
	public DeviceInfo info() {
		return WaterDevice.info(this, deviceId, "water_outlet");
	}

	@Override
	public String rename(String name) {
		return WaterDevice.rename(this, this, name);
	}

	@Override
	public List<OpSpec> ops() {
		return List.of(
				OpSpec.of("status", "{status, open, redstone, water_mb, flow_mb_per_s}: what it pours out, and why not."),
				OpSpec.of("open", "Lets it pour (a redstone signal still shuts it)."),
				OpSpec.of("close", "Shuts it: water stays in its tank, and the pipes stop filling it when it is full."));
	}

	@Override
	public Object call(String op, List<Object> args) {
		return switch (op) {
			case "status" -> statusMap();
			case "open" -> {
				setShut(false);
				yield statusMap();
			}
			case "close" -> {
				setShut(true);
				yield statusMap();
			}
			// A missing argument renames to the empty string.
			case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
			default -> throw new DeviceException("the water outlet has no operation '" + op + "'");
		};
	}

	private Map<String, Object> statusMap() {
		Map<String, Object> m = new LinkedHashMap<>();
		// A redstone-shut basin may still hold an older status until its next cycle, so the map
		// reports closed whenever it is not open.
		m.put("status", (open() ? status : Status.CLOSED).name().toLowerCase(Locale.ROOT));
		// "open" reports only the player's toggle; the redstone state is reported separately.
		m.put("open", !shut);
		m.put("redstone", powered);
		m.put("water_mb", tank.amount());
		m.put("flow_mb_per_s", flow);
		return m;
	}

	// -- persistence ----------------------------------------------------------------------------

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		tank.save(out, "water");
		out.putBoolean("shut", shut);
		out.putBoolean("powered", powered);
		out.putLong("released", released);
		DeviceIds.save(out, deviceId);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		tank.load(in, "water");
		shut = in.getBooleanOr("shut", false);
		powered = in.getBooleanOr("powered", false);
		released = in.getLongOr("released", 0L);
		// An entity saved without an id keeps the fresh one it was built with.
		deviceId = DeviceIds.load(in, deviceId);
	}
}
