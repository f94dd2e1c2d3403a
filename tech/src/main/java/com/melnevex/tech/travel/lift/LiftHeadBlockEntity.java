package com.melnevex.tech.travel.lift;

import com.melnevex.core.energy.EnergyScale;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The head at the top of the shaft, and the lift's whole brain: it finds the car it
 * carries, scans the shaft below it for the travel, decides how far it may pull, and
 * moves the car. The drive, the crank, the brake and the counterweight boxes are all
 * fixtures around it — this block reaches them itself on its survey.
 *
 * <p>What it will do is dictated by what is fitted around it. A hand head with no crank
 * cannot be turned, and a powered head with no drive cannot move either — the head
 * refuses, and says what is missing.</p>
 */
public final class LiftHeadBlockEntity extends BlockEntity implements MenuProvider, CarHolder {

    /** Ticks a crank command keeps turning after it was given. */
    static final int HOLD_TICKS = 6;

    /** How often, in ticks, the head re-surveys its surroundings. */
    private static final int SURVEY = 20;

    /** How often, in ticks, riders of a moving car are told how the ride goes. */
    private static final int TELL = 10;

    /** How far below a hand-powered head a car can hang, in blocks. */
    public static final int HAND_ROPE = 256;

    /** How far below a powered head a car can hang, in blocks. */
    public static final int CABLE = 2048;

    /**
     * How far, in kg, the counterweight may be off the car's weight plus 80 kg and still
     * count as balanced.
     */
    public static final double BALANCED_KG = 10;

    /** How many landing heights the panel data carries. */
    public static final int SHOWN_LANDINGS = 8;

    private @Nullable UUID carId;
    private @Nullable LiftCar car;
    private @Nullable LiftPath path;
    /** The car kind the current path was scanned for. */
    private @Nullable LiftKind pathKind;
    /** Signed: negative descends. */
    private double speed;
    /** Height the car is sent to, or NaN for none. */
    private double target = Double.NaN;
    /** Net power drawn on the last tick, for the panel. */
    private double watts;
    private double carKg;
    private double counterKg;
    /**
     * The deepest path bottom this head has found — remembered so it notices when the car
     * comes to rest on something above it.
     */
    private double deepest = Double.NaN;
    /** Direction set by the last crank command. */
    private int crankDir;
    /** Ticks left before the crank direction lapses — see {@link #HOLD_TICKS}. */
    private int crankTicks;
    /** Block row where the car was last stopped, for the screen. */
    private int blockedRow;
    /** Registry id + 1 of the blocking block, -1 for an entity, 0 for none. */
    private int blockerId;
    /** Setup checklist, packed by {@link Reach}. */
    private int setup;
    /** Ticks until the next ride report (see {@link #TELL}). */
    private int tellIn;
    /** Name of what blocked the car, shown on the screen. */
    private Component blocker = Component.empty();
    private Status status = Status.NO_CAR;
    private boolean crank, brake, released;
    /** Re-survey on the next tick — set when something the head cares about changed. */
    private boolean resurvey = true;
    private @Nullable LiftDrive drive;
    private final List<CounterweightBlockEntity> boxes = new ArrayList<>();
    /** Energy bookkeeping for the raised load — see {@link LiftLedger}. */
    private final LiftLedger ledger = new LiftLedger();

    /** The status panel, in wire form — the index is what gets sent, the enum what gets read. */
    public enum Status {
        NO_SHAFT,
        NO_CAR,
        WAITING,
        NO_DRIVE,
        READY,
        UP,
        DOWN,
        BLOCKED,
        STALLED,
        NO_POWER,
        CANT_COME,
        BALANCED,
        CROWDED;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** What drives the head. */
    public enum DriveKind {
        NONE,
        CRANK,
        WINCH,
        STEAM
    }

