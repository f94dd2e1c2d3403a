package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.BlockSearch;
import com.melnevex.adventure.creature.CreatureAction;
import com.melnevex.adventure.creature.CreatureSounds;
import com.melnevex.adventure.creature.CreatureWorld;
import com.melnevex.adventure.creature.PassiveCreature;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Meerkat. Stands up, watches, digs and hides.
 *
 * <p>{@link PoseGoal} strikes the {@link CreatureAction#UPRIGHT} or {@link CreatureAction#DIG} pose at random, the
 * upright one more often when a sneaking player is close. One meerkat in a group at a time takes sentinel duty and
 * watches from a raised spot nearby, spotting danger from farther away.
 *
 * <p>On soft ground they dig in when alarmed or after dark: while {@code HIDE} they are not seen as an enemy, take a
 * quarter of the damage and make no ambient sound.
 *
 * <p>When something dangerous comes close they give an alarm call that alarms every other meerkat within twenty
 * blocks. Owls within twenty blocks count as danger.
 */
public class Meerkat extends PassiveCreature {
    private static final String ALARM_SOUND = "meerkat.alarm";

    /** Nearby diggable ground with air above it, searched at a limited pace. */
    private final BlockSearch softGround = new BlockSearch(8, 3, CreatureWorld::diggable, (l, p) -> l.isEmptyBlock(p.above()), new BlockSearch.Pace(10, 200, 60, 4));
    /** Game time until which this meerkat stays alarmed. */
    private long alarmedUntil;
    /** Ticks left on sentinel duty. */
    private int sentinelLeft;

    private long lastSunbathe = -1;
    public Meerkat(EntityType<? extends Meerkat> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PassiveCreature.passiveAttributes(8, 0.3).add(Attributes.ATTACK_DAMAGE, 1);
    }

    @Override
    protected void addGoals() {
        goalSelector.addGoal(0, new BurrowGoal());
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true));
        goalSelector.addGoal(3, new SentinelGoal());
        goalSelector.addGoal(4, new SunbatheGoal());
        goalSelector.addGoal(5, new PoseGoal(CreatureAction.DIG, 200));
        goalSelector.addGoal(6, new PoseGoal(CreatureAction.UPRIGHT, 400));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Silverfish.class, true));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Endermite.class, true));
    }

    @Override
    public Set<CreatureAction> actions() {
        return EnumSet.of(CreatureAction.UPRIGHT, CreatureAction.DIG, CreatureAction.HIDE);
    }

    public boolean isAlarmed() {
        return alarmedUntil > level().getGameTime();
    }

    public boolean isSentinel() {
        return sentinelLeft > 0;
    }

    public int burrowSearches() {
        return softGround.scans();
    }

    /** Becomes alarmed for a while; when calling, also alarms nearby meerkats that are not alarmed yet. */
    void alarm(boolean call) {
        // Alarm lasts 120 to 199 game ticks from now. Being alarmed also ends any sentinel duty,
        // which releases SentinelGoal on its next check.
        alarmedUntil = level().getGameTime() + 120L + random.nextInt(80);
        sentinelLeft = 0;
        // A meerkat alarmed by another's call does not call in turn, so one alarm reaches only
        // meerkats within range of the caller and cannot chain across a colony.
        if (!call) return;
        makeSound(CreatureSounds.named(ALARM_SOUND));
        // The box reaches 20 blocks sideways and 8 up or down around the block position. Meerkats
        // that are already alarmed are skipped, so their alarm time is not pushed back.
        for (Meerkat other : level().getEntitiesOfClass(Meerkat.class, new AABB(blockPosition()).inflate(20, 8, 20))) {
            if (other != this && !other.isAlarmed()) other.alarm(false);
        }
    }

    /** Threats, plus owls within twenty blocks. */
    private boolean dangerous(LivingEntity other) {
        // Owls count only inside 20 blocks even when a sentinel is scanning out to 20, so an owl
        // at exactly 20 is not danger.
        return CreatureWorld.threatens(this, other) || other instanceof Owl && distanceTo(other) < 20;
    }

    private @Nullable LivingEntity spot(double range) {
        // The box is square but the check below is by true distance, so corners of the box are
        // dropped. Vertical reach is 8 blocks whatever the range.
        for (LivingEntity other : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(range, 8, range))) {
            // Returns the first match in whatever order the search yields, not the nearest one.
            if (distanceTo(other) <= range && dangerous(other) && hasLineOfSight(other)) return other;
        }
        return null;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // While alarmed the sentinel countdown and the scan both pause; the alarm call clears
        // sentinel duty anyway.
        if (!(level() instanceof ServerLevel) || isAlarmed()) return;
        // sentinelLeft only counts down here, so it does not decrease on the client or while
        // alarmed.
        if (isSentinel()) sentinelLeft--;
        // Looks once a second, staggered by id. Hidden meerkats do not look, and the sentinel looks farther.
        if ((tickCount + getId()) % 20 == 0 && action() != CreatureAction.HIDE && spot(isSentinel() ? 20 : 6) != null) alarm(true);
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return action() != CreatureAction.HIDE && super.canBeSeenAsEnemy();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Dug in, they take a quarter of the damage.
        return super.hurtServer(level, source, action() == CreatureAction.HIDE ? damage * 0.25f : damage);
    }

    // Silent while hidden.
    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return action() == CreatureAction.HIDE ? null : super.getAmbientSound();
    }

    /** Particles of the ground block below, with its hit sound. */
    private void dust() {
        if (!(level() instanceof ServerLevel server)) return;
        BlockState ground = level().getBlockState(blockPosition().below());
        // Eight block particles spread 0.15 by 0.1 by 0.15 around a point just above the feet.
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), getX(), getY() + 0.1, getZ(), 8, 0.15, 0.1, 0.15, 0.1);
        playSound(ground.getSoundType().getHitSound(), 0.6f, 1.3f);
    }

    // -- goals ------------------------------

    /**
     * Dig in on soft ground when alarmed or after dark, first walking to soft ground nearby if not already on it.
     */
    private final class BurrowGoal extends Goal {
        // Soft ground to walk to, or null when already standing on some.
        private @Nullable BlockPos soft;

        BurrowGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
        }

        private boolean wantsCover() {
            return isAlarmed() || level().isDarkOutside();
        }

        @Override
        public boolean canUse() {
            // No burrowing in water even when alarmed or after dark.
            if (!wantsCover() || isInWater()) return false;
            if (CreatureWorld.onDiggableGround(Meerkat.this)) {
                // Null marks that no walk is needed, and start() digs at once.
                soft = null;
                return true;
            }
            // The search is paced by BlockSearch, so this can return null while soft ground does
            // exist, and the goal simply fails this tick.
            soft = softGround.find(level(), blockPosition(), random);
            return soft != null;
        }

        @Override
        public boolean canContinueToUse() {
            return wantsCover() && (action() == CreatureAction.HIDE || !navigation.isDone() || CreatureWorld.onDiggableGround(Meerkat.this));
        }

        @Override
        public void start() {
            // Targets the top face of the soft block, one block up and centred, at 1.5 times
            // speed.
            if (soft != null) navigation.moveTo(soft.getX() + 0.5, soft.getY() + 1, soft.getZ() + 0.5, 1.5);
            else dig();
        }

        private void dig() {
            navigation.stop();
            // HIDE is what makes the meerkat unseen, quieter and tougher, so it must be set before
            // anything else relies on it.
            act(CreatureAction.HIDE, 0);
            dust();
        }

        @Override
        public void stop() {
            soft = null;
            // Only a meerkat that actually dug in climbs out; one stopped on the way to soft
            // ground keeps its pose.
            if (action() != CreatureAction.HIDE) return;
            // Climb out and stand upright for a short while.
            act(CreatureAction.UPRIGHT, 30 + random.nextInt(30));
            dust();
        }

        @Override
        public void tick() {
            // Keeps it in place while hidden, since the goal keeps running until cover is no
            // longer wanted.
            if (action() == CreatureAction.HIDE) navigation.stop();
            else if (CreatureWorld.onDiggableGround(Meerkat.this)) dig();
        }
    }

    /** Stand on a raised spot nearby and look around, while no other sentinel is near. */
    private final class SentinelGoal extends Goal {
        private int look;

        SentinelGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // About one chance in a hundred per check, and only for adults in daylight that are
            // not alarmed.
            if (isBaby() || isAlarmed() || !level().isBrightOutside() || random.nextInt(100) != 0) return false;
            // Only one sentinel may stand within 16 blocks sideways and 8 up or down; the other
            // must not be this meerkat.
            for (Meerkat other : level().getEntitiesOfClass(Meerkat.class, new AABB(blockPosition()).inflate(16, 8, 16))) {
                if (other != Meerkat.this && other.isSentinel()) return false;
            }
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            return isSentinel() && !isAlarmed() && level().isBrightOutside();
        }

        @Override
        public void start() {
            // Duty lasts 600 to 1199 ticks and counts down in aiStep.
            sentinelLeft = 600 + random.nextInt(600);
            // Looks for a solid block with two air blocks above it, starting four blocks higher
            // than the meerkat.
            BlockPos lookout = CreatureWorld.nearest(level(), blockPosition().above(4), 5, 4, (l, p) -> l.getBlockState(p).isSolid() && l.isEmptyBlock(p.above()) && l.isEmptyBlock(p.above(2)));
            // A lookout lower than the meerkat is ignored, and it keeps watch where it stands.
            if (lookout != null && lookout.getY() >= getBlockY()) navigation.moveTo(lookout.getX() + 0.5, lookout.getY() + 1, lookout.getZ() + 0.5, 1.0);
        }

        @Override
        public void stop() {
            sentinelLeft = 0;
            if (action() == CreatureAction.UPRIGHT) act(CreatureAction.NONE, 0);
        }

        @Override
        public void tick() {
            // Stands upright only after reaching the lookout, or right away when no move was
            // started.
            if (!navigation.isDone()) return;
            if (action() != CreatureAction.UPRIGHT) act(CreatureAction.UPRIGHT, 0);
            if (--look <= 0) {
                look = 30 + random.nextInt(40);
                // The turn is random, within 120 degrees either side of the current facing.
                float turn = (random.nextFloat() - 0.5f) * 240;
                double yaw = Math.toRadians(getYRot() + turn);
                // Minecraft yaw makes the facing direction (-sin, cos). The look point is 8 blocks
                // out and one block above eye height.
                getLookControl().setLookAt(getX() - Math.sin(yaw) * 8, getEyeY() + 1, getZ() + Math.cos(yaw) * 8);
            }
        }
    }

    /** Once a day, on a bright morning under open sky, stand up facing the sun for a while. */
    private final class SunbatheGoal extends Goal {
        private int ticks;

        SunbatheGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        private long day() {
            // The whole-day count, so this changes once every 24000 ticks of the clock.
            return level().getDefaultClockTime() / 24000L;
        }

        @Override
        public boolean canUse() {
            return !isAlarmed()
                && lastSunbathe != day()
                && CreatureWorld.isMorning(level())
                && level().isBrightOutside()
                && level().canSeeSky(blockPosition())
                && random.nextInt(60) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            return ticks > 0 && !isAlarmed();
        }

        @Override
        public void start() {
            ticks = 200 + random.nextInt(200);
            // Recorded at start, so the one-per-day limit holds even if sunbathing is cut short.
            lastSunbathe = day();
            navigation.stop();
            act(CreatureAction.UPRIGHT, 0);
        }

        @Override
        public void stop() {
            if (action() == CreatureAction.UPRIGHT) act(CreatureAction.NONE, 0);
        }

        @Override
        public void tick() {
            ticks--;
            // Face east, toward the morning sun.
            setYRot(-90);
            yBodyRot = -90;
            getLookControl().setLookAt(getX() + 10, getEyeY() + 4, getZ());
        }
    }

    /** Hold a pose for a short while: digging on soft ground, or upright, more often when a sneaking player is close. */
    private final class PoseGoal extends Goal {
        private final CreatureAction pose;
        private final int chance;
        private int ticks;
        private @Nullable Player watched;

        PoseGoal(CreatureAction pose, int chance) {
            this.pose = pose;
            this.chance = chance;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            if (isAlarmed() || !onGround() || action() != CreatureAction.NONE) return false;
            // The dig pose needs diggable ground and ignores nearby players.
            if (pose == CreatureAction.DIG) return CreatureWorld.onDiggableGround(Meerkat.this) && random.nextInt(chance) == 0;
            watched = level().getNearestPlayer(Meerkat.this, 6);
            // Only a sneaking player within 6 blocks counts as watched.
            if (watched != null && !watched.isShiftKeyDown()) watched = null;
            // A watched player raises the chance to 1 in 40, from 1 in chance.
            return random.nextInt(watched != null ? 40 : chance) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            return ticks > 0 && !isAlarmed();
        }

        @Override
        public void start() {
            // Holds the pose for 30 to 79 ticks.
            ticks = 30 + random.nextInt(50);
            navigation.stop();
            act(pose, 0);
            if (pose == CreatureAction.DIG) dust();
        }

        @Override
        public void stop() {
            watched = null;
            if (action() == pose) act(CreatureAction.NONE, 0);
        }

        @Override
        public void tick() {
            ticks--;
            if (watched != null) getLookControl().setLookAt(watched);
            // Kicks up dust every 15 ticks while digging.
            if (pose == CreatureAction.DIG && ticks % 15 == 0) dust();
        }
    }
}
