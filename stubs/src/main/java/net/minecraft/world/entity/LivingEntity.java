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
    private float health = 20.0F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    protected boolean jumping;

    public boolean isJumping() { return jumping; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }

    private boolean fallFlying;

    /** Gliding on elytra. */
    public boolean isFallFlying() { return fallFlying; }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return health <= 0; }

    @Override
    public boolean isAlive() { return super.isAlive() && health > 0; }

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
        super.addAdditionalSaveData(output);
        output.putFloat("Health", getHealth());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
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
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled() || incoming.getAmount() <= 0) return false;
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, incoming.getAmount()));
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

    /** Death: the death event may undo it; otherwise the entity is gone. */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (getHealth() <= 0) setHealth(1.0F);
            return;
        }
        discard();
    }

    public boolean isInvulnerable() { return false; }

    /** Whether this entity may attack {@code target} at all. */
    public boolean canAttack(LivingEntity target) {
        return target != this && !(target instanceof net.minecraft.world.entity.player.Player p && (p.isCreative() || p.isSpectator()));
    }

    /** A living entity's own per-tick step; mobs think here. */
    public void aiStep() {
    }

    private AttributeMap attributes;

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.GRAVITY).add(Attributes.JUMP_STRENGTH)
                .add(Attributes.SCALE).add(Attributes.STEP_HEIGHT).add(Attributes.OXYGEN_BONUS)
                .add(Attributes.BURNING_TIME).add(Attributes.WATER_MOVEMENT_EFFICIENCY);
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

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        return instance == null ? 0.0 : instance.getBaseValue();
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
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier()
                && (old.isInfiniteDuration() || !effect.isInfiniteDuration() && old.getDuration() >= effect.getDuration()))) {
            return false;
        }
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        activeEffects.put(effect.getEffect().value(), effect);
        return true;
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
        return true;
    }

    /** Removes every effect listeners let go (milk). */
    public boolean removeAllEffects() {
        boolean any = false;
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            any |= removeEffect(instance.getEffect());
        }
        return any;
    }

    /** Counts every effect down one tick; one that runs out goes, unless a listener keeps it. */
    protected void tickEffects() {
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (!instance.tick()
                    && !NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance)).isCanceled()) {
                activeEffects.remove(instance.getEffect().value());
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) tickEffects();
    }

    /** Armour points, from the armour attribute. */
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    private ItemStack useItem = ItemStack.EMPTY;
    private @Nullable InteractionHand usedHand;

    /** Starts using what is held in {@code hand} (eating, drinking, drawing). */
    public void startUsingItem(InteractionHand hand) {
        ItemStack held = getItemInHand(hand);
        if (held.isEmpty() || isUsingItem()) return;
        useItem = held;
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
        if (amount > 0 && getHealth() > 0) setHealth(getHealth() + amount);
    }

    private float absorption;

    /** Extra health that is lost before health itself. */
    public float getAbsorptionAmount() { return absorption; }

    public void setAbsorptionAmount(float amount) { this.absorption = Math.max(0, amount); }

    private java.util.Optional<net.minecraft.core.BlockPos> sleepingPos = java.util.Optional.empty();

    /** Where the entity lies asleep, if it does. */
    public java.util.Optional<net.minecraft.core.BlockPos> getSleepingPos() { return sleepingPos; }

    public void setSleepingPos(net.minecraft.core.BlockPos pos) { this.sleepingPos = java.util.Optional.of(pos.immutable()); }

    public void clearSleepingPos() { this.sleepingPos = java.util.Optional.empty(); }

    public boolean isSleeping() { return sleepingPos.isPresent(); }


    /** Kills the entity outright, as /kill does. */
    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
    }
}
