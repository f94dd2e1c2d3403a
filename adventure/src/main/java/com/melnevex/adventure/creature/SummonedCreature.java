/*
 * Runs a summoned servant on top of the shared creature movement. Its caster, current order and
 * lifetime come from core's Bonds and Summons records, and the goals read them again on every
 * check. A follow order walks it back toward the caster, and an attack order names a target by
 * UUID. With neither, it turns on whatever last hurt the caster if Allegiance allows. When
 * discarded it shows the particles and sound of its Origin, and the synced action byte works as in
 * the other creature bases.
 */
package com.melnevex.adventure.creature;

import com.melnevex.adventure.creature.goal.School;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A creature called up by a caster (core's {@link Summons}): it follows its caster, stays or
 * attacks as ordered, defends the caster, and leaves with a puff when its service ends. It never
 * breeds and never despawns on its own; the summon's terms decide how long it stays.
 */
public abstract class SummonedCreature extends PathfinderMob implements Acting, School.Member {
    /** Synced to clients as the action's ordinal, as for the other creatures. */
    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.defineId(SummonedCreature.class, EntityDataSerializers.BYTE);

    /** Beyond this many blocks from its caster, a following summon walks back. */
    private static final double FOLLOW_FROM = 6.0;
    /** Within this many blocks it stops walking back. */
    private static final double FOLLOW_TO = 2.5;

    /** Where a summoned creature comes from; it decides how the creature leaves. */
    public enum Origin {
        /** Beings called through the Fold by a pact: they fold back out. */
        FOLD,
        /** The raised dead: they crumble. */
        GRAVE
    }

    /** No initializers, for the same reason as in {@link PassiveCreature}. */
    private Creature.Movement movement;
    /**
     * Server-side countdown to resetting the action to NONE; zero or less means no reset.
     */
    private int actionTicks;

    /**
     * A control is replaced only when CreatureMotion returns one.
     */
    protected SummonedCreature(EntityType<? extends SummonedCreature> type, Level level) {
        super(type, level);
        CreatureMotion.pathCosts(this, movement());
        MoveControl move = CreatureMotion.moveControl(this, creature());
        if (move != null) moveControl = move;
        LookControl look = CreatureMotion.lookControl(this, movement());
        if (look != null) lookControl = look;
    }

    /**
     * Adds a FOLLOW_RANGE of 16 blocks to the mob defaults, which bounds how far it tracks and
     * paths to targets.
     */
    public static AttributeSupplier.Builder summonedAttributes(double health, double speed, double damage) {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, health)
                .add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.ATTACK_DAMAGE, damage)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /** Where this kind of creature is called from. */
    public abstract Origin origin();

    public Creature<?> creature() {
        return Creatures.of(getType());
    }

    public Creature.Movement movement() {
        if (movement == null) {
            movement = creature().movement();
        }
        return movement;
    }

    /** Summons do not school. */
    @Override
    public @Nullable School school() {
        return null;
    }

    /** The caster this creature serves, when it is around. */
    public @Nullable Entity caster() {
        // A loaded bond master wins. Otherwise the summon's recorded caster UUID is looked up
        // among online players; this works only on a server, finds only players, and gives null
        // for a caster who is offline.
        Entity master = Bonds.masterEntity(this);
        if (master != null) {
            return master;
        }
        return Summons.of(this)
                .map(summon -> level() instanceof ServerLevel server && server.getServer() != null
                        ? (Entity) server.getServer().getPlayerList().getPlayer(summon.caster()) : null)
                .orElse(null);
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

    public void act(CreatureAction action, int ticks) {
        entityData.set(DATA_ACTION, (byte) action.ordinal());
        // Same countdown rule as act in the other bases: positive ticks reset the action to NONE
        // later.
        actionTicks = ticks;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Runs only on the server; the pre-decrement resets the action on exactly the tick the
        // count hits zero.
        if (!level().isClientSide() && actionTicks > 0 && --actionTicks == 0) {
            act(CreatureAction.NONE, 0);
        }
    }

    @Override
    protected void registerGoals() {
        // No school is passed, matching school(); the shared movement goals come first at speed
        // 1.0.
        CreatureMotion.addGoals(this, creature(), null, 1.0);
        // Attacking at priority 2 outranks following at 3. FollowCasterGoal also yields while any
        // target is set, so a summon finishes a fight before walking back.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true));
        goalSelector.addGoal(3, new FollowCasterGoal());
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // An explicit attack order outranks defending the caster.
        targetSelector.addGoal(1, new OrderedTargetGoal());
        targetSelector.addGoal(2, new DefendCasterGoal());
        addGoals();
    }

    /** Extra goals from subclasses, or changes to those above. */
    protected void addGoals() {
    }

    /** What shows where the creature leaves. */
    protected ParticleOptions leaveParticles() {
        // FOLD summons leave through reverse-portal particles, and GRAVE summons leave in smoke.
        return origin() == Origin.FOLD ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.SMOKE;
    }

    /** What is heard where the creature leaves. */
    protected SoundEvent leaveSound() {
        return origin() == Origin.FOLD ? SoundEvents.ENDERMAN_TELEPORT : SoundEvents.SKELETON_DEATH;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Leaving the world for good (dismissed, expired) shows; unloading and dying do not.
        if (reason == RemovalReason.DISCARDED && level() instanceof ServerLevel server) {
            // Sixteen particles spread over the bounding box, centred halfway up the body.
            server.sendParticles(leaveParticles(), getX(), getY() + getBbHeight() / 2.0, getZ(),
                    16, getBbWidth() / 2.0, getBbHeight() / 3.0, getBbWidth() / 2.0, 0.05);
            server.playSound(null, getX(), getY(), getZ(), leaveSound(), SoundSource.NEUTRAL, 0.8F, 1.0F);
        }
        super.remove(reason);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Together with requiresCustomPersistence this keeps the summon from being despawned by
        // distance.
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        PathNavigation navigation = CreatureMotion.navigation(this, level, movement());
        return navigation != null ? navigation : super.createNavigation(level);
    }

    @Override
    public boolean isPushedByFluid() {
        // Aquatic movers are never carried by currents.
        return !movement().aquatic() && super.isPushedByFluid();
    }

    @Override
    protected void checkFallDamage(double ya, boolean onGround, BlockState onState, BlockPos pos) {
        // Flyers skip fall handling and take no landing damage.
        if (movement() != Creature.Movement.FLY) {
            super.checkFallDamage(ya, onGround, onState, pos);
        }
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
        // The species pitch scales the base pitch: for example, 1.0 × 0.8 gives 0.8.
        return super.getVoicePitch() * creature().sounds().pitch();
    }

    /** Keeps up with the caster while ordered to follow. */
    private final class FollowCasterGoal extends Goal {
        FollowCasterGoal() {
            // Claiming MOVE and LOOK keeps other goals that use those flags from running at the
            // same time.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        private @Nullable Entity casterToFollow() {
            // Any order other than FOLLOW, a missing caster, or a caster in another level all mean
            // there is nothing to follow.
            if (Summons.order(SummonedCreature.this).kind() != Summon.Order.Kind.FOLLOW) return null;
            Entity caster = caster();
            return caster != null && caster.level() == level() ? caster : null;
        }

        @Override
        public boolean canUse() {
            Entity caster = casterToFollow();
            // It starts beyond 6 blocks (squared distance over 36) but, in canContinueToUse, keeps
            // going until within 2.5 (6.25). Example: a summon 4 blocks away will not set out, but
            // one already walking carries on until it is 2.5 blocks away, so it does not stutter
            // at a single boundary.
            return caster != null && getTarget() == null && distanceToSqr(caster) > FOLLOW_FROM * FOLLOW_FROM;
        }

        @Override
        public boolean canContinueToUse() {
            Entity caster = casterToFollow();
            return caster != null && getTarget() == null && distanceToSqr(caster) > FOLLOW_TO * FOLLOW_TO;
        }

        @Override
        public void tick() {
            Entity caster = casterToFollow();
            if (caster == null) return;
            getLookControl().setLookAt(caster);
            // Re-paths every tick toward the caster's current spot at speed 1.2, so it follows a
            // moving caster.
            getNavigation().moveTo(caster, 1.2);
        }

        @Override
        public void stop() {
            // Stopping the path keeps it from walking on after it has yielded to a target.
            getNavigation().stop();
        }
    }

    /** Takes the target the caster named in an attack order. */
    private final class OrderedTargetGoal extends TargetGoal {
        OrderedTargetGoal() {
            // The false flag means the target need not be visible.
            super(SummonedCreature.this, false);
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            Summon.Order order = Summons.order(SummonedCreature.this);
            // Needs an ATTACK order that names a target UUID, and a server level to resolve that
            // UUID.
            if (order.kind() != Summon.Order.Kind.ATTACK || order.target().isEmpty()
                    || !(level() instanceof ServerLevel server)) {
                return false;
            }
            Entity target = server.getEntity(order.target().get());
            // Dead or non-living entities are refused, and so is the caster, even when the order
            // names them.
            if (target instanceof LivingEntity living && living.isAlive() && target != caster()) {
                targetMob = living;
                return true;
            }
            return false;
        }
    }

    /** Turns on whatever hurt the caster, when allegiance allows it. */
    private final class DefendCasterGoal extends TargetGoal {
        DefendCasterGoal() {
            super(SummonedCreature.this, false);
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            // Only a living caster has a last attacker to defend against; a missing caster turns
            // the goal off.
            if (!(caster() instanceof LivingEntity caster)) return false;
            LivingEntity attacker = caster.getLastHurtByMob();
            // Whatever last hurt the caster must still be alive and must not be this summon
            // itself, and Allegiance has the final say.
            if (attacker == null || !attacker.isAlive() || attacker == SummonedCreature.this
                    || !Allegiance.mayTarget(SummonedCreature.this, attacker)) {
                return false;
            }
            targetMob = attacker;
            return true;
        }
    }

}
