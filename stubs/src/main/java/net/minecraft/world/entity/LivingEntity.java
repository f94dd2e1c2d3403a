// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity
package net.minecraft.world.entity;

import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffect;
import java.util.Map;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Collection;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** An entity with health. */
public abstract class LivingEntity extends Entity {
    /** Health and where the entity lies asleep, synced values: a client's copy takes the server's. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> DATA_HEALTH_ID =
            net.minecraft.network.syncher.SynchedEntityData.defineId(LivingEntity.class, net.minecraft.network.syncher.EntityDataSerializers.FLOAT);
    private static final net.minecraft.network.syncher.EntityDataAccessor<java.util.Optional<net.minecraft.core.BlockPos>> SLEEPING_POS_ID =
            net.minecraft.network.syncher.SynchedEntityData.defineId(LivingEntity.class, net.minecraft.network.syncher.EntityDataSerializers.OPTIONAL_BLOCK_POS);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        entityData.set(DATA_HEALTH_ID, getMaxHealth());
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HEALTH_ID, 1.0F);
        builder.define(SLEEPING_POS_ID, java.util.Optional.empty());
    }

    protected boolean jumping;

    /** Movement input this tick: strafe, vertical and forward, each -1 to 1. */
    public float xxa;
    public float zza;

    /** Downward acceleration per tick: the gravity attribute. */
    @Override
    protected double getDefaultGravity() {
        return getAttributeValue(Attributes.GRAVITY);
    }

    public boolean isJumping() { return jumping; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }

    private boolean fallFlying;

    /** Gliding on elytra. */
    public boolean isFallFlying() { return fallFlying; }

