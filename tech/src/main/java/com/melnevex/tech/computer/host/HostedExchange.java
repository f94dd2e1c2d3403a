package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.net.ExchangeCore;
import com.melnevex.tech.computer.net.NetFabric;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.net.PublicAddresses;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A network exchange joined to the registry. Power comes in from below and it draws 10 W
 * while running; its card reaches the data network behind its face.
 */
public final class HostedExchange extends Hosted {

	/** Fixed draw while running. */
	public static final long MILLIWATTS = 10_000L;

	/**
	 * The capacity is four times the running draw, written in milliwatt units.
	 */
	final MachinePower power = new MachinePower(MILLIWATTS * 4L, 1_000);
	/** Stable service identifier handed to the exchange core. */
	String id = UUID.randomUUID().toString();
	/** Random hardware identifier of the installed card. */
	String hw = String.format(Locale.ROOT, "%06x", ThreadLocalRandom.current().nextInt(0x1000000));

	private boolean running;
	private @Nullable ExchangeCore core;
	private @Nullable ValueInput pendingCard; // a card read before its core existed; installed the first time it is needed

	@Override String kind() { return "exchange"; }
	@Override @Nullable ElectricLoad powerTerminal(@Nullable Direction side) { return side == Direction.DOWN ? power : null; }

	@Override
	void attachView(BlockEntity be) {
		view = be;
		be.setChanged();
	}

	@Override
	void detachView() {
		view = null;
	}

	public MachinePower power() { return power; }
	public boolean running() { return running; }

	public @Nullable ExchangeCore core() { return core; }

	private @Nullable ExchangeCore core(boolean make) {
		if (core == null && make) {
			MinecraftServer server = registry == null ? null : registry.server();
			if (server == null) return null;
			Nic nic = new Nic(hw, true, this::level, () -> {
				ServerLevel level = level();
				if (level == null) return List.of();
				BlockPos at = pos.relative(facing.getOpposite());
				// An unloaded neighbour position links the card to the fabric edge instead of to
				// no grid at all.
				if (!level.isLoaded(at)) return List.of(NetFabric.EDGE);
				Grid grid = DataNetwork.at(level, at);
				return grid == null ? List.of() : List.of(grid);
			}).own(key + "/line", owner, registry.links());
			core = new ExchangeCore(nic, PublicAddresses.backbone(server), PublicAddresses.of(server), id);
			// A card read before the core existed is loaded now, but the new nic's address is put
			// back so the address from the save does not replace it.
			if (pendingCard != null) {
				String address = nic.address();
				nic.load(pendingCard);
				nic.setAddress(address);
				pendingCard = null;
			}
			// A core made while already running, for example after a load, has to be put online
			// here, because step() only signals changes of running.
			if (running) core.online(true);
			return core;
		}
		return core;
	}

	/** The installed hardware card, created lazily once the host is in a registry. */
	public List<Nic> card() {
		ExchangeCore c = core(registry != null);
		return c == null ? List.of() : List.of(c.nic());
	}

	private final Nic.Owner owner = new Nic.Owner() {
		@Override public boolean attached() { return loaded(); }
		@Override public boolean online() { return running; }
		@Override public void arriving(Nic card) { wake(); }
	};

	@Override
	void step() {
		ExchangeCore c = core(true);
		boolean on = power.run(MILLIWATTS);
		if (on != running) {
			running = on;
			if (c != null) c.online(on);
		}
		if (on && c != null) c.tick();
	}

	/** Ticks of operation the current charge covers: each consumes 500 mJ. */
	private long affordable() {
		// The draw is 10 W, which is 500 mJ per tick at 20 ticks a second; for example 2 000 mJ
		// stored covers 4 ticks.
		return power.storedMillijoules() * 20L / MILLIWATTS;
	}

	/** Off and cold: not running, nothing supplying, and not enough charge for one tick. */
	private boolean inert() {
		// The storedMillijoules * 20 < MILLIWATTS test is affordable() < 1 without integer
		// division, so less than 500 mJ is short of a whole tick.
		return !running && !power.supplied() && power.storedMillijoules() * 20L < MILLIWATTS;
	}

	@Override
	long idleSpan() {
		// A host that is off but still supplied or charged has to step each tick, because the next
		// tick may switch it on.
		if (!running) return inert() ? FOREVER : 1L; // charging steps tick by tick; off and cold waits for a supply
		// Traffic waiting on the card needs live ticks.
		if (core != null && core.nic().waiting() > 0) return 1L;
		return Math.max(1L, affordable());
	}

	@Override
	long skip(long n) {
		// While off and cold nothing changes between ticks; while running with an idle card
		// a tick only draws power, as far as the charge covers.
		if (!running) return inert() ? n : 0;
		if (core != null && core.nic().waiting() > 0) return 0;
		long m = Math.min(n, affordable());
		// Each skipped tick still draws through power.run, so the charge falls exactly as it would
		// over m real steps.
		for (long i = 0; i < m; i += 1L) power.run(MILLIWATTS);
		return m;
	}

	@Override
	void destroy() {
		if (core != null) {
			core.online(false);
			if (registry != null) registry.links().forget(core.nic());
		}
		running = false;
	}

	@Override
	List<Nic> cards() {
		return card();
	}

	@Override
	List<Kernel> kernels() {
		return List.of();
	}

	@Override
	void save(ValueOutput out, boolean full) {
		// Always: charge and exchange identity.
		power.save(out);
		out.putString("ExchangeId", id);
		out.putString("Hw", hw);
		// A save that is not full writes only charge, identity and the stamp; position, running
		// state, power window and card go only into a full save.
		if (!full) {
			saveStamp(out);
			return;
		}
		saveWhere(out);
		out.putLong("Incarnation", incarnation);
		out.putBoolean("Running", running);
		savePowerWindow(power, out);
		if (core != null) core.nic().save(out.child("Card"));
		// A card read back before its core was made is written as it was read.
		else if (pendingCard != null) {
			Nic held = new Nic(hw, true, this::level, List::of);
			held.load(pendingCard);
			held.save(out.child("Card"));
		}
	}

	@Override
	void load(ValueInput in, boolean full) {
		power.load(in);
		// A missing field keeps the identity that was generated at construction.
		id = in.getStringOr("ExchangeId", id); // a copied saved unit keeps its identity exactly
		hw = in.getStringOr("Hw", hw);
		if (!full) {
			loadStamp(in);
			return;
		}
		loadWhere(in);
		incarnation = in.getLongOr("Incarnation", 0L);
		running = in.getBooleanOr("Running", false);
		loadPowerWindow(power, in);
		// The card is only held here and installed when the core is first made, because the core
		// needs a registry and server that may not exist yet at load time.
		in.child("Card").ifPresent(c -> pendingCard = c);
	}

}
