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

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private boolean removed;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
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
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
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

    /** Takes the entity out of the world for the given reason. */
    public void remove(RemovalReason reason) { removed = true; }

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

    /** Landing after a fall; the stand-in deals no fall damage of its own. */
    protected void checkFallDamage(double ya, boolean onGround, BlockState onState, BlockPos pos) {
        if (onGround) resetFallDistance();
        else if (ya < 0) fallDistance -= ya;
    }
    public boolean isAlive() { return !removed; }

    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }

    public Component getDisplayName() { return getName(); }

    public void tick() {
        tickCount++;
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

    /** Sneaking keeps an entity from the effects of what it steps on. */
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }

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
    private float yHeadRot;
    /** Where the entity was at the start of this tick. */
    public double xo;
    public double yo;
    public double zo;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public double fallDistance;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean invisible;
    private int remainingFireTicks;
    private Pose pose = Pose.STANDING;

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = Math.clamp(xRot, -90.0F, 90.0F); }
    public float getYHeadRot() { return yHeadRot; }
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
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
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isDiscrete() { return isShiftKeyDown(); }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isSpectator() { return false; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }

    /** Whether the entity is drawn burning. */
    public boolean displayFireAnimation() { return isOnFire(); }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, Math.round(seconds * 20)); }
    public void clearFire() { remainingFireTicks = 0; }

    // ---- size and place

    public float getBbWidth() { return 0.6F; }
    public float getBbHeight() { return 1.8F; }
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
    public boolean isUnderWater() { return level() != null && level().getBlockState(BlockPos.containing(getX(), getEyeY(), getZ())).is(Blocks.WATER); }
    public boolean isInWaterOrRain() { return isInWater(); }
    public boolean isInLava() { return level() != null && level().getBlockState(blockPosition()).is(Blocks.LAVA); }
    public boolean isInLiquid() { return isInWater() || isInLava(); }

    /** Whether this entity's type is in {@code tag}. */
    public boolean is(TagKey<EntityType<?>> tag) { return getType().is(tag); }

    public RandomSource getRandom() { return level.getRandom(); }

    public boolean hasCustomName() { return getCustomName() != null; }

    private @Nullable Component customName;

    public @Nullable Component getCustomName() { return customName; }

    public void setCustomName(@Nullable Component name) { this.customName = name; }

    private @Nullable Entity vehicle;

    /** What this entity rides, or null. */
    public @Nullable Entity getVehicle() { return vehicle; }

    /** Gets on {@code vehicle}. */
    public boolean startRiding(Entity vehicle) {
        if (vehicle == this) return false;
        this.vehicle = vehicle;
        return true;
    }

    public void stopRiding() { vehicle = null; }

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

    /** Everything riding this entity, directly. */
    public java.util.List<Entity> getPassengers() {
        java.util.List<Entity> out = new java.util.ArrayList<>();
        if (level() != null) {
            for (Entity e : level().entities()) {
                if (e.getVehicle() == this) out.add(e);
            }
        }
        return out;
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
        if (to != level()) {
            level().removeEntityForTeleport(this);
            to.addFreshEntity(this);
        }
        setPos(transition.position());
        setDeltaMovement(transition.deltaMovement());
        setYRot(transition.yRot());
        setXRot(transition.xRot());
        transition.postTeleportTransition().onTransition(this);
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
        return startRiding(vehicle);
    }
}
