package com.melnevex.tech.travel.lift;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoveSimulationType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A lift car that moves up and down its shaft following a trip. The trip is synced rather than the position, so both
 * sides run the same plan.
 * <p>
 * From its riders the server reads only which movement keys they hold.
 */
public class LiftCar extends VehicleEntity {

    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.defineId(LiftCar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<BlockPos> DATA_HEAD = SynchedEntityData.defineId(LiftCar.class, EntityDataSerializers.BLOCK_POS);

    // The current trip, split across entity data so clients can run it themselves.
    private static final EntityDataAccessor<Integer> DATA_TRIP_Y = SynchedEntityData.defineId(LiftCar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_TRIP_SPEED = SynchedEntityData.defineId(LiftCar.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_TRIP_CRUISE = SynchedEntityData.defineId(LiftCar.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_TRIP_ACCEL = SynchedEntityData.defineId(LiftCar.class, EntityDataSerializers.FLOAT);
    /** Where the trip is headed, or NO_TARGET when it has no target. */
    private static final EntityDataAccessor<Integer> DATA_TRIP_TARGET = SynchedEntityData.defineId(LiftCar.class, EntityDataSerializers.INT);
    /** Changes with every new trip; clients rebuild their copy of the trip only when it does. */
    private static final EntityDataAccessor<Integer> DATA_TRIP_ID = SynchedEntityData.defineId(LiftCar.class, EntityDataSerializers.INT);
    private static final int NO_TARGET = Integer.MIN_VALUE;

    /** Rider offsets on a cage floor, by boarding order; other kinds use the centre. */
    private static final double[][] CAGE_SPOTS = {
            {0.0, 0.0}, {0.0, -0.95}, {0.0, 0.95}, {0.95, 0.0},
            {-0.95, 0.0}, {0.95, 0.95}, {-0.95, -0.95}, {0.95, -0.95}, {-0.95, 0.95}
    };

    /** Tolerance for deciding that a reported move still follows the current trip. */
    private static final double ON_PLAN = 1.0e-3;

    /**
     * Sized for the skip kind's slot count whatever this car's kind, since the kind can change
     * after construction.
     */
    private final SimpleContainer cargo = new SimpleContainer(LiftKind.SKIP.slots);

    private int hold;
    private int tap;
    /** Held direction forced by {@link #pressForTest}; 0 means the riders' keys decide. */
    private int testHold;
    private boolean wasUp;
    private boolean wasDown;

    public LiftCar(final EntityType<? extends LiftCar> type, final Level level) {
        super(type, level);
        // With no physics the car passes through blocks, so only its trip moves it.
        this.noPhysics = true;
    }

    public static LiftCar hang(final ServerLevel level, final LiftKind kind, final BlockPos head, final double y) {
        return hang(level, kind, head, head, y);
    }

    /**
     * Hangs a car of the kind under {@code head} in the shaft column at {@code column}: balance
     * cars and diving bells are their own entities, every other kind is a plain car.
     */
    public static LiftCar hang(final ServerLevel level, final LiftKind kind, final BlockPos head, final BlockPos column,
            final double y) {
        LiftCar car = switch (kind) {
            case BALANCE -> new com.melnevex.tech.travel.waterlift.BalanceCar(
                    com.melnevex.tech.travel.waterlift.BalanceContent.BALANCE_CAR.get(), level);
            case BELL -> new com.melnevex.tech.travel.bell.DivingBell(
                    com.melnevex.tech.travel.bell.BellContent.DIVING_BELL.get(), level);
            default -> new LiftCar(LiftContent.LIFT_CAR.get(), level);
        };
        car.setKind(kind);
        car.entityData.set(DATA_HEAD, head);
        car.setPos(column.getX() + 0.5, y, column.getZ() + 0.5);
        // Trip id 1 differs from the initial id 0 that clients hold, so the first sync builds
        // their trip.
        car.publish(LiftTrip.still(1, y));
        level.addFreshEntity(car);
        return car;
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        entityData.define(DATA_KIND, LiftKind.PLATFORM.ordinal());
        entityData.define(DATA_HEAD, BlockPos.ZERO);
        entityData.define(DATA_TRIP_Y, 0);
        entityData.define(DATA_TRIP_SPEED, 0.0F);
        entityData.define(DATA_TRIP_CRUISE, 0.0F);
        entityData.define(DATA_TRIP_ACCEL, 0.0F);
        entityData.define(DATA_TRIP_TARGET, NO_TARGET);
        entityData.define(DATA_TRIP_ID, 0);
    }

    public LiftKind kind() {
        return LiftKind.of(entityData.get(DATA_KIND));
    }

    private void setKind(final LiftKind kind) {
        entityData.set(DATA_KIND, kind.ordinal());
        refreshDimensions();
    }

    public BlockPos head() {
        return entityData.get(DATA_HEAD);
    }

    /** Current speed along the trip. */
    public double speed() {
        return tripSpeed;
    }

    /** The trip the car is currently following. */
    public LiftTrip trip() {
        return trip;
    }

    public SimpleContainer cargo() {
        return cargo;
    }

    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // The trip values are read in the batched overload below.
        if (DATA_KIND.equals(accessor)) {
            refreshDimensions();
        }
    }

    /**
     * Client: rebuilds the trip once a whole batch of values has arrived, rather than per value, and only when the
     * trip id has changed.
     */
    @Override
    public void onSyncedDataUpdated(final List<SynchedEntityData.DataValue<?>> changed) {
        super.onSyncedDataUpdated(changed);
        // The server never rebuilds from entity data, and a batch that leaves the trip id
        // unchanged keeps the client's running copy, so its tripY and tripSpeed are not reset.
        if (!level().isClientSide() || entityData.get(DATA_TRIP_ID) == trip.id()) {
            return;
        }
        int target = entityData.get(DATA_TRIP_TARGET);
        trip = new LiftTrip(
                entityData.get(DATA_TRIP_ID),
                LiftTrip.decodeY(entityData.get(DATA_TRIP_Y)),
                entityData.get(DATA_TRIP_SPEED),
                entityData.get(DATA_TRIP_CRUISE),
                entityData.get(DATA_TRIP_ACCEL),
                target == NO_TARGET ? Double.NaN : LiftTrip.decodeY(target));
        // A small gap between where the car was shown and the new trip is eased away; a large one is a jump.
        double wasHere = Double.isNaN(tripY) ? trip.y() : tripY + ease;
        tripY = trip.y();
        tripSpeed = trip.speed();
        // Gaps under 4 blocks become an ease offset that followPlan shrinks; at 4 or more the
        // offset is 0, so the car snaps to the new trip. For example, shown at 70.5 with a new
        // trip at 70.0 gives an ease of 0.5.
        ease = Math.abs(wasHere - tripY) < 4.0 ? wasHere - tripY : 0.0;
    }

    @Override
    public EntityDimensions getDimensions(final Pose pose) {
        LiftKind kind = kind();
        return EntityDimensions.fixed(kind.width(), (float) kind.collisionHeight());
    }

    @Override
    public MoveSimulationType getMoveSimulationType() {
        return MoveSimulationType.SERVER_AND_CLIENT;
    }

    // --- The plan ---------------------------------------------------------------------

    /** The trip being followed, on both sides. */
    private LiftTrip trip = LiftTrip.still(0, 0);

    /** Position and speed along the trip as last advanced; NaN until first known. */
    private double tripY = Double.NaN;
    private double tripSpeed;
    /** Visual offset left over from a replaced trip, decayed each client tick. */
    private double ease;

    /**
     * Called as the car is driven. If the new position and speed are what the current trip predicts, the car just
     * advances along it; otherwise a new trip starting here is published.
     */
    public void moved(final double y, final double speed, final double cruise, final double accel, final double target) {
        // Predicts one step from the last advanced position, falling back to the entity's Y before
        // the first move, so a drive that matches the prediction counts as staying on the trip.
        double[] wanted = trip.next(Double.isNaN(tripY) ? getY() : tripY, tripSpeed);
        boolean sameGoal = Double.isNaN(target)
                ? Double.isNaN(trip.target())
                : Math.abs(target - trip.target()) < ON_PLAN;
        // A car that stops with no target on a moving trip fails this check even if the numbers
        // match, so a still trip is published and clients stop as well.
        if (sameGoal && Math.abs(wanted[0] - y) < ON_PLAN && Math.abs(wanted[1] - speed) < ON_PLAN
                && (speed != 0.0 || trip.still() || !Double.isNaN(target))) {
            // Still on the trip: clients predict this step themselves.
            tripY = wanted[0];
            tripSpeed = wanted[1];
        } else {
            // Every new trip takes the next id, which is what makes clients rebuild their copy.
            publish(speed == 0.0 && Double.isNaN(target)
                    ? LiftTrip.still(trip.id() + 1, y)
                    : LiftTrip.of(trip.id() + 1, y, speed, cruise, accel, target));
        }
        // Both branches move the car and re-place the riders on the server, so riders keep up on
        // the same call.
        setPos(getX(), y, getZ());
        for (Entity rider : getPassengers()) {
            positionRider(rider);
        }
    }

    /**
     * Server: starts following {@code next} and shares it through entity data, so clients step
     * the same trip themselves.
     */
    private void publish(final LiftTrip next) {
        trip = next;
        tripY = next.y();
        tripSpeed = next.speed();
        entityData.set(DATA_TRIP_Y, LiftTrip.encodeY(next.y()));
        entityData.set(DATA_TRIP_SPEED, (float) next.speed());
        entityData.set(DATA_TRIP_CRUISE, (float) next.cruise());
        entityData.set(DATA_TRIP_ACCEL, (float) next.accel());
        entityData.set(DATA_TRIP_TARGET, Double.isNaN(next.target()) ? NO_TARGET : LiftTrip.encodeY(next.target()));
        // The id is set last, so a client that sees a new id reads a complete trip.
        entityData.set(DATA_TRIP_ID, next.id());
    }

    /** Client: advance along the trip, decay the ease, and move to the result. */
    private void followPlan() {
        // The first client tick only takes the current Y as the starting point; the car starts
        // advancing on the next tick.
        if (Double.isNaN(tripY)) {
            tripY = getY();
            return;
        }
        // Skips work when the car is standing and any leftover ease is below 1.0e-4.
        if (trip.still() && Math.abs(ease) < 1.0e-4) {
            return;
        }
        double[] next = trip.next(tripY, tripSpeed);
        tripY = next[0];
        tripSpeed = next[1];
        // The ease shrinks by 40% per tick and is cleared once it is under 1.0e-3. For example,
        // 0.5 becomes 0.3, then 0.18, and so on.
        ease = Math.abs(ease) < 1.0e-3 ? 0.0 : ease * 0.6;
        double dy = tripY + ease - getY();
        if (dy != 0.0) {
            move(MoverType.SELF, new Vec3(0.0, dy, 0.0));
        }
    }

    /**
     * Vanilla linear interpolation, except that while the car is on a moving trip, position packets close to it are
     * ignored and the trip places the car.
     */
    private final class Smoothing implements InterpolationHandler {
        private final InterpolationHandler smooth = LinearInterpolationHandler.create(LiftCar.this, 3);

        @Override
        public @Nullable PositionAndRotation target() {
            return smooth.target();
        }

        @Override
        public boolean interpolateTo(
                @Nullable final PositionPath position, final float yRot, final float xRot, final boolean hasRotation) {
            // The window is 4 blocks plus the current speed, so faster cars tolerate larger packet
            // lag. Packets further off, or any packet while the trip is still, fall through to
            // normal interpolation.
            if (position != null && !trip.still()
                    && Math.abs(position.endPosition().y - getY()) < 4.0 + Math.abs(tripSpeed)) {
                return true;
            }
            return smooth.interpolateTo(position, yRot, xRot, hasRotation);
        }

        @Override
        public void interpolate() {
            smooth.interpolate();
        }

        @Override
        public void applyPredictedMovement(final Vec3 delta) {
            smooth.applyPredictedMovement(delta);
        }

        @Override
        public boolean hasActiveInterpolation() {
            return smooth.hasActiveInterpolation();
        }

        @Override
        public void cancel() {
            smooth.cancel();
        }
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        return new Smoothing();
    }

    /** Mass of the car, its cargo and its riders. */
    public double sideKg() {
        double kg = kind().kg + LiftMass.of(cargo);
        for (Entity rider : getPassengers()) {
            kg += LiftMass.of(rider);
        }
        return kg;
    }

    // --- Ticking ----------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Let hit wobble and damage wear off.
        if (getHurtTime() > 0) {
            setHurtTime(getHurtTime() - 1);
        }
        if (getDamage() > 0.0F) {
            setDamage(getDamage() - 1.0F);
        }
        if (level().isClientSide()) {
            followPlan();
        } else {
            readRiders();
        }
    }

    /** Server: turns the riders' forward/back keys into a held direction and one-shot taps. */
    private void readRiders() {
        boolean up = false;
        boolean down = false;
        for (Entity rider : getPassengers()) {
            if (rider instanceof ServerPlayer player) {
                Input input = player.getLastClientInput();
                up |= input.forward() && !input.backward();
                down |= input.backward() && !input.forward();
            }
        }
        // A test hold overrides the riders.
        hold = testHold != 0 ? testHold : up == down ? 0 : up ? 1 : -1;
        // Only a press edge sets a tap, so holding a key taps once. If both keys are pressed on
        // the same tick, down wins.
        if (up && !wasUp) {
            tap = 1;
        }
        if (down && !wasDown) {
            tap = -1;
        }
        wasUp = up;
        wasDown = down;
    }

    public int hold() {
        return hold;
    }

    /** Returns the last key press edge and clears it. */
    public int takeTap() {
        int t = tap;
        tap = 0;
        return t;
    }

    /** Test hook: force a held direction and, if non-zero, a tap. */
    public void pressForTest(final int hold, final int tap) {
        testHold = hold;
        this.hold = hold;
        if (tap != 0) {
            this.tap = tap;
        }
    }

    /** Shows a message above the hotbar of every riding player. */
    public void tellRiders(final Component message) {
        for (Entity rider : getPassengers()) {
            if (rider instanceof Player player) {
                player.sendOverlayMessage(message);
            }
        }
    }

    // --- Riders -----------------------------------------------------------------------

    @Override
    protected boolean canAddPassenger(final Entity passenger) {
        // Room is counted against the current kind's rider limit.
        return getPassengers().size() < kind().riders;
    }

    @Override
    protected boolean couldAcceptPassenger() {
        return kind().riders > 0;
    }

    /** Riders stand. */
    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    @Override
    protected void addPassenger(final Entity passenger) {
        super.addPassenger(passenger);
        if (!level().isClientSide() && passenger instanceof Player player) {
            player.sendOverlayMessage(aboardMessage());
        }
    }

    /** What a rider is told on boarding. */
    protected Component aboardMessage() {
        return Component.translatable(
                kind().hands ? "message.melnevex_tech.lift.aboard_hands" : "message.melnevex_tech.lift.aboard_cage");
    }

    private double[] spot(final int index) {
        // Indexes past the last spot share the last spot, so extra riders overlap rather than
        // failing.
        return kind() == LiftKind.CAGE ? CAGE_SPOTS[Math.clamp(index, 0, CAGE_SPOTS.length - 1)] : CAGE_SPOTS[0];
    }

    @Override
    protected void positionRider(final Entity passenger, final Entity.MoveFunction move) {
        // Each rider stands on the floor at its own spot.
        double[] s = spot(getPassengers().indexOf(passenger));
        // Riders are placed at the kind's floor height above the car's Y.
        move.accept(passenger, getX() + s[0], getY() + kind().floor(), getZ() + s[1]);
    }


    @Override
    public Vec3 getDismountLocationForPassenger(final LivingEntity passenger) {
        LiftKind kind = kind();
        double deck = getY() + kind.floor();
        // The search ring lies one block outside the car's radius on each side; each side scans
        // along -radius..radius.
        int r = kind.radius + 1;
        BlockPos centre = BlockPos.containing(getX(), deck + 0.01, getZ());
        // Look for the safe spot just outside the car nearest the passenger, at deck level first, then one above.
        Vec3 best = null;
        // The level one block above is tried only when no spot was found at deck level.
        for (int dy = 0; dy <= 1 && best == null; dy++) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                for (int along = -kind.radius; along <= kind.radius; along++) {
                    BlockPos at = centre.relative(side, r).relative(side.getClockWise(), along).above(dy);
                    Vec3 spot = DismountHelper.findSafeDismountLocation(passenger.getType(), level(), at, true);
                    if (spot != null && DismountHelper.canDismountTo(level(), spot, passenger, passenger.getPose())
                            && (best == null || spot.distanceToSqr(passenger.position()) < best.distanceToSqr(passenger.position()))) {
                        best = spot;
                    }
                }
            }
        }
        if (best != null) {
            return best;
        }
        // No safe spot: leave them on the deck.
        return new Vec3(passenger.getX(), deck, passenger.getZ());
    }

