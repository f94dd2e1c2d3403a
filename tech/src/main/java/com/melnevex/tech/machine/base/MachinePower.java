package com.melnevex.tech.machine.base;

import com.melnevex.tech.electricity.CircuitSolver;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.MachinePowerInfo;

import java.util.Locale;
import java.util.function.LongConsumer;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * One machine's side of the electric network: the {@link ElectricLoad} it
 * presents while it runs, and the local energy store that keeps the machine
 * working while its circuit is cut.
 */
public final class MachinePower implements ElectricLoad, MachinePowerInfo {
	/** The nominal supply voltage, millivolts. */
	public static final int NOMINAL_MILLIVOLTS = 24000;
	/** Ticks a supply stays current after it last arrived. */
	public static final int SUPPLY_WINDOW_TICKS = 5;
	/** The window that must be refreshed to keep this machine counted as supplied. */
	public static final int LIVE_TICKS = SUPPLY_WINDOW_TICKS + 2;

	/** The machine's power state, as shown in its readout. */
	public enum State {
		/** Drawing from the supplied circuit and doing work. */
		RUNNING,
		/** Doing work from the local store while unsupplied. */
		BUFFERED,
		/** Not drawing, supplied, with free room in the local store. */
		CHARGING,
		/** Not drawing, local store not empty. */
		IDLE,
		/** Not drawing with an empty local store. */
		EMPTY;

		/** Lower-case key for the state. */
		public String key() {
			return name().toLowerCase(java.util.Locale.ROOT);
		}
	}

	private final EnergyBuffer energy;
	/** Current the machine requests while charging. */
	private final int chargeMilliamps;

	// The circuit's readings, held for the supply's window so the load does
	// not flicker when the raw supply briefly drops out.
	private int suppliedMillivolts;
	private int suppliedMilliamps;
	private int window;
	private int live;

	/** What the workload asked for this tick, milliwatts. */
	private long demandMilliwatts;
	/** What was actually delivered this tick, milliwatts; 0 when unpaid. */
	private long drawnMilliwatts;

	/** Set while an external model owns the state; incoming supply is then ignored. */
	private boolean modelled;
	/** Receives the store's raw value when it is set while modelled. */
	private @Nullable LongConsumer storeSet;

	public MachinePower(long capacityMillijoules, int chargeMilliamps) {
		this.energy = new EnergyBuffer(capacityMillijoules);
		this.chargeMilliamps = chargeMilliamps;
	}

	/**
	 * Runs one powered tick: pays {@code milliwatts} from this tick's supply
	 * and the local store. Returns whether the demand was met; when it was
	 * not, the tick's supply is still fed into the store.
	 */
	public boolean run(long milliwatts) {
		// Power is volts times amps, so the product of millivolts and milliamps is divided by 1000
		// to give milliwatts; 24000 mV at 500 mA gives 12000 mW. The long cast keeps the product
		// from overflowing int.
		long in = window > 0 ? (long) suppliedMillivolts * suppliedMilliamps / 1000 : 0L;
		if (window > 0) {
			window--;
		}
		if (live > 0) {
			live--;
		}
		// Negative demand is clamped to zero, so the load never reports a negative draw.
		demandMilliwatts = Math.max(0, milliwatts);
		// Settles this tick's supply against the demand, using the store for any shortfall.
		boolean paid = energy.settlePower(in, demandMilliwatts, 1);
		// An unpaid tick still banks its supply, so an unmet demand keeps charging the store.
		if (!paid) {
			energy.receivePower(in, 1);
		}
		drawnMilliwatts = paid ? demandMilliwatts : 0;
		return paid;
	}

	/** Spends a one-shot energy cost. Returns success. */
	public boolean spend(long millijoules) {
		// A zero or negative cost always succeeds and takes nothing from the store.
		if (millijoules <= 0) {
			return true;
		}
		// The cost is scaled by 20 into milliwatt-ticks before it is taken from the store; 5 mJ
		// becomes 100.
		return energy.consumePower(millijoules * 20L, 1);
	}

	/** Whether the circuit currently supplies this machine. */
	public boolean supplied() {
		return live > 0;
	}

	/** The machine's power state for the readout. */
	public State state() {
		// Only a paid tick sets a nonzero draw, so the RUNNING and BUFFERED states mean that work
		// happened this tick.
		if (drawnMilliwatts > 0) {
			return supplied() ? State.RUNNING : State.BUFFERED;
		}
		if (supplied() && !energy.isFull()) {
			return State.CHARGING;
		}
		return energy.isEmpty() ? State.EMPTY : State.IDLE;
	}

	/** Forgets the circuit feed. */
	public void disconnect() {
		suppliedMillivolts = 0;
		suppliedMilliamps = 0;
		window = 0;
		live = 0;
	}

	// ── ElectricLoad ────────────────────────────────────────────────────

	@Override
	public int baseMilliamps(int sourceMillivolts) {
		return CircuitSolver.baseMilliamps(demandMilliwatts, sourceMillivolts);
	}

