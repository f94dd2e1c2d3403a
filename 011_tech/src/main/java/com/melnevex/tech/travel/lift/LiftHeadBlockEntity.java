/*
 * Runs a lift head on the server. Each tick it finds its hung car, asks LiftMotion for a speed,
 * then moves the car through the shaft with LiftPath.step, handling blockage, arrival and energy.
 * A survey, every 20 ticks or when flagged, rebuilds the neighbour state (crank, brake, drive,
 * counterweights), rescans the path while at rest and sets the setup flags. The UUID, target and
 * energy total are saved. The cached car and path are rebuilt after load. MachineData publishes
 * the live values in a fixed slot order for LiftMenu.
 */
package com.melnevex.tech.travel.lift;

import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;

import java.util.ArrayList;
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
 * Keeps the car both as a saved UUID and as a cached entity that findCar re-resolves, so the car
 * survives chunk reloads; serves as its own MenuProvider so LiftMenu reads the shared data slots.
 */
public final class LiftHeadBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * The ordinal is published in the first data slot, so reordering constants changes the numbers
     * the menu receives.
     */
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

        /**
         * Uses Locale.ROOT so NO_SHAFT always becomes "no_shaft" whatever the default locale.
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Chosen by driveKind(); its ordinal is published in a data slot.
     */
    public enum DriveKind {
        NONE, CRANK, WINCH, STEAM
    }

    /**
     * A crank press keeps crankDir alive for this many ticks; serverTick counts it down, so
     * repeated presses extend the hold.
     */
    static final int HOLD_TICKS = 6;
    /**
     * Both the survey period in ticks and the divisor that turns speed into one tick's travel (v /
     * SURVEY), so speed is in blocks per 20 ticks.
     */
    private static final int SURVEY = 20;
    /**
     * Ticks between ride reports while the car moves.
     */
    private static final int TELL = 10;

    /** Rope reach of a hand head and of a driven head. */
    public static final int HAND_ROPE = 256;
    /**
     * maxRope picks between these two, which bound both the path scan and the column searched for
     * orphan cars.
     */
    public static final int CABLE = 2048;

    /** How far the counterweight may be off car plus rider and still count as balanced. */
    public static final double BALANCED_KG = 10;

    public static final int SHOWN_LANDINGS = 8;

    /**
     * carId is the persisted link. car is only a cache, cleared on load and re-checked by findCar
     * before use.
     */
    private @Nullable UUID carId;
    private @Nullable LiftCar car;

    /**
     * pathKind records which car kind the path was scanned for; serverTick rescans when the car's
     * kind differs.
     */
    private @Nullable LiftPath path;
    private @Nullable LiftKind pathKind;

    /**
     * Signed, positive up. Zero means at rest, which gates the rescan in survey and the start-up
     * checks in move.
     */
    private double speed;
    /**
     * NaN means no target; it is saved only when set.
     */
    private double target = Double.NaN;
    /**
     * Net power of the last step: drawn watts minus regeneration, reset at the start of each move.
     */
    private double watts;
    private double carKg;
    private double counterKg;
    /** The lowest path bottom seen so far. */
    private double deepest = Double.NaN;

    /**
     * Direction and remaining ticks of a crank hold; both fall to zero when the countdown ends.
     */
    private int crankDir;
    private int crankTicks;

    /**
     * blockerId is the block registry id plus one, 0 when no block was found, and -1 when an
     * entity blocks.
     */
    private int blockedRow;
    private int blockerId;
    /**
     * setup holds the flags built by survey; tellIn counts down to the next ride report.
     */
    private int setup;
    private int tellIn;
    private Component blocker = Component.empty();
    private Status status = Status.NO_CAR;

    /**
     * Set by survey from adjacent blocks, and only on hand heads; released is true if any adjacent
     * brake is released.
     */
    private boolean crank;
    private boolean brake;
    private boolean released;
    /**
     * Forces a survey on the next tick; set on hang, car loss and load.
     */
    private boolean resurvey = true;

    /**
     * drive is the first adjacent LiftDrive on a powered head; boxes collects every adjacent
     * counterweight and is rebuilt by each survey.
     */
    private @Nullable LiftDrive drive;
    private final List<CounterweightBlockEntity> boxes = new ArrayList<>();
    private final LiftLedger ledger = new LiftLedger();

    /**
     * The menu reads these by position, so the order is the contract. Heights are in tenths and
     * clamped to the short range, speed is in hundredths, and a missing target is sent as -32768.
     * For example, a car at y 12.34 is sent as 123.
     */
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
            // What one press up or down would start.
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
            .clamped(() -> Math.round(ledger.joules() / 100))
            // Heights of up to eight landings.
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

    /**
     * Rounds y times ten and clamps it: 12.34 gives 123, while 5000 gives 50000 and is clamped to
     * 32767.
     */
    private static int tenths(double y) {
        return Math.clamp(Math.round(y * 10), -32768, 32767);
    }

    /**
     * Returns 0 both for a missing path and for an index past the last landing; the published
     * landing count tells the reader which slots are real.
     */
    private int landingTenths(int i) {
        if (path == null) return 0;
        double[] l = path.landings();
        return i < l.length ? tenths(l[i]) : 0;
    }

    /**
     * True only when the block is a LiftHeadBlock reporting hands; every other head is treated as
     * powered.
     */
    public boolean hands() {
        return getBlockState().getBlock() instanceof LiftHeadBlock h && h.hands();
    }

    /** The rope length this mount can pay out. */
    private int maxRope() {
        return hands() ? HAND_ROPE : CABLE;
    }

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

    public double watts() {
        return watts;
    }

    public double target() {
        return target;
    }

    public double imbalanceKg() {
        return carKg - counterKg;
    }

    public double carKg() {
        return carKg;
    }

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

    public int blockedRow() {
        return blockedRow;
    }

    public Component blocker() {
        return blocker;
    }

    public LiftLedger ledger() {
        return ledger;
    }

    /**
     * A hand head counts as CRANK only when survey found an adjacent crank. A powered head reports
     * WINCH for an electric drive and STEAM for any other drive.
     */
    public DriveKind driveKind() {
        if (hands()) return crank ? DriveKind.CRANK : DriveKind.NONE;
        if (drive == null) return DriveKind.NONE;
        return drive.electric() ? DriveKind.WINCH : DriveKind.STEAM;
    }

    /** The speed one activation in {@code dir} would start, in hundredths. */
    private int preview(int dir) {
        if (car == null) return 0;
        double imbalance = carKg - counterKg;
        double moving = carKg + counterKg;
        double v;
        if (hands()) {
            v = crank ? LiftPhysics.handSpeed(imbalance, moving, dir) : 0;
        } else if (drive == null) {
            v = 0;
        } else {
            v = LiftPhysics.previewSpeed(false, drive.electric(),
                    drive.electric() ? 384.0 : 640.0,
                    imbalance, moving, dir);
        }
        return (int) Math.round(v * 100);
    }

    /**
     * Any crank press drops the target, so manual driving always overrides a queued stop.
     */
    public void crank(int dir) {
        crankDir = dir;
        crankTicks = HOLD_TICKS;
        target = Double.NaN;
    }

    /**
     * Ignored until a path exists; otherwise the request is clamped into the path.
     */
    public void goTo(double y) {
        if (path != null) target = path.clamp(y);
    }

    /**
     * Sets the target to the next stop up or down from the current target, or
     * from the car when there is none. Returns false when there is no such stop.
     */
    public boolean next(int dir) {
        if (path == null || car == null) return false;
        // Starting from the current target lets repeated presses step past several stops in a row.
        double stop = path.nextStop(Double.isNaN(target) ? car.getY() : target, dir);
        if (Double.isNaN(stop)) return false;
        target = stop;
        return true;
    }

    /**
     * Clears both the target and any crank hold in progress.
     */
    public void stop() {
        target = Double.NaN;
        crankDir = crankTicks = 0;
    }

    /**
     * Handles a tap from the car: a tap against the running direction drops the
     * target, otherwise the target moves on to the next stop in that direction.
     */
    private void steer(int dir, double y) {
        // Example: moving up with a tap down drops the target and leaves the motion to handle it.
        // A tap up while moving up starts from the current target, so it advances one stop
        // further. A tap at rest starts from the car's height y.
        int moving = (int) Math.signum(speed);
        if (moving != 0 && moving != dir) {
            target = Double.NaN;
            return;
        }
        if (path == null) return;
        double stop = path.nextStop(!Double.isNaN(target) && moving != 0 ? target : y, dir);
        if (!Double.isNaN(stop)) target = stop;
    }

    public void resurvey() {
        resurvey = true;
    }

    /**
     * Hangs a car under the head. Returns the reason it could not, or null.
     */
    public @Nullable Component hang(ServerLevel level, LiftKind kind) {
        if (kind.hands != hands()) {
            return Component.translatable("message.melnevex_tech.lift.wrong_head");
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
        speed = 0;
        target = Double.NaN;
        resurvey = true;
        setChanged();
        return null;
    }

    /** Forgets the given car if it is the one this head holds. */
    void carGone(LiftCar gone) {
        if (!gone.getUUID().equals(carId)) return;
        carId = null;
        car = null;
        speed = 0;
        target = Double.NaN;
        resurvey = true;
        setChanged();
    }

    /**
     * The cached entity is reused while it is alive and its UUID matches. Otherwise the car is
     * looked up by UUID and accepted only if it names this head. An unloaded car returns null but
     * keeps carId, which serverTick reports as WAITING.
     */
    private @Nullable LiftCar findCar(ServerLevel level) {
        if (car == null || car.isRemoved() || !car.getUUID().equals(carId)) {
            car = null;
            if (carId == null) return null;
            if (level.getEntity(carId) instanceof LiftCar c && c.head().equals(worldPosition)) {
                car = c;
            }
        }
        return car;
    }

    /**
     * Takes over a car of the matching kind that hangs from this head somewhere
     * in the column below it.
     */
    private void adoptOrphan(ServerLevel level) {
        AABB column = new AABB(
                worldPosition.getX() - 1,
                worldPosition.getY() - maxRope() - 1,
                worldPosition.getZ() - 1,
                worldPosition.getX() + 2,
                worldPosition.getY(),
                worldPosition.getZ() + 2);
        var hit = level.getEntitiesOfClass(LiftCar.class, column,
                c -> c.head().equals(worldPosition) && c.kind().hands == hands());
        if (!hit.isEmpty()) {
            LiftCar c = hit.getFirst();
            carId = c.getUUID();
            car = c;
            setChanged();
        }
    }

    public void serverTick(ServerLevel level, BlockState state) {
        // floorMod of the position spreads surveys of different heads across the 20 ticks and
        // stays in 0..19 even for a negative packed position.
        if (resurvey || level.getGameTime() % SURVEY == Math.floorMod(worldPosition.asLong(), SURVEY)) {
            survey(level);
        }
        if (crankTicks > 0) {
            if (--crankTicks == 0) crankDir = 0;
        }

        LiftCar c = findCar(level);
        if (c == null) {
            idle(carId == null ? Status.NO_CAR : Status.WAITING);
            return;
        }
        LiftKind kind = c.kind();

        if (path == null || pathKind != kind) {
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
        // The tap is read before the branch, but only the powered branch acts on it.
        int tap = c.takeTap();

        LiftMotion.Tick tick;
        if (kind.hands) {
            // A hold from the car wins over the crank; any hold drops the target.
            int hold = c.hold() != 0 ? c.hold() : crankDir;
            if (hold != 0) target = Double.NaN;
            // Any hold already cleared the target, so a hold without a crank leaves the car
            // stopped with no queued stop.
            if (hold != 0 && !crank) {
                idle(Status.NO_DRIVE);
                return;
            }
            tick = LiftMotion.hands(y, imbalance, moving, hold, crank, brake, released, target);
        } else {
            // A powered head with no drive also drops its target, so the car does not set off
            // later toward a stale stop.
            if (drive == null) {
                target = Double.NaN;
                idle(Status.NO_DRIVE);
                return;
            }
            if (tap != 0) steer(tap, y);
            tick = LiftMotion.winder(drive.electric(), y, speed, imbalance, moving,
                    target, drive.availableWatts());
        }

        move(level, c, kind, tick, y);
    }

    /**
     * At zero speed, status comes from the motion result. The default case keeps BLOCKED, CROWDED
     * and CANT_COME sticky until survey or a later result replaces them.
     */
    private void move(ServerLevel level, LiftCar c, LiftKind kind, LiftMotion.Tick tick, double y) {
        double v = tick.speed();
        watts = 0;

        if (v == 0) {
            speed = 0;
            running(false);
            switch (tick.result()) {
                case ARRIVED -> {
                    // Settle exactly on the target.
                    if (!Double.isNaN(target)) y = target;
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
                    if (status != Status.BLOCKED && status != Status.CROWDED && status != Status.CANT_COME) {
                        status = Status.READY;
                    }
                }
            }
            c.moved(y, 0, 0, 0, Double.NaN);
            return;
        }

        // A car outside the scanned path is stuck below or above it.
        if (y < path.bottom() - 0.02 || y > path.top() + 0.02) {
            LiftShaft shaft = new LiftShaft(level, worldPosition, kind.radius);
            blockedRow = (int) Math.floor(path.bottom()) - 1;
            BlockState in = shaft.blocker(blockedRow);
            blocker = in == null ? Component.empty() : in.getBlock().getName();
            blockerId = in == null ? 0 : BuiltInRegistries.BLOCK.getId(in.getBlock()) + 1;
            halt(c, Status.BLOCKED);
            return;
        }

        // One tick of travel clamped into the path: v 2 at y 50 gives a goal of 50.1.
        double goal = path.clamp(y + v / SURVEY);
        // Already at the end of the path in this direction.
        if (Math.abs(goal - y) < 1e-9) {
            // A car already stopped as BLOCKED stays BLOCKED rather than being reported ready.
            halt(c, status == Status.BLOCKED ? Status.BLOCKED : Status.READY);
            return;
        }
        // The goal is recomputed after the rescan because the path may have shrunk, and a crowded
        // car never starts.
        if (speed == 0) {
            // Starting from rest: check the shaft again before moving.
            rescan(level, kind);
            if (path == null) {
                idle(Status.NO_SHAFT);
                return;
            }
            if (!c.boardStanding()) {
                halt(c, Status.CROWDED);
                c.tellRiders(Component.translatable("message.melnevex_tech.lift.crowded"));
                return;
            }
            goal = path.clamp(y + v / SURVEY);
        }

        LiftShaft shaft = new LiftShaft(level, worldPosition, kind.radius);
        LiftPath.Step step = LiftPath.step(shaft, y, goal - y, kind.height());
        double ny = step.y();
        // A blocked step counts as an obstruction only if it stopped more than 1e-4 short of the
        // goal.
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
                // The row reported is just below the car going down, or just above its top going
                // up.
                blockedRow = (int) Math.floor(v < 0 ? y - 0.5 : y + kind.height() + 0.5);
                blocker = someone.getName();
                blockerId = -1;
            }
        }

        // Power is drawn and regenerated for the part of the step actually travelled.
        double fraction = Math.min(1, Math.abs(ny - y) / Math.abs(v / SURVEY));
        double regen = ledger.settle(carKg - counterKg, (ny - y) * SURVEY, tick.regen() * fraction);
        if (drive != null) {
            drive.draw(tick.watts() * fraction);
            if (regen > 0) drive.regenerate(regen);
            watts = tick.watts() * fraction - regen;
        }

        if (obstructed) {
            c.moved(ny, 0, 0, 0, Double.NaN);
            halt(c, Status.BLOCKED);
            c.tellRiders(Component.translatable("message.melnevex_tech.lift.blocked", blocker, blockedRow));
            return;
        }

        // Within 0.02 of the target counts as arrival and snaps the car onto it.
        if (!Double.isNaN(target) && Math.abs(ny - target) <= 0.02) {
            c.moved(target, 0, 0, 0, Double.NaN);
            halt(c, Status.READY);
            c.tellRiders(Component.translatable("message.melnevex_tech.lift.arrived"));
            return;
        }
        // No movement, or a descent that reached the bottom of the path.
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

        // Hand cars get 0 for the fourth argument and powered cars get 1.5, the same figure cruise
        // passes to LiftTrip.step.
        c.moved(ny, v, cruise(kind, y, v), kind.hands ? 0 : 1.5, target);
        speed = v;
        status = v > 0 ? Status.UP : Status.DOWN;
        running(true);
        // Report the ride to the riders every few ticks.
        if (--tellIn <= 0) {
            tellIn = TELL;
            c.tellRiders(rideReport(v, ny));
        }
    }

    /**
     * The cruise speed passed to the car: the current speed for hand lifts, zero
     * without a target, otherwise the current speed while still below the
     * trip's step speed, else the full cruise speed.
     */
    private double cruise(LiftKind kind, double y, double v) {
        if (kind.hands) return v;
        if (Double.isNaN(target)) return 0;
        double[] full = LiftTrip.step(y, speed, 8.0, 1.5, target);
        // The 1e-6 margin keeps rounding noise from counting a speed equal to the step speed as
        // still below it.
        return Math.abs(v) + 1e-6 < Math.abs(full[1]) ? Math.abs(v) : 8.0;
    }

    /**
     * With a target, the distance is rounded up to whole blocks: 3.2 becomes 4. Without one, the
     * signed imbalance is shown instead.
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

    /**
     * 12.4 gives "+12", -3.6 gives "-4", and 0 gives "0".
     */
    public static String signedKg(double kg) {
        long k = Math.round(kg);
        return k > 0 ? "+" + k : Long.toString(k);
    }

    /**
     * Unlike idle, this drops the target and needs a car; idle keeps the target, zeroes watts and
     * works without a car.
     */
    private void halt(LiftCar c, Status why) {
        speed = 0;
        target = Double.NaN;
        status = why;
        running(false);
        c.moved(c.getY(), 0, 0, 0, Double.NaN);
    }

    private void idle(Status why) {
        speed = 0;
        watts = 0;
        status = why;
        running(false);
        if (car != null) {
            car.moved(car.getY(), 0, 0, 0, Double.NaN);
        }
    }

    private void running(boolean on) {
        if (drive != null) drive.running(on);
    }

    /**
     * May leave path null when the shaft has no room. deepest is only lowered here, never raised.
     */
    private void rescan(ServerLevel level, LiftKind kind) {
        path = LiftPath.scan(new LiftShaft(level, worldPosition, kind.radius),
                worldPosition.getY(), kind.height(), kind.floor(), maxRope());
        pathKind = kind;
        if (path != null && (Double.isNaN(deepest) || path.bottom() < deepest)) {
            deepest = path.bottom();
        }
    }

    /**
     * The car has come to rest at {@code y}. When it rests on the path bottom
     * and that bottom is higher than the deepest one seen, records what it
     * landed on and returns true.
     */
    private boolean landedOnSomethingNew(ServerLevel level, LiftKind kind, double y) {
        // Example: with deepest at 30, a new path bottom at 35 and the car resting at 35, this
        // returns true and raises deepest to 35, so the same landing is not reported twice.
        if (path == null || Double.isNaN(deepest) || y > path.bottom() + 0.02
                || path.bottom() <= deepest + 0.02) {
            return false;
        }
        blockedRow = (int) Math.floor(path.bottom()) - 1;
        BlockState in = new LiftShaft(level, worldPosition, kind.radius).blocker(blockedRow);
        blocker = in == null ? Component.empty() : in.getBlock().getName();
        blockerId = in == null ? 0 : BuiltInRegistries.BLOCK.getId(in.getBlock()) + 1;
        deepest = path.bottom();
        return true;
    }

    /**
     * Removed boxes are skipped but stay in the list until the next survey rebuilds it.
     */
    private double counterweightKg() {
        double kg = 0;
        for (CounterweightBlockEntity b : boxes) {
            if (!b.isRemoved()) kg += b.kg();
        }
        return kg;
    }

    /**
     * All neighbour-derived state is reset first, so a removed crank, brake or drive is forgotten
     * on this pass.
     */
    private void survey(ServerLevel level) {
        resurvey = false;
        released = false;
        brake = false;
        crank = false;
        drive = null;
        boxes.clear();

        boolean hands = hands();
        // Five sides are checked: every side except the one facing down.
        for (Direction d : Direction.values()) {
            // The side below belongs to the shaft.
            if (d != Direction.DOWN) {
                BlockPos at = worldPosition.relative(d);
                BlockState s = level.getBlockState(at);
                BlockEntity be = level.getBlockEntity(at);
                if (hands && s.getBlock() instanceof CrankBlock) crank = true;
                if (hands && s.getBlock() instanceof LiftBrakeBlock) {
                    brake = true;
                    released |= s.getValue(LiftBrakeBlock.RELEASED);
                }
                if (!hands && drive == null && be instanceof LiftDrive ld) drive = ld;
                if (be instanceof CounterweightBlockEntity cw) boxes.add(cw);
            }
        }

        if (carId == null) adoptOrphan(level);

        LiftCar c = findCar(level);
        // With no car, the default kind is PLATFORM for hand heads and CAGE for powered heads, so
        // the path and flags describe an empty head.
        LiftKind kind = c != null ? c.kind() : (hands ? LiftKind.PLATFORM : LiftKind.CAGE);
        // Only rescan while the car is at rest.
        if (speed == 0) rescan(level, kind);

        // Clear a blockage once the blocking row is free again.
        if (status == Status.BLOCKED && c != null
                && new LiftShaft(level, worldPosition, kind.radius).clear(blockedRow)) {
            status = Status.READY;
        }

        counterKg = counterweightKg();
        // Counterweighted means at least the car's own mass hangs opposite it.
        boolean counterweighted = !boxes.isEmpty() && counterKg >= kind.kg;

        if (hands) {
            // Balanced means the counterweight matches the car plus one 80 kg rider.
            boolean balanced = !boxes.isEmpty()
                    && Math.abs(counterKg - (kind.kg + 80.0)) <= BALANCED_KG;
            // Hand heads report path, car, crank, counterweighted and balanced. Powered heads
            // report path, car, drive, powered and counterweighted, in that order.
            setup = Reach.bits(path != null, carId != null, crank, counterweighted, balanced);
        } else {
            setup = Reach.bits(path != null, carId != null, drive != null,
                    drive != null && drive.powered(), counterweighted);
        }

        // Zeroed so the menu shows no stale car mass once the car is gone.
        if (c == null) carKg = 0;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Passes the shared data slots and the head type, so the menu reads the live values.
        return new LiftMenu(id, data, ContainerLevelAccess.create(inv.player.level(), worldPosition), hands());
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.storeNullable("car", UUIDUtil.CODEC, carId);
        if (!Double.isNaN(target)) {
            out.putDouble("target", target);
        }
        out.putDouble("raised_j", ledger.joules());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        // The cached car is dropped and a survey forced, so neighbours and the car are rebuilt on
        // the first tick.
        super.loadAdditional(in);
        carId = in.read("car", UUIDUtil.CODEC).orElse(null);
        target = in.getDoubleOr("target", Double.NaN);
        ledger.set(in.getDoubleOr("raised_j", 0));
        car = null;
        resurvey = true;
    }
}