    /** Values synced to the lift screen, in the order the client reads them. */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .flag(this::hands)
            .add(() -> driveKind().ordinal())
            .add(() -> car == null ? 0 : car.kind().ordinal() + 1)
            .add(() -> tenths(car == null ? 0 : car.getY()))
            .add(() -> path == null ? 0 : tenths(path.top()))
            .add(() -> path == null ? 0 : tenths(path.bottom()))
            .clamped(() -> Math.round(speed * 100))
            .clamped(() -> Math.round(carKg - counterKg))
            .clamped(() -> Math.round(carKg))
            .clamped(() -> Math.round(counterKg))
            .add(() -> preview(1))
            .add(() -> preview(-1))
            .clamped(() -> Math.round(watts * 10))
            .clamped(() -> drive == null ? 0 : Math.round(drive.stored()))
            .clamped(() -> drive == null ? 0 : Math.round(drive.capacity()))
            .clamped(() -> drive == null ? 0 : Math.round(drive.suppliedWatts() * 10))
            .add(() -> setup)
            .add(() -> blockedRow)
            .add(() -> blockerId)
            .add(() -> car == null ? 0 : car.getPassengers().size())
            .add(() -> Double.isNaN(target) ? -32768 : tenths(target))
            .flag(() -> path != null && path.ropeEnd())
            .add(() -> path == null ? 0 : path.landings().length)
            .clamped(() -> Math.round(EnergyScale.game(ledger.joules())))
            .add(() -> landingTenths(0))
            .add(() -> landingTenths(1))
            .add(() -> landingTenths(2))
            .add(() -> landingTenths(3))
            .add(() -> landingTenths(4))
            .add(() -> landingTenths(5))
            .add(() -> landingTenths(6))
            .add(() -> landingTenths(7));

    public LiftHeadBlockEntity(BlockPos pos, BlockState state) {
        super(LiftContent.HEAD_ENTITY.get(), pos, state);
    }

    /** Tenths of a block, clamped to a short. */
    private static int tenths(double y) {
        // Math.round yields a long, and clamping to the short range keeps heights inside what the
        // panel sync carries; 12.34 becomes 123, and anything past 3276.7 blocks pins at 32767.
        return Math.clamp(Math.round(y * 10), Short.MIN_VALUE, Short.MAX_VALUE);
    }

    /** A landing's height in tenths, or 0 past the last landing. */
    private int landingTenths(int floor) {
        if (path == null) {
            return 0;
        }
        double[] shelves = path.landings();
        return floor < shelves.length ? tenths(shelves[floor]) : 0;
    }

    /** Whether this head is powered by hand. */
    public boolean hands() {
        return getBlockState().getBlock() instanceof LiftHeadBlock head && head.hands();
    }

    /** How far below the head a car can hang. */
    private int maxRope() {
        return hands() ? HAND_ROPE : CABLE;
    }

    // —— what the screen shows ——

    public Status status() {
        return status;
    }

    public @Nullable LiftCar car() {
        return car;
    }

    public @Nullable LiftPath path() {
        return path;
    }

    public double speed() {
        return speed;
    }

    /** Net power of the last tick, in game units. */
    public double watts() {
        return watts;
    }

    public double target() {
        return target;
    }

    /** The car's weight less the counterweight's, in kg. */
    public double imbalanceKg() {
        return carKg - counterKg;
    }

    /** The car side's weight, in kg. */
    public double carKg() {
        return carKg;
    }

    /** The counterweight side's weight, in kg. */
    public double counterKg() {
        return counterKg;
    }

    public @Nullable LiftDrive drive() {
        return drive;
    }

    public int setup() {
        return setup;
    }

    public boolean brakeFitted() {
        return brake;
    }

    /** Row of the last blockage. */
    public int blockedRow() {
        return blockedRow;
    }

    /** What blocked the car. */
    public Component blocker() {
        return blocker;
    }

    /** The lift's energy ledger. */
    public LiftLedger ledger() {
        return ledger;
    }

    /**
     * What a kilogram on this rope weighs at the car's height, or at the head's when there
     * is no car.
     */
    public double verticalForcePerKg() {
        return level == null ? 9.81
                : PlanetFacts.verticalForcePerKg(level, car == null ? worldPosition.getY() : car.getY());
    }

    /** What drives the head. */
    public DriveKind driveKind() {
        if (hands()) {
            return crank ? DriveKind.CRANK : DriveKind.NONE;
        }
        if (drive == null) {
            return DriveKind.NONE;
        }
        return drive.electric() ? DriveKind.WINCH : DriveKind.STEAM;
    }

