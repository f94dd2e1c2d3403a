package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePorts;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.tier.Rebuild;
import com.melnevex.tech.tier.TieredMachine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * A gas machine's block entity: compressor, air separator or gas blender.
 *
 * <p>Each tick the machine prices its work in joules through {@link GasWork}
 * and pays for it from its power cell; a negative cost means there is
 * nothing to do this tick.
 */
public final class GasMachineBlockEntity extends BlockEntity implements MenuProvider, Device, TieredMachine {
    /** Compressor: the vessel being filled. */
    public static final int TANK_IN = 0;
    /** Compressor: where the vessel goes when it is full. */
    public static final int TANK_OUT = 1;
    /** Outlets, in order: oxygen. */
    public static final int O2_IN = 0, O2_OUT = 1;
    /** Outlets, in order: nitrogen. */
    public static final int N2_IN = 2, N2_OUT = 3;
    /** Outlets, in order: helium. */
    public static final int HE_IN = 4, HE_OUT = 5;
    /** Blender: the oxygen supply bottle and the helium supply bottle. */
    public static final int SUPPLY_O2 = 0, SUPPLY_HE = 1;
    /** Blender: the vessel being filled, and where it goes when done. */
    public static final int BLEND_IN = 2, BLEND_OUT = 3;

    /** A supply bottle must be above this pressure to feed the blend. */
    public static final double SUPPLY_FLOOR_ATM = 1.0;

    private final GasMachine machine;
    private final GasMachineTier tier;
    private final MachinePower power;
    private final MachineSlots slots;
    private final MachinePorts ports;

    /** What the machine is doing about now, in the words peers read. */
    public enum Status {
        WORKING, NO_POWER, IDLE, FULL, INTAKE_BLOCKED, NEEDS_OXYGEN, NEEDS_HELIUM, TOO_RICH, PAUSED, REBUILDING;

        /** The key peers read it by. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Rebuild rebuild = new Rebuild();
    private Status status = Status.IDLE;
    private boolean enabled = true;
    private String deviceId = DeviceIds.fresh();
    private long spentMwTicks;
    private double madeL;

    /** The blender's mix, and the pressure to fill to (0 = the vessel's rating). */
    private GasMix.Gas mix = new GasMix.Gas(0.32, 0.0);
    private double mixAtm;
    /** Why the blender cannot reach its mix, as the plan reports it; empty when it can. */
    private String why = "";
    /** What the blender is adding: 0 nothing, 1 helium, 2 oxygen, 3 air. */
    private int step;
    /** The measured intake pressure, for peers. */
    private double intakeAtm = 1.0;

    /** Synced values for the menu. */
    public final MachineData data;

    /** The last intake reading, refreshed every 20 ticks; {@code null} when no side has air. */
    private @Nullable Reading intakeCache;
    private long intakeUntil;

    public GasMachineBlockEntity(BlockPos pos, BlockState state) {
        super(PressureContent.GAS_MACHINE_ENTITY.get(), pos, state);
        GasMachineBlock block = state.getBlock() instanceof GasMachineBlock b ? b : null;
        machine = block == null ? GasMachine.COMPRESSOR : block.machine();
        // A block state that is not a gas machine block falls back to the compressor at its first
        // tier.
        tier = GasMachineTier.of(machine, block == null ? machine.first() : block.tier());
        power = new MachinePower(tier.capacityMillijoules(), 250);
        slots = new MachineSlots(this::setChanged, roles(machine));
        // Only input drawers get filters; output drawers take whatever passOn puts into them.
        for (int i = 0; i < slots.size(); i++) {
            if (slots.role(i) == MachineSlots.Role.INPUT) slots.filter(i, accepts(machine, i));
        }
        // The six modes are given in a fixed order; the first two are OFF and the others BOTH.
        ports = new MachinePorts(this::portsChanged,
                PortMode.OFF, PortMode.OFF, PortMode.BOTH, PortMode.BOTH, PortMode.BOTH, PortMode.BOTH);

        data = new MachineData()
                .add(() -> (int) Math.round(progress() * 1000))
                .add(() -> status.ordinal())
                .clamped(() -> power.powerMilliwatts() / 100L)
                .clamped(() -> power.storedMillijoules() / 1_000L)
                .clamped(() -> power.capacityMillijoules() / 1_000L)
                .flag(power::supplied)
                .add(rebuild::ticksLeft)
                .clamped(() -> Math.round(watched() * 10))
                // Tenths of an atm.
                .clamped(() -> Math.round(target() * 10))
                .clamped(() -> Math.round(intakeAtm * 100))
                .add(() -> (int) Math.round(mix.oxygen() * 1000))
                .add(() -> (int) Math.round(mix.helium() * 1000))
                .add(() -> step)
                // Hundreds of litres, capped to fit the data slot.
                .clamped(() -> Math.round(Math.min(32_000.0, madeL / 100)));
    }

