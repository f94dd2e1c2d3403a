package com.melnevex.tech.travel.waterlift;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.logistics.FluidControllerBlockEntity;
import com.melnevex.tech.logistics.FluidTankBlockEntity;
import com.melnevex.tech.logistics.TankGroup;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;
import com.melnevex.tech.steam.SteamTank;
import com.melnevex.tech.steam.WaterPumpBlockEntity;
import com.melnevex.tech.travel.lift.CarHolder;
import com.melnevex.tech.travel.lift.LiftCar;
import com.melnevex.tech.travel.lift.LiftKind;
import com.melnevex.tech.travel.lift.LiftPath;
import com.melnevex.tech.travel.lift.LiftShaft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/**
 * The head of a two-column water-balance lift: the block you click. It hangs
 * the two cars, scans both columns, owns the water tank and drives each run.
 *
 * <p>A run fills the car at the top of its column with enough water to
 * outweigh the other car, lets it fall while the other rises, and then drains
 * the fallen car at the bottom.
 */
public final class BalanceHeadBlockEntity extends BlockEntity implements MenuProvider, CarHolder {

    /** Ticks between surveys of the columns and water sources. */
    static final int SURVEY = 10;
    /** Ticks between progress messages to riders during a run. */
    private static final int TELL = 10;
    /** Cap on the positions visited by the pipe walk in {@link #sources}. */
    private static final int MAX_SOURCES = 128;

    private @Nullable UUID idA, idB;
    private @Nullable BalanceCar carA, carB;
    private @Nullable LiftPath pathA, pathB;

    public enum Status {
        /** One of the two columns has no usable path. */
        NO_SHAFT,
        /** No cars hang on it. */
        NO_CARS,
        /** Only one of the two is present - both are needed to move anything. */
        ONE_CAR,
        /** Both hang, idle until someone asks. */
        READY,
        /** A run was called and the falling car is being watered. */
        FILLING,
        /** Filling got no water from the tank; the riders are told the shortfall. */
        NEEDS_WATER,
        /** The falling car's tank cannot hold the water the run needs. */
        TOO_HEAVY,
        /** Moving. */
        RUNNING,
        /** Stopped by a block or an entity in a column; the blocker is named. */
        BLOCKED,
        /** A car's boarding check failed, so the run was refused. */
        CROWDED,
        /** The run arrived and the fallen car is emptying its water. */
        DRAINING,
        /** The physics gave no usable answer or the move stalled. */
        STALLED;

        /**
         * Lower-case name, used in the status line.
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Where the run is. */
    private enum Phase { IDLE, FILLING, RUNNING, DRAINING }

    private Phase phase = Phase.IDLE;
    private Status status = Status.NO_CARS;

    /** Whether car A is the falling car in the current run; decided at dispatch
     *  and held through the run. */
    private boolean fallingIsA = true;
    /** Distance travelled since the start of the run. */
    private double gone;
    private double speed;
    /** Water the falling car needs for this run. */
    private double need;
    /** Setup flags packed by {@link Reach#bits}. */
    private int setup;
    private int tellIn;
    private boolean resurvey = true;
    private Component blocker = Component.empty();
    private NaturalHead.Verdict verdict = new NaturalHead.Verdict(false, null, 0);

    /** The head's water tank. It is filled through pipes while the natural-head
     *  verdict allows it, and it waters the falling car. */
    private final SteamTank tank;

    /** Energy accounting per trip and over the lifetime. */
    private final BalanceLedger ledger = new BalanceLedger();