    /** Speed the drive would reach in one direction, in hundredths of a block per second. */
    private int preview(int dir) {
        if (car == null) {
            return 0;
        }
        // This mirrors the serverTick inputs but reads the gravity for the car's height through
        // verticalForcePerKg.
        double imbalance = carKg - counterKg;
        double moving = carKg + counterKg;
        double g = verticalForcePerKg();
        double speed;
        if (hands()) {
            speed = crank ? LiftPhysics.handSpeed(imbalance, moving, dir, g) : 0;
        } else if (drive == null) {
            speed = 0;
        } else {
            speed = LiftPhysics.previewSpeed(false, drive.electric(),
                    EnergyScale.real(drive.electric() ? 384.0 : 512.0),
                    imbalance, moving, dir, g);
        }
        return (int) Math.round(speed * 100);
    }

    /** Power the drive can give this tick; a steam drive's figure is converted with {@link EnergyScale#real}. */
    private static double availableWorkWatts(LiftDrive drive) {
        double watts = drive.availableWatts();
        // Electric drives already report real watts, while steam figures are in game units and
        // need converting.
        return drive.electric() ? watts : EnergyScale.real(watts);
    }

    // —— commands ——

    /** Turn the crank one way for {@link #HOLD_TICKS} ticks; clears any call. */
    public void crank(int dir) {
        crankDir = dir;
        crankTicks = HOLD_TICKS;
        target = Double.NaN;
    }

    /** Send the car to a height, clamped to the path. */
    public void goTo(double y) {
        if (path != null) {
            target = path.clamp(y);
        }
    }

    /**
     * Send the car to the next landing in a direction, counted from the pending target if
     * there is one. Returns false when there is no such landing.
     */
    public boolean next(int dir) {
        if (path == null || car == null) {
            return false;
        }
        double stop = path.nextStop(Double.isNaN(target) ? car.getY() : target, dir);
        if (Double.isNaN(stop)) {
            return false;
        }
        target = stop;
        return true;
    }

    public void stop() {
        target = Double.NaN;
        crankDir = 0;
        crankTicks = 0;
    }

    /**
     * Apply a button tap: a tap against the direction of travel cancels the call; otherwise
     * the car aims at the next landing that way.
     */
    private void steer(int dir, double y) {
        int moving = (int) Math.signum(speed);
        // A tap against the current direction only cancels the call; it does not reverse the car
        // in the same tick.
        if (moving != 0 && moving != dir) {
            target = Double.NaN;
            return;
        }
        if (path == null) {
            return;
        }
        // While the car is moving toward a call, a further tap counts on from that call, so
        // repeated taps step landing by landing; at rest they count from the car's height.
        double stop = path.nextStop(!Double.isNaN(target) && moving != 0 ? target : y, dir);
        if (!Double.isNaN(stop)) {
            target = stop;
        }
    }

    /** Re-survey the surroundings on the next tick. */
    public void resurvey() {
        resurvey = true;
    }

    /**
     * Hang a new car at the top of the shaft. Returns the refusal, or {@code null} on
     * success.
     */
    public @Nullable Component hang(ServerLevel level, LiftKind kind) {
        if (!kind.hangsFrom(hands(), false)) {
            return Component.translatable(switch (kind) {
                case BELL -> "message.melnevex_tech.bell.wrong_head";
                case BALANCE -> "message.melnevex_tech.balance.wrong_head";
                default -> "message.melnevex_tech.lift.wrong_head";
            });
        }
        if (findCar(level) != null) {
            return Component.translatable("message.melnevex_tech.lift.has_car");
        }
        LiftPath p = LiftPath.scan(new LiftShaft(level, worldPosition, kind.radius),
                worldPosition.getY(), kind.height(), kind.floor(), maxRope());
        if (p == null) {
            return Component.translatable("message.melnevex_tech.lift.no_room",
                    (int) Math.ceil(kind.height()), kind.width());
        }
        LiftCar c = LiftCar.hang(level, kind, worldPosition, p.top());
        carId = c.getUUID();
        car = c;
        path = p;
        pathKind = kind;
        deepest = p.bottom();
        // A new car starts with an empty ledger so no energy is credited for height it never
        // gained.
        ledger.set(0); // a car that never rose raised nothing
        speed = 0;
        target = Double.NaN;
        resurvey = true;
        setChanged();
        return null;
    }

