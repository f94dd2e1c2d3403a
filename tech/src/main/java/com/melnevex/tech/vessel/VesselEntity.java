/*
 * Moves a rigid set of blocks, stored in a yard plot, as one entity. On each server tick the
 * motion computes a new pose, which sets the position and the synced rotation, derives velocity
 * and carries players standing aboard through Footing; clients interpolate the render rotation
 * between ticks. The block shape is the shared state: setUp, save loading, spawn data and
 * single-block edits all fill it and then call partsChanged, which rebuilds the cached engines,
 * helms, mass and reach. Piloting is one synced player id that steer and tick check. The plot
 * lookup is registered when the entity is added, chunk forcing begins on its first server tick,
 * and both are undone on removal.
 */
package com.melnevex.tech.vessel;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.tech.vessel.train.TrainMotion;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.jspecify.annotations.Nullable;

/**
 * A rigid assembly moving as a unit: one entity, one {@link VesselMotion motion}, one
 * {@link VesselShape shape}. Its blocks live in a plot of the yard level.
 */
public class VesselEntity extends Entity implements IEntityWithComplexSpawn {

    /**
     * Fixed gravity used when the level has no planet surface.
     */
    public static final double PLANET_G = 32.0;

    /**
     * The server keeps the rotation in double precision in rotation, and only this float copy
     * reaches clients.
     */
    private static final EntityDataAccessor<Quaternionfc> DATA_ROT = SynchedEntityData
            .defineId(VesselEntity.class, EntityDataSerializers.QUATERNION);
    // Pilot and cockpit instruments synced to clients.
    private static final EntityDataAccessor<Integer> DATA_PILOT = SynchedEntityData
            .defineId(VesselEntity.class, EntityDataSerializers.INT);
    /**
     * Speed, throttle and status are written in tick only when the motion is a TrainMotion.
     */
    private static final EntityDataAccessor<Float> DATA_SPEED = SynchedEntityData
            .defineId(VesselEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_THROTTLE = SynchedEntityData
            .defineId(VesselEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_POWER = SynchedEntityData
            .defineId(VesselEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> DATA_STATUS = SynchedEntityData
            .defineId(VesselEntity.class, EntityDataSerializers.STRING);

    // Yard plot → vessel (server side only).
    private static final Int2ObjectMap<VesselEntity> BY_PLOT = new Int2ObjectOpenHashMap<>();

    private final VesselShape shape = new VesselShape();
    /**
     * Yard plot index: toYard maps local cells into this plot, and BY_PLOT is keyed by it.
     */
    private int plot;
    /**
     * Rotation centre of the pose; reach is also measured from it.
     */
    private Vec3 pivot = Vec3.ZERO;
    private Quaterniond rotation = new Quaterniond();
    /**
     * When motion is null the vessel stays put, and tick zeroes its velocity.
     */
    private @Nullable VesselMotion motion;

    // Test override: when set, used instead of the pilot's controls.
    private @Nullable VesselControls testKeys;

    // Cached from the shape: engine and helm cells, total mass and render reach.
    private final List<BlockPos> engines = new ArrayList<>();
    private final List<BlockPos> helms = new ArrayList<>();
    /**
     * Placeholder values until partsChanged runs, which then keeps mass at 50 or above and reach
     * at 1 or above.
     */
    private double mass = 1000.0;
    private double reach = 4.0;

    // Hull velocity in blocks per second, taken from the last pose change.
    private Vec3 velocity = Vec3.ZERO;
    /**
     * Tracks whether the plot's yard chunks are forced, so forcing and releasing each happen once.
     */
    private boolean forced;

    /**
     * Client only; it stays null until the first client tick, so no velocity is taken from a
     * missing previous pose.
     */
    private @Nullable VesselPose lastPose;
    // Client render rotation of the previous and current tick, for interpolation.
    private Quaternionf renderRotOld = new Quaternionf();
    private Quaternionf renderRot = new Quaternionf();

    public VesselEntity(EntityType<? extends VesselEntity> type, Level level) {
        super(type, level);
        // Turns off vanilla movement collision, since the motion places the entity directly with
        // setPos.
        noPhysics = true;
    }

    /**
     * Called to spawn this given a constructed Vessel's Shape
     */
    void setUp(int plot, VesselShape blocks, Vec3 pivot, VesselPose pose, @Nullable VesselMotion motion) {
        // Positions are stored immutable because the caller's shape may hand out mutable
        // positions, and the rotation is copied into a new quaternion.
        this.plot = plot;
        blocks.forEach((p, s) -> shape.set(p.immutable(), s));
        this.pivot = pivot;
        this.rotation = new Quaterniond(pose.rotation());
        this.motion = motion;
        setPos(pose.position());
        entityData.set(DATA_ROT, new Quaternionf(rotation));
        partsChanged();
    }

    // Getters

    public VesselShape shape() {
        return shape;
    }

    public int plot() {
        return plot;
    }

    public Vec3 pivot() {
        return pivot;
    }

    public double massKg() {
        return mass;
    }

    public double gravity() {
        // A no-gravity flag takes priority over both the planet value and the PLANET_G fallback.
        if (isNoGravity()) return 0;

        // Without a planet surface in this level, fall back to fixed gravity
        return PlanetFacts.surfaceOf(level()) == null
                ? PLANET_G
                : PlanetFacts.gravityMS2(level(), getY());
    }

    /**
     * Helm positions in vessel-local coordinates.
     */
    public List<BlockPos> helms() {
        return helms;
    }

    public @Nullable VesselMotion motion() {
        return motion;
    }

    public VesselPose pose() {
        return new VesselPose(position(), rotation, pivot);
    }

    /**
     * The pose a frame should paint: the previous and current tick's poses interpolated
     * by how far through the current tick the frame sits.
     */
    public VesselPose renderPose(float partial) {
        // Each axis is interpolated linearly; for example, with partial 0.25, xo 10 and x 14 the
        // result is 11, and the rotation is slerped the same fraction from renderRotOld to
        // renderRot.
        net.minecraft.world.phys.Vec3 pos = new net.minecraft.world.phys.Vec3(
                net.minecraft.util.Mth.lerp(partial, xo, getX()),
                net.minecraft.util.Mth.lerp(partial, yo, getY()),
                net.minecraft.util.Mth.lerp(partial, zo, getZ()));
        org.joml.Quaternionf q = new org.joml.Quaternionf(renderRotOld).slerp(renderRot, partial);
        return new VesselPose(pos, new org.joml.Quaterniond(q), pivot);
    }

    public double reach() {
        return reach;
    }

    /**
     * Collision shapes of the local cells that touch {@code local} (a box already mapped
     * into the vessel frame).
     */
    public List<net.minecraft.world.phys.shapes.VoxelShape> localShapes(net.minecraft.world.phys.AABB local) {
        return VesselCollision.shapesIn(shape, local);
    }

    /**
     * Displacement per tick of this ship's hull at a world point.
     */
    public Vec3 velocityAt(Vec3 world) {
        // Every point gets the same displacement: the hull velocity in blocks per second scaled by
        // one 20 Hz tick, so 4 blocks/s becomes 0.2 blocks per tick.
        return velocity.scale(0.05);
    }

    /**
     * Frontal area in square metres, at least one.
     */
    public double frontalAreaM2() {
        net.minecraft.world.phys.AABB b = shape.box();
        // Smaller horizontal extent times height: a box 3 wide, 8 long and 2 tall gives 3 × 2 = 6
        // m², and anything below 1 becomes 1.
        return Math.max(1.0, Math.min(b.getXsize(), b.getZsize()) * b.getYsize());
    }

    // Synced instrument values

    /**
     * Speed the vessel's motion reported last tick.
     */
    public float speedMs() {
        return entityData.get(DATA_SPEED);
    }


    public float throttle() {
        return entityData.get(DATA_THROTTLE);
    }


    /**
     * Synced power value, in watts.
     */
    public float powerW() {
        return entityData.get(DATA_POWER);
    }


    public String status() {
        return entityData.get(DATA_STATUS);
    }


    public int pilotId() {
        return entityData.get(DATA_PILOT);
    }


    public @Nullable ServerLevel yard() {
        // Only server levels resolve a yard; on the client this returns null, which makes
        // drawPower return 0.
        return level() instanceof ServerLevel sl ? Yard.level(sl.getServer()) : null;
    }


    public BlockPos toYard(BlockPos local) {
        return Yard.toYard(plot, local);
    }

    // Vessel Helpers

    public static @Nullable VesselEntity byPlot(int plot) {
        // Every read and write of BY_PLOT locks the map itself.
        synchronized (BY_PLOT) {
            return BY_PLOT.get(plot);
        }
    }

    // Vessel Actions

    /**
     * A block failed or was placed (server): the shape learns locally, every watcher
     * learns through one packet.
     */
    void blockChanged(BlockPos local, BlockState state) {
        // The shape is updated and the caches rebuilt before the packet goes out, so the server
        // state is current when watchers apply the same edit.
        shape.set(local.immutable(), state);
        partsChanged();
        if (level() instanceof ServerLevel) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntity(this,
                    new VesselBlockPayload(getId(), local.immutable(), state));
        }
    }

    /**
     * A delta arrived (client): the same single edit, applied locally.
     */
    void clientBlock(BlockPos local, BlockState state) {
        shape.set(local.immutable(), state);
        partsChanged();
    }

    /**
     * Single-element arrays stand in for locals the lambda cannot reassign. For reach, a cell at
     * (3,0,0) with pivot (0.5,0.5,0.5) has its centre at (3.5,0.5,0.5), which is 3 away, so reach
     * becomes 4.
     */
    private void partsChanged() {
        engines.clear();
        helms.clear();
        double[] kg = {0};
        double[] r = {1};
        shape.forEach((p, s) -> {
            kg[0] += VesselMass.of(s);
            if (s.getBlock() instanceof VesselEngine.Block) engines.add(p.immutable());
            if (s.getBlock() instanceof HelmBlock) helms.add(p.immutable());
            r[0] = Math.max(r[0], Vec3.atCenterOf(p).distanceTo(pivot) + 1.0);
        });
        mass = Math.max(50, kg[0]);
        reach = r[0];
    }

    /**
     * Asks every engine on board for up to {@code ratio} of a tick's power and returns
     * the watts actually delivered; an empty engine contributes zero.
     */
    public double drawPower(double ratio) {
        ServerLevel yard = yard();
        // A missing yard or a non-positive ratio returns 0 without asking any engine.
        if (yard == null || ratio <= 0) return 0;
        double w = 0;
        for (BlockPos local : engines) {
            BlockEntity be = yard.getBlockEntity(toYard(local));
            // Cells whose block entity is not a VesselEngine, for example an unloaded or replaced
            // block, add nothing.
            if (be instanceof VesselEngine engine) w += engine.draw(ratio);
        }
        return w;
    }

    public @Nullable Player pilot() {
        int id = pilotId();
        // An id of -1 means no pilot, and an id pointing to a missing entity or a non-player also
        // gives null.
        return id >= 0 && level().getEntity(id) instanceof Player p ? p : null;
    }

    public void takeHelm(Player player, BlockPos helmLocal) {
        Player old = pilot();
        // Another player already at the helm blocks the takeover, while the current pilot may
        // re-seat at any helm.
        if (old != null && old != player) return;
        entityData.set(DATA_PILOT, player.getId());
        // Footing is set on the server first, and then the packet puts the same footing on that
        // player's client.
        Footing.set(player, this, Vec3.atBottomCenterOf(helmLocal), true);
        if (player instanceof ServerPlayer sp) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                    new VesselFootingPayload(getId(), Vec3.atBottomCenterOf(helmLocal), true));
        }
    }

