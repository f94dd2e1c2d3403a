package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.OpSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A habitat controller: it pumps the water out of a sealed room one layer
 * at a time, pressurises the room to {@link #HELD_ATM}, and then holds it
 * for a life-support power draw.
 */
public final class HabitatBlockEntity extends HullControllerBlockEntity {

    /** How big a zone a controller will hold, in blocks. */
    public static final int MAX_BLOCKS = 512;
    /** Life support, watts: a base draw plus a little per block. */
    public static final double LIFE_BASE_W = 5;
    public static final double LIFE_PER_BLOCK_W = 0.25;
    /** The drain pump's power in watts and its efficiency. */
    public static final double PUMP_W = 400;
    public static final double PUMP_EFFICIENCY = 0.6;
    /** Efficiency of the compressor that refills the room from outside air. */
    public static final double COMPRESSOR_EFFICIENCY = 0.45;
    /** The pressure the room is held at, atmospheres. */
    public static final double HELD_ATM = 1.0;
    /** Temperature of the held room air, °C. */
    public static final double HELD_C = 21;
    /** Litres per cubic metre of room. */
    public static final double LITRES_PER_BLOCK = 1000;
    /** Ticks between water scans outside numerical mode. */
    private static final int WATER_CHECK_EVERY = 40;

    /** The room's air pressure, atmospheres; negative until derived. */
    private double airAtm = -1;

    /**
     * Pump energy paid toward the current layer.
     *
     * <p>Persisted, and in numerical mode reset whenever the top water layer
     * changes.
     */
    private double progressJ;
    /** Air already drawn for the current layer, litres. */
    private double layerAirL;
    private final List<BlockPos> water = new ArrayList<>();
    /** Game time of the next water scan. */
    private long nextWaterCheck;
    /** Water blocks drained so far. */
    private long drained;
    /** Pump energy this hull has paid. */
    private double pumpJ;
    /** The layer the current progress was paid for. */
    private @Nullable WaterLayer paidLayer;
    /** Air held in the room, litres at one atmosphere; negative until seeded. */
    private double heldAirL = -1;

    public HabitatBlockEntity(BlockPos pos, BlockState state) {
        super(PressureContent.HABITAT_ENTITY.get(), pos, state, 20_000_000L);
    }

    @Override
    public HullControllerBlock.Kind kind() {
        return HullControllerBlock.Kind.HABITAT;
    }

    @Override
    protected int maxBlocks() {
        return MAX_BLOCKS;
    }

    @Override
    public double insideAtm() {
        if (airAtm >= 0) {
            return airAtm;
        }
        // Before the room has its own air it reads the pressure outside;
        // legacy Terran worlds start at one atmosphere.
        return level == null || PlanetFacts.environmentOf(level).equals(EnvironmentProfile.LEGACY_TERRAN)
                ? 1.0 : ambient();
    }

    private double ambient() {
        return level == null ? 1.0
                : PlanetFacts.pressureAtm(level,
                        worldPosition.getY() - (numerical() ? level.getSeaLevel() : 63));
    }

    public int waterLeft() {
        return water.size();
    }

    public long drained() {
        return drained;
    }

    /** Pump energy paid so far. */
    public double pumpJoules() {
        return pumpJ;
    }

    /** Life support draw in watts: a base plus a share per block. */
    public double lifeSupportWatts() {
        return space == null ? LIFE_BASE_W : LIFE_BASE_W + LIFE_PER_BLOCK_W * space.volume();
    }

    @Override
    protected double extra(int i) {
        return switch (i) {
            case 0 -> water.size();
            // Times ten, presumably so the value keeps one decimal place through an integer
            // channel.
            case 1 -> lifeSupportWatts() * 10;
            // Capped at 32000 so the count stays within the slot.
            case 2 -> Math.min(32_000, drained);
            default -> 0;
        };
    }

    @Override
    protected double pressureDifference() {
        return Math.abs(outsideAtm() - 1.0);
    }

    @Override
    protected void scanned() {
        water.clear();
        // A new scan makes the last water list stale: the next tick looks again and any partly
        // paid layer starts over.
        nextWaterCheck = 0;
        progressJ = 0;
    }

    @Override
    protected void work(ServerLevel level) {
        Status problem = sealProblem();
        if (problem != null) {
            status = problem;
            releaseZone();
            // Dropping the pressure here means a resealed room re-derives it, rather than trusting
            // a value from an open hull.
            airAtm = -1;   // re-derived when it seals again
            if (numerical()) {
                heldAirL = -1;
            }
            power.run(0);
            return;
        }
        // Numerical mode rescans every tick; otherwise only every WATER_CHECK_EVERY ticks.
        if (numerical() || level.getGameTime() >= nextWaterCheck) {
            nextWaterCheck = level.getGameTime() + WATER_CHECK_EVERY;
            findWater(level);
        }
        // In numerical mode the room's air is tracked as litres; the pressure
        // follows from the volume not taken up by water.
        if (numerical()) {
            double airL = dryVolumeL();
            if (heldAirL < 0) {
                // Seeded once from the current or the outside pressure.
                heldAirL = Math.max(0, (airAtm < 0 ? ambient() : airAtm) * airL);
            }
            airAtm = airL > 0 ? heldAirL / airL : 0;
            // While water stands, the room is first brought to the held pressure before any
            // draining.
            if (!water.isEmpty() && airL > 0 && Math.abs(airAtm - HELD_ATM) > 1e-12) {
                pressurize(level);
                return;
            }
        } else if (airAtm < 0) {
            // A dry room starts at the outside pressure; a flooded one at the
            // held pressure.
            airAtm = water.isEmpty() ? ambient() : HELD_ATM;
        }
        if (!water.isEmpty()) {
            drain(level);
        } else if (Math.abs(airAtm - HELD_ATM) > (numerical() ? 1e-12 : 1e-4)) {
            pressurize(level);
        } else {
            // One tick's share of the life-support watts, at 20 ticks per second.
            if (!pay(lifeSupportWatts() / 20.0)) {
                status = Status.NO_POWER;
                if (numerical()) {
                    showRoomAir();
                } else {
                    releaseZone();
                }
                return;
            }
            status = Status.HOLDING;
            if (numerical()) {
                showRoomAir();
            } else {
                holdZone(HabitatBlockEntity::held);
            }
        }
    }

    /** Room air at the held pressure. */
    static Reading held(Reading r) {
        return roomAir(r, HELD_ATM);
    }

    private static Reading roomAir(Reading r, double pressure) {
        return new Reading(Reading.Medium.AIR, Physics.atmToKpa(pressure), HELD_C,
                Physics.atmToKpa(Physics.ppO2Atm(pressure)), 0.0,
                r.altitudeM(), Reading.LightZone.NONE, false, 0.0,
                r.coverM(), Reading.Trend.STEADY);
    }

    /**
     * Takes up to {@code surfaceL} litres of the room's air and lowers its
     * pressure to match; nothing while the room is unscanned, empty or
     * flooded.
     */
    @Override
    protected double withdrawRoomAir(double surfaceL) {
        if (space == null || airAtm <= 0 || !water.isEmpty()) {
            return 0;
        }
        double volumeL = roomVolumeL();
        // Never more than the room holds: pressure times volume in litres.
        double took = Math.min(surfaceL, airAtm * volumeL);
        if (numerical()) {
            if (heldAirL < 0) {
                heldAirL = airAtm * volumeL;
            }
            heldAirL = Math.max(0, heldAirL - took);
            airAtm = heldAirL / volumeL;
        } else {
            airAtm = Math.max(0, airAtm - took / volumeL);
        }
        double pressure = airAtm;
        holdZone(r -> roomAir(r, pressure));
        return took;
    }

    private void findWater(ServerLevel level) {
        water.clear();
        water.addAll(waterInside());
    }

    /** The room's volume less the water standing in it, in litres. */
    private double dryVolumeL() {
        return Math.max(0, roomVolumeL() - waterVolumeM3(water) * LITRES_PER_BLOCK);
    }

    private void showRoomAir() {
        if (!water.isEmpty()) {
            return; // the water owns the signal while it stands
        }
        double pressure = airAtm;
        holdZone(r -> roomAir(r, pressure));
    }

    /** One pump step on the top layer of water. */
    private void drain(ServerLevel level) {
        releaseZone();
        boolean physical = numerical();
        if (physical) {
            // Rescan before pumping so only water really present is paid for.
            findWater(level);
            if (water.isEmpty()) {
                progressJ = 0;
                paidLayer = null;
                power.run(0);
                return;
            }
        }
        List<BlockPos> layer = topLayer(water);
        double layerVolume = waterVolumeM3(layer);
        if (physical) {
            WaterLayer actualLayer = new WaterLayer(layer, layerVolume);
            if (!actualLayer.equals(paidLayer)) {
                // Progress only carries over for the exact layer it was paid for.
                progressJ = 0;
                paidLayer = actualLayer;
            }
        }
        double needJ = pumpLayerGameJ(layer, HELD_ATM, PUMP_EFFICIENCY);
        // Each drained cubic metre needs 1000 L of air to take its place at the held pressure.
        double needAir = physical ? layerVolume * LITRES_PER_BLOCK : layer.size() * LITRES_PER_BLOCK;
        if (!Double.isFinite(needJ) || !Double.isFinite(needAir) || needJ < 0) {
            status = Status.NO_POWER;
            power.run(0); // never accept an overflowed job
            return;
        }
        // Outside numerical mode the air is drawn before paying; in numerical mode only after, and
        // only if it is plain air.
        if (!physical && layerAirL < needAir) {
            layerAirL += takeGas(needAir - layerAirL);
        }
        // At most one tick of pump power, 400/20 = 20 J, and never more than the layer still
        // needs.
        double step = Math.min(PUMP_W / 20.0, Math.max(0, needJ - progressJ));
        if (!pay(step)) {
            status = Status.NO_POWER;
            return;
        }
        progressJ += step;
        pumpJ += step;
        if (physical && layerAirL < needAir && compatibleGas()) {
            layerAirL += takeGas(needAir - layerAirL);
        }
        // The small margins absorb rounding so a fully supplied or fully paid layer is not held
        // back.
        if (layerAirL + 1e-6 < needAir) {
            status = Status.NO_AIR;
            return;
        }
        status = Status.DRAINING;
        if (progressJ + 1e-9 < needJ) {
            return; // paid and supplied, but not moved yet
        }
        for (BlockPos p : layer) {
            dry(level, p);
        }
        drained += layer.size();
        progressJ = 0;
        paidLayer = null;
        // Numerical mode keeps any surplus air toward the next layer; the other mode starts the
        // next layer with none.
        layerAirL = physical ? Math.max(0, layerAirL - needAir) : 0;
        if (physical) {
            heldAirL += needAir; // the air takes the pumped water's place
        } else {
            airAtm = HELD_ATM;
        }
        findWater(level);
        if (physical) {
            // The rescan changes the dry volume, so the pressure is recomputed from the held
            // litres.
            airAtm = heldAirL / dryVolumeL();
        }
        setChanged();
    }

    /** Refill the room's air, from outside air or from the gas supply. */
    private void pressurize(ServerLevel level) {
        if (numerical()) {
            showRoomAir();
        } else {
            releaseZone();
        }
        double airL = numerical() ? dryVolumeL() : space.volume() * LITRES_PER_BLOCK;
        if (airL <= 0) {
            power.run(0);
            return;
        }
        // Excess room air vents back down to the held pressure for free.
        if (airAtm > HELD_ATM) {
            airAtm = HELD_ATM;
            if (numerical()) {
                heldAirL = HELD_ATM * airL;
            }
            if (numerical()) {
                showRoomAir();
            }
            status = Status.PRESSURIZING;
            power.run(0);
            return;
        }
        Reading intake = Environment.read(level, outside());
        if (numerical()
                ? PressureZones.intakeAirAtm(level, outside()) > 0
                : intake.medium() == Reading.Medium.AIR && intake.pressureAtm() > 0) {
            if (numerical()) {
                pressurizePhysical(level, intake, airL);
                return;
            }
            // Compress outside air: fill as far as one tick's pump budget
            // reaches, and pay for exactly that fill.
            double p0 = intake.pressureAtm();
            // Gas enters at the lower of the outside and room pressures, so compression is never
            // charged against a room already above the intake.
            double source = airAtm > 0 ? Math.min(p0, airAtm) : p0;
            double budget = PUMP_W / 20.0;
            double reach = GasWork.fillReach(airL, airAtm, HELD_ATM, source,
                    budget, COMPRESSOR_EFFICIENCY);
            // Charged for the reach actually found, never more than the one-tick budget.
            double cost = GasWork.gameJ(GasWork.fillRealJ(airL, airAtm, reach, source),
                    COMPRESSOR_EFFICIENCY);
            if (!pay(cost)) {
                status = Status.NO_POWER;
                return;
            }
            // Snapped to the target when within 1e-6 so the bisection's tolerance does not leave
            // the room one step short.
            airAtm = reach >= HELD_ATM - 1e-6 ? HELD_ATM : reach;
        } else {
            // In numerical mode the supplied gas must match the room's air mix.
            if (numerical() && !compatibleGas()) {
                status = Status.NO_AIR;
                power.run(0);
                return;
            }
            double want = (HELD_ATM - airAtm) * airL;
            // At most 2000 L of supplied gas per tick.
            double took = takeGas(Math.min(want, 2000.0));
            power.run(0);
            if (took <= 0) {
                status = Status.NO_AIR;
                return;
            }
            airAtm = Math.min(HELD_ATM, airAtm + took / airL);
            if (numerical()) {
                heldAirL += took;
                // Numerical mode takes its pressure from the held litres, overwriting the capped
                // estimate above.
                airAtm = heldAirL / airL;
            } else if (HELD_ATM - airAtm < 1e-4) {
                airAtm = HELD_ATM; // the bottle's last mouthfuls still land
            }
        }
        status = Status.PRESSURIZING;
        if (numerical()) {
            showRoomAir();
        }
    }

    /** Whether the supplied gas is plain air: its oxygen share and no helium. */
    private boolean compatibleGas() {
        BreathingGas supply = gas();
        return supply != null
                && Math.abs(supply.oxygen() - 0.2095) <= 1e-6
                && supply.helium() <= 1e-6;
    }

    private void pressurizePhysical(ServerLevel level, Reading intake, double airL) {
        double took = drawIntakeAir(level, intake, airL, airAtm, HELD_ATM,
                PUMP_W / 20.0, COMPRESSOR_EFFICIENCY, 0.0);
        if (took <= 0) {
            return;
        }
        heldAirL += took;
        airAtm = heldAirL / airL;
        status = Status.PRESSURIZING;
        showRoomAir();
        setChanged();
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "The habitat: {status, sealed, volume, inside_atm, outside_atm, hull_rating_atm, water_left, life_support_w, watts, gas, ...}."),
                OpSpec.of("rescan", "Looks at the hull again now (it also does whenever a wall near it changes)."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> m = commonStatus();
                m.put("water_left", (double) water.size());
                m.put("life_support_w", lifeSupportWatts());
                m.put("drained", (double) drained);
                m.put("pump_j", pumpJ);
                m.put("holding", holding());
                yield m;
            }
            case "rescan" -> {
                rescan();
                yield call("status", List.of());
            }
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the habitat has no operation '" + op + "'");
        };
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putDouble("air_atm", airAtm);
        out.putDouble("progress_j", progressJ);
        out.putDouble("layer_air_l", layerAirL);
        out.putLong("drained", drained);
        out.putDouble("pump_j", pumpJ);
        out.putDouble("held_air_l", heldAirL);
        if (paidLayer != null) {
            // The paid layer is kept with its volume, so progress survives a reload only if the
            // same layer is still on top.
            out.store("pump_layer", BlockPos.CODEC.listOf(), paidLayer.blocks());
            out.putDouble("pump_layer_volume", paidLayer.volumeM3());
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        airAtm = in.getDoubleOr("air_atm", -1);
        // A non-finite value saved from a bad state falls back to the not-yet-derived marker.
        if (!Double.isFinite(airAtm)) {
            airAtm = -1;
        }
        progressJ = in.getDoubleOr("progress_j", 0);
        if (!Double.isFinite(progressJ) || progressJ < 0) {
            progressJ = 0;
        }
        layerAirL = in.getDoubleOr("layer_air_l", 0);
        if (!Double.isFinite(layerAirL) || layerAirL < 0) {
            layerAirL = 0;
        }
        heldAirL = in.getDoubleOr("held_air_l", -1);
        if (!Double.isFinite(heldAirL) || heldAirL < 0) {
            heldAirL = -1;
        }
        drained = Math.max(0, in.getLongOr("drained", 0));
        pumpJ = Math.max(0, in.getDoubleOr("pump_j", 0));
        paidLayer = in.read("pump_layer", BlockPos.CODEC.listOf())
                .map(blocks -> new WaterLayer(blocks,
                        in.getDoubleOr("pump_layer_volume", 0)))
                .orElse(null);
    }
}