    @Override
    public void carGone(LiftCar gone) {
        if (!gone.getUUID().equals(carId)) {
            return;
        }
        carId = null;
        car = null;
        ledger.set(0);
        speed = 0;
        target = Double.NaN;
        resurvey = true;
        setChanged();
    }

    // —— the server heart ——

    /** The car we carry, found by UUID. */
    private @Nullable LiftCar findCar(ServerLevel level) {
        if (car != null && !car.isRemoved() && car.getUUID().equals(carId)) {
            return car;
        }
        car = null;
        if (carId == null) {
            return null;
        }
        // A car is only accepted when it names this head, so a UUID that now belongs to another
        // head's car is not taken.
        if (level.getEntity(carId) instanceof LiftCar c && c.head().equals(worldPosition)) {
            car = c;
        }
        return car;
    }

    /** Take over a car in the column below that names this head. */
    private void adoptOrphan(ServerLevel level) {
        // The box is three blocks wide, centred on the head, and reaches from the head down past
        // the maximum rope length.
        AABB column = new AABB(worldPosition.getX() - 1, worldPosition.getY() - maxRope() - 1,
                worldPosition.getZ() - 1, worldPosition.getX() + 2, worldPosition.getY(), worldPosition.getZ() + 2);
        Iterator<LiftCar> iterator = level.getEntitiesOfClass(LiftCar.class, column,
                candidate -> candidate.head().equals(worldPosition)
                        && candidate.kind().hangsFrom(hands(), false)).iterator();
        if (iterator.hasNext()) {
            LiftCar c = iterator.next();
            carId = c.getUUID();
            car = c;
            setChanged();
            return;
        }
    }

    /**
     * Survey (periodically), scan, decide, move.
     */
    public void serverTick(ServerLevel level, BlockState state) {
        // Re-survey on a slow phase — or right away when asked.
        if (resurvey || level.getGameTime() % SURVEY == Math.floorMod(worldPosition.asLong(), SURVEY)) {
            survey(level);
        }

        // The crank command lapses HOLD_TICKS ticks after the last one; repeated commands keep it
        // alive.
        if (crankTicks > 0 && --crankTicks == 0) {
            crankDir = 0;
        }

        LiftCar c = findCar(level);
        if (c == null) {
            idle(carId == null ? Status.NO_CAR : Status.WAITING);
            return;
        }

        LiftKind kind = c.kind();
        // A path is only valid for the car kind it was scanned for, because the shaft's radius,
        // the car height and the floor all depend on the kind.
        if (path == null || pathKind != kind) {
            // No path yet, or one scanned for another kind of car.
            rescan(level, kind);
        }
        if (path == null) {
            idle(Status.NO_SHAFT);
            return;
        }

        carKg = c.sideKg();
        counterKg = counterweightKg();
        double imbalance = carKg - counterKg;
        double moving = carKg + counterKg;
        double y = c.getY();

        // Bring the ledger up to date before anything moves.
        double credit = ledger.joules();
        ledger.observe(carKg, counterKg, y);
        if (ledger.joules() != credit) {
            setChanged();
        }

        // Gravity is read at the car's height, not the head's.
        double g = PlanetFacts.verticalForcePerKg(level, y);
        LiftMotion.Tick tick;
        int tap = c.takeTap();
        if (kind.hands) {
            // A rider's hold wins over the crank command.
            int hold = c.hold() != 0 ? c.hold() : crankDir;
            if (hold != 0) {
                target = Double.NaN; // by hand clears any call
            }
            // A hand head with no crank refuses to move and says NO_DRIVE, rather than drifting.
            if (hold != 0 && !crank) {
                idle(Status.NO_DRIVE);
                return;
            }
            tick = LiftMotion.hands(y, imbalance, moving, hold, crank, brake, released, target, g);
        } else {
            if (drive == null) {
                target = Double.NaN;
                idle(Status.NO_DRIVE);
                return;
            }
            if (tap != 0) {
                steer(tap, y);
            }
            tick = LiftMotion.winder(drive.electric(), y, speed, imbalance, moving, target, availableWorkWatts(drive), g);
        }
        // Arrived short of the target: close the last gap in this tick.
        if (tick.result() == LiftMotion.Result.ARRIVED && !Double.isNaN(target) && target != y) {
            // Speed is in blocks per second and a tick is 1/20 s, so multiplying the remaining gap
            // by 20 lands exactly on the target in one tick; a gap of 0.05 gives 1.0 block per
            // second.
            tick = new LiftMotion.Tick((target - y) * 20.0, 0, 0, LiftMotion.Result.MOVING);
        }
        move(level, c, kind, tick, y);
    }