    /** Boards every living entity standing on the deck and not riding; false if any could not board. */
    public boolean boardStanding() {
        LiftKind kind = kind();
        double half = kind.width() / 2.0;
        double deck = getY() + kind.floor();
        AABB above = new AABB(getX() - half, deck - 0.05, getZ() - half, getX() + half, deck + 0.6, getZ() + half);
        List<LivingEntity> standing = level().getEntitiesOfClass(LivingEntity.class, above, e
                -> e.isAlive() && !e.isSpectator() && e.getVehicle() == null && e.getY() >= deck - 0.05);
        boolean all = true;
        for (LivingEntity e : standing) {
            if (!e.startRiding(this)) {
                all = false;
            }
        }
        return all;
    }

    // --- Contact ----------------------------------------------------------------------

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(final Entity other) {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true; // does not set off pressure plates and the like
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0; // moved only by its trip
    }

    @Override
    public boolean shouldRender(final double camX, final double camY, final double camZ) {
        // Horizontal distance only, up to 160 blocks.
        double dx = getX() - camX;
        double dz = getZ() - camZ;
        // 256 * 100 is 160 squared, so this compares against 160 blocks without a square root.
        return dx * dx + dz * dz < 256.0 * 100.0;
    }

    // --- Components -------------------------------------------------------------------

