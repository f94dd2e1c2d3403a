package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.OpSpec;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * The treatment chamber — a hull around a sealed space that holds a pressure, or runs the bends
 * treatment of Table 6, and breathes oxygen out of the fills. On Forgiving the treatment runs in
 * ninety seconds; Realistic rules run Table 6 in full.
 */
public final class ChamberBlockEntity extends HullControllerBlockEntity {

    public static final int MAX_BLOCKS = 27;
    /** The compressor's power in watts. */
    public static final double COMPRESSOR_W = 100;
    /** The compressor's efficiency. */
    public static final double EFFICIENCY = 0.45;
    /** The controls' power in watts. */
    public static final double CONTROLS_W = 2;
    /** The highest pressure the chamber holds. */
    public static final double MAX_ATM = 6;

    /** The held temperature (°C). */
    public static final double HELD_C = 24;
    /** How fast the chamber can let itself down (atm a second). */
    public static final double VENT_ATM_PER_S = 0.2;
    /** The default decompression rate (atm a second). */
    public static final double DEFAULT_RATE = 0.01;

    public enum Mode { OFF, HOLD, TREAT, DECOMPRESS }

    private Mode mode = Mode.OFF;
    private double setAtm = 2.8;
    private double rate = 0.01;
    private double startAtm = 1.0;
    private boolean maskOxygen;                 // the operator's wish: masks, held
    private long elapsed;                       // gameticks in the current run
    private double atm = -1;                    // the inside; <0 until first ticked (then: ambient)
    private boolean onOxygen;                   // on the masks right now
    private boolean wanted;                     // the programme asks for oxygen right now
    private int occupants;                      // players standing inside
    private boolean realistic;                  // remembered from the last tick, for the UI

    public ChamberBlockEntity(BlockPos pos, BlockState state) {
        super(PressureContent.CHAMBER_ENTITY.get(), pos, state, 400000L);
    }

    @Override public HullControllerBlock.Kind kind() { return HullControllerBlock.Kind.CHAMBER; }
    @Override protected int maxBlocks() { return MAX_BLOCKS; }

    /** The gas in the chamber — what a player inside breathes and meets in the bends. */
    @Override public double insideAtm() { return atm < 0 ? ambient() : atm; }
    public Mode mode() { return mode; }
    public boolean onOxygen() { return onOxygen; }
    public int occupants() { return occupants; }

    /** Ordinary air inside, unless the masks give oxygen. */
    @Override public boolean suppliesOrdinaryAir() { return !onOxygen; }

    /** The air pressure outside, at the chamber's height. */
    public double ambient() {
        if (level == null) return 1.0;
        return PlanetFacts.pressureAtm(level, worldPosition.getY() - (numerical() ? level.getSeaLevel() : 63));
    }

    /** The treatment programme: Table 6, or its 90-second Forgiving twin. */
    public List<ChamberProgram.Step> program() { return ChamberProgram.treatment(realistic); }

    /** Seconds of the run left (0 when idle). */
    public double secondsLeft() {
        return switch (mode) {
            // TREAT counts down the programme's length in seconds; elapsed is in gameticks, twenty
            // to the second.
            case TREAT -> Math.max(0, ChamberProgram.seconds(program()) - elapsed / 20.0);
            // DECOMPRESS estimates the time left from the gap above ambient at the chosen rate;
            // the 1e-6 floor keeps a zero rate from dividing by nothing.
            case DECOMPRESS -> Math.max(0, (insideAtm() - ambient()) / Math.max(1e-6, rate));
            default -> 0;
        };
    }

    /** The held pressure target, for the panel readout. */
    public double target() {
        return switch (mode) {
            case OFF -> ambient();
            case HOLD -> setAtm;
            // The programme's pressure is never held below the air outside, so a step under
            // ambient reads as ambient.
            case TREAT -> Math.max(ambient(), ChamberProgram.at(program(), elapsed / 20.0).atm());
            // A straight ramp down from the pressure at the start of the let-down, floored at
            // ambient; e.g. 2.8 atm at 0.01 atm/s reaches 1.8 atm after 100 s.
            case DECOMPRESS -> Math.max(ambient(), startAtm - rate * elapsed / 20.0);
        };
    }