    /** The slot roles for each machine. */
    public static MachineSlots.Role[] roles(GasMachine machine) {
        MachineSlots.Role in = MachineSlots.Role.INPUT, out = MachineSlots.Role.OUTPUT;
        return switch (machine) {
            case COMPRESSOR -> new MachineSlots.Role[]{in, out};
            case AIR_SEPARATOR -> new MachineSlots.Role[]{in, out, in, out, in, out};
            case GAS_BLENDER -> new MachineSlots.Role[]{in, in, in, out};
        };
    }

    /**
     * What each input drawer takes: the blender's supplies need a rich bottle
     * above the supply floor; every other input takes any gas vessel.
     */
    static Predicate<ItemStack> accepts(GasMachine machine, int slot) {
        if (machine == GasMachine.GAS_BLENDER && slot == SUPPLY_O2) {
            return s -> GasItems.gas(s) instanceof BreathingGas g && g.oxygen() >= 0.5 && g.pressureAtm() > SUPPLY_FLOOR_ATM;
        }
        if (machine == GasMachine.GAS_BLENDER && slot == SUPPLY_HE) {
            return s -> GasItems.gas(s) instanceof BreathingGas g && g.helium() >= 0.5 && g.pressureAtm() > SUPPLY_FLOOR_ATM;
        }
        return GasItems::holdsGas;
    }

    public GasMachine machine() {
        return machine;
    }

    public GasMachineTier tier() {
        return tier;
    }

    public MachineSlots slots() {
        return slots;
    }

    public MachinePower power() {
        return power;
    }

    /** The last reported status. */
    public Status status() {
        return status;
    }

    /** What the blender is blending to. */
    public GasMix.Gas mix() {
        return mix;
    }

    public double mixAtm() {
        return mixAtm;
    }

    /** Why the blender last stopped short. */
    public String why() {
        return why;
    }

    /** Litres it has compressed, separated or filled. */
    public double madeLitres() {
        return madeL;
    }

    @Override
    public Rebuild rebuild() {
        return rebuild;
    }

    /** Joules drawn from the cell. */
    public double spentJoules() {
        // The count is in milliwatt-ticks, so 20,000 of them make one joule.
        return spentMwTicks / 20_000.0;
    }

    public void setMix(GasMix.Gas gas, double atm) {
        mix = gas;
        mixAtm = Math.max(0.0, atm);
        setChanged();
    }

