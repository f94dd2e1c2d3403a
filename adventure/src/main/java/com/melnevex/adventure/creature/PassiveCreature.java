/*
 * Provides a base for breedable animals that mirrors the hostile base: a per-type Creature from
 * Creatures.of supplies movement, navigation, breathing, sounds, food and an optional school.
 * CreatureMotion hooks replace vanilla behaviour only when they return a value or report that they
 * handled the work. A synced byte carries the current CreatureAction, which the server counts down
 * and clears in aiStep. Goals are CreatureMotion's movement goals followed by panic, breeding,
 * tempting, parent-following and looking, with panicGoal and addGoals as subclass hooks. Fliers
 * skip fall damage, and breeding spawns a fresh entity of the creature's own type.
 */
package com.melnevex.adventure.creature;

import com.melnevex.adventure.creature.goal.School;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A peaceful animal: panics when hurt, breeds, and follows.
 */
public abstract class PassiveCreature extends Animal implements Acting, School.Member {
    /**
     * Holds the action ordinal as a byte so clients can render the current action; action()
     * decodes it through CreatureAction.of.
     */
    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.defineId(PassiveCreature.class, EntityDataSerializers.BYTE);

    /**
     * Resolved lazily because Mob's constructor already calls createNavigation and registerGoals
     * before this body runs; giving the field no initializer keeps a value cached during super().
     */
    private Creature.Movement movement;
    private @Nullable School school;
    /**
     * True once school() has run, even if the result was null, so lookups are never repeated.
     */
    private boolean schoolMade;
    /**
     * Remaining ticks of the current action, counted only on the server; zero or less means no
     * expiry.
     */
    private int actionTicks;

    protected PassiveCreature(EntityType<? extends PassiveCreature> type, Level level) {
        super(type, level);
        // Uses the same lazily cached movement that createNavigation may already have resolved.
        CreatureMotion.pathCosts(this, movement());
        MoveControl move = CreatureMotion.moveControl(this, creature());
        // Vanilla controls stay in place when CreatureMotion returns null.
        if (move != null) moveControl = move;
        LookControl look = CreatureMotion.lookControl(this, movement());
        if (look != null) lookControl = look;
    }

    public static AttributeSupplier.Builder passiveAttributes(double health, double speed) {
        // No attack damage is added, because these animals have no attack goal.
        return Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, health)
                .add(Attributes.MOVEMENT_SPEED, speed);
    }

    public Creature<?> creature() {
        // A fresh lookup by entity type on each call.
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
     * For example, act(a, 2) lasts two server aiSteps before reverting to NONE, while act(a, 0)
     * never expires on its own.
     */
    public void act(CreatureAction action, int ticks) {
        entityData.set(DATA_ACTION, (byte) action.ordinal());
        actionTicks = ticks;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The decrement only happens while the count is positive, and it is skipped on clients,
        // which follow the synced byte instead.
        if (!level().isClientSide() && actionTicks > 0 && --actionTicks == 0) {
            act(CreatureAction.NONE, 0);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Schools are ticked only on the server; the second school() call returns the cached
        // value.
        if (!level().isClientSide() && school() != null) {
            school().tick(this);
        }
    }

    @Override
    protected void registerGoals() {
        // Movement goals come first with a speed argument of 1.0, against 0.8 in the hostile base.
        CreatureMotion.addGoals(this, creature(), school(), 1.0);
        // Panic sits at priority 1, ahead of breeding, tempting and following, so a hurt animal
        // flees first.
        goalSelector.addGoal(1, panicGoal());
        goalSelector.addGoal(2, new BreedGoal(this, 1.0));
        // Tempted by any stack that isFood accepts; the false flag means sudden moves by the
        // player do not scare the animal off.
        goalSelector.addGoal(3, new TemptGoal(this, 1.1, this::isFood, false));
        goalSelector.addGoal(4, new FollowParentGoal(this, 1.1));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Subclass goals are added after all the built-in ones.
        addGoals();
    }

    /** The panic goal; subclasses may swap it for their own. */
    protected PanicGoal panicGoal() {
        // 1.4 is the panic speed modifier, the fastest of these goals.
        return new PanicGoal(this, 1.4);
    }

    /** Extra goals from subclasses go here. */
    protected void addGoals() {
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        PathNavigation navigation = CreatureMotion.navigation(this, level, movement());
        // Falls back to vanilla navigation when CreatureMotion supplies none.
        return navigation != null ? navigation : super.createNavigation(level);
    }

    @Override
    protected void travelInWater(Vec3 input, double baseGravity, boolean isFalling, double oldY) {
        // A true result means CreatureMotion moved the animal itself, so vanilla travel and the
        // follow-up hook are skipped.
        if (CreatureMotion.travelInWater(this, movement(), input)) return;
        super.travelInWater(input, baseGravity, isFalling, oldY);
        CreatureMotion.afterTravelInWater(this, movement());
    }

    @Override
    public void baseTick() {
        // Captured before super.baseTick alters the air supply, so breathe sees the supply from
        // before this tick.
        int air = getAirSupply();
        super.baseTick();
        CreatureMotion.breathe(this, movement(), air);
    }

    @Override
    public int getMaxAirSupply() {
        // Divers use the type's breathTicks as their full air supply.
        return movement() == Creature.Movement.DIVE
                ? creature().breathTicks() : super.getMaxAirSupply();
    }

    @Override
    protected int increaseAirSupply(int currentSupply) {
        // Divers refill to full at once whenever vanilla would increase their air.
        return movement() == Creature.Movement.DIVE
                ? getMaxAirSupply() : super.increaseAirSupply(currentSupply);
    }

    @Override
    public boolean isPushedByFluid() {
        // Fluid currents never push aquatic types.
        return !movement().aquatic() && super.isPushedByFluid();
    }

    @Override
    public boolean checkSpawnObstruction(LevelReader level) {
        // Aquatic types only need a clear bounding box to spawn.
        return movement().aquatic() ? level.isUnobstructed(this) : super.checkSpawnObstruction(level);
    }

    @Override
    protected void checkFallDamage(double ya, boolean onGround, BlockState onState, BlockPos pos) {
        // Fliers skip the base fall handling entirely, so they never take fall damage.
        if (movement() != Creature.Movement.FLY) {
            super.checkFallDamage(ya, onGround, onState, pos);
        }
    }

    public boolean isFlying() {
        // True only for FLY types that are currently off the ground.
        return movement() == Creature.Movement.FLY && !onGround();
    }

    public boolean isFood(ItemStack stack) {
        // Matches the stack against the type's food, which also drives the tempt goal and
        // vanilla's breeding item check.
        return stack.is(creature().food);
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // The partner is ignored; the child is a new entity of this creature's own type, created
        // with the BREEDING reason.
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
        // Multiplies vanilla's random pitch by the type's pitch factor; for example, a factor of
        // 1.2 raises a 1.0 pitch to 1.2.
        return super.getVoicePitch() * creature().sounds().pitch();
    }
}