    /** Apply one tick of motion: clamp to the shaft, stop at floors/hazards, carry the cab. */
    private void move(ServerLevel level, LiftCar c, LiftKind kind, LiftMotion.Tick tick, double y) {
        double v = tick.speed();
        watts = 0;

        if (v == 0) {
            speed = 0;
            running(false);
            switch (tick.result()) {
                case ARRIVED -> {
                    target = Double.NaN;
                    status = Status.READY;
                }
                case CANT_COME -> {
                    target = Double.NaN;
                    status = Status.CANT_COME;
                }
                case STALLED -> status = Status.STALLED;
                case NO_POWER -> status = Status.NO_POWER;
                case BALANCED -> status = Status.BALANCED;
                default -> {
                    // With no motion result, a BLOCKED, CROWDED or CANT_COME status stays on
                    // screen until something else changes it.
                    if (status != Status.BLOCKED && status != Status.CROWDED && status != Status.CANT_COME) {
                        status = Status.READY;
                    }
                }
            }
            c.moved(y, 0, 0, 0, Double.NaN);
            return;
        }

        // Outside the scanned span: stop and name the block under the path.
        if (y < path.bottom() - 0.02 || y > path.top() + 0.02) {
            LiftShaft shaft = new LiftShaft(level, worldPosition, kind.radius);
            blockedRow = (int) Math.floor(path.bottom()) - 1;
            BlockState in = shaft.blocker(blockedRow);
            blocker = in == null ? Component.empty() : in.getBlock().getName();
            // Block registry ids are stored plus one, so 0 can mean none and -1 can mean an
            // entity.
            blockerId = in == null ? 0 : BuiltInRegistries.BLOCK.getId(in.getBlock()) + 1;
            halt(c, Status.BLOCKED);
            return;
        }

        // v is in blocks per second, so v / 20 is this tick's step; clamping to the path means a
        // step past the top or bottom ends at the edge rather than beyond it.
        double goal = path.clamp(y + v / 20.0);
        // A goal within 1e-9 of the current height means the clamp ate the whole step, so the car
        // is already at the path's end that way.
        if (Math.abs(goal - y) < 1e-9) {
            // Nowhere to go that way.
            halt(c, status == Status.BLOCKED ? Status.BLOCKED : Status.READY);
            return;
        }

        // Starting from rest: rescan, check the riders can board, and weigh again.
        if (speed == 0) {
            // Before the car leaves rest the shaft is scanned again, so a block placed while it
            // stood still is seen before it moves.
            rescan(level, kind);
            if (path == null) {
                idle(Status.NO_SHAFT);
                return;
            }
            // Same check on the rescanned path.
            goal = path.clamp(y + v / 20.0);
            if (Math.abs(goal - y) < 1e-9) {
                halt(c, status == Status.BLOCKED ? Status.BLOCKED : Status.READY);
                return;
            }
            if (!c.boardStanding()) {
                halt(c, Status.CROWDED);
                c.tellRiders(Component.translatable("message.melnevex_tech.lift.crowded"));
                return;
            }
            carKg = c.sideKg();
            counterKg = counterweightKg();
            ledger.observe(carKg, counterKg, y);
        }

        // Limit the step to what the crank or the drive can pay for this tick.
        if (kind.hands || drive != null) {
            // The crank is priced as a flat 100 W; the drive pays with its available watts. Both
            // are divided by 20 to give one tick's budget in joules.
            goal = LiftPhysics.affordableHeight(!kind.hands && drive.electric(),
                    carKg - counterKg, carKg + counterKg, y, goal,
                    (kind.hands ? 100.0 : availableWorkWatts(drive)) / 20.0,
                    (from, to) -> PlanetFacts.potentialDifference(level, from, to));
            // If not even a small step can be paid for this tick, the car holds; a hand head
            // reports STALLED and a powered head NO_POWER.
            if (goal == y) {
                halt(c, kind.hands ? Status.STALLED : Status.NO_POWER);
                return;
            }
            // The speed is worked back from the affordable goal, so the work billed and the speed
            // shown both match the shortened step.
            v = (goal - y) * 20.0;
        }

        LiftShaft shaft = new LiftShaft(level, worldPosition, kind.radius);
        LiftPath.Step step = LiftPath.step(shaft, y, goal - y, kind.height());
        double ny = step.y();
        // The step counts as obstructed only when it stopped more than 1e-4 short of the goal;
        // merely touching the goal is not a blockage.
        boolean obstructed = step.blocked() && Math.abs(ny - goal) > 1e-4;
        if (obstructed) {
            BlockState in = shaft.blocker(step.row());
            blockedRow = step.row();
            blocker = in == null ? Component.empty() : in.getBlock().getName();
            blockerId = in == null ? 0 : BuiltInRegistries.BLOCK.getId(in.getBlock()) + 1;
        }

        // An entity in the way stops the car where it is.
        if (ny != y) {
            Entity someone = shaft.entityBlocker(c, y, ny, kind.height());
            if (someone != null) {
                obstructed = true;
                ny = y;
                // The reported row is half a block below the car's floor going down, or half a
                // block above its roof going up, since that is where the entity stands.
                blockedRow = (int) Math.floor(v < 0 ? y - 0.5 : y + kind.height() + 0.5);
                blocker = someone.getName();
                blockerId = -1; // no block in it
            }
        }

        double h = PlanetFacts.potentialDifference(level, y, ny);
        // Only a powered head's drive is billed.
        boolean paidDrive = !kind.hands && drive != null;

        LiftPhysics.Work work = LiftPhysics.work(paidDrive && drive.electric(),
                carKg - counterKg, carKg + counterKg, h, ny == y ? 0 : 0.05);

        // The ledger is settled even when the car did not move, so its stored height always
        // follows the car; its result is the regenerated energy for this tick.
        double regenJ = ledger.settle(carKg, counterKg, y, ny, h, work.regenJoules(), paidDrive);
        setChanged(); // the ledger is saved

        if (paidDrive) {
            double drawnWatts = work.drawnJoules() * 20.0;
            // The drive is billed per second, so the tick's joules are multiplied by 20; a steam
            // drive works in game units and is converted first.
            drive.draw(drive.electric() ? drawnWatts : EnergyScale.game(drawnWatts));
            if (regenJ > 0) {
                drive.regenerate(regenJ * 20.0);
            }
            double net = (work.drawnJoules() - regenJ) * 20.0;
            watts = EnergyScale.game(net);
        }

        if (obstructed) {
            c.moved(ny, 0, 0, 0, Double.NaN);
            halt(c, Status.BLOCKED);
            c.tellRiders(Component.translatable("message.melnevex_tech.lift.blocked",
                    blocker, blockedRow));
            return;
        }
        // Exact equality is reliable here because the step toward the target was clamped, or set
        // by the arrival fix, to land on it exactly.
        if (ny == target) {
            c.moved(ny, 0, 0, 0, Double.NaN);
            halt(c, Status.READY);
            c.tellRiders(Component.translatable("message.melnevex_tech.lift.arrived"));
            return;
        }
        // Not moving, or at the bottom going down: stop, and check whether the car came to
        // rest on something new.
        if (ny == y || (v < 0 && ny <= path.bottom() + 1e-9)) {
            c.moved(ny, 0, 0, 0, Double.NaN);
            if (landedOnSomethingNew(level, kind, ny)) {
                halt(c, Status.BLOCKED);
                c.tellRiders(Component.translatable("message.melnevex_tech.lift.blocked", blocker, blockedRow));
            } else {
                halt(c, Status.READY);
            }
            return;
        }

        c.moved(ny, v, cruise(kind, y, v), kind.hands ? 0 : 1.5, target);
        speed = v;
        status = v > 0 ? Status.UP : Status.DOWN;
        running(true);

        // Tell whoever is inside how the ride goes, every TELL ticks.
        if (--tellIn <= 0) {
            tellIn = TELL;
            c.tellRiders(rideReport(v, ny));
        }
    }

