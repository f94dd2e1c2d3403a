/*
 * A single rider hangs from a trolley that runs down a straight line from an origin along a unit
 * direction for a synced length. Server and client step the same motion through ZipPhysics from a
 * shared plan: position s, speed v, and braking and held flags, published in synced data under a
 * rising plan id. The client re-seeds whenever that id changes and eases its displayed offset
 * toward the new values. The server checks every 20 ticks that the line is still strung, stops at
 * blocking blocks and marks arrival at end(), then sets the rider down after SET_DOWN_TICKS.
 * Planet data (body mass, radius, centre depth, air density, sea level) is synced as raw bits, and
 * any change to it republishes the plan.
 */
package com.melnevex.tech.travel.zipline;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.planet.PlanetState;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.core.tier.Tier;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoveSimulationType;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public class ZipTrolley extends Entity {

    private static final EntityDataAccessor<BlockPos> DATA_ORIGIN_BLOCK =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> DATA_ORIGIN =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.VECTOR3);

    private static final EntityDataAccessor<Vector3fc> DATA_DIR =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.VECTOR3);

    private static final EntityDataAccessor<Float> DATA_LENGTH =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Integer> DATA_TIER =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_PLAN_ID =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Float> DATA_PLAN_S =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> DATA_PLAN_V =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.FLOAT);

    /**
     * Bit 1 holds the braking flag and bit 2 the held flag, as packed by publish and unpacked on
     * the client.
     */
    private static final EntityDataAccessor<Byte> DATA_PLAN_FLAGS =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.BYTE);

    private static final EntityDataAccessor<Boolean> DATA_FIELD =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.BOOLEAN);

    /**
     * Mass, radius, centre depth and density are doubles carried as raw long bits; a mass of zero
     * means no body surface is built.
     */
    private static final EntityDataAccessor<Long> DATA_MASS =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.LONG);

    private static final EntityDataAccessor<Long> DATA_RADIUS =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.LONG);

    private static final EntityDataAccessor<Long> DATA_CENTRE =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.LONG);

    private static final EntityDataAccessor<Long> DATA_DENSITY =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.LONG);

    private static final EntityDataAccessor<Integer> DATA_SEA =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.INT);

    /**
     * Exact double bits of the plan's s and v, read by the client instead of the float copies when
     * DATA_FIELD is true.
     */
    private static final EntityDataAccessor<Long> DATA_EXACT_S =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.LONG);

    private static final EntityDataAccessor<Long> DATA_EXACT_V =
            SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.LONG);

    /**
     * Ticks the trolley waits at the lower end after arrival before the rider is set down.
     */
    public static final int SET_DOWN_TICKS = 10;
    private static final int CHECK_LINE_TICKS = 20;

    /**
     * Distance along the line from the origin in blocks; its starting value 1.5 matches the floor
     * used by end().
     */
    private double s = 1.5;
    private double v;

    private boolean braking;

    /**
     * A held plan does not advance: stepPlan returns the current s with zero speed.
     */
    private boolean held;

    /**
     * On the server this counts published plans; on the client it is the id of the last plan
     * applied.
     */
    private int planId;

    /**
     * Whether the rider has already been told about the current blockage, so the message goes out
     * once per stop.
     */
    private boolean told;

    private boolean arrived;

    private int arrivedTicks;

    /**
     * Negative means the brake follows the rider's backward input; 0 or 1 forces it off or on.
     */
    private int testBrake = -1;

    /**
     * Client-only display offset added to s so a re-seeded plan does not make the trolley jump.
     */
    private double ease;

    /**
     * Last position set by placeAt or hook; null after loading, which makes followTeleport skip
     * and the next re-seed snap.
     */
    private @Nullable Vec3 placed;

    public ZipTrolley(EntityType<? extends ZipTrolley> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * toLower is the vector from the upper point to the lower one: its normal gives the direction
     * and its length the line length, so a 20-block vector gives end() = 18.5. Origin, direction,
     * length and tier are set before updateField and publish, because both read pointAt and tier
     * through the synced data.
     */
    static ZipTrolley hook(ServerLevel level, Vec3 from, Vec3 toLower, ZipTier tier) {
        ZipTrolley t = new ZipTrolley(ZipContent.TROLLEY.get(), level);
        Vec3 dir = toLower.normalize();
        t.setOrigin(from);
        t.entityData.set(DATA_DIR, new Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
        t.entityData.set(DATA_LENGTH, (float) toLower.length());
        t.entityData.set(DATA_TIER, tier.tier().number());
        t.updateField();
        t.publish(1.5, 0.0, false, false);
        Vec3 at = t.pointAt(t.s);
        t.setPos(at);
        t.placed = at;
        level.addFreshEntity(t);
        return t;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        // The density default 1.2 matches the fallback in updateField, and the exact-position bits
        // match the float plan default of 1.5.
        data.define(DATA_ORIGIN_BLOCK, BlockPos.ZERO);
        data.define(DATA_ORIGIN, new Vector3f());
        data.define(DATA_DIR, new Vector3f(1, 0, 0));
        data.define(DATA_LENGTH, 0f);
        data.define(DATA_TIER, 1);
        data.define(DATA_PLAN_ID, 0);
        data.define(DATA_PLAN_S, 1.5f);
        data.define(DATA_PLAN_V, 0f);
        data.define(DATA_PLAN_FLAGS, (byte) 0);
        data.define(DATA_FIELD, false);
        data.define(DATA_MASS, 0L);
        data.define(DATA_RADIUS, 0L);
        data.define(DATA_CENTRE, 0L);
        data.define(DATA_DENSITY, Double.doubleToLongBits(1.2));
        data.define(DATA_SEA, 63);
        data.define(DATA_EXACT_S, Double.doubleToLongBits(1.5));
        data.define(DATA_EXACT_V, 0L);
    }

    public Vec3 origin() {
        BlockPos b = entityData.get(DATA_ORIGIN_BLOCK);
        Vector3fc o = entityData.get(DATA_ORIGIN);
        return new Vec3(b.getX() + o.x(), b.getY() + o.y(), b.getZ() + o.z());
    }

    // The origin is synced as a block position plus a small float offset to keep precision far from zero.
    private void setOrigin(Vec3 o) {
        BlockPos b = BlockPos.containing(o);
        entityData.set(DATA_ORIGIN_BLOCK, b);
        entityData.set(DATA_ORIGIN, new Vector3f(
                (float) (o.x - b.getX()),
                (float) (o.y - b.getY()),
                (float) (o.z - b.getZ())
        ));
    }

    public Vec3 dir() {
        Vector3fc d = entityData.get(DATA_DIR);
        return new Vec3(d.x(), d.y(), d.z());
    }

    public double length() {
        return entityData.get(DATA_LENGTH);
    }

    /**
     * The trolley stops 1.5 blocks short of the far end but never below its start. Length 10 gives
     * 8.5; length 2 gives max(1.5, 0.5) = 1.5, so such a line is already finished.
     */
    public double end() {
        return Math.max(1.5, length() - 1.5);
    }

    public ZipTier tier() {
        // Clamping keeps any synced or loaded number inside the valid tier range before it is
        // mapped to a ZipTier.
        return ZipTier.of(Tier.clamp(entityData.get(DATA_TIER)));
    }

    /**
     * The first value is the drop per block of travel, so a downward line is positive; the second
     * is the horizontal share. A direction of (0.6, -0.8, 0) gives 0.8 and 0.6.
     */
    public ZipPhysics.Slope slope() {
        Vec3 d = dir();
        return new ZipPhysics.Slope(-d.y, Math.sqrt(d.x * d.x + d.z * d.z));
    }

    public double along() {
        return s;
    }

    public double speed() {
        return v;
    }

    public boolean arrived() {
        return arrived;
    }

    public Vec3 pointAt(double at) {
        return origin().add(dir().scale(at));
    }

    public BlockPos upperAnchor() {
        // Going 0.25 down picks the block the anchor sits on when the point lies on a top face: y
        // = 65.0 becomes 64.75, so block 64.
        return BlockPos.containing(origin().subtract(0.0, 0.25, 0.0));
    }

    public BlockPos lowerAnchor() {
        return BlockPos.containing(pointAt(length()).subtract(0.0, 0.25, 0.0));
    }

    @Override
    public MoveSimulationType getMoveSimulationType() {
        return MoveSimulationType.SERVER_AND_CLIENT;
    }

    // Starts a new motion plan that both sides step identically from the same state.
    private void publish(double at, double speed, boolean brake, boolean still) {
        planId++;
        boolean physical = entityData.get(DATA_FIELD);
        s = physical ? at : (float) at;
        v = physical ? speed : (float) speed;
        braking = brake;
        held = still;
        entityData.set(DATA_PLAN_S, (float) at);
        entityData.set(DATA_PLAN_V, (float) speed);
        entityData.set(DATA_EXACT_S, Double.doubleToLongBits(s));
        entityData.set(DATA_EXACT_V, Double.doubleToLongBits(v));
        entityData.set(DATA_PLAN_FLAGS, (byte) ((brake ? 1 : 0) | (still ? 2 : 0)));
        entityData.set(DATA_PLAN_ID, planId);
    }

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> updated) {
        super.onSyncedDataUpdated(updated);
        if (!level().isClientSide()) {
            return;
        }
        int id = entityData.get(DATA_PLAN_ID);
        if (id == planId) {
            return;
        }
        double shown = s + ease;
        planId = id;
        boolean physical = entityData.get(DATA_FIELD);
        s = physical ? Double.longBitsToDouble(entityData.get(DATA_EXACT_S))
                : entityData.get(DATA_PLAN_S);
        v = physical ? Double.longBitsToDouble(entityData.get(DATA_EXACT_V))
                : entityData.get(DATA_PLAN_V);
        int flags = entityData.get(DATA_PLAN_FLAGS);
        braking = (flags & 1) != 0;
        held = (flags & 2) != 0;
        // Keep the displayed position continuous and let the offset decay, unless the jump is large.
        ease = placed == null || Math.abs(shown - s) > 8.0 ? 0.0 : shown - s;
    }

    /**
     * Both overloads return {new s, new v}.
     */
    private double[] stepPlan() {
        if (held) {
            return new double[] {s, 0.0};
        }
        return stepPlan(v, braking);
    }

    /**
     * Uses the caller's speed and brake instead of the plan's, which lets the server probe a
     * restart from rest without changing state.
     */
    private double[] stepPlan(double speed, boolean brake) {
        ZipTier tier = tier();
        return ZipPhysics.step(s, speed, end(), slope(), tier.friction(),
                tier.topSpeed(), brake, field());
    }

    /**
     * Null when no physical data applies, so ZipPhysics gets no field. Without gravity, the field
     * has no vertical force or potential difference but keeps air density, so drag still acts.
     */
    private ZipPhysics.@Nullable Field field() {
        if (!entityData.get(DATA_FIELD)) {
            return null;
        }
        double mass = Double.longBitsToDouble(entityData.get(DATA_MASS));
        BodySurface surface = mass == 0.0 ? null
                : new BodySurface(
                        new BodyGeometry(mass, Double.longBitsToDouble(entityData.get(DATA_RADIUS))),
                        Double.longBitsToDouble(entityData.get(DATA_CENTRE)));
        double density = Double.longBitsToDouble(entityData.get(DATA_DENSITY));
        if (isNoGravity()) {
            return new ZipPhysics.Field() {
                @Override
                public double verticalForcePerKg(double at) {
                    return 0.0;
                }
                @Override
                public double potentialDifference(double a, double b) {
                    return 0.0;
                }
                @Override
                public double densityKgM3(double at) {
                    return density;
                }
            };
        }
        return new ZipPhysics.LocalField(surface, entityData.get(DATA_SEA), origin().y, dir().y, density);
    }

    /**
     * Runs on the server every tick and on hook and load. The new values are compared to the
     * synced ones bit for bit, so the plan is republished only on a real change. It keeps the
     * current s, v and flags, so the client re-seeds onto the same state under the new field.
     */
    private void updateField() {
        BodySurface surface = PlanetFacts.surfaceOf(level());
        Vec3 at = pointAt(s);
        PlanetState.Air air = PlanetState.of(level(), at.x, at.y, at.z);
        // Any planet surface, any air data at the trolley's point, or no-gravity makes the motion
        // physical.
        boolean physical = surface != null || air != null || isNoGravity();
        long mass = surface == null ? 0L : Double.doubleToLongBits(surface.geometry().massKg());
        long radius = surface == null ? 0L
                : Double.doubleToLongBits(surface.geometry().radiusMetres());
        long centre = surface == null ? 0L
                : Double.doubleToLongBits(surface.centreDepthMetres());
        long density = Double.doubleToLongBits(air == null
                ? 1.2 : air.densityKgM3());
        int sea = level().getSeaLevel();
        boolean changed = physical != entityData.get(DATA_FIELD)
                || mass != entityData.get(DATA_MASS)
                || radius != entityData.get(DATA_RADIUS)
                || centre != entityData.get(DATA_CENTRE)
                || density != entityData.get(DATA_DENSITY)
                || sea != entityData.get(DATA_SEA);
        if (!changed) {
            return;
        }
        entityData.set(DATA_FIELD, physical);
        entityData.set(DATA_MASS, mass);
        entityData.set(DATA_RADIUS, radius);
        entityData.set(DATA_CENTRE, centre);
        entityData.set(DATA_DENSITY, density);
        entityData.set(DATA_SEA, sea);
        publish(s, v, braking, held);
    }

    /**
     * Riders are repositioned right after the move so they stay 2.2 blocks below the trolley in
     * the same tick.
     */
    private void placeAt(double at) {
        Vec3 p = pointAt(at);
        setPos(p);
        placed = p;
        for (Entity rider : getPassengers()) {
            positionRider(rider);
        }
    }

    // If something moved the trolley from where it was placed, shift the whole line with it.
    private void followTeleport() {
        if (placed == null) {
            return;
        }
        Vec3 moved = position().subtract(placed);
        if (moved.lengthSqr() < (level().isClientSide() ? 64.0 : 1.0E-6)) {
            return;
        }
        setOrigin(origin().add(moved));
        placed = position();
    }

    @Override
    public void tick() {
        // followTeleport runs before stepping so the step uses the shifted origin.
        super.tick();
        followTeleport();
        if (level().isClientSide()) {
            clientTick();
        } else {
            serverTick((ServerLevel) level());
        }
    }

    private void clientTick() {
        double[] next = stepPlan();
        s = next[0];
        v = next[1];
        // The offset shrinks by 0.6 each tick, 0.3, 0.18, 0.108, and is zeroed once under 0.001.
        // The shown point is clamped to the line's length.
        ease = Math.abs(ease) < 0.001 ? 0.0 : ease * 0.6;
        placeAt(Math.min(s + ease, length()));
    }

    private void serverTick(ServerLevel level) {
        Entity rider = getFirstPassenger();
        // A trolley with no rider has no use and is removed at once.
        if (rider == null) {
            discard();
            return;
        }
        rider.resetFallDistance();
        // After arrival the plan is held at end(), so only the countdown to set-down runs.
        if (arrived) {
            if (++arrivedTicks >= SET_DOWN_TICKS) {
                setDown(rider);
            }
            return;
        }
        updateField();
        // The strung check runs only every CHECK_LINE_TICKS ticks; if it fails, the rider is
        // ejected where they are.
        if (tickCount % CHECK_LINE_TICKS == 0 && !ZipLines.stillStrung(level, upperAnchor(), lowerAnchor())) {
            if (rider instanceof Player player) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.line_gone"));
            }
            ejectPassengers();
            discard();
            return;
        }
        boolean brake = testBrake >= 0
                ? testBrake == 1
                : rider instanceof ServerPlayer p && p.getLastClientInput().backward();
        // A held trolley probes one step from rest without braking and resumes only if that step
        // moves forward into free space. The plan restarts at zero speed and the stop message is
        // re-armed.
        if (held) {
            double[] probe = stepPlan(0.0, false);
            if (probe[0] <= s || blocker(level, probe[0]) != null) {
                return;
            }
            publish(s, 0.0, brake, false);
            told = false;
        } else if (brake != braking) {
            publish(s, v, brake, false);
        }
        double[] next = stepPlan();
        // Collision is checked only for forward steps. On a hit the trolley holds at its current s
        // with zero speed instead of entering the block.
        if (next[0] > s) {
            BlockPos hit = blocker(level, next[0]);
            if (hit != null) {
                publish(s, 0.0, brake, true);
                if (!told && rider instanceof Player player) {
                    player.sendOverlayMessage(Component.translatable(
                            "message.melnevex_tech.zip.stopped",
                            level.getBlockState(hit).getBlock().getName()));
                    told = true;
                }
                return;
            }
        }
        s = next[0];
        v = next[1];
        placeAt(s);
        // The small tolerance catches positions that land a hair short of end(). Arrival publishes
        // a held plan at end() so the client settles there too.
        if (s >= end() - 1.0e-9) {
            arrived = true;
            publish(end(), 0.0, false, true);
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.8f, 1.1f);
            if (rider instanceof Player player) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.arrived"));
            }
        } else if (tickCount % 10 == 0 && rider instanceof Player player) {
            // Every 10 ticks the rider sees the speed to one decimal and the blocks left rounded
            // up: end 18.5 and s 10.2 show 9.
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_tech.zip.riding",
                    String.format(Locale.ROOT, "%.1f", v),
                    (int) Math.ceil(end() - s)));
        }
    }

    /**
     * The rider's box is checked before the trolley's, and the first block hit is returned.
     */
    private @Nullable BlockPos blocker(ServerLevel level, double at) {
        Vec3 p = pointAt(at);
        BlockPos hit = ZipLines.collides(level, ZipLines.riderBox(p));
        return hit != null ? hit : ZipLines.collides(level, ZipLines.trolleyBox(p));
    }

    private void setDown(Entity rider) {
        rider.stopRiding();
        rider.resetFallDistance();
        discard();
    }

    /**
     * 1 forces braking, 0 forces none, and any negative value hands control back to the rider's
     * input.
     */
    public void brakeForTest(int brake) {
        testBrake = brake;
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        // Riders hang 2.2 blocks below the trolley, the same offset used for the dismount feet
        // position.
        move.accept(passenger, getX(), getY() - 2.2, getZ());
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().isEmpty();
    }

    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        positionRider(passenger);
        if (!level().isClientSide() && passenger instanceof Player player) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.aboard"));
        }
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Only after arrival does it search the feet block and up to 3 blocks below it for a safe
        // spot no more than 0.5 above the feet; otherwise, or if none fits, the rider is dropped
        // at the feet.
        Vec3 feet = position().subtract(0.0, 2.2, 0.0);
        if (arrived) {
            for (int down = 0; down <= (int) Math.ceil(3.0); down++) {
                BlockPos at = BlockPos.containing(feet.x, feet.y + 0.01, feet.z).below(down);
                Vec3 spot = DismountHelper.findSafeDismountLocation(passenger.getType(), level(), at, true);
                if (spot != null && spot.y <= feet.y + 0.5
                        && DismountHelper.canDismountTo(level(), spot, passenger, passenger.getPose())) {
                    return spot;
                }
            }
        }
        return feet;
    }

    @Override
    public boolean isPickable() {
        return false;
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
        return true;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }

    @Override
    public boolean shouldRender(double camX, double camY, double camZ) {
        double dx = this.getX() - camX;
        double dy = this.getY() - camY;
        double dz = this.getZ() - camZ;
        // 16384 is 128 squared, so the trolley renders within 128 blocks of the camera.
        return dx * dx + dy * dy + dz * dz < 16384.0;
    }

    // Ignores server position updates that are close to the locally predicted position.
    private final class Smoothing implements InterpolationHandler {
        private final InterpolationHandler smooth =
                LinearInterpolationHandler.create(ZipTrolley.this, 3);

        @Override
        public @Nullable PositionAndRotation target() {
            return smooth.target();
        }

        @Override
        public boolean interpolateTo(@Nullable PositionPath position, float yRot, float xRot,
                boolean hasRotation) {
            // Within 4 blocks plus the current speed, server positions are dropped and the local
            // prediction is kept. At speed 2 that is anything under 6 blocks.
            if (position != null
                    && position.endPosition().distanceTo(ZipTrolley.this.position())
                            < 4.0 + Math.abs(ZipTrolley.this.v)) {
                return true;
            }
            return smooth.interpolateTo(position, yRot, xRot, hasRotation);
        }

        @Override
        public void interpolate() {
            smooth.interpolate();
        }

        @Override
        public void applyPredictedMovement(Vec3 delta) {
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

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // The origin is saved as full doubles rather than the synced block-plus-offset pair.
        Vec3 o = origin();
        Vec3 d = dir();
        out.putDouble("ox", o.x);
        out.putDouble("oy", o.y);
        out.putDouble("oz", o.z);
        out.putDouble("dx", d.x);
        out.putDouble("dy", d.y);
        out.putDouble("dz", d.z);
        out.putDouble("length", length());
        out.putInt("tier", tier().tier().number());
        out.putDouble("s", s);
        out.putDouble("v", v);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        // Missing keys fall back to the current position, a +x direction, zero length and tier 1.
        // The field is refreshed, then a plan is published with the brake and held flags cleared.
        setOrigin(new Vec3(
                in.getDoubleOr("ox", getX()),
                in.getDoubleOr("oy", getY()),
                in.getDoubleOr("oz", getZ())
        ));
        entityData.set(DATA_DIR, new Vector3f(
                (float) in.getDoubleOr("dx", 1.0),
                (float) in.getDoubleOr("dy", 0.0),
                (float) in.getDoubleOr("dz", 0.0)
        ));
        entityData.set(DATA_LENGTH, (float) in.getDoubleOr("length", 0.0));
        entityData.set(DATA_TIER, in.getIntOr("tier", 1));
        s = in.getDoubleOr("s", 1.5);
        v = in.getDoubleOr("v", 0.0);
        updateField();
        publish(s, v, false, false);
        placed = null;
    }
}