    /** Values synced to the menu: status, tier, car flags, positions in tenths,
     *  speed, water and masses, the tank, the need, the natural-head verdict,
     *  energies, trip count, setup bits, the ground Y and the column lengths. */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .add(() -> tier().tier().number())
            .flag(() -> carA != null)
            .flag(() -> carB != null)
            .add(() -> tenths(offset()))
            .add(() -> tenths(run()))
            .clamped(() -> Math.round(speed * 100))
            .flag(() -> fallingIsA)
            .clamped(() -> carA == null ? 0 : Math.round(carA.water()))
            .clamped(() -> carB == null ? 0 : Math.round(carB.water()))
            .clamped(() -> carA == null ? 0 : Math.round(carA.sideKg()))
            .clamped(() -> carB == null ? 0 : Math.round(carB.sideKg()))
            .add(() -> tank().amount())
            .add(() -> tank().capacity())
            .clamped(() -> Math.round(need))
            .flag(() -> verdict.natural())
            .add(() -> verdict.low() == null
                    ? 0 : verdict.low().pos().getY())
            .add(() -> verdict.low() == null
                    ? 0 : verdict.low().kind().ordinal() + 1)
            .add(() -> verdict.sources())
            .clamped(() -> tripEnergy(ledger.waterJ()))
            .clamped(() -> tripEnergy(ledger.raisedJ()))
            .clamped(() -> tripEnergy(ledger.frictionJ()))
            .clamped(() -> tripEnergy(ledger.brakeJ()))
            .clamped(() -> lifetimeEnergy(ledger.totalWaterJ()))
            .clamped(() -> lifetimeEnergy(ledger.totalRaisedJ()))
            .add(() -> ledger.trips())
            .add(() -> setup)
            .add(() -> worldPosition.getY() - 1)
            .add(() -> pathA == null ? 0 : tenths(pathA.length()))
            .add(() -> pathB == null ? 0 : tenths(pathB.length()))
            .add(() -> physical() ? 1 : 0);

    public BalanceHeadBlockEntity(BlockPos pos, BlockState state) {
        super(BalanceContent.HEAD_ENTITY.get(), pos, state);
        // The tank accepts water only. Its size comes from the tier of the block state at
        // construction.
        this.tank = new SteamTank(tierOf(state).tankL(),
                f -> f.isSame(Fluids.WATER), true, false, this::setChanged);
        this.intake = new Intake(tank);
    }

    /**
     * Any block other than a balance head reads as tier T2.
     */
    private static BalanceTier tierOf(BlockState state) {
        return BalanceTier.of(state.getBlock() instanceof BalanceHeadBlock h ? h.tier() : Tier.T2);
    }

    /**
     * Packs a length into a signed 16-bit range for the menu, in tenths. For example, 12.34
     * becomes 123. Anything beyond ±3276.7 is pinned to the limit.
     */
    private static int tenths(double v) {
        return Math.clamp(Math.round(v * 10), -32768, 32767);
    }

    // ---- Readings for the GUI, packet and checks. ----

    public BalanceTier tier() {
        return tierOf(getBlockState());
    }

    public SteamTank tank() {
        return tank;
    }

    public Status status() {
        return status;
    }

    public BalanceLedger ledger() {
        return ledger;
    }

    public NaturalHead.Verdict verdict() {
        return verdict;
    }

    public @Nullable BalanceCar carA() {
        return carA;
    }

    public @Nullable BalanceCar carB() {
        return carB;
    }

    public double speed() {
        return speed;
    }

    /** The second column, one step out from the head along its facing. */
    public BlockPos columnB() {
        return worldPosition.relative(getBlockState().getValue(BalanceHeadBlock.FACING));
    }

    /** The usable run: the shorter of the two column paths. */
    public double run() {
        // With either path missing the run is 0, which keeps every caller from starting a move.
        return pathA != null && pathB != null ? Math.min(pathA.length(), pathB.length()) : 0;
    }

    /** How far car A is below the top of its column, clamped to the run. */
    public double offset() {
        // Clamped so that a car slightly past either end still reads within 0..run.
        return carA != null && pathA != null ? Math.clamp(pathA.top() - carA.getY(), 0, run()) : 0;
    }