    /** The speed the car is shown to cruise at. */
    private double cruise(LiftKind kind, double y, double v) {
        if (kind.hands) {
            return v;
        }
        if (Double.isNaN(target)) {
            return 0;
        }
        // Still below the speed a full step would reach: show the pace being made.
        double[] full = LiftTrip.step(y, speed, 8.0, 1.5, target);
        // While the car is still slower than a full acceleration step would make it, the real pace
        // is shown; after that the cruise figure of 8.0 is shown.
        return Math.abs(v) + 1e-6 < Math.abs(full[1]) ? Math.abs(v) : 8.0;
    }

    /**
     * Progress message for riders: direction and pace, with the distance to the target, or
     * the imbalance when there is no target.
     */
    private Component rideReport(double v, double y) {
        String arrow = v > 0 ? "▲" : "▼";
        String pace = String.format(Locale.ROOT, "%.1f", Math.abs(v));
        if (!Double.isNaN(target)) {
            return Component.translatable("message.melnevex_tech.lift.going_to",
                    arrow, pace, (int) Math.ceil(Math.abs(target - y)));
        }
        return Component.translatable("message.melnevex_tech.lift.going",
                arrow, pace, signedKg(carKg - counterKg));
    }

    /** A kilogram figure with the sign that means something: {@code +50}, {@code -48}. */
    public static String signedKg(double kg) {
        long k = Math.round(kg);
        return k > 0 ? "+" + k : Long.toString(k);
    }

