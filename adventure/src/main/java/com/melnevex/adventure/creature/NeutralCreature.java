/*
 * Adds a grudge to a breedable animal on top of the shared creature movement. A hit records who
 * struck it and starts a tick countdown. The server AI step runs that countdown down and puts the
 * attacker back as target, and save data carries both across reloads. Movement kind, navigation,
 * controls, breathing, food and sounds all come from the Creature definition found by entity type,
 * through creature() and movement(). A synced action byte set by act() tells clients what it is
 * doing, and a school, when the species has one, is ticked on the server every tick.
 */
package com.melnevex.adventure.creature;

import com.melnevex.adventure.creature.goal.School;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * An animal that keeps to itself until provoked: whoever hurts it becomes the target of a grudge
 * that lasts {@link #startPersistentAngerTimer()}'s span, then it calms down. Breeds and follows
 * like a passive creature otherwise.
 */
public abstract class NeutralCreature extends Animal implements NeutralMob, Acting, School.Member {
    /** Synced to clients as the action's ordinal, as for the passive and hostile creatures. */
    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.defineId(NeutralCreature.class, EntityDataSerializers.BYTE);

    /** Grudge length when a subclass sets none: 30 seconds. */
    private static final int DEFAULT_GRUDGE = 20 * 30;

    /**
     * No initializers, for the same reason as in {@link PassiveCreature}: values cached while the
     * super constructor runs must survive.
     */
    private Creature.Movement movement;
    /**
     * Cached result of school(). It may be null, so schoolMade records that the lookup has already
     * run.
     */
    private @Nullable School school;
    private boolean schoolMade;
    /**
     * Server-side countdown to resetting the action. Zero or less means the action stays until the
     * next act call.
     */
    private int actionTicks;
    /**
     * Ticks of grudge left. It only counts down in customServerAiStep, and only while the target
     * can be found alive.
     */
    private int angerTime;
    private @Nullable EntityReference<LivingEntity> angerTarget;

    /**
     * A control is swapped in only when CreatureMotion supplies one; a null keeps the default the
     * base constructor set.
     */
    protected NeutralCreature(EntityType<? extends NeutralCreature> type, Level level) {
        super(type, level);
        CreatureMotion.pathCosts(this, movement());
        MoveControl move = CreatureMotion.moveControl(this, creature());
        if (move != null) moveControl = move;
        LookControl look = CreatureMotion.lookControl(this, movement());
        if (look != null) lookControl = look;
    }

    /**
     * Species set only health, speed and damage; every other attribute keeps the animal defaults.
     */
    public static AttributeSupplier.Builder neutralAttributes(double health, double speed, double damage) {
        return Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, health)
                .add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.ATTACK_DAMAGE, damage);
    }

    public Creature<?> creature() {
        // Looked up from the entity type on every call rather than stored.
        return Creatures.of(getType());
    }

    public Creature.Movement movement() {
        if (movement == null) {
            movement = creature().movement();
        }
        return movement;
    }

    @Override
    public @Nullable School school() {
        // The flag, rather than a null check, keeps a species with no school from being looked up
        // again on every call.
        if (!schoolMade) {
            school = CreatureMotion.school(creature());
            schoolMade = true;
        }
        return school;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        entityData.define(DATA_ACTION, (byte) 0);
    }

    @Override
    public CreatureAction action() {
        return CreatureAction.of(entityData.get(DATA_ACTION));
    }

    /** Positive ticks reset the action to NONE after that many server ticks. */
    public void act(CreatureAction action, int ticks) {
        // Example: act(X, 40) shows X for 40 server ticks and then aiStep resets it to NONE;
        // act(X, 0) leaves X until replaced.
        entityData.set(DATA_ACTION, (byte) action.ordinal());
        actionTicks = ticks;
    }

    // ------------------------------------------------------------------ anger --

    @Override
    public int getRemainingPersistentAngerTime() {
        return angerTime;
    }

    @Override
    public void setTimeToRemainAngry(long ticks) {
        // The long is clamped into int range: -5 becomes 0, and anything above Integer.MAX_VALUE
        // becomes that maximum.
        angerTime = (int) Math.clamp(ticks, 0, Integer.MAX_VALUE);
    }

    @Override
    public @Nullable EntityReference<LivingEntity> getPersistentAngerTarget() {
        return angerTarget;
    }

    /** Starts a fresh grudge; subclasses pick their own span. */
    @Override
    public void startPersistentAngerTimer() {
        // DEFAULT_GRUDGE is 600 ticks.
        setTimeToRemainAngry(DEFAULT_GRUDGE);
    }

    public boolean isAngry() {
        // A time and a target are both needed; either one alone counts as calm.
        return angerTime > 0 && angerTarget != null;
    }

    @Override
    public boolean isAngryAt(LivingEntity entity, Level level) {
        // Checking isAngry() first guarantees angerTarget is non-null for the match, and canAttack
        // still rules out anyone the base class refuses.
        return isAngry() && angerTarget.matches(entity) && canAttack(entity);
    }

    @Override
    public void stopBeingAngry() {
        // The current target is cleared only when it is the grudge target, so a target picked up
        // for another reason survives the grudge ending.
        if (angerTarget != null && getTarget() != null && angerTarget.matches(getTarget())) {
            setTarget(null);
        }
        angerTime = 0;
        angerTarget = null;
    }

    @Override
    public void setLastHurtByMob(@Nullable LivingEntity attacker) {
        super.setLastHurtByMob(attacker);
        // Whoever hurts it earns the grudge; creative and spectating players are let off.
        if (attacker != null && !(attacker instanceof Player player && (player.isCreative() || player.isSpectator()))) {
            // Each new hit replaces the target and restarts the full span, so the grudge follows
            // the latest attacker. A null attacker leaves an existing grudge as it is.
            angerTarget = EntityReference.of(attacker);
            startPersistentAngerTimer();
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The synced value is written only on the server. The pre-decrement fires the reset on
        // exactly the tick the count reaches zero.
        if (!level().isClientSide() && actionTicks > 0 && --actionTicks == 0) {
            act(CreatureAction.NONE, 0);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (angerTarget == null) {
            return;
        }
        // The grudge runs down tick by tick; while it lasts, a target out of sight is taken up
        // again as soon as nothing else is.
        LivingEntity target = angerTarget.getEntity(level, LivingEntity.class);
        // The order of the checks matters: the timer only ticks while the target is found and
        // alive. Starting from 600, decrements 1 to 599 leave time and the 600th yields 0, so the
        // creature pursues for 599 ticks.
        if (target == null || !target.isAlive() || --angerTime <= 0) {
            stopBeingAngry();
            return;
        }
        // This only fills an empty target slot and never replaces a current target.
        if (getTarget() == null && canAttack(target)) {
            setTarget(target);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The school is ticked after super.tick, and only on the server.
        if (!level().isClientSide() && school() != null) {
            school().tick(this);
        }
    }

    @Override
    protected void registerGoals() {
        // Shared movement goals are added first at speed 1.0. The fixed goals below take
        // priorities 1 to 7, and lower numbers win.
        CreatureMotion.addGoals(this, creature(), school(), 1.0);
        // Chases at 1.25 speed, and the true flag keeps it chasing a target it can no longer see.
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.25, true));
        goalSelector.addGoal(2, new BreedGoal(this, 1.0));
        goalSelector.addGoal(4, new FollowParentGoal(this, 1.1));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliation first, then anyone it still holds a grudge against.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Tries on about one tick in ten, needs sight but not a path, and accepts only players
        // isAngryAt passes. After a reload this finds a grudge target that HurtByTargetGoal has no
        // record of.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                (target, level) -> isAngryAt(target, level)));
        // Subclass goals come last and can take any priority.
        addGoals();
    }

    /** Extra goals from subclasses go here. */
    protected void addGoals() {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Nothing is written while calm. On load the missing keys default to 0 and null, which
        // isAngry() reads as calm.
        if (isAngry()) {
            output.putInt("AngerTime", angerTime);
            output.store("AngryAt", UUIDUtil.CODEC, angerTarget.getUUID());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        angerTime = input.getIntOr("AngerTime", 0);
        // Only the UUID is stored. The reference finds the entity again in customServerAiStep, and
        // ends the grudge if it cannot.
        UUID angryAt = input.read("AngryAt", UUIDUtil.CODEC).orElse(null);
        angerTarget = angryAt == null ? null : EntityReference.of(angryAt);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        PathNavigation navigation = CreatureMotion.navigation(this, level, movement());
        // A null from CreatureMotion falls back to the base navigation.
        return navigation != null ? navigation : super.createNavigation(level);
    }

    @Override
    protected void travelInWater(Vec3 input, double baseGravity, boolean isFalling, double oldY) {
        // A true result means CreatureMotion moved the creature itself, so vanilla swimming and
        // the after hook are both skipped.
        if (CreatureMotion.travelInWater(this, movement(), input)) return;
        super.travelInWater(input, baseGravity, isFalling, oldY);
        CreatureMotion.afterTravelInWater(this, movement());
    }

    @Override
    public void baseTick() {
        // The air is read before super.baseTick changes it, so breathe gets the value from before
        // this tick.
        int air = getAirSupply();
        super.baseTick();
        CreatureMotion.breathe(this, movement(), air);
    }

    @Override
    public int getMaxAirSupply() {
        // DIVE creatures hold their breath for the species' breathTicks.
        return movement() == Creature.Movement.DIVE
                ? creature().breathTicks() : super.getMaxAirSupply();
    }

    @Override
    protected int increaseAirSupply(int currentSupply) {
        // Whenever the base class would add air, a diver refills to full in one step instead of
        // gaining it gradually.
        return movement() == Creature.Movement.DIVE
                ? getMaxAirSupply() : super.increaseAirSupply(currentSupply);
    }

    @Override
    public boolean isPushedByFluid() {
        // Aquatic movers are never carried by currents.
        return !movement().aquatic() && super.isPushedByFluid();
    }

    @Override
    public boolean checkSpawnObstruction(LevelReader level) {
        // For aquatic movers only the entity-overlap test applies, so surrounding water does not
        // block their spawn.
        return movement().aquatic() ? level.isUnobstructed(this) : super.checkSpawnObstruction(level);
    }

    @Override
    protected void checkFallDamage(double ya, boolean onGround, BlockState onState, BlockPos pos) {
        // Flyers skip fall handling entirely, so landing never hurts them.
        if (movement() != Creature.Movement.FLY) {
            super.checkFallDamage(ya, onGround, onState, pos);
        }
    }

    public boolean isFood(ItemStack stack) {
        // Food is whatever the Creature definition names in its food field.
        return stack.is(creature().food);
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // The partner is ignored. The child is always of the definition's type, and the result is
        // null if creation fails.
        return (AgeableMob) creature().type().create(level, EntitySpawnReason.BREEDING);
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return creature().sounds().ambientSound();
    }

    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return creature().sounds().hurtSound();
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return creature().sounds().deathSound();
    }

    @Override
    public float getVoicePitch() {
        // Example: a base pitch of 1.1 and a species pitch of 0.8 give 0.88.
        return super.getVoicePitch() * creature().sounds().pitch();
    }
}