    // --- Remote screen data: 0 target atm×100, 1 mode+flags, 2 seconds left, 3 treatment step.
    @Override protected double extra(int index) {
        return switch (index) {
            case 0 -> target() * 100;
            // The mode ordinal fits in the low three bits, so the masks add 8 and Realistic adds
            // 16 without overlapping it.
            case 1 -> mode.ordinal() + (onOxygen ? 8 : 0) + (realistic ? 16 : 0);
            case 2 -> secondsLeft();
            // The step is shown counting from one; 0 means no treatment is running.
            case 3 -> mode == Mode.TREAT ? ChamberProgram.at(program(), elapsed / 20.0).step() + 1 : 0;
            default -> 0;
        };
    }

    // --- the console's verbs (panel and computer) ---

    public void hold(double atm, boolean oxygen) {
        // Out-of-range requests from the panel are clamped here, whereas the computer op throws an
        // error instead.
        this.setAtm = Math.clamp(atm, 1.0, MAX_ATM);
        this.maskOxygen = oxygen;
        this.mode = Mode.HOLD;
        this.elapsed = 0;
        setChanged();
    }

    public void treat() { mode = Mode.TREAT; elapsed = 0; setChanged(); }

    public void decompress(double atmPerSecond) {
        this.rate = Math.clamp(atmPerSecond, 0.001, VENT_ATM_PER_S);
        // The ramp starts from the pressure inside now, so target() begins at the current atm and
        // never jumps.
        this.startAtm = insideAtm();
        mode = Mode.DECOMPRESS;
        elapsed = 0;
        setChanged();
    }

    public void stop() { mode = Mode.OFF; elapsed = 0; setChanged(); }

    /**
     * Stops the run and lets the pressure down to the atmosphere outside; the message says whether a
     * run was let down or the chamber was only venting.
     */
    public Component letDown() {
        boolean was = mode != Mode.OFF;
        stop();
        return Component.translatable(was ? "message.melnevex_tech.chamber.letting_down"
                : "message.melnevex_tech.chamber.venting", GasText.atm(insideAtm()));
    }

    // --- the servo ---

    @Override
    protected void work(ServerLevel level) {
        realistic = level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT);
        // atm stays negative until the first tick, which seeds it from the outside air.
        if (atm < 0) atm = ambient();                     // nothing held yet until first ticked
        // The occupant count is refreshed only once a second, so it can lag a player walking in or
        // out by up to 20 ticks.
        if (level.getGameTime() % 20 == 0) occupants = countOccupants(level);

        Status problem = sealProblem();
        if (problem != null) {                            // a hull must wrap a sealed space
            // An unsealed hull cannot hold anything, so the inside drops straight to ambient and
            // the zone is released.
            atm = ambient();
            onOxygen = false;
            status = problem;
            releaseZone();
            power.run(0);
            return;
        }

        double target = target();
        double volumeL = roomVolumeL();
        // A small draw while running; compressing adds the compressor's work on top.
        double budget = mode == Mode.OFF ? 0 : 0.1;
        // Letting down is free; compressing costs, and needs air at the intake.
        boolean compressing = atm < target - 1e-4;
        // Without compression, reach keeps the current pressure.
        double reach = atm;
        boolean intakePaid = false;                       // numerical path paid for its intake already
        if (compressing) {
            Reading intake = Environment.read(level, outside());
            // A submerged intake still works on the numerical path if air can be drawn from a room
            // beside it.
            if (intake.medium() != Reading.Medium.AIR
                    && !(numerical() && !PressureZones.intakeRoom(level, outside()).isEmpty())) {
                status = Status.INTAKE_FLOODED;
                power.run(0);
                hold(level);
                return;
            }
            double intakeAtm = numerical() ? PressureZones.intakeAirAtm(level, outside()) : intake.pressureAtm();
            // Written as !(x > 0) so that a NaN intake pressure also counts as no air.
            if (!(intakeAtm > 0)) {
                status = Status.NO_AIR;
                power.run(0);
                hold(level);
                return;
            }
            if (numerical()) {
                double took = drawIntakeAir(level, intake, volumeL, atm, target,
                        COMPRESSOR_W / 20.0, EFFICIENCY, budget);
                // The numerical intake draw has already paid its own energy, so a draw of nothing
                // ends the tick without charging the budget.
                if (took <= 0) { hold(level); return; }
                // The litres taken, spread over the room, raise the pressure, but never past the
                // target.
                reach = Math.min(target, atm + took / volumeL);
                intakePaid = true;
            } else {
                // The compressor from intake to here: how far this tick gets, and its bill.
                reach = GasWork.fillReach(volumeL, atm, target, intakeAtm, COMPRESSOR_W / 20.0, EFFICIENCY);
                budget += GasWork.gameJ(GasWork.fillRealJ(volumeL, atm, reach, intakeAtm), EFFICIENCY);
            }
        }
        // The running draw is still paid when not compressing; only a numerical intake has paid
        // already.
        if (!intakePaid && !pay(budget)) {
            status = Status.NO_POWER;
            hold(level);
            return;
        }