    /** Stop the car and clear the call. */
    private void halt(LiftCar c, Status why) {
        speed = 0;
        target = Double.NaN;
        status = why;
        running(false);
        c.moved(c.getY(), 0, 0, 0, Double.NaN);
    }

    /** No travel at all this tick. */
    private void idle(Status why) {
        speed = 0;
        watts = 0;
        status = why;
        running(false);
        // Hold the car where it is.
        if (car != null) {
            car.moved(car.getY(), 0, 0, 0, Double.NaN);
        }
    }

    private void running(boolean on) {
        if (drive != null) {
            drive.running(on);
        }
    }

    private void rescan(ServerLevel level, LiftKind kind) {
        path = LiftPath.scan(new LiftShaft(level, worldPosition, kind.radius),
                worldPosition.getY(), kind.height(), kind.floor(), maxRope());

        pathKind = kind;
        if (path != null && (Double.isNaN(deepest) || path.bottom() < deepest)) {
            deepest = path.bottom();
        }
    }

    /**
     * Whether the car came to rest on a bottom above the deepest one known, i.e. on
     * something new in the shaft. If so, names what it landed on.
     */
    private boolean landedOnSomethingNew(ServerLevel level, LiftKind kind, double y) {
        // The check fires only when the car rests within 0.02 of the bottom and that bottom sits
        // more than 0.02 above the deepest one known. It then records the new bottom, so the same
        // landing does not report twice.
        if (path == null || Double.isNaN(deepest) || y > path.bottom() + 0.02 || path.bottom() <= deepest + 0.02) {
            return false;
        }
        blockedRow = (int) Math.floor(path.bottom()) - 1;
        LiftShaft shaft = new LiftShaft(level, worldPosition, kind.radius);
        BlockState in = shaft.blocker(blockedRow);
        blocker = in == null ? Component.empty() : in.getBlock().getName();
        blockerId = in == null ? 0 : BuiltInRegistries.BLOCK.getId(in.getBlock()) + 1;
        deepest = path.bottom();
        return true;
    }

