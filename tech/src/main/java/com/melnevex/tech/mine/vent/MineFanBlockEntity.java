/*
 * Runs a ventilation fan on the server and publishes its state to the GUI, to the device bus and
 * to the block's lit flag. Once a second, and on the very first tick, look() walks the duct from
 * the fan's front, sizes the planned flow from the tier's fan curve, and samples the intake cell
 * behind the fan. Every tick the fan pays for power only if it can run. After that payment, blow()
 * hands this fan's air share to each outlet space through VentField, scrubs outlet gas when the
 * intake is fresh, and refreshes the gauges from the first outlet. The status is then recomputed
 * from the flags that look() and blow() leave behind.
 */
package com.melnevex.tech.mine.vent;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.MineAir;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.mine.MineContent;
import com.melnevex.tech.mine.MineMachineBlock;
import com.melnevex.tech.tier.Rebuild;
import com.melnevex.tech.tier.TieredMachine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A ventilation fan. Each second it walks its duct ({@link Ducts#walk}), fits
 * the fan curve ({@link FanTier#flowThrough}) to the duct length and outlet count,
 * pays the power network, and blows intake air into the {@link VentSpace} at each
 * outlet, scrubbing the outlet cells' gas when the intake air is fresh.
 *
 * <p>A fan whose outlet space contains its own intake recirculates and feeds no
 * space; a fan whose outlet has no enclosed space blows to open air.</p>
 */
public final class MineFanBlockEntity extends BlockEntity
        implements MenuProvider, Device, TieredMachine, MineMachineBlock.Ticking {

    /** Wire sentinel for "no reading" (absolute zero is unreachable). */
    public static final int NO_READING = Short.MIN_VALUE;

    /** What the fan is doing, for the GUI and the `status` op. */
    public enum Status {
        /**
         * The GUI receives these as ordinals through data, so the order of the constants is part
         * of what the screen decodes.
         */
        RUNNING,
        NO_POWER,
        OFF,
        OUTLET_BLOCKED,
        INTAKE_BLOCKED,
        INTAKE_FOUL,
        RECIRCULATING,
        OPEN_AIR,
        REBUILDING;

        /** The translation key suffix for the screen's label. */
        public String key() {
            // For example, OUTLET_BLOCKED becomes "outlet_blocked"; the status op also returns
            // this string.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final FanTier tier;
    private final MachinePower power;
    private final Rebuild rebuild = new Rebuild();
    private boolean enabled = true;
    private boolean running;
    /**
     * Stays false until the first look(), which forces a duct walk on the first tick whatever the
     * stagger.
     */
    private boolean looked;

    private Status status = Status.OFF;
    /** Every machine is named, because you need to talk to it. */
    private String deviceId = DeviceIds.fresh();

    // The walked plan.
    private Ducts.Run run = Ducts.Run.BLOCKED;
    private boolean intakeBlocked;
    private boolean intakeFresh = true;
    private boolean recirculating;
    private boolean openAir;
    /**
     * planFlow is what the walked duct allows; flow is what actually moves, and it is zero while
     * the fan is not running.
     */
    private double planFlow;
    private double flow;

    // The gauges, refreshed once a second: the intake cell's air, the first outlet
    // cell's air and its gas, the still temperature there, the vented volume, and
    // the gas swept this second and in total.
    private double intakeC = Double.NaN;
    private double intakeDensity = VentPhysics.RATED_AIR_KG_M3;
    private double outletC = Double.NaN;
    private double stillC = Double.NaN;
    private double outletStale;
    private double sweep;
    private double cleared;
    private GasMix outletGas = GasMix.AIR;
    private int volume;

    /** Lock-free snapshot for the GUI (see MachineData). */
    public final MachineData data;

    /**
     * If the state's block is not a MineMachineBlock, the tier falls back to FanTier.FIRST, and
     * the power buffer is sized from that tier.
     */
    public MineFanBlockEntity(BlockPos pos, BlockState state) {
        super(MineContent.FAN_ENTITY.get(), pos, state);
        MineMachineBlock block = state.getBlock() instanceof MineMachineBlock machine
                ? machine
                : null;
        this.tier = FanTier.of(block == null ? FanTier.FIRST : block.tier());
        this.power = new MachinePower(tier.capacityMillijoules(), 250);
        // Each entry is an integer gauge. Flows are scaled by 100, fractions by 10,000 and power
        // by 1/10, and temperatures pass through deci; for example, 0.0123 methane is sent as 123.
        this.data = new MachineData()
                .add(() -> status.ordinal())
                .clamped(() -> Math.round(flow * 100))
                .add(() -> run.ducts())
                .add(() -> run.outlets().size())
                .add(() -> run.shut())
                .add(() -> deci(intakeC))
                .add(() -> deci(outletC))
                .add(() -> deci(stillC))
                .add(() -> volume)
                .clamped(() -> Math.round(Math.min(32_000, halfLifeS())))
                .clamped(() -> Math.round(outletStale * 10_000))
                .clamped(() -> Math.round(outletGas.methane() * 10_000))
                .clamped(() -> Math.round(GasMix.ppm(outletGas.carbonMonoxide())))
                .clamped(() -> Math.round(outletGas.oxygen() * 10_000))
                .clamped(() -> Math.round(sweep * 10_000))
                .clamped(() -> Math.round(cleared * 10))
                .clamped(() -> power.powerMilliwatts() / 10)
                .clamped(() -> power.storedMillijoules() / 10)
                .clamped(() -> power.capacityMillijoules() / 10)
                .flag(power::supplied)
                .add(rebuild::ticksLeft)
                .add(this::setupBits)
                .clamped(() -> Math.round(planFlow * 100));
    }

    /**
     * Converts to tenths of a degree: 21.37 becomes round(213.7) = 214. The clamp to ±32,767 keeps
     * a real reading from ever equalling NO_READING (-32,768), and NaN or infinity maps to
     * NO_READING.
     */
    static int deci(double c) {
        return Double.isFinite(c) ? Math.clamp(Math.round(c * 10), -32_767, 32_767) : NO_READING;
    }

    public FanTier tier() {
        return tier;
    }

    public MachinePower power() {
        return power;
    }

    public Status status() {
        return status;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean running() {
        return running;
    }

    public double flow() {
        return flow;
    }

    public Ducts.Run run() {
        return run;
    }

    public double intakeC() {
        return intakeC;
    }

    public double outletC() {
        return outletC;
    }

    public double stillC() {
        return stillC;
    }

    public int volume() {
        return volume;
    }

    public double cleared() {
        return cleared;
    }

    @Override
    public Rebuild rebuild() {
        return rebuild;
    }

    public void setEnabled(boolean on) {
        enabled = on;
        // Marks the entity dirty so the new flag is saved; the fan acts on it from the next tick.
        setChanged();
    }

    /** Seconds to vent the outlet space's air to half at the current flow, or infinity. */
    public double halfLifeS() {
        // For example, 100 m³ at 2 m³/s gives 100·ln2/2 ≈ 34.7 s; zero flow gives infinity.
        return VentPhysics.halfLifeS(volume, flow);
    }

    /** The way the air blows (the block's facing): out of the fan's face. */
    private Direction front() {
        return getBlockState().getValue(AbstractFurnaceBlock.FACING);
    }

    private long key() {
        // The packed position identifies this fan's share inside every VentSpace.
        return worldPosition.asLong();
    }

    /** Runs the fan each tick; the duct walk and the blowing happen once a second. */
    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // After the first tick, the once-a-second work runs when game time mod 20 equals the
        // position's phase. A fan whose packed position mod 20 is 7 works at ticks 7, 27, 47 and
        // so on, which spreads fans over different ticks; floorMod keeps the phase non-negative
        // for negative packed positions.
        boolean second = !looked || level.getGameTime() % 20 == Math.floorMod(worldPosition.asLong(), 20);
        boolean lit;
        if (rebuild.tick(level, worldPosition)) {
            // Mid-rebuild: no network, so spin down. (the status reads REBUILDING)
            power.run(0);
            running = false;
            status = Status.REBUILDING;
            // Removes this fan's share from every space so they stop counting its air while it
            // rebuilds.
            VentField.drop(level, key());
            lit = false;
        } else {
            if (second) {
                // Walks before canRun is computed, so the outlet and intake checks use this
                // second's plan.
                look(level);
            }

            boolean canRun = enabled && !run.outlets().isEmpty() && !intakeBlocked && intakeDensity > 0;
            // Requests zero power when the fan cannot run. running needs both the ability to run
            // and a successful payment.
            boolean paid = power.run(canRun ? tier.milliwatts() : 0); // Pay as you go
            running = canRun && paid;

            if (second) {
                // Runs after the payment, because blow() reads running to decide flow and shares.
                blow(level);
            }
            // The first matching case wins. A disabled fan with a blocked outlet reads OFF, and a
            // paid fan that is both recirculating and foul reads RECIRCULATING.
            status = !enabled ? Status.OFF
                    : run.outlets().isEmpty() ? Status.OUTLET_BLOCKED
                    : intakeBlocked ? Status.INTAKE_BLOCKED
                    : !paid ? Status.NO_POWER
                    : recirculating ? Status.RECIRCULATING
                    : !intakeFresh ? Status.INTAKE_FOUL
                    : openAir ? Status.OPEN_AIR
                    : Status.RUNNING;
            lit = running;
        }
        // Writes the block only when LIT actually changes, which avoids an update every tick.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    private void look(ServerLevel level) {
        looked = true;
        Direction front = front();
        run = Ducts.walk(level, worldPosition, front);
        // The planned flow depends on duct length and outlet count, and goes to zero when there
        // are no outlets.
        planFlow = tier.flowThrough(run.ducts(), run.outlets().size());

        BlockPos intake = worldPosition.relative(front.getOpposite());
        // Checks that the intake's chunk is loaded before reading it; >> 4 turns block coordinates
        // into chunk coordinates.
        intakeBlocked = !level.hasChunk(intake.getX() >> 4, intake.getZ() >> 4)
                || !VentSpace.isAir(level, intake);
        if (!intakeBlocked) {
            Reading in = Environment.read(level, intake);
            intakeC = in.temperatureC();
            intakeDensity = Physics.airDensity(in.pressureAtm(), in.temperatureC());
            // A density that is not positive, including NaN, counts as a blocked intake.
            intakeBlocked = !(intakeDensity > 0);
            intakeFresh = !intakeBlocked && in.gas().ordinary();
        } else {
            intakeC = Double.NaN;
            intakeDensity = 0;
            intakeFresh = false;
        }
    }

    private void blow(ServerLevel level) {
        BlockPos intake = worldPosition.relative(front().getOpposite());
        List<BlockPos> outlets = run.outlets();
        // Flow is split evenly across outlets: 3 m³/s over 2 outlets gives 1.5 m³/s each.
        flow = running ? planFlow : 0;
        double perOutlet = outlets.isEmpty() ? 0 : flow / outlets.size();

        // This fan's air share in each space its outlets reach.
        Map<VentSpace, VentSpace.Share> shares = new LinkedHashMap<>();
        recirculating = false;
        openAir = false;

        // The cell spaces, in outlet order, since we can reuse them.
        List<VentSpace> spaces = new ArrayList<>();
        // Spaces are looked up only while running, so a stopped fan lists nulls and feeds nothing.
        // A running outlet without an enclosed space means open air, and a space that holds the
        // intake means recirculation.
        for (BlockPos out : outlets) {
            VentSpace space = running ? VentField.at(level, out) : null;
            spaces.add(space);
            if (running && space == null) {
                openAir = true; // no enclosed space at this outlet
            } else if (space != null && space.contains(intake)) {
                recirculating = true; // same air over and over
            }
        }
        long now = level.getGameTime();
        // Sets the conductance of one outlet's stream: 1.5 m³/s × 1.225 kg/m³ × 1005 ≈ 1,847 W/K.
        double m = VentPhysics.airWPerK(perOutlet, intakeDensity);
        if (running && !recirculating && Double.isFinite(intakeC)) {
            for (VentSpace s : spaces) {
                if (s == null) continue;
                VentSpace.Share had = shares.get(s);
                // Outlets into the same space add up, so two such outlets leave one share of 2m
                // with a heat term of 2m·intakeC.
                double airW = (had == null ? 0 : had.airWPerK()) + m;
                shares.put(s, new VentSpace.Share(airW, airW * intakeC, 0, now));
            }
        }
        // Called even with an empty map, so a stopped or recirculating fan has its old share
        // removed from every space.
        VentField.feed(level, key(), shares);

        // Scrub only if the intake air is clean and we're not recirculating.
        sweep = 0;
        if (running && intakeFresh && !recirculating) {
            for (BlockPos out : outlets) {
                MineAir.of(level).ventilate(level, out, perOutlet);
                GasMix gas = Environment.read(level, out).gas();
                // Gas is read after ventilating, so this weights each outlet's flow by the
                // staleness left there.
                sweep += perOutlet * VentPhysics.staleShare(gas);
            }
        }
        // blow() runs once a second, so adding a rate in m³/s adds that many cubic metres to the
        // saved total.
        cleared += sweep;

        // The gauges, read off the first outlet.
        if (!outlets.isEmpty()) {
            BlockPos out = outlets.getFirst();
            Reading r = Environment.read(level, out);
            outletC = r.temperatureC();
            outletGas = r.gas();
            outletStale = VentPhysics.staleShare(r.gas());
            stillC = VentSpace.still(level, out).temperatureC();
            VentSpace first = spaces.getFirst();
            volume = first == null ? 0 : first.shape().volume();
            // The first outlet also counts as open air when its cover is zero or less, even if a
            // space was found.
            openAir |= r.coverM() <= 0;
        } else {
            // With no outlets, the gauges reset to "no reading".
            stillC = outletC = Double.NaN;
            outletGas = GasMix.AIR;
            outletStale = 0;
            volume = 0;
        }
        setChanged();
    }

    // Readiness bits for the screen: 1 powered, 2 intake good, 4 outlet enclosed.
    private int setupBits() {
        // A fan counts as powered if the network supplies it or it still holds stored energy. A
        // powered fan with an enclosed outlet but foul intake reports 1|4 = 5.
        boolean powered = power.supplied() || power.storedMillijoules() > 0;
        boolean intake = !intakeBlocked && intakeFresh && !recirculating;
        boolean outlet = !run.outlets().isEmpty() && !openAir;
        return (powered ? 1 : 0) | (intake ? 2 : 0) | (outlet ? 4 : 0);
    }

    /** Power from any face off the airflow axis, never the front or the back. */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // For a fan facing north the axis is Z, so east, west, up and down get the buffer. North,
        // south and a null side get null.
        return (side != null && side.getAxis() != front().getAxis()) ? power : null;
    }

    // --- communication ---

    @Override
    public DeviceInfo info() {
        // Uses the translated block name unless a network name is stored for this position on the
        // server.
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback)
                : fallback;
        return new DeviceInfo(deviceId, "mine_fan", label);
    }

    @Override
    public String rename(String name) {
        if (level instanceof ServerLevel server) {
            // A null result from set falls back to the label currently in effect.
            String set = NetworkNames.set(server, worldPosition, name);
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the fan is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status",
                        "What the fan is doing: flow (m3/s), duct, outlets, the air at its intake and outlet, gas swept, power."),
                OpSpec.of("enable", "Turns the fan on (true) or off (false).", "on"));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> statusMap();
            case "enable" -> {
                // Only a Boolean first argument is accepted, and the reply is the resulting
                // enabled state.
                if (args.isEmpty() || !(args.getFirst() instanceof Boolean on)) {
                    throw new DeviceException("enable needs true or false");
                }
                setEnabled(on);
                yield enabled;
            }
            default -> throw new DeviceException("the mine fan has no operation '" + op + "'");
        };
    }

    private Map<String, Object> statusMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", status.key());
        out.put("enabled", enabled);
        out.put("tier", tier.tier().number());
        out.put("flow_m3s", flow);
        out.put("rated_m3s", tier.flowM3s());
        out.put("duct_blocks", (double) run.ducts());
        out.put("outlets", (double) run.outlets().size());
        // Non-finite readings, such as NaN before any sample or an infinite half-life, are
        // reported as null.
        out.put("intake_c", Double.isFinite(intakeC) ? intakeC : null);
        out.put("outlet_c", Double.isFinite(outletC) ? outletC : null);
        out.put("still_c", Double.isFinite(stillC) ? stillC : null);
        out.put("volume_m3", (double) volume);
        out.put("half_life_s", Double.isFinite(halfLifeS()) ? halfLifeS() : null);
        out.put("methane", outletGas.methane());
        out.put("oxygen", outletGas.oxygen());
        out.put("co_ppm", GasMix.ppm(outletGas.carbonMonoxide()));
        out.put("stale", outletStale);
        out.put("sweep_m3s", sweep);
        out.put("cleared_m3", cleared);
        // The power reading is converted from milliwatts to watts.
        out.put("watts", power.powerMilliwatts() / 1000.0);
        return out;
    }

    // --- menu ---
    @Override
    public Component getDisplayName() {
        return MineContent.MINE_FANS.name();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu gets the data snapshot along with the position and level.
        return new FanMenu(id, tier().tier(), data, worldPosition, level);
    }

    @Override
    public void setRemoved() {
        // Removes this fan's share from every space before the block entity goes away.
        if (level instanceof ServerLevel server) {
            VentField.drop(server, key());
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        // Only power, the enabled flag, the cleared total, the device id and the rebuild state
        // persist. The plan and gauges are rebuilt by the forced look() on the first tick after
        // loading.
        super.saveAdditional(out);
        power.save(out);
        out.putBoolean("enabled", enabled);
        out.putDouble("cleared_m3", cleared);
        DeviceIds.save(out, deviceId);
        rebuild.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        enabled = in.getBooleanOr("enabled", true);
        // A missing or negative stored total loads as zero, and a missing enabled flag defaults to
        // on.
        cleared = Math.max(0, in.getDoubleOr("cleared_m3", 0));
        deviceId = DeviceIds.load(in, deviceId);
        rebuild.load(in);
    }
}
