// Stand-in for Minecraft's net.minecraft.world.entity.Entity
package net.minecraft.world.entity;

import org.jspecify.annotations.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.tags.TagKey;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

/** Something in a level with a position. */
public abstract class Entity implements IAttachmentHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /** The flags every entity shares with clients, one bit each; bit 0 is burning. */
    protected static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID =
            SynchedEntityData.defineId(Entity.class, net.minecraft.network.syncher.EntityDataSerializers.BYTE);
    private static final int FLAG_ONFIRE = 0;
    protected static final net.minecraft.network.syncher.EntityDataAccessor<Pose> DATA_POSE =
            SynchedEntityData.defineId(Entity.class, net.minecraft.network.syncher.EntityDataSerializers.POSE);

    private final EntityType<?> type;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private boolean removed;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_POSE, Pose.STANDING);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    /** The values this entity shares with clients, defined once by {@link #defineSynchedData}. */
    protected final SynchedEntityData entityData;

    /** Where an entity class defines its synced values' defaults; subclasses call super first. */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public SynchedEntityData getEntityData() { return entityData; }

    public EntityType<?> getType() { return type; }
    /** Replaces the network id, as the client does for entities the server sent. */
    public void setId(int id) { this.id = id; }

    private boolean silent;


    public void setSilent(boolean silent) { this.silent = silent; }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    /** Takes the UUID the server gave the entity. */
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public net.minecraft.core.RegistryAccess registryAccess() { return level().registryAccess(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { position = pos; }
    public boolean isRemoved() { return removed; }
    public void discard() { remove(RemovalReason.DISCARDED); }

    private @Nullable RemovalReason removalReason;

    /** Takes the entity out of the world for the given reason. */
    public void remove(RemovalReason reason) {
        boolean was = removed;
        removed = true;
        removalReason = reason;
        if (reason.shouldDestroy()) stopRiding();
        getPassengers().forEach(Entity::stopRiding);
        // A second call overwrites the reason here, where Minecraft keeps the first one given.
        if (!was) onRemovedFromLevel();
    }

    /** Why the entity left the world; null while it is in it. */
    public @Nullable RemovalReason getRemovalReason() { return removalReason; }

    /** Why an entity left the world, and whether it is gone for good. */
    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() { return destroy; }
    }

    /** A point in the entity's box, spread by {@code spread} of its width. */
    public double getRandomX(double spread) { return getX() + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * spread; }
    public double getRandomY() { return getY() + getBbHeight() * random.nextDouble(); }
    public double getRandomZ(double spread) { return getZ() + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * spread; }

    /** The fall grows while the entity goes down in the air; landing takes it as {@link #causeFallDamage}. */
    protected void checkFallDamage(double ya, boolean onGround, BlockState onState, BlockPos pos) {
        if (onGround) {
            // The block landed on is ignored and the multiplier is always 1, so hay bales and beds
            // soften nothing, unlike Minecraft, which hands the landing to the block's fallOn.
            if (fallDistance > 0) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
        } else if (ya < 0) fallDistance -= ya;
    }

    /** A landing after falling {@code fallDistance}; only living entities are hurt by it. */
    public boolean causeFallDamage(double fallDistance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }
    public boolean isAlive() { return !removed; }

    /** A player touches the entity; most kinds take no notice. */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
    }

    public Component getName() {
        // This gives the class's simple name and ignores a custom name, unlike Minecraft, which
        // gives the custom name when one is set and otherwise the type's translated name.
        return Component.literal(getClass().getSimpleName());
    }

    public Component getDisplayName() { return getName(); }

    public void tick() {
        // baseTick is never called, and burning only counts down without hurting, unlike
        // Minecraft, where tick runs baseTick and a burning entity takes fire damage every second.
        tickCount++;
        // The base tick's fire: on the server it burns down, and whether it burns goes to clients in the shared flags.
        if (level() != null && !level().isClientSide()) {
            if (remainingFireTicks > 0) remainingFireTicks--;
            setSharedFlag(FLAG_ONFIRE, remainingFireTicks > 0);
        }
    }

    protected boolean getSharedFlag(int flag) {
        return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0;
    }

    protected void setSharedFlag(int flag, boolean set) {
        byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (set ? flags | 1 << flag : flags & ~(1 << flag)));
    }

    /** Damages the entity; only living entities take damage in the stand-in. */
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    /** The movement the server knows of: the entity's own motion. */
    public Vec3 getKnownMovement() { return getDeltaMovement(); }

    public net.minecraft.world.level.ChunkPos chunkPosition() { return net.minecraft.world.level.ChunkPos.containing(blockPosition()); }

    /** Whether this is the player at this client's controls. */
    public boolean isLocalPlayer() { return false; }

    /** Whether this side moves the entity: the server moves all but players, whose clients move them. */
    public boolean canSimulateMovement() { return true; }

    private boolean noGravity;

    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    /** Whether the entity's head is inside a suffocating block. */
    public boolean isInWall() {
        BlockPos eyes = BlockPos.containing(getEyePosition());
        return level() != null && level().getBlockState(eyes).isSuffocating(level(), eyes);
    }

    /** Sneaking keeps an entity from the effects of what it steps on. */
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }

    /** Tells the level's listeners (sculk and the like) that something happened at the entity. */
    public void gameEvent(net.minecraft.world.level.gameevent.GameEvent event) {
        if (level() != null) level().gameEvent(this, event, blockPosition());
    }

    /** Plays a sound at the entity; the stand-in makes no sound. */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    public void sendSystemMessage(Component message) {
    }

    /** This entity's own random source. */
    protected final RandomSource random = RandomSource.create();
    private int airSupply = 300;

    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getMaxAirSupply() { return 300; }

    /** The per-tick bookkeeping every entity does before its own behaviour. */
    public void baseTick() {
    }

    public boolean isPushedByFluid() {
        return true;
    }

    // ---- saving

    /** Writes the entity's place, id and own fields (without its type). */
    public void saveWithoutId(ValueOutput output) {
        // Only place, turn, UUID, air and attachments are written, under keys of this stub;
        // Minecraft stores the position as a Pos list and also saves motion, fire, fall distance,
        // name, tags, passengers and persistent data.
        output.putDouble("X", getX());
        output.putDouble("Y", getY());
        output.putDouble("Z", getZ());
        output.putFloat("YRot", getYRot());
        output.putFloat("XRot", getXRot());
        output.store("UUID", UUIDUtil.CODEC, getUUID());
        output.putInt("Air", getAirSupply());
        addAdditionalSaveData(output);
        saveAttachments(output);
    }

    /** Saves the attachments whose types serialize, under their registry ids. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void saveAttachments(ValueOutput output) {
        ValueOutput out = null;
        for (java.util.Map.Entry<net.neoforged.neoforge.attachment.AttachmentType<?>, Object> e : java.util.List.copyOf(attachments().entrySet())) {
            net.neoforged.neoforge.attachment.AttachmentType type = e.getKey();
            net.minecraft.resources.Identifier id = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id == null || e.getValue() == null || !type.shouldSerialize(e.getValue())) continue;
            if (out == null) out = output.child("neoforge:attachments");
            out.store(id.toString(), type.serializer().codec(), e.getValue());
        }
    }

    /** Reads back the attachments {@link #saveAttachments} wrote. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadAttachments(ValueInput input) {
        input.child("neoforge:attachments").ifPresent(in -> {
            for (String key : in.keySet()) {
                net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(key);
                net.neoforged.neoforge.attachment.AttachmentType type = id == null ? null
                        : net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getValue(id);
                if (type == null || type.serializer() == null) continue;
                in.read(key, type.serializer().codec()).ifPresent(value -> setData(type, value));
            }
        });
    }

    /** Reads back what {@link #saveWithoutId} wrote. */
    public void load(ValueInput input) {
        setPos(input.getDoubleOr("X", getX()), input.getDoubleOr("Y", getY()), input.getDoubleOr("Z", getZ()));
        setYRot(input.getFloatOr("YRot", getYRot()));
        setXRot(input.getFloatOr("XRot", getXRot()));
        input.read("UUID", UUIDUtil.CODEC).ifPresent(id -> this.uuid = id);
        setAirSupply(input.getIntOr("Air", getAirSupply()));
        readAdditionalSaveData(input);
        loadAttachments(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    // ---- rotation, motion and collision state

    private float yRot;
    private float xRot;
    public float yHeadRot;
    /** Where the entity was at the start of this tick. */
    public double xo;
    public double yo;
    public double zo;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public boolean horizontalCollision;
    public double fallDistance;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean invisible;
    private int remainingFireTicks;

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = Math.clamp(xRot, -90.0F, 90.0F); }
    public float getYHeadRot() { return yHeadRot; }
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    /**
     * The partial-tick rotation getters give the current angle, unlike Minecraft, which blends
     * from the previous tick's angle.
     */
    public float getXRot(float partialTick) { return xRot; }
    public float getYRot(float partialTick) { return yRot; }
    public float getViewYRot(float partialTick) { return yRot; }
    public float getViewXRot(float partialTick) { return xRot; }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 by) { setDeltaMovement(deltaMovement.add(by)); }
    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); }
    public void push(Vec3 by) { addDeltaMovement(by); }

    /** The stand-in has no riding; nothing carries passengers. */
    public boolean isVehicle() { return false; }
    public boolean isPassenger() { return getVehicle() != null; }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0.0; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isCrouching() { return getPose() == Pose.CROUCHING; }
    public boolean isDiscrete() { return isShiftKeyDown(); }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isSpectator() { return false; }
    /** The pose, a synced value: a client's copy takes the server's. */
    public Pose getPose() { return entityData.get(DATA_POSE); }
    public void setPose(Pose pose) { entityData.set(DATA_POSE, pose); this.dimensions = null; }

    /** Whether the entity is drawn burning. */
    public boolean displayFireAnimation() { return isOnFire(); }
    /** Burning: on a client, as the server's shared flags tell. */
    public boolean isOnFire() { return remainingFireTicks > 0 || level() != null && level().isClientSide() && getSharedFlag(FLAG_ONFIRE); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    /**
     * Seconds times 20 is rounded here, where Minecraft floors it: 0.99 s gives 20 ticks here and
     * 19 there.
     */
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, Math.round(seconds * 20)); }
    public void clearFire() { remainingFireTicks = 0; }

    // ---- size and place

    /** The size for a pose: the type's own, a crouch at 5/6 of the height, lying and swimming at 0.6. */
    public EntityDimensions getDimensions(Pose pose) {
        // Every entity shrinks by pose here, where Minecraft's base class gives the type's size
        // for all poses and only living kinds such as players change it.
        EntityDimensions base = getType().getDimensions();
        return switch (pose) {
            case CROUCHING -> new EntityDimensions(base.width(), base.height() * 5.0F / 6.0F, base.fixed());
            case SWIMMING, FALL_FLYING, SPIN_ATTACK, SLEEPING -> new EntityDimensions(base.width(), 0.6F, base.fixed());
            default -> base;
        };
    }

    private @Nullable EntityDimensions dimensions;

    /** Takes the size afresh from {@link #getDimensions} for the current pose. */
    public void refreshDimensions() { dimensions = getDimensions(getPose()); }

    private EntityDimensions dimensions() {
        if (dimensions == null) refreshDimensions();
        return dimensions;
    }

    public float getBbWidth() { return dimensions().width(); }
    public float getBbHeight() { return dimensions().height(); }
    /**
     * This is always 0.85 of the height, where Minecraft takes each type's own eye height: a
     * player 1.8 tall gets 1.53 here but has its eyes at 1.62.
     */
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return getY() + getEyeHeight(); }
    /** Whether the fluid at the eyes is of the tag. */
    public boolean isEyeInFluid(TagKey<net.minecraft.world.level.material.Fluid> tag) {
        return level().getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(tag);
    }

    private int ticksFrozen;

    public int getTicksFrozen() { return ticksFrozen; }

    public net.minecraft.world.damagesource.DamageSources damageSources() { return level().damageSources(); }

    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    /**
     * partialTick is ignored, where Minecraft blends between last tick's and this tick's eye
     * position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    /** Height fraction of the box: getY(0.5) is the middle. */
    public double getY(double scale) { return getY() + getBbHeight() * scale; }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public BlockPos blockPosition() { return BlockPos.containing(getX(), getY(), getZ()); }
    public int getBlockX() { return Mth.floor(getX()); }
    public int getBlockY() { return Mth.floor(getY()); }
    public int getBlockZ() { return Mth.floor(getZ()); }
    /** The block under the entity's feet. */
    public BlockPos getOnPos() { return BlockPos.containing(getX(), getY() - 0.2, getZ()); }

    /** The unit vector the entity looks along. */
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() { return Direction.from2DDataValue(Mth.floor(getYRot() / 90.0 + 0.5) & 3); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    /** Moves the entity and turns it, without interpolation. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
    }

    public void snapTo(double x, double y, double z) { snapTo(x, y, z, getYRot(), getXRot()); }

    public void snapTo(Vec3 pos, float yRot, float xRot) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }

    public void snapTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z, getYRot(), getXRot()); }

    // ---- water

    public boolean isInWater() { return level() != null && level().getBlockState(blockPosition()).is(Blocks.WATER); }
    /**
     * Only a water block at the eyes counts, so waterlogged blocks and bubble columns do not,
     * unlike Minecraft, which reads the fluid there.
     */
    public boolean isUnderWater() { return level() != null && level().getBlockState(BlockPos.containing(getX(), getEyeY(), getZ())).is(Blocks.WATER); }
    /**
     * Rain and bubble columns do not count here, unlike Minecraft.
     */
    public boolean isInWaterOrRain() { return isInWater(); }
    public boolean isInLava() { return level() != null && level().getBlockState(blockPosition()).is(Blocks.LAVA); }
    public boolean isInLiquid() { return isInWater() || isInLava(); }

    /** Whether this entity's type is in {@code tag}. */
    public boolean is(TagKey<EntityType<?>> tag) { return getType().is(tag); }

    /**
     * This gives the level's random source rather than the entity's own random field, which is
     * what Minecraft returns.
     */
    public RandomSource getRandom() { return level.getRandom(); }

    public boolean hasCustomName() { return getCustomName() != null; }

    private @Nullable Component customName;

    public @Nullable Component getCustomName() { return customName; }

    public void setCustomName(@Nullable Component name) { this.customName = name; }

    private @Nullable Entity vehicle;

    /** What this entity rides, or null. */
    public @Nullable Entity getVehicle() { return vehicle; }

    /** Gets on {@code vehicle}, if it takes this entity. */
    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    public void stopRiding() {
        Entity was = vehicle;
        vehicle = null;
        if (was != null) was.removePassenger(this);
    }

    /** Set when the entity's motion changed on the server and must be sent to its watchers. */
    public boolean hurtMarked;
    /** Set when the entity's velocity must be sent to its client. */
    public boolean syncVelocity;

    /** Ticks in powder snow before the entity is fully frozen. */
    public int getTicksRequiredToFreeze() { return 140; }

    /** Whether the entity may go through portals; riders go with their vehicle when {@code allowPassengers} is false. */
    public boolean canUsePortal(boolean allowPassengers) {
        return (allowPassengers || !isPassenger()) && isAlive();
    }

    private int portalCooldown;

    /** Starts the wait before the entity may use a portal again. */
    public void setPortalCooldown() {
        portalCooldown = 300;
    }

    public int getPortalCooldown() {
        return portalCooldown;
    }

    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();

    /** Everything riding this entity, directly. */
    public java.util.List<Entity> getPassengers() {
        return java.util.List.copyOf(passengers);
    }

    /** This entity and everything riding it, riders of riders included. */
    public java.util.stream.Stream<Entity> getSelfAndPassengers() {
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(this),
                getPassengers().stream().flatMap(Entity::getSelfAndPassengers));
    }

    public int countPlayerPassengers() {
        return (int) getSelfAndPassengers().skip(1)
                .filter(e -> e instanceof net.minecraft.world.entity.player.Player).count();
    }

    /** Where the entity was at the start of this tick. */
    public Vec3 oldPosition() {
        return new Vec3(xo, yo, zo);
    }

    /** Moves the entity, and its riders, to a position in its level. */
    public void teleportTo(double x, double y, double z) {
        double dx = x - getX(), dy = y - getY(), dz = z - getZ();
        for (Entity e : getSelfAndPassengers().toList()) {
            e.setPos(e.getX() + dx, e.getY() + dy, e.getZ() + dz);
        }
    }

    /**
     * Moves the entity by a transition: within its level it is moved; into another level it is
     * taken out of this one and added there, keeping its identity. Returns the entity, or null when
     * it cannot go.
     */
    public @Nullable Entity teleport(net.minecraft.world.level.portal.TeleportTransition transition) {
        if (isRemoved()) return null;
        Level to = transition.newLevel();
        Level from = level();
        // The same object moves between levels and its riders are not moved with it, where
        // Minecraft replaces a non-player entity with a fresh copy in the new level and takes its
        // passengers along.
        if (to != from) {
            level().removeEntityForTeleport(this);
            to.addFreshEntity(this);
        }
        setPos(transition.position());
        setDeltaMovement(transition.deltaMovement());
        setYRot(transition.yRot());
        setXRot(transition.xRot());
        transition.postTeleportTransition().onTransition(this);
        if (to != from && this instanceof net.minecraft.server.level.ServerPlayer player) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(player, from.dimension(), to.dimension()));
        }
        return this;
    }


    /** Turns the entity so the given anchor of it faces the target point. */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.apply(this);
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) (-(Math.atan2(dy, flat) * 180.0F / (float) Math.PI))));
        setYRot(Mth.wrapDegrees((float) (Math.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F));
        setYHeadRot(getYRot());
    }


    private net.minecraft.nbt.@Nullable CompoundTag persistentData;

    /** NeoForge's free-form data kept with the entity and saved with it. */
    public net.minecraft.nbt.CompoundTag getPersistentData() {
        // saveWithoutId and load never touch this map here, so it is lost across saving, unlike
        // NeoForge, which saves it with the entity.
        if (persistentData == null) persistentData = new net.minecraft.nbt.CompoundTag();
        return persistentData;
    }

    /** The entity's type as a registry holder, for tag and data map checks. */
    public net.minecraft.core.Holder<EntityType<?>> typeHolder() {
        return getType().builtInRegistryHolder();
    }

    /** Kills the entity outright; for entities without health it is just removed. */
    public void kill(net.minecraft.server.level.ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    /** Drops the stack as an item entity at the entity's position, or null when the stack is empty. */
    public net.minecraft.world.entity.item.@Nullable ItemEntity spawnAtLocation(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level,
                getX(), getY(), getZ(), stack);
        // No pickup delay is set, so the item can be picked up at once, where Minecraft gives
        // dropped items the default delay.
        level.addFreshEntity(item);
        return item;
    }

    private boolean glowingTag;

    /** Sets the glowing outline as the glowing tag (not the effect) does. */
    public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }

    public boolean hasGlowingTag() { return glowingTag; }

    /** Whether any direct passenger matches. */
    public boolean hasPassenger(java.util.function.Predicate<Entity> test) {
        for (Entity passenger : getPassengers()) {
            if (test.test(passenger)) return true;
        }
        return false;
    }

    /** Passengers, their passengers and so on. */
    public Iterable<Entity> getIndirectPassengers() {
        java.util.List<Entity> all = new java.util.ArrayList<>();
        for (Entity passenger : getPassengers()) {
            all.add(passenger);
            for (Entity deeper : passenger.getIndirectPassengers()) all.add(deeper);
        }
        return all;
    }

    /** Ticks left during which the entity shrugs off further hurt. */
    public int invulnerableTime;

    public void setInvulnerableTime(int ticks) { this.invulnerableTime = ticks; }

    /** Set when the entity's data must be sent to watchers. */
    public boolean needsSync;

    /** Gets on the vehicle; force ignores whether the vehicle accepts riders. */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
        // There is no check that the vehicle already rides this entity, no sneaking or
        // boarding-cooldown check, and sendEventAndTriggers is ignored; Minecraft refuses such
        // riding loops.
        if (vehicle == this || vehicle == this.vehicle) return false;
        if (!force && (!vehicle.couldAcceptPassenger() || !vehicle.canAddPassenger(this))) return false;
        if (this.vehicle != null) stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    /** Sets the previous-tick position and rotation to the current ones, so nothing interpolates. */
    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public float yRotO;
    public float xRotO;

    /** Downward acceleration per tick: {@link #getDefaultGravity}, or none with gravity off. */
    public double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    private final EntityFluidInteraction fluidInteraction = new EntityFluidInteraction();

    /** The fluids the entity stands in and their currents. */
    public EntityFluidInteraction getFluidInteraction() {
        return fluidInteraction;
    }

    /**
     * Moves the entity by {@code movement}, up or down first, then along x and z, each part stopped where its box meets
     * a block's collision shape (none with {@link #noPhysics}); a stopped part's motion ends, a stop
     * going down is the ground, and the fall is taken as {@link #checkFallDamage} counts it.
     */
    public void move(MoverType type, net.minecraft.world.phys.Vec3 movement) {
        // type is ignored, and there is no step-up by maxUpStep, no collision with entities or the
        // world border, and no stepOn or bounce from the block below, unlike Minecraft's move.
        if (noPhysics || level() == null) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        AABB box = getBoundingBox();
        java.util.List<AABB> solids = new java.util.ArrayList<>();
        AABB sweep = box.expandTowards(movement);
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(sweep.minX), Mth.floor(sweep.minY), Mth.floor(sweep.minZ),
                Mth.floor(sweep.maxX), Mth.floor(sweep.maxY), Mth.floor(sweep.maxZ))) {
            BlockState state = level().getBlockState(pos);
            if (!state.isAir()) solids.addAll(state.getCollisionShape(level(), pos).move(pos.getX(), pos.getY(), pos.getZ()).toAabbs());
        }
        double dy = movement.y;
        for (AABB s : solids) if (s.maxX > box.minX && s.minX < box.maxX && s.maxZ > box.minZ && s.minZ < box.maxZ) dy = clip(dy, box.minY, box.maxY, s.minY, s.maxY);
        box = box.move(0, dy, 0);
        double dx = movement.x;
        for (AABB s : solids) if (s.maxY > box.minY && s.minY < box.maxY && s.maxZ > box.minZ && s.minZ < box.maxZ) dx = clip(dx, box.minX, box.maxX, s.minX, s.maxX);
        box = box.move(dx, 0, 0);
        double dz = movement.z;
        for (AABB s : solids) if (s.maxY > box.minY && s.minY < box.maxY && s.maxX > box.minX && s.minX < box.maxX) dz = clip(dz, box.minZ, box.maxZ, s.minZ, s.maxZ);
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        horizontalCollision = dx != movement.x || dz != movement.z;
        setOnGround(dy != movement.y && movement.y < 0);
        Vec3 v = getDeltaMovement();
        if (horizontalCollision || dy != movement.y) setDeltaMovement(dx != movement.x ? 0 : v.x, dy != movement.y ? 0 : v.y, dz != movement.z ? 0 : v.z);
        BlockPos on = getOnPos();
        checkFallDamage(dy, onGround(), level().getBlockState(on), on);
    }

    /** How far of {@code d} a box spanning min..max goes along one axis before it meets a solid spanning sMin..sMax. */
    private static double clip(double d, double min, double max, double sMin, double sMax) {
        if (d > 0 && sMin >= max - 1.0E-7) return Math.min(d, sMin - max);
        if (d < 0 && sMax <= min + 1.0E-7) return Math.max(d, sMax - min);
        return d;
    }

    public double xOld;
    public double yOld;
    public double zOld;

    /** The lowest vehicle under the entity, or the entity itself when it rides nothing. */
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.getVehicle() != null) root = root.getVehicle();
        return root;
    }

    /** Moves the entity to the pose at once, previous-tick values included. */
    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        snapTo(x, y, z, yRot, xRot);
        setOldPosAndRot();
    }

    /** Whether the entity is sent to that player at all. */
    public boolean broadcastToPlayer(net.minecraft.server.level.ServerPlayer player) {
        return true;
    }

    /** Extra reach when picking the entity with the crosshair. */
    public float getPickRadius() {
        return 0.0F;
    }

    /** Whether this side decides the entity's movement: on the server, all but none. */
    public boolean isLocalInstanceAuthoritative() {
        return !level().isClientSide();
    }

    /** Whether the entity blocks others like a solid: false except for boats, minecarts and shulkers. */
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    /** Whether a player's strike can reach the entity at all. */
    public boolean isAttackable() {
        return true;
    }

    /** The light at the entity's eyes as a 0-1 brightness, as mobs judge day and night by. */
    public float getLightLevelDependentMagicValue() {
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(getX(), getEyeY(), getZ());
        int light = level().getMaxLocalRawBrightness(pos);
        float f = light / 15.0F;
        return f / (4.0F - 3.0F * f);
    }

    /** NeoForge: the entity joined a level (after it was added). */
    public void onAddedToLevel() {
    }

    /** NeoForge: the entity left its level (when it was removed). */
    public void onRemovedFromLevel() {
    }

    /** Whether the entity ignores block collisions while moving. */
    public boolean noPhysics;

    /** How high a step the entity walks up without jumping. */
    public float maxUpStep() {
        return 0.6F;
    }

    /** Whether the crosshair can pick the entity. */
    public boolean isPickable() {
        return false;
    }

    /** Whether other entities push it. */
    public boolean isPushable() {
        return false;
    }

    /** How a piston treats the entity. */
    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() {
        return net.minecraft.world.level.material.PushReaction.NORMAL;
    }

    /** Whether standing in blocks (plates, tripwires) triggers them. */
    public boolean isIgnoringBlockTriggers() {
        return false;
    }

    private static double viewScale = 1.0;

    /** The client's entity view-distance factor. */
    public static double getViewScale() {
        // This is fixed at 1 because nothing sets viewScale, whereas in Minecraft the client's
        // entity-distance option sets it.
        return viewScale;
    }

    /** Whether the client draws the entity at this squared distance. */
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        size *= 64.0 * viewScale;
        return distance < size * size;
    }

    /** The box that must be in view for the entity to be drawn. */
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    /** Where the entity is between last tick and this one. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    /** A passenger turned; the vehicle may turn with it. By default it does not. */
    public void onPassengerTurned(Entity passenger) {
    }

    /** Whether that entity rides this one. */
    public boolean hasPassenger(Entity passenger) {
        return passengers.contains(passenger);
    }

    /**
     * Moves the entity, into {@code level} if it differs from its own; parts named in
     * {@code relatives} are added to the current pose rather than replacing it.
     */
    public boolean teleportTo(net.minecraft.server.level.ServerLevel level, double x, double y, double z,
            java.util.Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float ny2 = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float nx2 = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        if (level != level()) {
            return teleport(new net.minecraft.world.level.portal.TeleportTransition(level, new Vec3(nx, ny, nz),
                    getDeltaMovement(), ny2, nx2, net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING)) != null;
        }
        snapTo(nx, ny, nz, ny2, nx2);
        return true;
    }

    /** Whether {@code player} cannot see this entity: it is invisible and not on the player's team. */
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) {
        // There are no team or spectator checks, so an invisible entity is hidden from every
        // player, where Minecraft lets spectators, and teammates whose team sees invisible
        // friends, still see it.
        return isInvisible();
    }

    /** Whether powder snow can freeze this entity: not when its type is freeze-immune. */
    public boolean canFreeze() {
        return !getType().is(net.minecraft.tags.EntityTypeTags.FREEZE_IMMUNE_ENTITY_TYPES);
    }

    /** What the entity looks at within {@code range} blocks: a block (or fluid, if asked) or a miss. */
    public net.minecraft.world.phys.HitResult pick(double range, float partialTick, boolean includeFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(range));
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                includeFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    /** Sets the entity's turn; each angle is absolute, or added to the current one when relative. */
    public void forceSetRotation(float yRot, boolean relativeY, float xRot, boolean relativeX) {
        setYRot(relativeY ? getYRot() + yRot : yRot);
        setXRot(relativeX ? getXRot() + xRot : xRot);
    }

    /** Moves the entity to the point at once, previous-tick position included, keeping its turn. */
    public void absSnapTo(double x, double y, double z) {
        absSnapTo(x, y, z, getYRot(), getXRot());
    }

    /** Places a passenger on this entity, at its seat. */
    public void positionRider(Entity passenger) {
        if (!hasPassenger(passenger)) return;
        positionRider(passenger, Entity::setPos);
    }

    /** Whether the entity stands in any fluid. */
    public boolean isInFluidType() {
        return !level().getFluidState(blockPosition()).isEmpty();
    }

    /** Whether the entity has been in powder snow long enough to be fully frozen. */
    public boolean isFullyFrozen() {
        return getTicksFrozen() >= getTicksRequiredToFreeze();
    }

    /** Places a rider at a position (for {@link #positionRider(Entity, MoveFunction)}). */
    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    /** Whether the entity takes {@code passenger} aboard now; one rider by default. */
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().isEmpty();
    }

    /** Whether the entity ever takes riders. */
    protected boolean couldAcceptPassenger() {
        return true;
    }

    /** A rider got on (it already names this entity as its vehicle). */
    protected void addPassenger(Entity passenger) {
        passengers.add(passenger);
    }

    /** A rider got off. */
    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    /** A rider's tick, after its vehicle's: it ticks still, then takes its seat. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    /** Whether riders sit rather than stand. */
    public boolean shouldRiderSit() {
        return true;
    }

    public @Nullable Entity getFirstPassenger() {
        java.util.List<Entity> passengers = getPassengers();
        return passengers.isEmpty() ? null : passengers.getFirst();
    }

    /** Every rider gets off. */
    public void ejectPassengers() {
        for (Entity passenger : getPassengers()) passenger.stopRiding();
    }

    /** Where a rider goes: on top of this entity by default. */
    protected void positionRider(Entity passenger, MoveFunction move) {
        move.accept(passenger, getX(), getY() + getBbHeight(), getZ());
    }

    /** Where a rider lands on getting off: on top of this entity by default. */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    /** Whether the client draws the entity seen from the camera at (x, y, z). */
    public boolean shouldRender(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz);
    }

    /** A synced value changed (on a client, as it arrives); a new pose takes its size. */
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> accessor) {
        if (DATA_POSE.equals(accessor)) dimensions = null;
    }

    /** A batch of synced values arrived on a client. */
    public void onSyncedDataUpdated(java.util.List<SynchedEntityData.DataValue<?>> values) {
    }

    /** Who steps the entity's movement. */
    public net.minecraft.world.entity.MoveSimulationType getMoveSimulationType() {
        return net.minecraft.world.entity.MoveSimulationType.SERVER_ONLY;
    }


    /** How a client eases the entity between server positions; none unless an entity makes one. */
    protected @Nullable InterpolationHandler createInterpolationHandler() {
        return null;
    }


    private final java.util.Set<String> entityTags = new java.util.HashSet<>();

    /** The scoreboard tags on the entity. */
    public java.util.Set<String> entityTags() {
        return entityTags;
    }

    /** Adds a scoreboard tag; false when it was there already or the entity has 1024. */
    public boolean addTag(String tag) {
        return entityTags.size() < 1024 && entityTags.add(tag);
    }


    /** A player used an item on the entity at {@code location} (relative to it); nothing by default. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, Vec3 location) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** The stack a pick-block on the entity gives; none by default. */
    public net.minecraft.world.item.@Nullable ItemStack getPickResult() {
        return null;
    }
}