        if (compressing) atm = reach;
        else if (atm > target) {                          // rates are per second
            // With the chamber off, it bleeds 0.01 atm a tick; otherwise it vents at the faster of
            // the vent limit and the chosen rate.
            atm = Math.max(target, atm - (mode == Mode.OFF ? 0.01 : Math.max(VENT_ATM_PER_S, rate) / 20.0));
        }

        // The masks' oxygen is drawn out of the fills, per occupant.
        wanted = mode == Mode.TREAT
                ? ChamberProgram.at(program(), elapsed / 20.0).oxygen()
                : mode == Mode.HOLD && maskOxygen;
        // The programme can ask for oxygen, but the masks only give it while the fills can supply
        // it.
        onOxygen = wanted && breatheOxygen();
        status = switch (mode) {
            case OFF -> atm > ambient() + 1e-3 ? Status.VENTING : Status.IDLE;
            case HOLD -> atm < target - 1e-3 ? Status.PRESSURIZING : Status.HOLDING;
            case TREAT -> Status.TREATING;
            case DECOMPRESS -> Status.DECOMPRESSING;
        };

        if (mode == Mode.TREAT || mode == Mode.DECOMPRESS) {
            elapsed += 1;
            // Leaving treatment calls stop(), which resets elapsed, so the next tick runs OFF and
            // vents to ambient.
            if (mode == Mode.TREAT && elapsed / 20.0 >= ChamberProgram.seconds(program())) stop();
            if (mode == Mode.DECOMPRESS && atm <= ambient() + 1e-4) stop();
        }
        hold(level);
    }

    /**
     * Holds the chamber's air as the zone's reading; at the outside pressure and off the masks, the
     * zone is released instead.
     */
    private void hold(ServerLevel level) {
        // On the numerical path the zone is released only near ambient; otherwise it is released
        // anywhere at or below ambient.
        if (numerical() ? Math.abs(atm - ambient()) <= 1e-3 : atm <= ambient() + 1e-3) {
            // A chamber on masks keeps its zone even at surface pressure, so the oxygen reading
            // stays.
            if (!onOxygen) { releaseZone(); return; }     // at the surface, unmasked: nothing to hold
        }
        // 0.2095 is the oxygen fraction of air; on the masks the whole pressure counts as oxygen.
        double p = atm, o2 = onOxygen ? 1.0 : 0.2095;
        holdZone(r -> new Reading(Reading.Medium.AIR, Physics.atmToKpa(p),
                HELD_C, Physics.atmToKpa(p * o2), 0, r.altitudeM(), Reading.LightZone.NONE,
                false, 0, r.coverM(), Reading.Trend.STEADY));
    }

    /** A breath taken inside draws the held pressure down. */
    @Override
    protected double withdrawRoomAir(double surfaceL) {
        if (!(level instanceof ServerLevel level) || space == null || atm <= 0) return 0;
        double volumeL = roomVolumeL();
        // A breath can take no more than the gas inside, so atm never drops below zero.
        double took = Math.min(surfaceL, atm * volumeL);
        atm = Math.max(0, atm - took / volumeL);
        hold(level);
        return took;
    }

    /** Draws the masks' oxygen from the fills; false when there is none to give. */
    private boolean breatheOxygen() {
        BreathingGas g = gas();
        // The fills must be at least 90% oxygen and at 1 atm or more to feed the masks.
        if (g == null || g.oxygen() < 0.9 || g.pressureAtm() < 1.0) {
            return false;
        }
        // With nobody inside, nothing is drawn, but the masks still count as giving oxygen.
        if (occupants == 0) return true;                         // nobody inside to breathe it
        double need = ChamberProgram.oxygenLitres(0.05, atm) * occupants;
        return takeGas(need) > 0;
    }

    private int countOccupants(ServerLevel level) {
        if (space == null || !space.sealed() || space.volume() == 0) return 0;
        int n = 0;
        AABB box = AABB.encapsulatingFullBlocks(space.min(), space.max());
        for (Player p : level.getEntitiesOfClass(Player.class, box))
            if (space.contains(BlockPos.containing(p.getX(), p.getEyeY(), p.getZ()))) n++;
        return n;
    }

    // --- the computer op set ---

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "The chamber: {status, mode, atm, target_atm, oxygen, seconds_left, step, occupants, program, gas, ...}."),
                OpSpec.of("hold", "Holds a pressure (1-6 atm), on air or on oxygen masks (true).",
                        "atm", "oxygen"),
                OpSpec.of("treat", "Runs the treatment for the bends: Table 6 (Realistic) or its 90-second shape (Forgiving)."),
                OpSpec.of("decompress", "Lets the pressure down to the surface slowly, atm a second (default 0.01).",
                        "rate"),
                OpSpec.of("stop", "Stops and lets the pressure down to the air outside."),
                OpSpec.of("program", "The treatment's steps: [{from_atm, to_atm, seconds, oxygen}]."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> statusMap();
            case "hold" -> {
                if (args.isEmpty()) throw new DeviceException("hold needs a pressure in atm, like: hold 2.8");
                double p = number(args.get(0), "the pressure");
                // The computer rejects out-of-range pressures rather than clamping them as
                // hold(double, boolean) would.
                if (p < 1.0 || p > MAX_ATM)
                    throw new DeviceException("the chamber holds 1 to " + (int) MAX_ATM + " atm");
                // Without a second argument, the hold runs on air.
                boolean o2 = args.size() > 1 && truth(args.get(1));
                hold(p, o2);
                yield statusMap();
            }
            case "treat" -> { treat(); yield statusMap(); }
            case "decompress" -> {
                decompress(args.isEmpty() ? DEFAULT_RATE : number(args.getFirst(), "the rate"));
                yield statusMap();
            }
            case "stop" -> { stop(); yield statusMap(); }
            case "program" -> program().stream().map(s -> Map.<String, Object>of(
                    "from_atm", s.fromAtm(), "to_atm", s.toAtm(), "seconds", s.seconds(), "oxygen", s.oxygen()))
                    .toList();
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the chamber has no operation '" + op + "'");
        };
    }

    private Map<String, Object> statusMap() {
        Map<String, Object> m = commonStatus();
        m.put("mode", mode.name().toLowerCase(Locale.ROOT));
        m.put("atm", insideAtm());
        m.put("target_atm", target());
        m.put("set_atm", setAtm);
        // Gauge pressure in metres of seawater, about 10.06 m an atm above one; it is never
        // negative.
        m.put("depth_m", Math.max(0, (insideAtm() - 1.0) * 10.06));
        m.put("oxygen", onOxygen);
        m.put("mask_oxygen", maskOxygen);
        m.put("oxygen_wanted", wanted);                  // the programme asks; onOxygen also needs oxygen in the fills
        m.put("seconds_left", secondsLeft());
        m.put("step", mode == Mode.TREAT ? ChamberProgram.at(program(), elapsed / 20.0).step() + 1.0 : 0.0);
        m.put("steps", (double) program().size());
        m.put("program", realistic ? "table_6" : "quick");
        m.put("occupants", (double) occupants);
        m.put("holding", holding());
        return m;
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean b) return b;
        String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("on") || s.equals("oxygen") || s.equals("o2")
                || s.equals("1") || s.equals("yes");
    }

    // --- persistence ---

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putString("mode", mode.name());
        out.putDouble("set_atm", setAtm);
        out.putDouble("rate", rate);
        out.putDouble("start_atm", startAtm);
        out.putBoolean("mask_oxygen", maskOxygen);
        out.putLong("elapsed", elapsed);
        out.putDouble("atm", atm);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        try {
            // An unknown saved mode name falls back to OFF instead of failing the load.
            mode = Mode.valueOf(in.getStringOr("mode", "OFF"));
        } catch (IllegalArgumentException e) {
            mode = Mode.OFF;
        }
        setAtm = Math.clamp(in.getDoubleOr("set_atm", 2.8), 1.0, MAX_ATM);
        rate = Math.clamp(in.getDoubleOr("rate", DEFAULT_RATE), 0.001, VENT_ATM_PER_S);
        startAtm = in.getDoubleOr("start_atm", 1.0);
        maskOxygen = in.getBooleanOr("mask_oxygen", false);
        elapsed = Math.max(0, in.getLongOr("elapsed", 0));
        // A missing atm stays at -1, so the first tick seeds it from ambient.
        atm = in.getDoubleOr("atm", -1);
    }
}