    /** The Y the natural water has to reach: one below the head. */
    public int needY() {
        return worldPosition.getY() - 1;
    }

    /** Pipe access to the tank; inserts are only accepted while the
     *  natural-head verdict holds. */
    private final class Intake extends DelegatingResourceHandler<FluidResource> {

        Intake(SteamTank inner) {
            super(inner);
        }

        @Override
        public int insert(int index, FluidResource resource, int amount,
                          net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
            // While the verdict does not hold, pipes insert nothing, and the call reports 0
            // accepted.
            return verdict.natural() ? super.insert(index, resource, amount, transaction) : 0;
        }

        @Override
        public int insert(FluidResource resource, int amount,
                          net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
            return verdict.natural() ? super.insert(resource, amount, transaction) : 0;
        }
    }

    public net.neoforged.neoforge.transfer.ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        return intake;
    }

    /** Built once so the same handler is handed out every time. */
    private final Intake intake;

    /** Force a fresh survey at the next tick. */
    public void resurvey() {
        resurvey = true;
    }

    // ---- Hanging cars ----

    /** Null on success, the refusal message on failure. */
    public @Nullable Component hang(ServerLevel level, LiftKind kind) {
        if (kind != LiftKind.BALANCE) {
            return Component.translatable("message.melnevex_tech.balance.wrong_car");
        }
        findCars(level);
        // Both cars already hanging means there is nothing to add. The lookup first refreshes
        // stale references, so a removed car frees its slot.
        if (carA != null && carB != null) {
            return Component.translatable("message.melnevex_tech.lift.has_car");
        }
        scan(level);
        if (pathA == null || pathB == null) {
            return Component.translatable("message.melnevex_tech.balance.no_room",
                    (int) Math.ceil(LiftKind.BALANCE.height()));
        }
        // The new car is placed to match the position of the one already hanging.
        double run = run();
        BalanceTier tier = tier();
        if (carA == null) {
            // The cars move in opposite directions. B's height above the bottom of its run
            // therefore equals A's depth below its top. For example, with run 10, B's top at 70
            // and B at Y 63: 63 - 60 = 3, so A hangs 3 below its top. With no B, A starts at the
            // top.
            double implied = carB == null ? 0
                    : Math.clamp(carB.getY() - (pathB.top() - run), 0, run);
            carA = (BalanceCar) LiftCar.hang(level, kind, worldPosition, worldPosition,
                    pathA.top() - implied);
            idA = carA.getUUID();
            carA.setTank(tier.tankL());
        } else {
            double implied = offset();
            // This mirrors the A case. With offset 3, run 10 and B's top at 70, B is hung at 70 -
            // 10 + 3 = 63.
            carB = (BalanceCar) LiftCar.hang(level, kind, worldPosition, columnB(),
                    pathB.top() - run + implied);
            idB = carB.getUUID();
            carB.setTank(tier.tankL());
        }
        phase = Phase.IDLE;
        speed = 0;
        resurvey = true;
        setChanged();
        return null;
    }

    /** Forgets a removed car and stops any run. */
    @Override
    public void carGone(LiftCar car) {
        // A car that belongs to neither slot is ignored and leaves the run untouched.
        if (car.getUUID().equals(idA)) {
            idA = null;
            carA = null;
        } else if (car.getUUID().equals(idB)) {
            idB = null;
            carB = null;
        } else {
            return;
        }
        phase = Phase.IDLE;
        speed = 0;
        setChanged();
    }

    private void findCars(ServerLevel level) {
        carA = find(level, carA, idA);
        carB = find(level, carB, idB);
    }

    /** The cached car while it is still valid, otherwise a lookup by UUID. */
    private static @Nullable BalanceCar find(ServerLevel level, @Nullable BalanceCar cached,
                                             @Nullable UUID id) {
        // A cached car is kept only if it is still alive and its UUID matches the saved id.
        // Otherwise it is looked up again.
        if (cached != null && !cached.isRemoved() && cached.getUUID().equals(id)) {
            return cached;
        }
        return id != null && level.getEntity(id) instanceof BalanceCar c ? c : null;
    }