    public void serverTick(ServerLevel level, BlockState state) {
        boolean lit;
        if (rebuild.tick(level, worldPosition)) {
            // Rebuilding: no work, and no power drawn.
            power.run(0);
            // Rebuilding takes priority over work, and the lit state turns off.
            status = Status.REBUILDING;
            lit = false;
        } else {
            lit = work(level);
        }
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /** One server tick of work. Returns whether it did any. */
    public boolean work(ServerLevel level) {
        long now = level.getGameTime();
        // The cached reading is refreshed once 20 ticks have passed, or when the game time has
        // gone back more than 20 ticks, so a clock that jumps backwards cannot freeze the cache
        // until it catches up.
        if (now >= intakeUntil || now < intakeUntil - 20) {
            intakeCache = intake(level);
            intakeUntil = now + 20;
        }
        Reading intake = intakeCache;
        intakeAtm = intake == null ? 0.0 : intake.pressureAtm();
        // The first pass runs with apply false and only prices the step; nothing in the slots
        // changes until the cell has paid for it.
        double cost = switch (machine) {
            case COMPRESSOR -> compress(intake, false);
            case AIR_SEPARATOR -> separate(intake, false);
            case GAS_BLENDER -> blend(intake, false);
        };
        // A negative cost means nothing to do, and that status is kept even when disabled; PAUSED
        // is shown only when there was work to do.
        if (cost < 0 || !enabled) {
            if (!enabled && cost >= 0) status = Status.PAUSED;
            power.run(0);
            return false;
        }
        // Joules become milliwatt-ticks at 20 ticks per second: 1 J in one tick is 20 W, or 20,000
        // mW. For example 0.35 J gives 7,000 mW, and the ceiling makes sure a fraction of a
        // milliwatt is never given away.
        long mw = (long) Math.ceil(cost * 20_000.0);
        if (!power.run(mw)) {
            status = Status.NO_POWER;
            return false;
        }
        spentMwTicks += mw;
        // The second pass must price the same state as the first, because the slots are not
        // touched in between; it is the one that moves gas.
        switch (machine) {
            case COMPRESSOR -> compress(intake, true);
            case AIR_SEPARATOR -> separate(intake, true);
            case GAS_BLENDER -> blend(intake, true);
        }
        status = Status.WORKING;
        return true;
    }

    /** The first loaded air reading with pressure on a side other than the front and back. */
    private @Nullable Reading intake(ServerLevel level) {
        Direction front = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        for (Direction d : Direction.values()) {
            if (d == front || d == front.getOpposite()) continue;
            BlockPos p = worldPosition.relative(d);
            if (!level.isLoaded(p)) continue;
            Reading r = Environment.read(level, p);
            if (r.medium() == Reading.Medium.AIR && r.pressureAtm() > 0) return r;
        }
        return null;
    }

    /** The drawn air's gas, with its oxygen share from the intake's own partials. */
    private static GasMix.Gas airOf(Reading r) {
        return new GasMix.Gas(r.pressureKpa() > 0 ? r.oxygenKpa() / r.pressureKpa() : 0.2095, 0.0);
    }

    /** The rating of a vessel, held to what the machine's outlet can give. */
    private double rated(ItemStack stack) {
        return Math.min(GasItems.ratedAtm(stack), tier.outletAtm());
    }

    /** Moves a vessel from an input drawer to its output drawer, if that is empty. */
    private boolean passOn(int in, int out) {
        // The input is left where it is when the output drawer is taken; the caller then reports
        // FULL.
        if (!slots.stack(out).isEmpty()) return false;
        slots.setStack(out, slots.stack(in).copy());
        slots.setStack(in, ItemStack.EMPTY);
        return true;
    }

    /** One compressor step; returns its cost in joules, or -1 when there is nothing to do. */
    private double compress(@Nullable Reading intake, boolean apply) {
        ItemStack stack = slots.stack(TANK_IN);
        BreathingGas gas = GasItems.gas(stack);
        if (gas == null) {
            status = Status.IDLE;
            return -1.0;
        }
        double rated = rated(stack);
        // The 1e-6 margin lets a vessel whose pressure rounds to just under its rating count as
        // full.
        if (gas.pressureAtm() >= rated - 1e-6) {
            // Full, or overshot: out it goes.
            if (!passOn(TANK_IN, TANK_OUT)) status = Status.FULL;
            else status = Status.IDLE;
            return -1.0;
        }
        if (intake == null) {
            status = Status.INTAKE_BLOCKED;
            return -1.0;
        }
        // A stack of n vessels is filled as one volume n times as large. An empty stack still
        // counts as one, which keeps the division below from being by zero.
        int n = Math.max(1, stack.getCount());
        double volume = gas.volumeL() * n;
        double p = gas.pressureAtm(), p0 = intake.pressureAtm();
        // One tick of flow at most, and never past the rating.
        double cap = Math.min(rated, p + tier.flowLps() / 20.0 / volume);
        double reach = GasWork.fillReach(volume, p, cap, p0,
                tier.joulesPerTick(), tier.efficiency());
        double cost = GasWork.gameJ(GasWork.fillRealJ(volume, p, reach, p0), tier.efficiency());
        if (apply) {
            // The pressure rise times one vessel's volume gives litres per vessel, which is what
            // fill takes; madeL counts the whole stack, so it is multiplied by n.
            double added = (reach - p) * gas.volumeL();
            GasMix.Gas air = airOf(intake);
            BreathingGas next = gas.fill(added, air.oxygen(), air.helium(), tier.outletAtm());
            // Clamping to the rating stops a rounding overshoot from leaving a vessel just below
            // full, where it would cost one more tick.
            if (reach >= rated - 1e-6) next = next.withPressure(rated);
            ItemStack filled = stack.copy();
            GasItems.set(filled, next);
            slots.setStack(TANK_IN, filled);
            madeL += added * n;
            if (next.pressureAtm() >= rated - 1e-6) {
                passOn(TANK_IN, TANK_OUT);
            }
        }
        return cost;
    }

    /** An outlet pair: gas in its top drawer, gas out its bottom. */
    private record Outlet(int in, int out, GasMix.Gas gas) {}

    private static final Outlet OXYGEN = new Outlet(O2_IN, O2_OUT, GasMix.Gas.OXYGEN);
    private static final Outlet NITROGEN = new Outlet(N2_IN, N2_OUT, GasMix.Gas.NITROGEN);
    private static final Outlet HELIUM = new Outlet(HE_IN, HE_OUT, GasMix.Gas.HELIUM);

    /**
     * The gas in an outlet's input vessel if it still has room; a full
     * vessel is passed on and gives {@code null}.
     */
    private @Nullable BreathingGas open(Outlet o) {
        ItemStack stack = slots.stack(o.in());
        BreathingGas g = GasItems.gas(stack);
        if (g == null) return null;
        if (g.pressureAtm() >= rated(stack) - 1e-6) {
            passOn(o.in(), o.out());
            return null;
        }
        return g;
    }

    /**
     * One separator step: the column splits drawn air into oxygen and
     * nitrogen by the intake's oxygen share, and the helium line extracts
     * helium. When both run, each gets half the tick's budget.
     */
    private double separate(@Nullable Reading intake, boolean apply) {
        BreathingGas o2 = open(OXYGEN);
        BreathingGas n2 = open(NITROGEN);
        BreathingGas he = open(HELIUM);
        if (o2 == null && n2 == null && he == null) {
            // A vessel still in an input drawer here is full and its output drawer is taken.
            boolean waiting = !slots.stack(O2_IN).isEmpty()
                    || !slots.stack(N2_IN).isEmpty()
                    || !slots.stack(HE_IN).isEmpty();
            status = waiting ? Status.FULL : Status.IDLE;
            return -1.0;
        }
        if (intake == null) {
            status = Status.INTAKE_BLOCKED;
            return -1.0;
        }
        double p0 = intake.pressureAtm();
        // x is the intake's oxygen share of pressure, so a column moving A litres puts A·x into
        // the oxygen vessel and A·(1−x) into the nitrogen one: 100 L at 0.21 gives 21 L and 79 L.
        double x = airOf(intake).oxygen();
        boolean column = o2 != null || n2 != null;
        // The column and the helium line each spend against half the budget and are priced on
        // their own, so their costs together never go past the full budget.
        double budget = tier.joulesPerTick() / ((column && he != null) ? 2 : 1);
        double cost = 0.0;
        if (column) {
            // The flow, and the vessels' room: each vessel takes only its own
            // share of the air, so the first to fill limits the column.
            double room = Double.MAX_VALUE;
            if (o2 != null) room = Math.min(room, roomL(OXYGEN) / x);
            if (n2 != null) room = Math.min(room, roomL(NITROGEN) / (1.0 - x));
            double maxAir = Math.min(tier.flowLps() / 20.0, room);
            DoubleUnaryOperator price = air -> columnCost(air, x, p0);
            double air = spend(price, maxAir, budget);
            cost += price.applyAsDouble(air);
            if (apply && air > 0) {
                if (o2 != null) put(OXYGEN, air * x);
                if (n2 != null) put(NITROGEN, air * (1.0 - x));
                madeL += air;
            }
        }
        if (he != null) {
            BreathingGas vessel = he;
            double maxHe = Math.min(tier.flowLps() / 20.0, roomL(HELIUM));
            // The helium price is extraction plus compression into the helium vessel. It is
            // captured in the lambda so that spend can test any litre amount.
            DoubleUnaryOperator price = litres -> GasWork.gameJ(GasWork.extractRealJPerL(
                    5.24e-06) * litres,
                    tier.heliumEff()) + GasWork.gameJ(GasWork.fillRealJ(
                    vessel.volumeL() * count(HE_IN), vessel.pressureAtm(),
                    vessel.pressureAtm() + litres / (vessel.volumeL() * count(HE_IN)), p0),
                    tier.efficiency());
            double litres = spend(price, maxHe, budget);
            cost += price.applyAsDouble(litres);
            if (apply && litres > 0) {
                put(HELIUM, litres);
                madeL += litres;
            }
        }
        return cost;
    }

    private int count(int slot) {
        return Math.max(1, slots.stack(slot).getCount());
    }

    /** What an outlet's vessel will take before it is full, in litres. */
    private double roomL(Outlet o) {
        ItemStack stack = slots.stack(o.in());
        BreathingGas g = GasItems.gas(stack);
        if (g == null) return 0.0;
        // Room is pressure headroom times total volume: 2 atm of headroom on two 10 L vessels is
        // 40 L. A vessel already over its rating gives 0, never a negative.
        return Math.max(0.0, rated(stack) - g.pressureAtm()) * g.volumeL() * count(o.in());
    }

    /** What a column moving {@code air} litres costs, for the budget bisection. */
    private double columnCost(double air, double x, double p0) {
        double cost = GasWork.gameJ(GasWork.splitAirRealJPerL(x) * air, tier.columnEff());
        cost += fillCost(OXYGEN, air * x, p0);
        cost += fillCost(NITROGEN, air * (1.0 - x), p0);
        return cost;
    }

    /** What adding {@code litres} to an outlet's vessel costs. */
    private double fillCost(Outlet o, double litres, double p0) {
        ItemStack stack = slots.stack(o.in());
        BreathingGas g = GasItems.gas(stack);
        // A missing or full vessel, or no litres, costs nothing, so the column cost only counts
        // the outlets that are open.
        if (g == null || litres <= 0 || g.pressureAtm() >= rated(stack) - 1e-6) return 0.0;
        double v = g.volumeL() * count(o.in());
        return GasWork.gameJ(GasWork.fillRealJ(v, g.pressureAtm(),
                g.pressureAtm() + litres / v, p0), tier.efficiency());
    }

    /** Adds {@code litres} to an outlet's vessel, and moves it on when full. */
    private void put(Outlet o, double litres) {
        ItemStack stack = slots.stack(o.in());
        BreathingGas g = GasItems.gas(stack);
        if (g == null) return;
        double rated = rated(stack);
        // The litres are split across the stack, because fill works on one vessel.
        BreathingGas next = g.fill(litres / count(o.in()), o.gas().oxygen(), o.gas().helium(), tier.outletAtm());
        if (next.pressureAtm() >= rated - 1e-6) next = next.withPressure(rated);
        ItemStack filled = stack.copy();
        GasItems.set(filled, next);
        slots.setStack(o.in(), filled);
        if (next.pressureAtm() >= rated - 1e-6) passOn(o.in(), o.out());
    }

    /**
     * The largest amount up to {@code max} whose price still fits the
     * budget, found by bisection on a monotone price curve (at most 50
     * halvings).
     */
    static double spend(DoubleUnaryOperator price, double max, double budget) {
        if (max <= 0) return 0.0;
        if (price.applyAsDouble(max) <= budget) return max;
        double lo = 0.0, hi = max;
        // The loop stops after 50 halvings or once the interval is below a billionth of max,
        // whichever comes first.
        for (int i = 0; i < 50 && hi - lo > max * 1e-9; i++) {
            double mid = (lo + hi) / 2;
            if (price.applyAsDouble(mid) <= budget) lo = mid;
            else hi = mid;
        }
        return lo;
    }

    /** One tick of blending: fill the vessel towards the mix, then top it to pressure. */
    private double blend(@Nullable Reading intake, boolean apply) {
        ItemStack stack = slots.stack(BLEND_IN);
        BreathingGas vessel = GasItems.gas(stack);
        // step is reset on every tick, so it only shows what is being added on the tick that added
        // it.
        step = 0;
        if (vessel == null) {
            this.status = Status.IDLE;
            why = "";
            return -1.0;
        }
        double target = target();
        BreathingGas o2Gas = supply(SUPPLY_O2);
        BreathingGas heGas = supply(SUPPLY_HE);
        GasMix.Gas o2 = o2Gas == null ? null : GasMix.Gas.of(o2Gas);
        GasMix.Gas he = heGas == null ? null : GasMix.Gas.of(heGas);
        GasMix.Gas air = intake == null ? null : airOf(intake);
        // With the intake blocked, the plan still works with standard air, so a supply-only plan
        // can go ahead; air is actually drawn only when the intake reads.
        GasMix.Gas airOrNone = air == null ? GasMix.Gas.AIR : air;
        GasMix.Plan plan = GasMix.plan(vessel, mix, target, he, o2, airOrNone);
        // A vessel holding air that cannot reach the mix may be bled down to the pressure
        // keepForMix reports, and the plan is then worked out again. A result below 0 means no
        // venting helps, and nothing is vented.
        if (!plan.reachable() && GasMix.Gas.of(vessel).isAir()) {
            double keep = GasMix.keepForMix(vessel, mix, target, he, o2, airOrNone);
            if (keep >= 0 && keep < vessel.pressureAtm()) {
                vessel = vessel.withPressure(keep);
                ItemStack vented = stack.copy();
                GasItems.set(vented, vessel);
                slots.setStack(BLEND_IN, vented);
                stack = vented;
                plan = GasMix.plan(vessel, mix, target, he, o2, airOrNone);
            }
        }
        if (!plan.reachable()) {
            this.why = plan.why();
            // Any other reason from the plan is reported as TOO_RICH.
            this.status = switch (plan.why()) {
                case "needs_helium" -> Status.NEEDS_HELIUM;
                case "needs_oxygen" -> Status.NEEDS_OXYGEN;
                default -> Status.TOO_RICH;
            };
            return -1.0;
        }
        this.why = "";
        // Checking done before the fill order means a finished vessel is moved on even when
        // supplies or intake are missing.
        if (plan.done()) {
            if (!passOn(BLEND_IN, BLEND_OUT)) this.status = Status.FULL;
            else this.status = Status.IDLE;
            return -1.0;
        }
        int n = Math.max(1, stack.getCount());
        double v = vessel.volumeL() * n;
        double p = vessel.pressureAtm();
        double flow = tier.flowLps() / 20.0;
        double budget = tier.joulesPerTick();
        // Helium first, then oxygen, then air from the intake.
        if (plan.helium() >= 0.5 && heGas != null) {
            return fromSupply(SUPPLY_HE, heGas, he, plan.helium(), vessel, v, n, flow, budget, apply, 1);
        }
        if (plan.oxygen() >= 0.5 && o2Gas != null) {
            return fromSupply(SUPPLY_O2, o2Gas, o2, plan.oxygen(), vessel, v, n, flow, budget, apply, 2);
        }
        if (air == null) {
            this.status = Status.INTAKE_BLOCKED;
            return -1.0;
        }
        step = 3;
        double p0 = intake.pressureAtm();
        // The plan's air is per vessel, so it is scaled by the stack count.
        double want = plan.air() * n;
        DoubleUnaryOperator price = litres -> GasWork.gameJ(GasWork.fillRealJ(
                v, p, p + litres / v, p0), tier.efficiency());
        double litres = spend(price, Math.min(flow, want), budget);
        if (apply && litres > 0) {
            BreathingGas next = vessel.fill(litres / n, air.oxygen(), air.helium(), tier.outletAtm());
            ItemStack filled = stack.copy();
            GasItems.set(filled, next);
            slots.setStack(BLEND_IN, filled);
            madeL += litres;
        }
        return price.applyAsDouble(litres);
    }

    /** A supply bottle's gas, if it is above the supply floor. */
    private @Nullable BreathingGas supply(int slot) {
        BreathingGas g = GasItems.gas(slots.stack(slot));
        return g != null && g.pressureAtm() > SUPPLY_FLOOR_ATM ? g : null;
    }

    /**
     * Pours gas from a supply bottle into the vessel: as much as the flow,
     * the plan, the bottle and the budget allow, priced as a transfer
     * between the two.
     */
    private double fromSupply(int slot, BreathingGas source, GasMix.Gas gas, double wanted,
                              BreathingGas vessel, double v, int n, double flow, double budget,
                              boolean apply, int which) {
        step = which;
        ItemStack supplyStack = slots.stack(slot);
        int sn = Math.max(1, supplyStack.getCount());
        double sv = source.volumeL() * sn;
        double sp = source.pressureAtm();
        // What the bottle holds above the supply floor.
        double available = Math.max(0.0, (sp - SUPPLY_FLOOR_ATM) * sv);
        double max = Math.min(Math.min(flow, wanted * n), available);
        DoubleUnaryOperator price = litres -> GasWork.gameJ(GasWork.transferRealJ(
                litres, sv, sp, v, vessel.pressureAtm()), tier.efficiency());
        double litres = spend(price, max, budget);
        if (apply && litres > 0) {
            ItemStack filled = slots.stack(BLEND_IN).copy();
            GasItems.set(filled, vessel.fill(litres / n, gas.oxygen(), gas.helium(), tier.outletAtm()));
            slots.setStack(BLEND_IN, filled);
            ItemStack drawn = supplyStack.copy();
            // The drawn litres are split across the supply stack, just as the filled litres are
            // split across the vessel stack.
            GasItems.set(drawn, GasMix.take(source, litres / sn));
            slots.setStack(slot, drawn);
            madeL += litres;
        }
        return price.applyAsDouble(litres);
    }

    /** The pressure it is measured by, for {@link #progress}. */
    public double watched() {
        return switch (machine) {
            case COMPRESSOR -> pressure(TANK_IN);
            case AIR_SEPARATOR -> Math.max(pressure(O2_IN), Math.max(pressure(N2_IN), pressure(HE_IN)));
            case GAS_BLENDER -> pressure(BLEND_IN);
        };
    }

    /** What it is filling towards, in atm. */
    public double target() {
        // For the air separator slot 0 is watched, which is the oxygen input.
        ItemStack stack = slots.stack(machine == GasMachine.GAS_BLENDER
                ? BLEND_IN : machine == GasMachine.COMPRESSOR ? TANK_IN : 0);
        double rated = stack.isEmpty() ? tier.outletAtm() : rated(stack);
        // A mix pressure of 0 means "the vessel's rating", not "nothing": the
        // limit can only ever be the smaller of the two.
        if (machine == GasMachine.GAS_BLENDER && mixAtm > 0) return Math.min(mixAtm, rated);
        return rated;
    }

    private double pressure(int slot) {
        BreathingGas g = GasItems.gas(slots.stack(slot));
        return g == null ? 0.0 : g.pressureAtm();
    }

    /** The gauge, fraction full. */
    public double progress() {
        double t = target();
        // A target of 0 or less would divide by zero, so the gauge reads empty.
        return t <= 0 ? 0.0 : Math.clamp(watched() / t, 0.0, 1.0);
    }

    /** The item handler for a side: all slots with no side, none at the back, otherwise by port mode. */
    public @Nullable ResourceHandler<ItemResource> items(@Nullable Direction side) {
        if (side == null) return slots;
        Direction front = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        // Items are never offered at the back; that side exposes only the power terminal.
        if (side == front.getOpposite()) return null; // The back is the power side.
        return slots.sided(ports.mode(side, front));
    }

    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        return side != null && side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite() ? power : null;
    }