    @Override
    public InteractionResult interact(final Player player, final InteractionHand hand, final Vec3 location) {
        if (kind() == LiftKind.SKIP) {
            // Returning PASS when sneaking lets the hit go to other uses instead of opening the
            // skip's store.
            if (player.isSecondaryUseActive()) {
                return InteractionResult.PASS;
            }
            if (!level().isClientSide()) {
                player.openMenu(
                        new SimpleMenuProvider(
                                (id, inv, p) -> LiftStoreMenu.skip(id, inv, this), getDisplayName()),
                        (Consumer<RegistryFriendlyByteBuf>) buf -> buf.writeEnum(LiftStoreMenu.Kind.SKIP));
            }
            return InteractionResult.SUCCESS;
        }
        if (!player.isSecondaryUseActive() && player.getVehicle() != this) {
            // Client: only claim the click if there is room.
            if (level().isClientSide()) {
                // The client cannot board, so it only predicts whether the server will accept the
                // click.
                return canAddPassenger(player) ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
            if (!player.startRiding(this)) {
                player.sendOverlayMessage(
                        Component.translatable("message.melnevex_tech.lift.full", kind().riders));
                return InteractionResult.FAIL;
            }
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float damage) {
        if (source.getEntity() instanceof Player player) {
            // A car with anyone aboard cannot be damaged, even by players.
            if (isVehicle()) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.lift.occupied"));
                return false;
            }
            return super.hurtServer(level, source, damage);
        }
        return false; // only players can damage the car
    }

    @Override
    protected void destroy(final ServerLevel level, final DamageSource source) {
        // Cargo is dropped before the base class destroys the car, which then drops the car's own
        // item.
        Containers.dropContents(level, this, cargo);
        super.destroy(level, source);
    }

    @Override
    protected Item getDropItem() {
        return LiftContent.carItem(kind());
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(getDropItem());
    }

    @Override
    public void remove(final RemovalReason reason) {
        // Only removals that destroy the car are reported to the head block entity at head(). The
        // report is skipped if that block entity is not a LiftHeadBlockEntity.
        if (!level().isClientSide() && reason.shouldDestroy()
                && level().getBlockEntity(head()) instanceof LiftHeadBlockEntity h) {
            h.carGone(this);
        }
        super.remove(reason);
    }

    // --- NBT --------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(final ValueOutput out) {
        out.putInt("kind", kind().ordinal());
        out.store("head", BlockPos.CODEC, head());
        // Only skips save cargo; other kinds keep nothing in it.
        if (kind() == LiftKind.SKIP) {
            cargo.storeAsItemList(out.list("cargo", ItemStack.CODEC));
        }
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput in) {
        // A missing kind falls back to ordinal 0.
        setKind(LiftKind.of(in.getIntOr("kind", 0)));
        in.read("head", BlockPos.CODEC).ifPresent(p -> entityData.set(DATA_HEAD, p));
        in.list("cargo", ItemStack.CODEC).ifPresent(cargo::fromItemList);
        // A loaded car starts standing where it was saved.
        publish(LiftTrip.still(trip.id() + 1, getY()));
    }
}