    private void scan(ServerLevel level) {
        BalanceTier tier = tier();
        LiftKind kind = LiftKind.BALANCE;
        pathA = LiftPath.scan(new LiftShaft(level, worldPosition, 0),
                worldPosition.getY(), kind.height(), kind.floor(), tier.rope());
        pathB = LiftPath.scan(new LiftShaft(level, columnB(), 0),
                worldPosition.getY(), kind.height(), kind.floor(), tier.rope());
    }

    // ---- The call ----

    /** Starts filling for a run when both cars and both paths are there.
     *  Returns whether filling began. */
    public boolean send() {
        if (!(level instanceof ServerLevel level)) {
            return false;
        }
        findCars(level);
        if (phase != Phase.IDLE || carA == null || carB == null || pathA == null || pathB == null) {
            return false;
        }
        double run = run();
        double offset = offset();
        // A run shorter than 0.02 is treated as no run at all. This also covers a missing path,
        // since run() returns 0 then.
        if (run < 0.02) {
            return false;
        }
        // At either end the falling car is fixed; in between the heavier side falls.
        if (offset <= 0.02) {
            fallingIsA = true;
        } else if (offset >= run - 0.02) {
            fallingIsA = false;
        } else {
            // Without planet data the masses alone decide. With planet data, each weight uses the
            // field at that car's own Y. Ties go to A.
            fallingIsA = physical() ? weight(carA) >= weight(carB) : carA.sideKg() >= carB.sideKg();
        }
        // gone is the distance the falling car is already below its top. With run 10 and offset 3,
        // it is 3 if A falls and 7 if B falls.
        gone = fallingIsA ? offset : run - offset;

        BalanceCar falling = fallingIsA ? carA : carB;
        BalanceCar rising = fallingIsA ? carB : carA;
        need = waterNeeded(falling, rising);
        // NaN or infinity from the physics means no amount of water balances the cars. The call is
        // refused, not started.
        if (Double.isFinite(need) == false) {
            status = Status.STALLED;
            return false;
        }
        // Refused before any water moves, so a run that can never start does not drain the head
        // tank.
        if (need > falling.tankL()) {
            status = Status.TOO_HEAVY;
            tellBoth(Component.translatable("message.melnevex_tech.balance.too_heavy",
                    (long) Math.round(need), falling.tankL()));
            return false;
        }
        if (!carA.boardStanding() || !carB.boardStanding()) {
            status = Status.CROWDED;
            tellBoth(Component.translatable("message.melnevex_tech.lift.crowded"));
            return false;
        }
        phase = Phase.FILLING;
        status = Status.FILLING;
        setChanged();
        return true;
    }

    // ---- Physics ----

    /** Whether the level has planet data, so the full physics applies. */
    private boolean physical() {
        return level != null && PlanetFacts.surfaceOf(level) != null;
    }

    /** Trip energy in game units when physical, otherwise a flat scale. */
    private long tripEnergy(double siJ) {
        // Without planet data the values are plain scaled numbers: trip energy divided by 100 and
        // lifetime energy by 1000, so both fit the clamped menu slots.
        return Math.round(physical()
                ? com.melnevex.core.energy.EnergyScale.game(siJ) : siJ / 100.0);
    }

    private long lifetimeEnergy(double siJ) {
        return Math.round(physical()
                ? com.melnevex.core.energy.EnergyScale.game(siJ) : siJ / 1000.0);
    }

    /** The car's weight in the local field. */
    private double weight(BalanceCar car) {
        return car.sideKg() * PlanetFacts.verticalForcePerKg(level, car.getY());
    }

