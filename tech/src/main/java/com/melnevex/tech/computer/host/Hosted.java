package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A host once a device has joined the registry: its place in the world, its local clock,
 * its catch-up behaviour, and the contract a blueprint fills in to say what it is and what
 * it touches. The contract section at the top is the only part a new device implements.
 *
 * {@link #attachView}/{@link #detachView} start and stop the world-thread part; a host with
 * no view only exists in the registry.
 *
 * A host declares its {@link #idleSpan()}, and the registry either replays elapsed ticks in
 * batches through {@link #skip(long)} or steps them one by one. {@link #poolable} marks the
 * hosts that are safe to step off the server thread.
 */
public abstract class Hosted {

	// ── Contract ────────────────────────────────────────────────────────────────

	/** The registry id of this blueprint; written into the host's own save. */
	abstract String kind();

	/** Run exactly one tick of real work. */
	abstract void step();

	/**
	 * How many upcoming ticks this host may sleep before it has to be stepped again while
	 * unloaded. Report 1 when something may change on the next tick, and {@link #FOREVER}
	 * when nothing can change until something outside wakes it.
	 */
	abstract long idleSpan();

	/**
	 * Catch up on up to {@code maxTicks} self-only ticks in one go, exactly as though
	 * {@link #step} had been called that many times, and return how many were applied;
	 * 0 when the next tick has to be stepped for real.
	 */
	abstract long skip(long maxTicks);

	abstract void save(ValueOutput out, boolean full);

	abstract void load(ValueInput in, boolean full);

	public final void save(ValueOutput out) { save(out, false); }

	public final void load(ValueInput in) { load(in, false); }

	/** Hook for blueprint-local bookkeeping once the host has joined the registry. */
	void joined() {}

	/** The loaded world-thread view; once it arrives the host can reach its world. */
	abstract void attachView(BlockEntity be);

	abstract void detachView();

	/** The host is gone for good: release what it owns. */
	abstract void destroy();

	/** Every NIC the host installs. */
	abstract List<Nic> cards();

	/** Every kernel the host runs. */
	abstract List<Kernel> kernels();

	/** The cable side this host exposes as power, or null. */
	abstract @Nullable ElectricLoad powerTerminal(@Nullable Direction side);

	// ── Plumbing ────────────────────────────────────────────────────────────────

	/** Sentinel: nothing can be pending, so sleep indefinitely. A quarter of long so adding a span can't overflow. */
	static final long FOREVER = Long.MAX_VALUE / 4L;

	@Nullable KernelRegistry registry;

	String key = "";
	@Nullable ResourceKey<Level> dimension;
	BlockPos pos = BlockPos.ZERO;
	Direction facing = Direction.NORTH;
	long incarnation;

	/** The registry tick the save was written at, or -1 when the save did not record one. */
	long savedAt = -1L;

	/** Whether the host came off disk. */
	boolean fromDisk;

	@Nullable BlockEntity view;

	/** Scheduler slot through which ticks have been applied. */
	long applied;

	/** Scheduler slot currently being settled. */
	long slot;

	/**
	 * Next scheduler slot at which pass() will do real work while the host sleeps. A sleeping
	 * host simulates no ticks at all; catch-up replays the elapsed span when it is needed.
	 */
	long wakeAt;
	boolean woken;

	/** Ticks applied through {@link #skip}; diagnostic only. */
	long skipped;
	/** Real {@link #step()} calls taken; diagnostic only. */
	long stepped;
	/** Elapsed ticks that could not batch and were stepped one by one during catch-up; diagnostic only. */
	long late;

	/** Re-entrancy guard: true while the host's own turn runs. */
	private boolean stepping;

	public String key() {
		return key;
	}

	public BlockPos pos() {
		return pos;
	}

	public @Nullable ResourceKey<Level> dimension() {
		return dimension;
	}

	public boolean loaded() {
		// Inside a registry, being loaded needs a live loaded level; outside one, an attached view
		// is enough.
		return registry == null ? view != null : level() != null;
	}

	public boolean detached() {
		return view == null;
	}

	/** The live server level of the view, if its position is loaded; never reachable from the kernel pool. */
	public @Nullable ServerLevel level() {
		if (view != null && !view.isRemoved() && view.getLevel() instanceof ServerLevel s) {
			if (KernelPool.onWorker()) {
				throw new IllegalStateException("computer " + key + " reached its world from the kernel pool");
			}
			// A view whose block position is unloaded counts as having no level.
			return s.isLoaded(view.getBlockPos()) ? s : null;
		}
		return null;
	}

	void touch() {
		if (loaded()) {
			view.setChanged();
		}
	}

	/** The registry key for a block position in a dimension. */
	public static String keyOf(ResourceKey<Level> dimension, BlockPos pos) {
		// The key joins the dimension id and the packed position, so each block position in a
		// dimension gets one key.
		return dimension.identifier() + "@" + pos.asLong();
	}

	void place(ResourceKey<Level> dimension, BlockPos pos, Direction facing) {
		this.dimension = dimension;
		this.pos = pos.immutable();
		this.facing = facing;
		this.key = keyOf(dimension, pos);
	}

	final void pass(long now) {
		slot = now;
		// A loaded host, or one that may not sleep, is stepped every slot; a sleeping one only
		// when woken or when its wake slot arrives.
		boolean here = loaded() || registry == null || !registry.sleep;
		// A loaded host, an unregistered one or one whose registry forbids sleep is never skipped
		// here; only a sleeping host returns early.
		if (!here && !woken && now < wakeAt) return; // nothing pending, sleep
		stepping = true;
		try {
			// Replay the slept span first, then take this slot for real.
			catchUp(now - 1L);
			woken = false;
			step();
			stepped++;
			applied = now;
		} finally {
			stepping = false;
		}
		// A loaded host takes the next slot; a sleeping one goes as far as its declared span.
		long span = here ? 1L : Math.max(1L, idleSpan());
		// FOREVER is a quarter of Long.MAX_VALUE, so now + span cannot overflow for any span below
		// it; a span at or above it parks the host until wake() or powerChanged() moves it.
		wakeAt = span >= FOREVER ? FOREVER : now + span;
	}

	/**
	 * Apply ticks through the given slot: in batches through {@link #skip} where the host
	 * allows it, otherwise by stepping one tick at a time.
	 */
	final void catchUp(long through) {
		// The loop runs only while applied is below through; when applied has already reached or
		// passed through, nothing runs.
		while (applied < through) {
			long n = skip(through - applied);
			// A skip() result of 0 or less counts as one real step, so the loop always advances
			// and ends even when skip() refuses every batch.
			if (n <= 0L) { step(); stepped++; late++; n = 1L; }
			else skipped += n;
			applied += n;
		}
	}

	/** Bring this host up to the current slot before anyone reads it from elsewhere. */
	public final void settle() { if (!stepping) catchUp(slot); }

	/**
	 * Whether this host can be stepped safely off the server thread right now: it is not
	 * loaded, it is due, its kind allows it, every kernel's devices are settled and it has
	 * no cards.
	 */
	boolean poolable(long now) {
		// A loaded host must stay on the server thread because level() throws on a pool worker; a
		// host that is not due has nothing to run.
		if (loaded() || !(woken || now >= wakeAt) || !kindPoolable()) return false;
		for (Kernel k : kernels()) if (!k.devicesSettled()) return false;
		// Any installed card rules the host out of the pool, so a host with cards is never
		// poolable.
		return cards().isEmpty();
	}

	boolean kindPoolable() {
		return false;
	}

	/** Whether this host can take its turn ahead of the live pass; none can by default. */
	boolean aheadable(long now) { return false; }

	/** Take the host's turn ahead, as {@link #step} would; settled later by {@link #stepFinish}. */
	void stepAhead() { throw new UnsupportedOperationException(kind() + " has no turn ahead"); }

	/** Finish a turn started by {@link #stepAhead}. */
	void stepFinish() {}

	/** Start a turn ahead: {@link #pass}'s bookkeeping around {@link #stepAhead}, held open until {@link #passFinish}. */
	final void passAhead(long now) {
		// The stepping flag stays set from here until passFinish or abandonAhead, so settle() does
		// not catch up while the turn is open.
		slot = now;
		stepping = true;
		woken = false;
		stepAhead();
	}

	final void passFinish(long now) {
		try {
			woken = false;
			stepFinish();
			stepped++;
			applied = now;
		} finally {
			stepping = false;
		}
		// A turn ahead always schedules the very next slot, whatever idleSpan() would report.
		wakeAt = now + 1L;
	}

	/** Drop a turn ahead without finishing it. */
	final void abandonAhead(long now) {
		// Abandoning still marks the slot as applied, so its tick is never replayed later.
		stepping = false;
		applied = now;
		wakeAt = now + 1L;
	}

	/** Ticks applied by batches through {@link #skip}. */
	public long skippedTicks() { return skipped; }

	/** Real {@link #step} calls taken. */
	public long steppedTicks() { return stepped; }

	/** Ticks stepped one by one during catch-up because they could not batch. */
	public long lateTicks() { return late; }

	/** Settle the host and have it stepped on its next pass. */
	public final void wake() {
		// Settling first applies the slept ticks before woken forces a real step, so a wake never
		// drops the elapsed span.
		settle();
		woken = true;
	}

	/**
	 * A sleeping host parked at {@link #FOREVER} received power: give it a wake slot from its
	 * new idle span.
	 */
	final void powerChanged() {
		// This only reschedules a host parked at FOREVER that the registry may let sleep; a host
		// mid-turn, already woken, loaded or due sooner keeps its slot.
		if (registry == null || stepping || woken || wakeAt < FOREVER || loaded() || !registry.sleep) return;
		long span = Math.max(1L, idleSpan());
		// The span is counted from applied rather than the current slot, so slept ticks already
		// elapsed count toward the new wake slot.
		wakeAt = span >= FOREVER ? FOREVER : applied + span;
	}

	/**
	 * The host's terminal, if any, as a load whose every solver hook first settles the host,
	 * so the solver never sees state that is behind.
	 */
	public final @Nullable ElectricLoad wireLoad(@Nullable Direction side) {
		ElectricLoad load = powerTerminal(side);
		return load == null ? null : new ElectricLoad() {
			@Override
			public int resistanceMilliohms() {
				// Each solver hook settles first, so the load is answered with state caught up to
				// the current slot.
				settle();
				return load.resistanceMilliohms();
			}

			@Override
			public int requestedMilliamps(int sourceMillivolts) {
				settle();
				return load.requestedMilliamps(sourceMillivolts);
			}

			@Override
			public int baseMilliamps(int sourceMillivolts) {
				settle();
				return load.baseMilliamps(sourceMillivolts);
			}

			@Override
			public void acceptElectricity(ElectricSupply supply) {
				settle();
				load.acceptElectricity(supply);
				// After power arrives the idle span may shrink from FOREVER, so the wake slot is
				// recomputed.
				powerChanged();
			}
		};
	}

	/** Run one tick outside the registry's scheduling. */
	public final void tickAlone() {
		step();
		// Outside the registry, applied and slot move together one tick per call, so a later
		// settle() finds nothing to replay.
		applied++;
		slot = applied;
	}

	// ── Shared persistence bodies ────────────────────────────────────────────────

	/**
	 * The power window a machine reports, persisted so the readout carries across a reload.
	 * Restored through {@link MachinePower#show} and {@link MachinePower#release}. Call it
	 * inside {@link #save} and {@link #load} alongside the machine's own {@code power.save/load}.
	 */
	static void savePowerWindow(MachinePower power, ValueOutput out) {
		var w = out.child("Supply");
		w.putInt("Mv", power.suppliedMillivoltsRaw());
		w.putInt("Ma", power.suppliedMilliampsRaw());
		w.putInt("Window", power.windowTicks());
		w.putInt("Live", power.liveTicks());
		w.putLong("Demand", power.demandMilliwatts());
		w.putLong("Drawn", power.powerMilliwatts());
	}

	static void loadPowerWindow(MachinePower power, ValueInput in) {
		in.child("Supply").ifPresent(w -> {
			// The stored charge is passed back unchanged; only the reported window comes from the
			// save, with each missing field read as 0.
			power.show(power.storedMilliwattTicks(), w.getLongOr("Demand", 0L), w.getLongOr("Drawn", 0L),
					w.getIntOr("Mv", 0), w.getIntOr("Ma", 0),
					w.getIntOr("Window", 0), w.getIntOr("Live", 0));
			power.release();
		});
	}

	void saveWhere(ValueOutput out) {
		out.putString("Kind", kind());
		out.putString("Key", key);
		// A null dimension is written as an empty string, and loadWhere reads an empty string back
		// as null.
		out.putString("Dimension", dimension == null ? "" : dimension.identifier().toString());
		out.putLong("Pos", pos.asLong());
		out.putInt("Facing", facing.get3DDataValue());
	}

	void loadWhere(ValueInput in) {
		key = in.getStringOr("Key", "");
		String dim = in.getStringOr("Dimension", "");
		Identifier id = dim.isEmpty() ? null : Identifier.tryParse(dim);
		dimension = id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
		pos = BlockPos.of(in.getLongOr("Pos", 0L));
		facing = Direction.from3DDataValue(in.getIntOr("Facing", Direction.NORTH.get3DDataValue()));
	}

	void saveStamp(ValueOutput out) {
		out.putLong("HostIncarnation", incarnation);
		// HostAt is -1 when there is no registry, the same value loadStamp uses when the field is
		// absent.
		out.putLong("HostAt", registry != null ? registry.ticks() : -1L);
	}

	void loadStamp(ValueInput in) {
		incarnation = in.getLongOr("HostIncarnation", 0L);
		savedAt = in.getLongOr("HostAt", -1L);
	}
}