	@Override
	public int requestedMilliamps(int sourceMillivolts) {
		return CircuitSolver.request(baseMilliamps(sourceMillivolts), energy.isFull(), chargeMilliamps);
	}

	@Override
	public int resistanceMilliohms() {
		int ma = requestedMilliamps(NOMINAL_MILLIVOLTS);
		// Zero means no request, not a short circuit.
		if (ma <= 0) {
			return 0;
		}
		// The load is shown to the circuit as the resistance that draws its request at nominal
		// voltage, R = V/I; 24000 mV at 2000 mA gives 12000 mΩ. The result is capped at
		// Integer.MAX_VALUE.
		return (int) Math.min(Integer.MAX_VALUE, (long) NOMINAL_MILLIVOLTS * 1000L / ma);
	}

	@Override
	public void acceptElectricity(ElectricSupply supply) {
		// While modelled, the owner pushes the feed in through show, and circuit readings would
		// overwrite it.
		if (modelled) {
			return;
		}
		suppliedMillivolts = supply.millivolts();
		suppliedMilliamps = supply.milliamps();
		boolean delivering = supply.millivolts() > 0 && supply.milliamps() > 0;
		// A zero voltage or current clears both windows at once, rather than letting the held
		// reading run down.
		window = delivering ? SUPPLY_WINDOW_TICKS : 0;
		// The live window outlasts the supply window by two ticks, so the machine still counts as
		// supplied briefly after its held readings stop paying.
		live = delivering ? LIVE_TICKS : 0;
	}

	@Override
	public int supplyMillivolts() {
		return supplied() ? suppliedMillivolts : 0;
	}

	@Override
	public int currentMilliamps() {
		return supplied() ? suppliedMilliamps : 0;
	}

	@Override
	public long powerMilliwatts() {
		return drawnMilliwatts;
	}

	@Override
	public long storedMillijoules() {
		return energy.storedMillijoules();
	}

	@Override
	public long capacityMillijoules() {
		return energy.capacityMillijoules();
	}

	@Override
	public String powerStatus() {
		return state().key();
	}

	public void save(ValueOutput out) {
		out.putLong("energy_mj", energy.storedMillijoules());
		out.putInt("energy_in_remainder", energy.incomingRemainder());
		out.putInt("energy_out_remainder", energy.outgoingRemainder());
	}

	public void load(ValueInput in) {
		energy.setStoredMillijoules(in.getLongOr("energy_mj", 0L));
		energy.setRemainders(in.getIntOr("energy_in_remainder", 0), in.getIntOr("energy_out_remainder", 0));
	}

	/** Sets the store directly; the window is untouched. */
	public void setStoredMillijoules(long millijoules) {
		energy.setStoredMillijoules(millijoules);
		// Tells the external owner about the new value, so a direct set is not lost the next time
		// show runs.
		storeWasSet();
	}

	// ── External modelling ──────────────────────────────────────────────
	// An external owner can take over the store, ticking and feed, and
	// push its state in through the raw accessors below.

	/** The store at full sub-joule resolution. */
	public long storedMilliwattTicks() {
		// One stored millijoule counts as 20 milliwatt-ticks, so the incoming remainder adds the
		// sub-millijoule part; 3 mJ with remainder 7 reads as 67.
		return energy.storedMillijoules() * 20L + energy.incomingRemainder();
	}

	/** What the current operation asked of the network, milliwatts. */
	public long demandMilliwatts() {
		return demandMilliwatts;
	}

	/** The held circuit feed's voltage. */
	public int suppliedMillivoltsRaw() {
		return suppliedMillivolts;
	}

	/** The held circuit feed's current. */
	public int suppliedMilliampsRaw() {
		return suppliedMilliamps;
	}

	/** The supply window, in ticks. */
	public int windowTicks() {
		return window;
	}

	/** The live window, in ticks. */
	public int liveTicks() {
		return live;
	}

	/** Adopts an externally modelled state wholesale; see {@link #modelled}. */
	public void show(long storedMilliwattTicks, long demand, long drawn, int millivolts, int milliamps,
			int windowTicks, int liveTicks) {
		modelled = true;
		// Splits the raw value back into whole millijoules and a remainder below 20, the inverse
		// of storedMilliwattTicks; 67 becomes 3 mJ with remainder 7. The outgoing remainder is
		// cleared.
		energy.setStoredMillijoules(storedMilliwattTicks / 20L);
		energy.setRemainders((int) (storedMilliwattTicks % 20L), 0);
		demandMilliwatts = demand;
		drawnMilliwatts = drawn;
		suppliedMillivolts = millivolts;
		suppliedMilliamps = milliamps;
		window = windowTicks;
		live = liveTicks;
	}

	/** Stops modelling: the machine owns its window and store again. */
	public void release() {
		modelled = false;
	}

	/** Routes store changes made while modelled to the owner. */
	public void onStoreSet(LongConsumer setter) {
		storeSet = setter;
	}

	boolean modelled() {
		return modelled;
	}

	void storeWasSet() {
		if (modelled && storeSet != null) {
			storeSet.accept(storedMilliwattTicks());
		}
	}

}