    private void portsChanged() {
        setChanged();
        if (level != null) level.invalidateCapabilities(worldPosition);
    }

    @Override
    public DeviceInfo info() {
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, machine.id(), label);
    }

    @Override
    public String rename(String name) {
        if (level instanceof ServerLevel server) {
            String set = NetworkNames.set(server, worldPosition, name);
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the machine is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        List<OpSpec> ops = new ArrayList<>(List.of(
                OpSpec.of("status", "What it is doing: status, tier, watts, efficiency, the vessels in its slots and their gas."),
                OpSpec.of("enable", "Turns it on (true) or off (false). Vessels stay where they are.", "on")));
        if (machine == GasMachine.GAS_BLENDER) {
            ops.add(OpSpec.of("mix", "Sets the mix: a preset name (ean32, tx18_45, hx10_90...) or oxygen and helium shares (0.32, 0), and the pressure to fill to in atm (0: the vessel's rating).", "mix", "helium_or_atm", "atm"));
            ops.add(OpSpec.of("presets", "The named mixes: [{id, name, oxygen, helium, max_depth_m, min_depth_m}]."));
            ops.add(OpSpec.of("vent", "Lets all the gas out of the vessel being filled (it is lost)."));
        }
        return ops;
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> statusMap();
            case "enable" -> {
                if (args.isEmpty() || !(args.getFirst() instanceof Boolean on)) {
                    throw new DeviceException("enable needs true or false");
                }
                enabled = on;
                setChanged();
                yield enabled;
            }
            case "mix" -> {
                if (machine != GasMachine.GAS_BLENDER) throw new DeviceException("only the gas blender takes a mix");
                setMixFrom(args);
                yield statusMap();
            }
            case "presets" -> {
                List<Object> out = new ArrayList<>();
                for (GasMix.Preset p : GasMix.PRESETS) {
                    Map<String, Object> m = new java.util.LinkedHashMap<>();
                    m.put("id", p.id());
                    m.put("name", p.label());
                    m.put("oxygen", p.gas().oxygen());
                    m.put("helium", p.gas().helium());
                    m.put("max_depth_m", GasMix.maxDepthM(p.gas()));
                    m.put("min_depth_m", GasMix.minDepthM(p.gas()));
                    out.add(m);
                }
                yield out;
            }
            case "vent" -> {
                if (machine != GasMachine.GAS_BLENDER) throw new DeviceException("only the gas blender vents a vessel");
                ItemStack stack = slots.stack(BLEND_IN);
                BreathingGas g = GasItems.gas(stack);
                if (g == null) throw new DeviceException("there is no vessel in the blender");
                ItemStack vented = stack.copy();
                // Venting sets the pressure to 0 but leaves the vessel in place.
                GasItems.set(vented, g.withPressure(0));
                slots.setStack(BLEND_IN, vented);
                yield statusMap();
            }
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the " + machine.id().replace('_', ' ')
                    + " has no operation '" + op + "'");
        };
    }

    /** {@code mix(preset, atm)} or {@code mix(o2, he, atm)}. */
    private void setMixFrom(List<Object> args) {
        if (args.isEmpty()) throw new DeviceException("mix needs a preset (like ean32) or an oxygen share (like 0.32)");
        Object first = args.getFirst();
        // A number is never looked up as a preset name; anything else that names a preset is used
        // as one, and otherwise it is read as an oxygen share.
        if (!(first instanceof Number) && GasMix.preset(String.valueOf(first)) instanceof GasMix.Preset p) {
            double atm = args.size() > 1 ? HullControllerBlockEntity.number(args.get(1), "the pressure") : 0.0;
            setMix(p.gas(), checkAtm(atm));
            return;
        }
        double o = HullControllerBlockEntity.number(first, "the oxygen share");
        double h = args.size() > 1 ? HullControllerBlockEntity.number(args.get(1), "the helium share") : 0.0;
        // Shares above 1 are read as percentages, so 32 becomes 0.32. Oxygen must be above 0, and
        // a small tolerance allows for rounding in the sum.
        if (o > 1) o /= 100;
        if (h > 1) h /= 100;
        if (o <= 0 || o > 1 || h < 0 || o + h > 1 + 1e-9) {
            throw new DeviceException("the shares must be between 0 and 1 and add up to at most 1");
        }
        double atm = args.size() > 2 ? HullControllerBlockEntity.number(args.get(2), "the pressure") : 0.0;
        setMix(new GasMix.Gas(o, h), checkAtm(atm));
    }

    private double checkAtm(double atm) {
        if (atm < 0 || atm > tier.outletAtm()) {
            throw new DeviceException("the blender fills to at most " + (int) tier.outletAtm() + " atm (0: the vessel's rating)");
        }
        return atm;
    }

    private Map<String, Object> statusMap() {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("status", status.key());
        m.put("enabled", enabled);
        m.put("machine", machine.id());
        m.put("tier", (double) tier.tier().number());
        m.put("watts", power.powerMilliwatts() / 1_000.0);
        m.put("rated_watts", tier.watts());
        m.put("efficiency", tier.efficiency());
        m.put("outlet_atm", tier.outletAtm());
        m.put("stored_j", power.storedMillijoules() / 1_000.0);
        m.put("spent_j", spentJoules());
        m.put("made_l", madeL);
        m.put("intake_atm", intakeAtm);
        m.put("progress", progress());
        if (machine == GasMachine.GAS_BLENDER) {
            Map<String, Object> mx = new java.util.LinkedHashMap<>();
            mx.put("name", GasMix.name(mix));
            mx.put("oxygen", mix.oxygen());
            mx.put("helium", mix.helium());
            mx.put("atm", mixAtm);
            mx.put("max_depth_m", GasMix.maxDepthM(mix));
            mx.put("min_depth_m", GasMix.minDepthM(mix));
            m.put("mix", mx);
            m.put("why", why);
            m.put("adding", switch (step) {
                case 1 -> "helium";
                case 2 -> "oxygen";
                case 3 -> "air";
                default -> "";
            });
        }
        List<Object> vessels = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            BreathingGas g = GasItems.gas(slots.stack(i));
            if (g != null) {
                Map<String, Object> v = HullControllerBlockEntity.gasMap(g);
                v.put("slot", (double) i);
                v.put("rated_atm", rated(slots.stack(i)));
                vessels.add(v);
            }
        }
        m.put("vessels", vessels);
        return m;
    }

    @Override
    public Component getDisplayName() {
        return PressureContent.family(machine).name();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new GasMachineMenu(id, inv, machine, tier.tier(), slots, data, worldPosition);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null) return;
        for (int i = 0; i < slots.size(); i++) {
            // Copies are dropped, so the slots themselves are not changed here.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), slots.stack(i).copy());
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        slots.serialize(out);
        power.save(out);
        ports.save(out);
        out.putBoolean("enabled", enabled);
        out.putLong("spent_mwt", spentMwTicks);
        out.putDouble("made_l", madeL);
        out.putDouble("mix_o2", mix.oxygen());
        out.putDouble("mix_he", mix.helium());
        out.putDouble("mix_atm", mixAtm);
        DeviceIds.save(out, deviceId);
        rebuild.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Saved slots are copied one by one, so a different slot count still loads.
        MachineSlots saved = new MachineSlots(() -> {});
        saved.deserialize(in);
        // Slots past the saved count are cleared, and saved slots beyond this machine's count are
        // dropped.
        for (int i = 0; i < slots.size(); i++) slots.setStack(i, i < saved.size() ? saved.stack(i).copy() : ItemStack.EMPTY);
        power.load(in);
        ports.load(in);
        enabled = in.getBooleanOr("enabled", true);
        // Negative saved counters are raised to 0.
        spentMwTicks = Math.max(0L, in.getLongOr("spent_mwt", 0L));
        madeL = Math.max(0.0, in.getDoubleOr("made_l", 0.0));
        // Missing keys fall back to the field defaults.
        mix = new GasMix.Gas(in.getDoubleOr("mix_o2", 0.32), in.getDoubleOr("mix_he", 0.0));
        mixAtm = Math.max(0.0, in.getDoubleOr("mix_atm", 0.0));
        deviceId = DeviceIds.load(in, deviceId);
        rebuild.load(in);
    }

    public Tier tierLevel() {
        return tier.tier();
    }
}