    public void leaveHelm(Player player) {
        // Only the current pilot can leave; clearing controls keeps the vessel from acting on the
        // last keys it held.
        if (pilotId() != player.getId()) return;
        entityData.set(DATA_PILOT, -1);
        controls = VesselControls.NONE;
        Footing.clear(player);
        if (player instanceof ServerPlayer sp) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                    new VesselFootingPayload(getId(), net.minecraft.world.phys.Vec3.ZERO, false));
        }
    }

    /**
     * The pilot's last keys; reset to NONE whenever the pilot is cleared.
     */
    private VesselControls controls = VesselControls.NONE;

    public void driveForTest(VesselControls keys) {
        // Once set, testKeys replaces the pilot's controls on every later tick.
        testKeys = keys;
    }

    void steer(Player player, VesselControls keys) {
        // Keys from anyone but the current pilot are dropped.
        if (pilotId() == player.getId()) controls = keys;
    }

    // Entity Ticks

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            clientTick();
            return;
        }
        ServerLevel yard = yard();
        // Forcing happens on the first server tick that has a yard, covering the shape's box as it
        // is then.
        if (yard != null && !forced) {
            Yard.force(yard, getUUID(), plot, shape.box(), true);
            forced = true;
        }
        Player p = pilot();
        // A pilot who is removed, has changed level or has lost footing is cleared without a
        // packet, while sneaking goes through leaveHelm, which also clears footing and notifies
        // that client.
        if (p != null && (p.isRemoved() || p.level() != level()
                || Footing.of(p) == null)) {
            entityData.set(DATA_PILOT, -1);
            controls = VesselControls.NONE;
        } else if (p != null && p.isShiftKeyDown()) {
            leaveHelm(p);
        }
        if (motion == null) {
            velocity = Vec3.ZERO;
            return;
        }
        // The pose is captured before the motion runs, because both velocity and Footing.carry
        // need the move from before to after.
        VesselPose before = pose();
        VesselPose after = motion.tick(this, testKeys != null ? testKeys : controls);
        setPos(after.position());
        rotation = new Quaterniond(after.rotation());
        entityData.set(DATA_ROT, new Quaternionf(rotation));
        // Velocity is the displacement times 20 ticks per second, so moving 0.1 blocks in one tick
        // gives 2 blocks/s.
        velocity = after.position().subtract(before.position()).scale(20);
        Footing.carry(this, before, after);
        if (motion instanceof TrainMotion train) {
            entityData.set(DATA_SPEED, (float) train.speed());
            entityData.set(DATA_THROTTLE, (float) train.throttle());
            // The status is the key end_of_track when the train has stopped, and empty otherwise.
            entityData.set(DATA_STATUS, train.stopped() ? "end_of_track" : "");
        }
    }

    private void clientTick() {
        // Render interpolation: snapshot the old rotation, then read the synced one.
        renderRotOld = new Quaternionf(renderRot);
        // The synced rotation becomes this tick's render rotation and also the pose rotation that
        // Footing.carry uses on the client.
        renderRot = new Quaternionf(entityData.get(DATA_ROT));
        rotation = new Quaterniond(renderRot);
        VesselPose now = pose();
        if (lastPose != null) {
            // Same velocity rule as on the server, taken from the poses of consecutive client
            // ticks.
            velocity = now.position().subtract(lastPose.position()).scale(20);
            // Carry players standing aboard along with the hull's move.
            Footing.carry(this, lastPose, now);
        }
        lastPose = now;
    }

    // Entity Actions

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Vessels is updated on both sides, while the plot lookup below exists only on the server.
        Vessels.add(this);
        if (!level().isClientSide()) {
            synchronized (BY_PLOT) {
                BY_PLOT.put(plot, this);
            }
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        Vessels.remove(this);
        Footing.release(this);
        if (!level().isClientSide()) {
            synchronized (BY_PLOT) {
                // The entry is removed only if it still points to this entity, so a newer vessel
                // in the same plot keeps its entry.
                if (BY_PLOT.get(plot) == this) BY_PLOT.remove(plot);
            }
            ServerLevel yard = yard();
            if (yard != null && forced) Yard.force(yard, getUUID(), plot, shape.box(), false);
            forced = false;
        }
    }

    // Entity Data

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(DATA_ROT, new Quaternionf());
        // -1 marks an empty helm, which pilot() turns into null.
        data.define(DATA_PILOT, -1);
        data.define(DATA_SPEED, 0f);
        data.define(DATA_THROTTLE, 0f);
        data.define(DATA_POWER, 0f);
        data.define(DATA_STATUS, "");

    }

    // Physics Interface Overrides

    // Vessels cannot be damaged.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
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
        return 0;
    } // gravity is the motion's job

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Render distance grows with the vessel's reach.
        double far = 64.0 * getViewScale() + reach;
        return distance < far * far;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // A cube reaching reach blocks on each side of the position, so large vessels are not
        // culled while their blocks are still on screen.
        return new AABB(position(), position()).inflate(reach);
    }


    // Serialization: Save/Load Data

    // one row per filled cell in the save
    private record Saved(long pos, BlockState state) {
        /**
         * Each row packs the local cell into a long with BlockPos.asLong alongside its block
         * state.
         */
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("p").forGetter(Saved::pos),
                BlockState.CODEC.fieldOf("s").forGetter(Saved::state)).apply(i, Saved::new));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // The rotation is stored as four doubles, and motion state goes under a motion child only
        // when a motion exists.
        out.putInt("plot", plot);
        out.putDouble("pivotX", pivot.x);
        out.putDouble("pivotY", pivot.y);
        out.putDouble("pivotZ", pivot.z);
        out.putDouble("qx", rotation.x);
        out.putDouble("qy", rotation.y);
        out.putDouble("qz", rotation.z);
        out.putDouble("qw", rotation.w);
        var list = out.list("blocks", Saved.CODEC);
        shape.forEach((p, s) -> list.add(new Saved(p.asLong(), s)));
        if (motion != null) motion.save(out.child("motion"));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        // Missing keys fall back to plot 0, pivot at the origin and, because qw defaults to 1, the
        // identity rotation.
        plot = in.getIntOr("plot", 0);
        pivot = new Vec3(in.getDoubleOr("pivotX", 0), in.getDoubleOr("pivotY", 0), in.getDoubleOr("pivotZ", 0));
        rotation = new Quaterniond(in.getDoubleOr("qx", 0), in.getDoubleOr("qy", 0), in.getDoubleOr("qz", 0),
                in.getDoubleOr("qw", 1));
        entityData.set(DATA_ROT, new Quaternionf(rotation));
        // Loaded cells are added into the existing shape, which is empty on a freshly constructed
        // entity.
        in.listOrEmpty("blocks", Saved.CODEC).stream().forEach(s -> shape.set(BlockPos.of(s.pos()), s.state()));
        // With no motion child, motion stays null and the vessel stays put.
        motion = in.child("motion").map(VesselMotions::load).orElse(null);
        partsChanged();
    }

    // Serialization: Spawn data

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buf) {
        // Rotation is not written here because clients read it from DATA_ROT; the field order must
        // match readSpawnData.
        buf.writeVarInt(plot);
        buf.writeDouble(pivot.x);
        buf.writeDouble(pivot.y);
        buf.writeDouble(pivot.z);
        shape.write(buf);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buf) {
        plot = buf.readVarInt();
        pivot = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        shape.read(buf);
        // Both render rotations start from the synced value, so the first interpolated frames
        // already show the right orientation.
        renderRot = new Quaternionf(entityData.get(DATA_ROT));
        renderRotOld = new Quaternionf(renderRot);
        rotation = new Quaterniond(renderRot); // seed the interpolation — no swing-in from identity
        partsChanged();
    }
}