    private double waterNeeded(BalanceCar falling, BalanceCar rising) {
        return physical()
                ? BalancePhysics.waterNeeded(falling.dryKg(), rising.sideKg(),
                PlanetFacts.verticalForcePerKg(level, falling.getY()),
                PlanetFacts.verticalForcePerKg(level, rising.getY()))
                : BalancePhysics.waterNeeded(falling.dryKg(), rising.sideKg());
    }

    private void tellBoth(Component message) {
        if (carA != null) carA.tellRiders(message);
        if (carB != null) carB.tellRiders(message);
    }

    // ---- Ticking ----

    public void serverTick(ServerLevel level) {
        // Surveys are staggered by position, so heads spread over the SURVEY ticks rather than all
        // scanning on the same tick. floorMod keeps the phase in 0..SURVEY-1 even for negative
        // packed positions. A pending resurvey request skips the wait.
        if (resurvey || level.getGameTime() % SURVEY == Math.floorMod(worldPosition.asLong(), SURVEY)) {
            survey(level);
        }
        findCars(level);
        if (carA == null || carB == null) {
            status = carA == null && carB == null ? Status.NO_CARS : Status.ONE_CAR;
            phase = Phase.IDLE;
            speed = 0;
            // Hold a lone car still.
            if (carA != null) carA.moved(carA.getY(), 0, 0, 0, Double.NaN);
            if (carB != null) carB.moved(carB.getY(), 0, 0, 0, Double.NaN);
            return;
        }
        if (pathA == null || pathB == null) {
            status = Status.NO_SHAFT;
            return;
        }

        // A tap from either car only starts a run while idle.
        int taps = carA.takeTap() | carB.takeTap();
        if (taps != 0 && phase == Phase.IDLE) {
            send();
        }

        switch (phase) {
            case IDLE -> {
                hold();
                // Statuses belonging to a run or to a missing car or path fall back to READY.
                // Refusals such as BLOCKED, STALLED or CROWDED stay visible until the next call.
                if (status == Status.FILLING || status == Status.RUNNING || status == Status.DRAINING
                        || status == Status.NO_CARS || status == Status.ONE_CAR || status == Status.NO_SHAFT) {
                    status = Status.READY;
                }
            }
            case FILLING -> fill();
            case RUNNING -> run(level);
            case DRAINING -> drain();
        }
    }

    private void hold() {
        speed = 0;
        carA.moved(carA.getY(), 0, 0, 0, Double.NaN);
        carB.moved(carB.getY(), 0, 0, 0, Double.NaN);
    }

    /** Waters the falling car from the tank until it holds what the run needs,
     *  then starts the run. */
    private void fill() {
        hold();
        BalanceCar falling = fallingIsA ? carA : carB;
        if (physical()) {
            // The need is recomputed each tick rather than trusted from the call.
            need = waterNeeded(falling, fallingIsA ? carB : carA);
            if (Double.isFinite(need) == false) {
                phase = Phase.IDLE;
                status = Status.STALLED;
                setChanged();
                return;
            }
            if (need > falling.tankL()) {
                phase = Phase.IDLE;
                status = Status.TOO_HEAVY;
                setChanged();
                return;
            }
        }
        double added = need - falling.water();
        // A tiny tolerance, so rounding in the stored water does not leave the fill one tick short
        // forever.
        if (added <= 1e-6) {
            ledger.startTrip();
            phase = Phase.RUNNING;
            status = Status.RUNNING;
            speed = 0;
            return;
        }
        // One tick's worth of the fill rate at most, and no more than the tank holds.
        int mb = (int) Math.ceil(Math.min(added, tier().fillMbps() / 20.0));
        // Never asks for more than the tank holds. An empty tank yields 0 and the NEEDS_WATER
        // status.
        int taken = tank.take(Math.min(mb, tank.amount()));
        falling.setWater(falling.water() + taken);
        status = taken == 0 ? Status.NEEDS_WATER : Status.FILLING;
        // The shortfall message repeats at most every SURVEY*4 = 40 ticks, not every tick.
        if (taken == 0 && --tellIn <= 0) {
            tellIn = SURVEY * 4;
            tellBoth(Component.translatable("message.melnevex_tech.balance.needs_water",
                    (long) Math.round(added)));
        }
    }

