package com.melnevex.environment.hazard.air;

import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.MineAir;
import com.melnevex.core.environment.PlanetFacts;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The per-dimension mine-air field: the {@link MineAir} implementation
 * that hands each server level its own {@link LevelAir}.
 *
 * <p>Every call is answered only on the server thread and never in a
 * vacuum; anywhere else it does nothing.
 */
public final class MineAirField implements MineAir {

	//#region fields
	public static final MineAirField INSTANCE = new MineAirField();

	/**
	 * Weak keys let a level that is dropped without unload still have its ledger collected.
	 */
	private final Map<ServerLevel, LevelAir> levels = new WeakHashMap<>();
	//#endregion

	//#region methods — singleton

	//#region methods/singleton

	private MineAirField() {}

	//#endregion

	//#endregion

	//#region methods — levels

	//#region methods/levels

	/** The level's ledger, created on first touch. */
	public LevelAir of(ServerLevel level) {
		// Only the server-thread callers below reach this, since the map is not synchronised.
		return levels.computeIfAbsent(level, LevelAir::new);
	}

	/** The level's ledger if something has ever touched it. */
	public @Nullable LevelAir existing(ServerLevel level) {
		return levels.get(level);
	}

	/** A level is going away: the ledger goes with it. */
	public void unload(ServerLevel level) {
		levels.remove(level);
	}

	/** Drops every ledger. */
	public void unloadAll() {
		levels.clear();
	}

	/** Every ledger currently held. */
	public Iterable<LevelAir> all() {
		return levels.values();
	}

	//#endregion

	//#endregion

	//#region methods — read

	//#region methods/read

	public @Nullable GasMix gas(Level level, BlockPos pos, double coverM) {
		if (PlanetFacts.isVacuum(level)) return null;
		// Client levels and other threads get no gas rather than a possibly inconsistent read.
		if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()) {
			return null;
		}
		LevelAir air = levels.get(server);
		// Skips the region scan when nothing has been grown yet; lookups here never grow a region.
		AirRegion region = air == null || air.regions().isEmpty()
				? null : air.regionAt(pos);
		GasMix gas = region == null ? null : region.at(pos);
		//  Volcanic H2S is never stored in a region: it is added at read
		//  time, diluted by the region's ventilation per block of volume.
		double h2s = GasSources.volcanicH2sPpm(server, pos, coverM);
		if (h2s > 0) {
			if (region != null) {
				// Dilution scales with ventilation per block. E.g. 10 m³/s over 600 blocks divides
				// by 1 + 60·10/600 = 2.
				h2s /= 1 + 60.0
						* region.lastVentilation
						/ Math.max(1, region.volume());
			}
			gas = GasSources.withSulfide(gas == null ? GasMix.AIR : gas, h2s);
		}
		// Clean air is reported as null so callers can test for a hazard with a single null check.
		return gas == null || gas.equals(GasMix.AIR) ? null : gas;
	}

	//#endregion

	//#endregion

	//#region methods — mutation — called by sources, vents, and block events

	//#region methods/mutation

	@Override
	public void release(Level level, BlockPos pos, GasMix gas, double m3) {
		if (PlanetFacts.isVacuum(level)) return;
		if (level instanceof ServerLevel server && server.getServer().isSameThread()) {
			of(server).release(pos, gas, m3);
		}
	}

	public void ventilate(Level level, BlockPos pos, double m3PerSecond) {
		if (PlanetFacts.isVacuum(level)) return;
		if (level instanceof ServerLevel server && server.getServer().isSameThread()) {
			of(server).ventilate(pos, m3PerSecond);
		}
	}

	public double ventilation(Level level, BlockPos pos) {
		if (PlanetFacts.isVacuum(level)) return 0;
		if (level instanceof ServerLevel server && server.getServer().isSameThread()) {
			LevelAir air = levels.get(server);
			AirRegion r = air == null ? null : air.regionAround(pos);
			// Reports last second's flow, not what is being added this second.
			return r == null ? 0 : r.lastVentilation;
		}
		return 0;
	}

	//#endregion

	//#endregion
}