    /** The weight of the counterweight boxes still in place. */
    private double counterweightKg() {
        double kg = 0;
        for (CounterweightBlockEntity box : boxes) {
            if (!box.isRemoved()) {
                kg += box.kg();
            }
        }
        return kg;
    }

    // —— the dressing ——

    /**
     * Find the crank, brake, drive and counterweight boxes beside the head, then update the
     * path and the setup checklist.
     */
    private void survey(ServerLevel level) {
        resurvey = false;
        released = false;
        brake = false;
        crank = false;
        drive = null;
        boxes.clear();
        boolean hands = hands();
        // Nothing below the head counts.
        for (Direction d : Direction.values()) {
            if (d == Direction.DOWN) {
                continue;
            }
            BlockPos at = worldPosition.relative(d);
            BlockState s = level.getBlockState(at);
            BlockEntity be = level.getBlockEntity(at);
            if (hands && s.getBlock() instanceof CrankBlock) {
                crank = true;
            }
            if (hands && s.getBlock() instanceof LiftBrakeBlock) {
                brake = true;
                // Any released brake beside the head counts, because the flags are OR-ed together.
                released |= s.getValue(LiftBrakeBlock.RELEASED);
            }
            // Only the first drive found is used; any further drives are ignored.
            if (!hands && drive == null && be instanceof LiftDrive d2) {
                drive = d2;
            }
            if (be instanceof CounterweightBlockEntity box) {
                boxes.add(box);
            }
        }

        // An orphaned car that names this head rejoins.
        if (carId == null) {
            adoptOrphan(level);
        }

        LiftCar c = findCar(level);
        // With no car, the kind of car the head would carry is used for the scan: a platform for a
        // hand head and a cage otherwise.
        LiftKind kind = c != null ? c.kind() : hands ? LiftKind.PLATFORM : LiftKind.CAGE;
        // Rescan only while the car stands still.
        if (speed == 0) {
            rescan(level, kind);
        }
        // A cleared blockage lets the lift go again.
        if (status == Status.BLOCKED && c != null
                && new LiftShaft(level, worldPosition, kind.radius).clear(blockedRow)) {
            status = Status.READY;
        }
        counterKg = counterweightKg();
        // A lift counts as counterweighted only when boxes are fitted and they weigh at least the
        // bare car kind.
        boolean counterweighted = !boxes.isEmpty() && counterKg >= kind.kg;
        if (hands) {
            // Balanced: the counterweight is within BALANCED_KG of the car plus 80 kg.
            boolean balanced = !boxes.isEmpty() && Math.abs(counterKg - (kind.kg + 80.0)) <= BALANCED_KG;
            setup = Reach.bits(path != null, carId != null, crank, counterweighted, balanced);
        } else {
            setup = Reach.bits(path != null, carId != null, drive != null, drive != null && drive.powered(),
                    counterweighted);
        }

        if (c == null) {
            carKg = 0;
        }
    }

    // —— UI ——

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new LiftMenu(id, data,
                ContainerLevelAccess.create(inv.player.level(), worldPosition), hands());
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.storeNullable("car", UUIDUtil.CODEC, carId);
        if (!Double.isNaN(target)) {
            out.putDouble("target", target);
        }
        out.putDouble("raised_j", ledger.joules());
        // The ledger's reading is saved only when it has a height.
        if (Double.isFinite(ledger.height())) {
            out.putDouble("raised_car_kg", ledger.carKg());
            out.putDouble("raised_counter_kg", ledger.counterKg());
            out.putDouble("raised_y", ledger.height());
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        carId = in.read("car", UUIDUtil.CODEC).orElse(null);
        target = in.getDoubleOr("target", Double.NaN);
        ledger.restore(in.getDoubleOr("raised_j", 0),
                in.getDoubleOr("raised_car_kg", Double.NaN),
                in.getDoubleOr("raised_counter_kg", Double.NaN),
                in.getDoubleOr("raised_y", Double.NaN));
        // The car entity may not be loaded yet, so it is looked up again by UUID on the next tick,
        // and the survey runs again too.
        car = null;
        resurvey = true;
        // speed/watts/status are live only; they recompute on the next tick.
    }

}