    private void run(ServerLevel level) {
        BalanceCar fall = fallingIsA ? carA : carB;
        BalanceCar rise = fallingIsA ? carB : carA;
        double run = run();
        BalanceTier tier = tier();
        boolean physical = physical();
        double before = speed;
        double fallY = fall.getY();
        double riseY = rise.getY();
        BalancePhysics.Move m = physical
                ? BalancePhysics.step(speed, gone, run, fall.sideKg(), rise.sideKg(), tier.speed(),
                        new BalancePhysics.Field(PlanetFacts.verticalForcePerKg(level, fallY),
                                PlanetFacts.verticalForcePerKg(level, riseY),
                                d -> PlanetFacts.potentialDifference(level, fallY, fallY - d),
                                d -> PlanetFacts.potentialDifference(level, riseY, riseY + d)))
                : BalancePhysics.step(speed, gone, run, fall.sideKg(), rise.sideKg(), tier.speed());
        if (m.stalled()) {
            phase = Phase.IDLE;
            status = Status.STALLED;
            hold();
            return;
        }
        // The step is applied only after both columns prove clear. gone and speed stay unchanged
        // on a block.
        double g = gone + m.distance();
        // Converts the falling car's distance into A's depth. The two Ys mirror each other: A at
        // top - offA, B at B's top - run + offA.
        double offA = fallingIsA ? g : run - g;
        double yA = pathA.top() - offA;
        double yB = pathB.top() - run + offA;

        // Both columns are checked before anything moves.
        String blocker = blockedBetween(level, carA, worldPosition, yA);
        if (blocker == null) {
            blocker = blockedBetween(level, carB, columnB(), yB);
        }

        if (blocker != null) {
            // The cars stop dead; book the kinetic energy of the sudden stop.
            double moving = fall.sideKg() + rise.sideKg();
            // Kinetic energy of both cars at the stop, ½·m·v². For example, 2000 kg at 2
            // blocks/tick gives 4000. It is booked as sold at the coupling and removed from
            // motion.
            double soldAtCoupling = 0.5 * moving * speed * speed;
            BalancePhysics.Move halt = new BalancePhysics.Move(0, 0, 0, 0,
                    soldAtCoupling, -soldAtCoupling, 1, false, false, 0, 0);
            account(halt, fall, rise, physical);
            phase = Phase.IDLE;
            status = Status.BLOCKED;
            hold();
            tellBoth(Component.translatable("message.melnevex_tech.balance.blocked", this.blocker));
            return;
        }

        account(m, fall, rise, physical);
        gone = g;
        speed = m.speed();
        // Each car's target is the end of the run it is heading for.
        double targetA = fallingIsA ? pathA.top() - run : pathA.top();
        double targetB = fallingIsA ? pathB.top() : pathB.top() - run;
        double vA = fallingIsA ? -speed : speed;
        // Cruise sent to the cars: zero while slowing, the actual speed when it
        // held steady, otherwise the tier's speed.
        double cruise = physical && speed < before - 1e-9 ? 0 : tier.speed();
        if (physical && Math.abs(speed - before) <= 1e-9) {
            cruise = speed;
        }
        boolean arrived = m.arrived();
        // After arrival the target is NaN, meaning the car has no target and sits where placed.
        carA.moved(yA, vA, cruise, m.accel(), arrived ? Double.NaN : targetA);
        carB.moved(yB, -vA, cruise, m.accel(), arrived ? Double.NaN : targetB);
        status = Status.RUNNING;

        if (arrived) {
            ledger.endTrip();
            phase = Phase.DRAINING;
            status = Status.DRAINING;
            speed = 0;
            carA.moved(yA, 0, 0, 0, Double.NaN);
            carB.moved(yB, 0, 0, 0, Double.NaN);
            tellBoth(Component.translatable("message.melnevex_tech.lift.arrived"));
        } else if (--tellIn <= 0) {
            tellIn = TELL;
            tellBoth(Component.translatable("message.melnevex_tech.balance.running",
                    String.format(java.util.Locale.ROOT, "%.1f", speed),
                    (int) Math.ceil(run - g), Math.round(fall.water())));
        }
        setChanged();
    }

