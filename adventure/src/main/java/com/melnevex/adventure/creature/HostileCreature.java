/*
 * Provides a base for hostile mobs whose movement, navigation, breathing, sounds and optional
 * school come from a per-type Creature looked up through Creatures.of. The constructor and the Mob
 * hooks ask CreatureMotion for custom controls, navigation and water handling, and fall back to
 * vanilla behaviour when it returns null or declines. A synced byte carries the current
 * CreatureAction to clients, while the server counts its duration down in aiStep and resets it to
 * NONE. Goals combine CreatureMotion's movement goals with melee attack, looking around and player
 * targeting, and subclasses append more through addGoals.
 */
package com.melnevex.adventure.creature;

import com.melnevex.adventure.creature.goal.School;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A hostile creature: melee attacker that retaliates when struck.
 */
public abstract class HostileCreature extends Monster implements Acting, School.Member {
    /**
     * Stores the current CreatureAction's ordinal as a byte; entity data is sent from the server
     * to tracking clients, which decode it in action().
     */
    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.defineId(HostileCreature.class, EntityDataSerializers.BYTE);

    /**
     * Filled lazily by movement() because Mob's constructor calls createNavigation and
     * registerGoals before this constructor body runs; an initializer here would run after super()
     * and wipe the value cached there.
     */
    private Creature.Movement movement;
    private @Nullable School school;
    /**
     * Separates "not yet looked up" from "looked up and null", so a type without a school is
     * resolved once rather than on every tick.
     */
    private boolean schoolMade;
    /**
     * Server-side countdown for the current action; a value of zero or less means the action stays
     * until it is replaced.
     */
    private int actionTicks;

    protected HostileCreature(EntityType<? extends HostileCreature> type, Level level) {
        super(type, level);
        // movement() resolves here unless the super constructor's createNavigation has already
        // cached it.
        CreatureMotion.pathCosts(this, movement());
        MoveControl move = CreatureMotion.moveControl(this, creature());
        // A null result keeps the vanilla control that Mob created.
        if (move != null) moveControl = move;
        LookControl look = CreatureMotion.lookControl(this, movement());
        if (look != null) lookControl = look;
    }

    public static AttributeSupplier.Builder hostileAttributes(double health, double speed,
                                                              double damage) {
        // Adds a follow range of 24 on top of the monster defaults, alongside the three values the
        // caller passes in.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, health)
                .add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.ATTACK_DAMAGE, damage)
                .add(Attributes.FOLLOW_RANGE, 24);
    }

    public Creature<?> creature() {
        // Looked up from the entity type on each call; no result is cached.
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

    /**
     * For example, act(a, 3) is followed by three server aiSteps that count 3, 2, 1 down to 0, and
     * the third resets the action to NONE; act(a, 0) keeps a until another act call.
     */
    public void act(CreatureAction action, int ticks) {
        entityData.set(DATA_ACTION, (byte) action.ordinal());
        actionTicks = ticks;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Only the server counts down, and clients just read the synced byte. Because of the
        // short-circuit, the decrement runs only while the count is positive.
        if (!level().isClientSide() && actionTicks > 0 && --actionTicks == 0) {
            act(CreatureAction.NONE, 0);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // school() is cached, so calling it twice is cheap; schools tick only on the server.
        if (!level().isClientSide() && school() != null) {
            school().tick(this);
        }
    }

    @Override
    protected void registerGoals() {
        // CreatureMotion's movement goals are added first; 0.8 is the speed argument this base
        // passes.
        CreatureMotion.addGoals(this, creature(), school(), 0.8);
        // The false flag stops the chase once the target can no longer be seen.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
        // Retaliation at priority 1 outranks the player search at 2, so an attacker is chosen over
        // the nearest player; the true flag on the player goal requires line of sight.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Runs last, so subclass goals join after the built-in ones at whatever priority they
        // choose.
        addGoals();
    }

    /** Extra goals from subclasses go here. */
    protected void addGoals() {
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        PathNavigation navigation = CreatureMotion.navigation(this, level, movement());
        return navigation != null ? navigation : super.createNavigation(level);
    }

    @Override
    protected void travelInWater(Vec3 input, double baseGravity, boolean isFalling, double oldY) {
        // When CreatureMotion reports that it handled the movement, vanilla water travel and the
        // follow-up hook are both skipped.
        if (CreatureMotion.travelInWater(this, movement(), input)) return;
        super.travelInWater(input, baseGravity, isFalling, oldY);
        CreatureMotion.afterTravelInWater(this, movement());
    }

    @Override
    public void baseTick() {
        // Read before super.baseTick changes the air supply, so breathe can compare the old value
        // with the new one.
        int air = getAirSupply();
        super.baseTick();
        CreatureMotion.breathe(this, movement(), air);
    }

    @Override
    public int getMaxAirSupply() {
        // Divers hold their breath for the type's breathTicks instead of the vanilla maximum.
        return movement() == Creature.Movement.DIVE
                ? creature().breathTicks() : super.getMaxAirSupply();
    }

    @Override
    protected int increaseAirSupply(int currentSupply) {
        // Divers refill to full in a single step whenever vanilla would raise their air supply.
        return movement() == Creature.Movement.DIVE
                ? getMaxAirSupply() : super.increaseAirSupply(currentSupply);
    }

    @Override
    public boolean isPushedByFluid() {
        // Aquatic types are never pushed by fluid currents.
        return !movement().aquatic() && super.isPushedByFluid();
    }

    @Override
    public boolean checkSpawnObstruction(LevelReader level) {
        // Aquatic types need only an unobstructed box, so the base check's other conditions do not
        // apply to them.
        return movement().aquatic() ? level.isUnobstructed(this) : super.checkSpawnObstruction(level);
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
        // Scales vanilla's randomised pitch by the type's factor; for example, a base of 1.0 with
        // a factor of 0.5 gives 0.5.
        return super.getVoicePitch() * creature().sounds().pitch();
    }
}
