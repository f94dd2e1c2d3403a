package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.BlockSearch;
import com.melnevex.adventure.creature.CreatureAction;
import com.melnevex.adventure.creature.CreatureItems;
import com.melnevex.adventure.creature.CreatureSounds;
import com.melnevex.adventure.creature.PassiveCreature;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Owl. Hunts rabbits and bats after dark and roosts in leaves or logs by day.
 *
 * <p>Adults drop a pellet now and then; a kill brings the next pellet closer and heals a little. The ambient call is
 * only heard at night and never while resting.
 */
public class Owl extends PassiveCreature {
    private static final int PELLET_PERIOD = 12_000;
    /**
     * Ticks left until the next pellet; it counts down only for living adults on the server.
     */
    private int pelletTime = PELLET_PERIOD;

    public Owl(EntityType<? extends Owl> type, Level level) {
        super(type, level);
        // Stagger the first pellet so owls are not in step.
        pelletTime = PELLET_PERIOD + random.nextInt(PELLET_PERIOD);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PassiveCreature.passiveAttributes(8, 0.2).add(Attributes.FLYING_SPEED, 0.45).add(Attributes.ATTACK_DAMAGE, 3);
    }

    @Override
    protected void addGoals() {
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.4, true));
        goalSelector.addGoal(3, new RoostGoal());
        // Prey is only picked while hunting() holds.
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Rabbit.class, 20, true, false, (t, l) -> hunting()));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Bat.class, 20, true, false, (t, l) -> hunting()));
    }

    @Override
    public Set<CreatureAction> actions() {
        return EnumSet.of(CreatureAction.REST);
    }

    private boolean hunting() {
        return level().isDarkOutside() && !isBaby() && action() != CreatureAction.REST;
    }

    /** Owls turn their heads nearly all the way round. */
    @Override
    public int getMaxHeadYRot() {
        return 170;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The counter only runs down for adults, so a baby keeps its count until it grows up.
        if (!(level() instanceof ServerLevel server) || !isAlive() || isBaby() || --pelletTime > 0) return;
        spawnAtLocation(server, new ItemStack(CreatureItems.OWL_PELLET.get()));
        makeSound(CreatureSounds.named("owl.pellet"));
        // Each later pellet also comes 12000 to 23999 ticks after the previous one.
        pelletTime = PELLET_PERIOD + random.nextInt(PELLET_PERIOD);
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity entity, DamageSource source) {
        if (entity instanceof Rabbit || entity instanceof Bat) {
            // A meal brings the next pellet closer and heals a little.
            pelletTime = Math.min(pelletTime, 600 + random.nextInt(600));
            heal(3);
        }
        return super.killedEntity(level, entity, source);
    }

    // Only calls at night, and not while resting.
    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return action() == CreatureAction.REST || !level().isDarkOutside() ? null : super.getAmbientSound();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 300;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("PelletTime", pelletTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Saves without this key fall back to a full period, with no random stagger.
        pelletTime = input.getIntOr("PelletTime", PELLET_PERIOD);
    }

    // -- goals ------------------------------

    /**
     * Rest on leaves or logs during the day, or on the ground where none are found. Gives up after a while, or when
     * hurt or approached by a player who is not sneaking.
     */
    private final class RoostGoal extends Goal {
        private static final int GIVE_UP = 600;

        // Leaves or logs with two blocks of air above.
        private final BlockSearch branches = new BlockSearch(8, 6, state -> state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS), (l, p) -> l.isEmptyBlock(p.above()) && l.isEmptyBlock(p.above(2)), new BlockSearch.Pace(1, GIVE_UP, 100, 8));
        private @Nullable BlockPos perch;
        private int ticks;

        RoostGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Tries about one check in ten, only in daylight and when no target is held.
            if (!level().isBrightOutside() || getTarget() != null || random.nextInt(10) != 0) return false;
            int searches = branches.scans();
            BlockPos branch = branches.find(level(), blockPosition(), random);
            // The search counter rising shows that this call actually scanned, and did not just
            // return early because of pacing.
            boolean looked = branches.scans() > searches;
            // A real scan that found no branch lets the owl rest where it stands, but only if it
            // is on the ground. A paced call that found nothing gives no perch.
            perch = branch != null ? branch.above() : looked && onGround() ? blockPosition() : null;
            return perch != null;
        }

        @Override
        public boolean canContinueToUse() {
            return perch != null && level().isBrightOutside() && getTarget() == null && ticks < GIVE_UP && !disturbed();
        }

        private boolean disturbed() {
            if (hurtTime > 0) return true;
            Player near = level().getNearestPlayer(Owl.this, 3);
            // Sneaking players and spectators do not disturb a roosting owl.
            return near != null && !near.isShiftKeyDown() && !near.isSpectator();
        }

        @Override
        public void start() {
            ticks = 0;
            // perch is always set here, because canUse returned true only when it was not null.
            navigation.moveTo(perch.getX() + 0.5, perch.getY(), perch.getZ() + 0.5, 1);
        }

        @Override
        public void stop() {
            perch = null;
            // After a full timeout the remembered search state is dropped, so the next roost
            // searches again.
            if (ticks >= GIVE_UP) branches.forget();
            if (action() == CreatureAction.REST) act(CreatureAction.NONE, 0);
        }

        @Override
        public void tick() {
            // Once resting, ticks stops counting, so GIVE_UP only limits the trip to the perch.
            if (action() == CreatureAction.REST) {
                navigation.stop();
                return;
            }
            ticks++;
            // Arrival needs the owl on the ground within about 1.22 blocks of the bottom centre of
            // the perch, from a squared distance under 1.5.
            if (onGround() && distanceToSqr(Vec3.atBottomCenterOf(perch)) < 1.5) {
                navigation.stop();
                act(CreatureAction.REST, 0);
            } else if (navigation.isDone()) {
                // The path ended short of the perch; try again.
                navigation.moveTo(perch.getX() + 0.5, perch.getY(), perch.getZ() + 0.5, 1);
            }
        }
    }
}