    /** Ends gliding on an elytra. */
    public void stopFallFlying() { fallFlying = false; }

    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Math.max(0, Math.min(getMaxHealth(), health))); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return getHealth() <= 0; }

    @Override
    public boolean isAlive() { return super.isAlive() && getHealth() > 0; }

    /** The crosshair can pick a living entity while it is in the world. */
    @Override
    public boolean isPickable() { return !isRemoved(); }

    private @Nullable LivingEntity lastHurtByMob;
    private @Nullable LivingEntity lastHurtMob;

    public @Nullable LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(@Nullable LivingEntity attacker) { this.lastHurtByMob = attacker; }
    public @Nullable LivingEntity getLastHurtMob() { return lastHurtMob; }
    public void setLastHurtMob(@Nullable Entity target) { this.lastHurtMob = target instanceof LivingEntity living ? living : null; }

    /** Air regained in one tick out of water. */
    protected int increaseAirSupply(int currentAir) {
        return Math.min(currentAir + 4, getMaxAirSupply());
    }

    public boolean isBaby() { return false; }

    private final net.minecraft.world.entity.ai.Brain<? extends LivingEntity> brain = new net.minecraft.world.entity.ai.Brain<>();

    /** What the entity remembers, for brain-driven mobs. */
    public net.minecraft.world.entity.ai.Brain<?> getBrain() { return brain; }

    /** One tick of movement through water; the stand-in moves along the current motion, slowed. */
    protected void travelInWater(Vec3 input, double baseGravity, boolean isFalling, double oldY) {
        setDeltaMovement(getDeltaMovement().add(input.scale(0.02)).scale(0.8));
        setPos(position().add(getDeltaMovement()));
    }

    /** Told when this entity killed {@code entity}; true when the kill is handled. */
    public boolean killedEntity(ServerLevel level, LivingEntity entity, DamageSource source) {
        return true;
    }

    /** Whether mobs may pick this entity as an enemy. */
    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && isAlive();
    }

    /** How far through an arm swing the entity is, 0..1; the stand-in shows no swings. */
    public float getSwingAnimation(float partialTick) {
        return 0.0F;
    }

    /** Which way the body faces, in degrees. */
    public float yBodyRot;

    /**
     * Never set in this stub, so getSpeed always gives 0; the game keeps it updated as the entity
     * moves.
     */
    private float speed;

    /** The speed the entity is moving at this tick, from its movement attribute. */
    public float getSpeed() { return speed; }

    /** Accelerates along {@code input} turned to the entity's facing, by {@code amount}. */
    public void moveRelative(float amount, net.minecraft.world.phys.Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        net.minecraft.world.phys.Vec3 step = (length > 1.0 ? input.normalize() : input).scale(amount);
        double sin = Math.sin(Math.toRadians(getYRot()));
        double cos = Math.cos(Math.toRadians(getYRot()));
        setDeltaMovement(getDeltaMovement().add(step.x * cos - step.z * sin, step.y, step.z * cos + step.x * sin));
    }

    /** Ticks left of the red flash after a hit. */
    public int hurtTime;

    protected @Nullable SoundEvent getHurtSound(DamageSource source) { return null; }
    protected @Nullable SoundEvent getDeathSound() { return null; }
    protected float getSoundVolume() { return 1.0F; }

    /** The voice's pitch: around 1, higher for the young. */
    public float getVoicePitch() {
        return (random.nextFloat() - random.nextFloat()) * 0.2F + (isBaby() ? 1.5F : 1.0F);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only health and attributes are saved here; the game also saves effects, absorption and
        // more, so those are lost on reload in this stub.
        super.addAdditionalSaveData(output);
        output.putFloat("Health", getHealth());
        output.store("attributes", AttributeInstance.Packed.CODEC.listOf(), getAttributes().pack());
    }

    /** Reads the attributes back before the health, so that a raised maximum holds the health saved under it. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("attributes", AttributeInstance.Packed.CODEC.listOf()).ifPresent(getAttributes()::apply);
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }

    private final java.util.Map<EquipmentSlot, ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /**
     * Deals damage on the server: the incoming event may cancel or change it, the pre event may
     * change it again, then health drops, the attacker is remembered and, at zero, the entity dies.
     */
    private @Nullable DamageSource lastDamageSource;

    /** What last hurt this entity, or null when nothing has. */
    public @Nullable DamageSource getLastDamageSource() { return lastDamageSource; }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || isInvulnerable()) return false;
        // A blow wakes a sleeper.
        if (isSleeping()) stopSleeping();
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled() || incoming.getAmount() <= 0) return false;
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, incoming.getAmount()));
        // Unlike the game, armour, Resistance, absorption and the cooldown after a hit reduce
        // nothing here; the pre event's amount comes straight off health.
        float dealt = Math.max(0.0F, pre.getNewDamage());
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
        }
        setHealth(getHealth() - dealt);
        lastDamageSource = source;
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, dealt));
        if (isDeadOrDying()) die(source);
        return dealt > 0;
    }

    /** An item worn in {@code slot} broke; the game shows the break (no-op here: no rendering). */
    public void onEquippedItemBroken(net.minecraft.world.item.ItemStack brokenItem, net.minecraft.world.entity.EquipmentSlot slot) {
    }

    /** Death: the death event may undo it; otherwise the entity is gone. */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (getHealth() <= 0) setHealth(1.0F);
            return;
        }
        // The game leaves the body for a short death animation and drops loot and experience
        // before removing it; this stub removes the entity at once and drops nothing.
        discard();
    }

    /**
     * Starts a new life in this entity, as a new one of its kind starts it (the stand-in's respawned player keeps
     * its object): its type's own attributes with no modifiers, no effects (their removal told), no worn piece
     * counted yet, full health.
     */
    public void startNewLife() {
        attributes = null;
        lastWorn.clear();
        List<MobEffectInstance> effects = List.copyOf(activeEffects.values());
        activeEffects.clear();
        if (!effects.isEmpty()) onEffectsRemoved(effects);
        setHealth(getMaxHealth());
    }

    /**
     * Always false in this stub; in the game it gives the entity's invulnerable flag, which
     * commands and saved data can set.
     */
    public boolean isInvulnerable() { return false; }

    /** Rolls a gift table at the entity and hands each stack to {@code drop}; true when anything dropped. */
    public boolean dropFromGiftLootTable(ServerLevel level, net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> table,
                                         java.util.function.BiConsumer<ServerLevel, ItemStack> drop) {
        if (level.getServer() == null) return false;
        net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.GIFT);
        java.util.List<ItemStack> stacks = level.getServer().reloadableRegistries().getLootTable(table)
                .getRandomItems(params, getRandom());
        stacks.forEach(stack -> drop.accept(level, stack));
        return !stacks.isEmpty();
    }

    /** Whether this entity may attack {@code target} at all. */
    public boolean canAttack(LivingEntity target) {
        // Unlike the game, this stub neither refuses players on Peaceful nor asks the target's
        // canBeSeenAsEnemy.
        return target != this && !(target instanceof net.minecraft.world.entity.player.Player p && (p.isCreative() || p.isSpectator()));
    }

    /** Ticks until the next jump from the ground is allowed. */
    private int noJumpDelay;

    /** A living entity's own per-tick step; mobs think here. Holding jump in water swims up. */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        // The game's step also jumps from the ground, moves the entity through travel and pushes
        // nearby entities; this stub only swims up.
        if (jumping && isInWater()) jumpInFluid(net.neoforged.neoforge.common.NeoForgeMod.WATER_TYPE.value());
    }

    /** One stroke upward in a fluid. */
    public void jumpInFluid(net.neoforged.neoforge.fluids.FluidType type) {
        // A fixed 0.04 here; NeoForge scales this stroke by the swim speed attribute.
        setDeltaMovement(getDeltaMovement().add(0, 0.04, 0));
    }

    private AttributeMap attributes;

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        // Shorter than the game's list, which also has the absorption cap and explosion knockback
        // resistance among others.
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.GRAVITY).add(Attributes.JUMP_STRENGTH)
                .add(Attributes.SCALE).add(Attributes.STEP_HEIGHT).add(Attributes.OXYGEN_BONUS)
                .add(Attributes.BURNING_TIME).add(Attributes.WATER_MOVEMENT_EFFICIENCY).add(Attributes.AIR_DRAG_MODIFIER);
    }

    /** The entity's attributes, made from its type's registered supplier on first use. */
    public AttributeMap getAttributes() {
        if (attributes == null) {
            AttributeSupplier supplier = DefaultAttributes.getSupplier(getType());
            attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        }
        return attributes;
    }

    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return getAttributes().getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttributes().getValue(attribute);
    }


    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();

    /** Whether this entity can take {@code effect} at all; every effect by default. */
    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    /** Adds an effect with no known source. */
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    /**
     * Adds an effect, unless a listener refuses it or a stronger (or equal, longer) one is on;
     * posts {@link MobEffectEvent.Applicable} and {@link MobEffectEvent.Added}.
     */
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectEvent.Applicable asked = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect, source));
        if (!asked.getApplicationResult()) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect().value());
        // The game merges a weaker but longer effect in, to take over once the stronger one ends;
        // this stub refuses it outright, and otherwise replaces the whole instance.
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier()
                && (old.isInfiniteDuration() || !effect.isInfiniteDuration() && old.getDuration() >= effect.getDuration()))) {
            return false;
        }
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        activeEffects.put(effect.getEffect().value(), effect);
        onEffectAdded(effect, source);
        return true;
    }

    /** Puts the effect on as it is, with no questions (as a client takes the server's). */
    public void forceAddEffect(MobEffectInstance effect, @Nullable Entity source) {
        // The game's version still asks canBeAffected and calls onEffectAdded; this stub does
        // neither.
        activeEffects.put(effect.getEffect().value(), effect);
    }

    /** Takes the effect off with no questions; the instance that was on, or null. */
    public @Nullable MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value());
    }

    /** An effect was put on or changed. */
    protected void onEffectAdded(MobEffectInstance effect, @Nullable Entity source) {
    }

    /** Effects went. */
    protected void onEffectsRemoved(Collection<MobEffectInstance> effects) {
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }

    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }

    public Collection<MobEffectInstance> getActiveEffects() { return List.copyOf(activeEffects.values()); }

    /** Removes an effect unless a listener keeps it; false when there was none to remove. */
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance instance = activeEffects.get(effect.value());
        if (instance == null) return false;
        if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect, instance)).isCanceled()) return false;
        activeEffects.remove(effect.value());
        onEffectsRemoved(List.of(instance));
        return true;
    }

    /** Removes every effect listeners let go (milk). */
    public boolean removeAllEffects() {
        // Runs on a client too in this stub; the game's version returns false there and leaves
        // effects alone.
        boolean any = false;
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            any |= removeEffect(instance.getEffect());
        }
        return any;
    }

    /** Counts every effect down one tick; on the server one that runs out goes, unless a listener keeps it (a client waits to be told). */
    protected void tickEffects() {
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (!instance.tick() && !level().isClientSide()
                    && !NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance)).isCanceled()) {
                activeEffects.remove(instance.getEffect().value());
                onEffectsRemoved(List.of(instance));
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Breath, as the base tick of a living entity takes it: one unit spent under water, four won back in air.
        if (!level().isClientSide() && isAlive()) net.neoforged.neoforge.common.CommonHooks.onLivingBreathe(this, 1, 4);
        // The game's tick also runs aiStep and the hurt and death timers; this stub's tick does
        // not, so aiStep runs only when called directly.
        tickEffects();
        if (!level().isClientSide()) collectEquipmentChanges();
        // Eating and drinking finish once the item's use time has run down.
        if (isUsingItem()) {
            // Unlike the game, this stub does not check that the hand still holds the item in use,
            // and it also finishes items meant to act on release.
            useItem.getItem().onUseTick(level(), this, useItem, --useItemRemaining);
            if (useItemRemaining <= 0 && !level().isClientSide()) completeUsingItem();
        }
    }

    /** Gets off, landing where the vehicle sets its riders down (beside it, if the vehicle is gone). */
    @Override
    public void stopRiding() {
        Entity was = getVehicle();
        super.stopRiding();
        if (was == null || level().isClientSide()) return;
        Vec3 at = isRemoved() ? position() : was.isRemoved() ? new Vec3(getX(), Math.max(getY(), was.getY()), getZ())
                : was.getDismountLocationForPassenger(this);
        teleportTo(at.x, at.y, at.z);
    }

    /** What each armour slot held when its attribute modifiers were last put on. */
    private final java.util.Map<EquipmentSlot, ItemStack> lastWorn = new java.util.EnumMap<>(EquipmentSlot.class);

    /**
     * A piece put on or taken off an armour slot puts its attribute modifiers on or takes them off (a held
     * tool's count where it is used).
     */
    private void collectEquipmentChanges() {
        for (EquipmentSlot slot : EquipmentSlot.VALUES) {
            ItemStack was = lastWorn.getOrDefault(slot, ItemStack.EMPTY), now = getItemBySlot(slot);
            // The game also posts the equipment change event for each changed slot; this stub
            // posts nothing.
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR || ItemStack.matches(was, now)) continue;
            var off = was.get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
            if (off != null) off.forEach(slot, (attribute, modifier) -> {
                if (getAttribute(attribute) != null) getAttribute(attribute).removeModifier(modifier.id());
            });
            var on = now.get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
            if (on != null) on.forEach(slot, (attribute, modifier) -> {
                if (getAttribute(attribute) != null) getAttribute(attribute).addOrUpdateTransientModifier(modifier);
            });
            lastWorn.put(slot, now.copy());
        }
    }

    /** Armour points, from the armour attribute. */
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;

    /**
     * Finishes the use under way: the item is eaten or drunk, {@code LivingEntityUseItemEvent.Finish}
     * may change what is left, and that goes back into the hand.
     */
    public void completeUsingItem() {
        if (!isUsingItem() || usedHand == null) return;
        InteractionHand hand = usedHand;
        ItemStack before = useItem.copy();
        ItemStack left = useItem.finishUsingItem(level(), this);
        left = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, before, 0, left)).getResultStack();
        stopUsingItem();
        setItemInHand(hand, left);
    }
    private @Nullable InteractionHand usedHand;

    /** Starts using what is held in {@code hand} (eating, drinking, drawing). */
    public void startUsingItem(InteractionHand hand) {
        ItemStack held = getItemInHand(hand);
        if (held.isEmpty() || isUsingItem()) return;
        int duration = held.getItem().getUseDuration(held, this);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(this, held, duration)).isCanceled()) return;
        useItem = held;
        // A duration set by a Start listener is ignored here, while NeoForge uses it.
        useItemRemaining = duration <= 0 ? Integer.MAX_VALUE : duration;
        usedHand = hand;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public ItemStack getUseItem() { return useItem; }

    public @Nullable InteractionHand getUsedItemHand() { return usedHand; }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        usedHand = null;
    }

    /** Whether the entity stands in powder snow this tick. */
    public boolean isInPowderSnow;

    /** Gives back {@code amount} health, up to the maximum. */
    public void heal(float amount) {
        // No heal event is posted here; in NeoForge, LivingHealEvent listeners may change or
        // cancel the amount.
        if (amount > 0 && getHealth() > 0) setHealth(getHealth() + amount);
    }

    /**
     * Never set in this stub, so absorption is always 0 and hurtServer takes nothing from it.
     */
    private float absorption;

    /** Extra health that is lost before health itself. */
    public float getAbsorptionAmount() { return absorption; }


    /** Where the entity lies asleep, if it does. */
    public java.util.Optional<net.minecraft.core.BlockPos> getSleepingPos() { return entityData.get(SLEEPING_POS_ID); }


    public void clearSleepingPos() { entityData.set(SLEEPING_POS_ID, java.util.Optional.empty()); }

    /** Lies down on the bed at {@code pos}: still, in the sleeping pose, on top of it. */
    public void startSleeping(net.minecraft.core.BlockPos pos) {
        setPose(net.minecraft.world.entity.Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // Unlike the game, the bed block is not marked occupied here.
        entityData.set(SLEEPING_POS_ID, java.util.Optional.of(pos));
    }

    public boolean isSleeping() { return getSleepingPos().isPresent(); }


    /** Kills the entity outright, as /kill does. */
    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
    }


    /** Whether a straight line from this entity's eyes to the other's eyes meets no colliding block. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        net.minecraft.world.phys.Vec3 from = getEyePosition();
        net.minecraft.world.phys.Vec3 to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /** Wakes the entity up. */
    public void stopSleeping() {
        // The game also frees the bed and stands the sleeper beside it; this stub leaves it where
        // it lay.
        clearSleepingPos();
        setPose(net.minecraft.world.entity.Pose.STANDING);
    }

    /**
     * Moves the entity for one tick of input: {@code input} is strafe, vertical and forward. The
     * stand-in accelerates along the facing, applies gravity, then moves.
     */
    public void travel(net.minecraft.world.phys.Vec3 input) {
        // Lava is not told apart here, while the game moves an entity in lava by its own rules.
        if (isInWater()) {
            resetFallDistance();
            travelInWater(input, getEffectiveGravity(), getDeltaMovement().y <= 0.0, getY());
        } else if (isFallFlying()) {
            net.minecraft.world.phys.Vec3 v = updateFallFlyingMovement(getDeltaMovement());
            setDeltaMovement(v);
            move(net.minecraft.world.entity.MoverType.SELF, v);
        } else {
            travelInAir(input);
        }
    }

    /**
     * One tick of moving through air: input along the facing, gravity, then drag (the ground's friction across
     * for one that stood on the ground) scaled by the air drag attribute.
     */
    protected void travelInAir(net.minecraft.world.phys.Vec3 input) {
        // A fixed ground friction of 0.6; the game takes the friction of the block underfoot, so
        // ice slides no differently in this stub.
        double across = onGround() ? 0.6 * 0.91 : 0.91;
        double yaw = Math.toRadians(getYRot());
        double speed = getFrictionInfluencedSpeed();
        double dx = (input.x * Math.cos(yaw) - input.z * Math.sin(yaw)) * speed;
        double dz = (input.z * Math.cos(yaw) + input.x * Math.sin(yaw)) * speed;
        net.minecraft.world.phys.Vec3 v = getDeltaMovement().add(dx, -getEffectiveGravity(), dz);
        setDeltaMovement(v);
        move(net.minecraft.world.entity.MoverType.SELF, v);
        double air = getAttributeValue(Attributes.AIR_DRAG_MODIFIER);
        v = getDeltaMovement();
        across = 1.0 - (1.0 - across) * air;
        setDeltaMovement(v.x * across, v.y * (1.0 - 0.02 * air), v.z * across);
    }

    /** How far one tick of full input moves the entity. */
    protected float getFrictionInfluencedSpeed() {
        // Fixed in this stub; the game uses the movement speed scaled by the ground's friction on
        // the ground, and a small flying speed in the air.
        return 0.1F;
    }

    /** The gravity pulling the entity this tick: none when it has no gravity, at most 0.01 when it falls slowly. */
    protected double getEffectiveGravity() {
        if (isNoGravity()) return 0.0;
        return getDeltaMovement().y <= 0.0 && hasEffect(net.minecraft.world.effect.MobEffects.SLOW_FALLING) ? Math.min(getGravity(), 0.01) : getGravity();
    }

    /**
     * A landing: unless the fall event is cancelled, the fall past the safe distance hurts, one point a block
     * (times the multipliers).
     */
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingFallEvent(this, fallDistance, multiplier)).isCanceled()) return false;
        // A distance or multiplier changed by a fall event listener is not used here, unlike
        // NeoForge, and types immune to fall damage are not spared.
        int damage = (int) Math.ceil((fallDistance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE))
                * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        return damage > 0 && level() instanceof ServerLevel server && hurtServer(server, source, damage);
    }

    /** A glide: the speed is carried along the look, and gravity pulls. */
    protected net.minecraft.world.phys.Vec3 updateFallFlyingMovement(net.minecraft.world.phys.Vec3 movement) {
        return getLookAngle().scale(movement.length()).add(0.0, -getEffectiveGravity(), 0.0);
    }

    /** Whether the entity is alive and below full health. */
    public boolean isHurt() {
        return getHealth() > 0.0F && getHealth() < getMaxHealth();
    }

    /** Leaps off the ground: upward speed of a jump, plus a forward push while sprinting. */
    public void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        // Fixed 0.42 here; the game takes the jump strength attribute, scaled by the block's jump
        // factor, and adds Jump Boost.
        setDeltaMovement(motion.x, Math.max(0.42, motion.y), motion.z);
        if (isSprinting()) {
            float yaw = getYRot() * ((float) Math.PI / 180.0F);
            setDeltaMovement(getDeltaMovement().add(-Math.sin(yaw) * 0.2, 0.0, Math.cos(yaw) * 0.2));
        }
    }

    /** Whether a rider sees this mount's health in place of the food bar. */
    public boolean showVehicleHealth() {
        return isAlive();
    }

    public boolean swinging;
    public int swingTime;
    public net.minecraft.world.@org.jspecify.annotations.Nullable InteractionHand swingingArm;



    /** Starts swinging an arm with the given motion. */
    public void swing(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation,
            boolean updateSelf) {
        // The game also sends the swing to players watching the entity; this stub only starts it
        // locally.
        if (!swinging || swingTime < 0 || swingTime >= animation.duration() / 2) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    /** How many ticks the current item has been in use; 0 when none is. */
    public int getTicksUsingItem() {
        if (!isUsingItem()) return 0;
        int duration = useItem.getItem().getUseDuration(useItem, this);
        return (duration <= 0 ? Integer.MAX_VALUE : duration) - useItemRemaining;
    }

    /**
     * Pushes the entity away from the direction (x, z) points to, by {@code strength} less its
     * knockback resistance; on the ground it is also lifted a little.
     */
    public void knockback(double strength, double x, double z, net.minecraft.world.damagesource.@Nullable DamageSource source,
            float unused) {
        // No knockback event is posted here; in NeoForge, LivingKnockBackEvent listeners may
        // change or cancel the push.
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        Vec3 motion = getDeltaMovement();
        while (x * x + z * z < 1.0E-5F) {
            x = (Math.random() - Math.random()) * 0.01;
            z = (Math.random() - Math.random()) * 0.01;
        }
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }


    /** Where {@code stack} is worn: its equippable slot, else the main hand. */
    public net.minecraft.world.entity.EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        net.minecraft.world.item.equipment.Equippable equippable = stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
        return equippable != null ? equippable.slot() : net.minecraft.world.entity.EquipmentSlot.MAINHAND;
    }

    /** Called when what is worn in {@code slot} changes; plays the equip sound in the real game. */
    public void onEquipItem(net.minecraft.world.entity.EquipmentSlot slot, ItemStack oldItem, ItemStack newItem) {
    }

    /**
     * How visible the entity is to {@code looking}, 0 to 1, scaling how far mobs notice it:
     * sneaking makes it 0.8, invisibility 0.07; listeners of the visibility event may change it.
     */
    public double getVisibilityPercent(net.minecraft.server.level.ServerLevel level, @Nullable Entity looking) {
        double visibility = 1.0;
        if (isDiscrete()) visibility *= 0.8;
        // The game scales an invisible entity by how much armour shows and halves visibility for a
        // mob head of the looker's kind; this stub uses a fixed factor and checks no heads.
        if (isInvisible()) visibility *= 0.07;
        return net.neoforged.neoforge.common.CommonHooks.getEntityVisibilityMultiplier(this, looking, visibility);
    }

    /** Whether the entity is in a climbable block (ladder, vine, scaffolding); spectators never are. */
    public boolean onClimbable() {
        if (isSpectator()) return false;
        // The game also counts an open trapdoor above a ladder as climbable; this stub checks the
        // tag alone.
        return level().getBlockState(blockPosition()).is(net.minecraft.tags.BlockTags.CLIMBABLE);
    }
}