    /** Books a move in the ledger, with the physical accounting when the level
     *  has planet data. */
    private void account(BalancePhysics.Move move, BalanceCar fall, BalanceCar rise,
                         boolean physical) {
        if (physical) {
            ledger.addPhysical(move, fall.water(), fall.dryKg(), rise.sideKg());
        } else {
            ledger.add(move, fall.water(), fall.dryKg(), rise.sideKg());
        }
    }

    /** Checks the way from the car's current Y to the target in its column.
     *  Names the blocker and returns its name, or null when the way is clear. */
    private @Nullable String blockedBetween(ServerLevel level, BalanceCar car, BlockPos column, double target) {
        double y = car.getY();
        double d = target - y;
        // No movement means there is nothing to check, and no blocker name is set.
        if (Math.abs(d) < 1e-9) {
            return null;
        }
        LiftShaft shaft = new LiftShaft(level, column, 0);
        LiftPath.Step rows = LiftPath.step(shaft, y, d, LiftKind.BALANCE.height());
        // A stop at the target itself is not a block.
        if (rows.blocked() && Math.abs(rows.y() - target) > 1E-4) {
            BlockState at = shaft.blocker(rows.row());
            // The name is kept in the field for the blocked message, and returned as a string so
            // callers can test for null.
            blocker = at == null ? Component.translatable("gui.melnevex_tech.lift.something")
                    : at.getBlock().getName();
            return blocker.getString();
        }
        Entity body = shaft.entityBlocker(car, y, target, LiftKind.BALANCE.height());
        if (body != null) {
            blocker = body.getName();
            return blocker.getString();
        }
        return null;
    }

    // ---- The drain ----

    private void drain() {
        hold();
        // The car that fell empties at twice the fill rate.
        BalanceCar sinking = fallingIsA ? carA : carB;
        // Each tick removes 2 × rate / 20. At 400 mB/s that is 40 mB per tick. The stored water
        // never goes below 0.
        double left = sinking.water() - tier().fillMbps() * 2 / 20.0;
        sinking.setWater(Math.max(0, left));
        // The run ends only once the car is fully empty. Until then the phase stays DRAINING and
        // the cars are held.
        if (left <= 0) {
            phase = Phase.IDLE;
            status = Status.READY;
        }
    }

    // ---- The survey ----

    private void survey(ServerLevel level) {
        resurvey = false;
        if (phase == Phase.IDLE) {
            // Paths stay fixed during a run so that run() and the tops cannot shift under a moving
            // car.
            scan(level); // only rescan while no run is in progress
        }
        // Keep the cars' tank size in step with the tier.
        int tankMb = tier().tankL();
        // A tier change resizes the car tanks on the next survey.
        if (carA != null && carA.tankL() != tankMb) {
            carA.setTank(tankMb);
        }
        if (carB != null && carB.tankL() != tankMb) {
            carB.setTank(tankMb);
        }
        // Recomputed on every survey, so pipe inserts start or stop being accepted as the sources
        // change.
        verdict = NaturalHead.judge(needY(), sources(level));

        setup = Reach.bits(pathA != null && pathB != null,
                carA != null || idA != null, carB != null || idB != null,
                verdict.sources() > 0, verdict.natural(),
                tank.amount() > 0
                        || carA != null && carA.water() > 0
                        || carB != null && carB.water() > 0);
    }

    /**
     * Breadth-first walk through the pipe network from the head, collecting
     * pumps and the lowest member of each fluid tank group as water sources.
     */
    private List<NaturalHead.Source> sources(ServerLevel level) {
        List<NaturalHead.Source> all = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(worldPosition);
        seen.add(worldPosition);
        // The walk stops once MAX_SOURCES positions have been seen, which bounds its cost on large
        // networks.
        while (!queue.isEmpty() && seen.size() < MAX_SOURCES) {
            BlockPos p = queue.poll();
            for (BlockEntity be : Reach.byPipe(level, p)) {
                BlockPos bp = be.getBlockPos();
                if (!seen.add(bp)) {
                    continue;
                }
                if (be instanceof WaterPumpBlockEntity) {
                    // A pump counts from one block below its own position.
                    all.add(new NaturalHead.Source(NaturalHead.Kind.PUMP, bp, bp.getY() - 1));
                } else if (be instanceof FluidTankBlockEntity) {
                    TankGroup column = TankGroup.fluidAt(level, bp);
                    // A tank outside a group stands alone. For a group, the lowest member is the
                    // source height.
                    List<BlockPos> members = column == null ? List.of(bp) : column.members();
                    BlockPos lowest = bp;
                    for (BlockPos m : members) {
                        if (m.getY() < lowest.getY()) {
                            lowest = m;
                        }
                        // Queue every member so the pipes of the whole group are walked.
                        if (seen.add(m.immutable()) || m.equals(bp)) {
                            queue.add(m.immutable());
                        }
                    }
                    queue.add(bp);
                    all.add(new NaturalHead.Source(NaturalHead.Kind.TANK, lowest.immutable(), lowest.getY()));
                } else if (be instanceof FluidControllerBlockEntity) {
                    // Controllers carry the walk onward but are not sources themselves.
                    queue.add(bp);
                }
            }
        }
        return all;
    }

    // ---- Screen ----

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new BalanceMenu(id, data,
                ContainerLevelAccess.create(inv.player.level(), worldPosition),
                tier().tier().number());
    }

    // ---- Save ----

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.storeNullable("car_a", UUIDUtil.CODEC, idA);
        out.storeNullable("car_b", UUIDUtil.CODEC, idB);
        tank.save(out, "water");
        ledger.save(out);
        out.putBoolean("falling_a", fallingIsA);
        out.putDouble("gone", gone);
        out.putDouble("need", need);
        out.putString("phase", phase.name());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        idA = in.read("car_a", UUIDUtil.CODEC).orElse(null);
        idB = in.read("car_b", UUIDUtil.CODEC).orElse(null);
        tank.load(in, "water");
        ledger.load(in);
        fallingIsA = in.getBooleanOr("falling_a", true);
        gone = in.getDoubleOr("gone", 0);
        need = in.getDoubleOr("need", 0);
        // An unknown saved phase name falls back to IDLE instead of failing the load.
        try {
            phase = Phase.valueOf(in.getStringOr("phase", "IDLE"));
        } catch (IllegalArgumentException e) {
            phase = Phase.IDLE;
        }
        // A run cut off by saving does not resume; the cars wait for a new call.
        if (phase == Phase.RUNNING) {
            phase = Phase.IDLE;
        }
        speed = 0;
        // Entity references cannot be saved, so they are re-found by UUID on the next tick.
        carA = carB = null; // re-found on the next tick
        resurvey = true;
    }

    /** One-line status reading. */
    public String describe() {
        return String.format(java.util.Locale.ROOT, "%s, offset %.2f of %.2f, speed %.2f, top water %s, head %d mB, natural %s",
                status.key(), offset(), run(), speed,
                carA == null ? "-" : Math.round(carA.water()) + "/" + (carB == null ? "-" : Math.round(carB.water())),
                tank.amount(), verdict.natural());
    }
}
