/*
 * A neutral mob that cannot be poisoned, digs up loot when an adult is handed honeycomb, and
 * periodically raids full beehives. Two countdowns in aiStep drive it on the server. hunger falls
 * to zero and unlocks RaidHiveGoal. Each raid resets hunger to two to four minutes, and a search
 * that finds no hive resets it to 400 ticks. digging counts down a honeycomb-triggered dig while
 * the badger stands still, then drops loot, and digCooldown spaces those digs out. Only hunger and
 * digCooldown are saved.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.CreatureAction;
import com.melnevex.adventure.creature.CreatureSounds;
import com.melnevex.adventure.creature.CreatureWorld;
import com.melnevex.adventure.creature.NeutralCreature;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.TimeUtil;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Honey badgers shrug off poison and raid nearby beehives for the honey, setting the bees on themselves.
 */
public class HoneyBadger extends NeutralCreature {
    /**
     * Anger lasts 45 to 75 seconds, which rangeOfSeconds turns into 900 to 1500 ticks.
     */
    private static final UniformInt GRUDGE = TimeUtil.rangeOfSeconds(45, 75);
    /**
     * A dig lasts 50 ticks, or 2.5 seconds at 20 ticks per second.
     */
    private static final int DIG_TICKS = 50;

    /** Ticks until it next feels like raiding a beehive. */
    private int hunger = 600;
    /**
     * Ticks left before honeycomb can start another dig. It is set to 6000 after each dig and
     * saved.
     */
    private int digCooldown;
    /**
     * Ticks left in the current dig, with zero meaning idle. It is not saved, so it reads zero
     * after loading.
     */
    private int digging;

    public HoneyBadger(EntityType<? extends HoneyBadger> type, Level level) {
        super(type, level);
    }

    /**
     * Adds armor 4 and knockback resistance 0.5 to the shared neutral base.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return neutralAttributes(20.0, 0.30, 4.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5);
    }

    @Override
    protected void addGoals() {
        // Tempted by honeycomb in hand, ahead of the hive raids.
        goalSelector.addGoal(3, new TemptGoal(this, 1.1, stack -> stack.is(Items.HONEYCOMB), false));
        // Priority 4 lets the honeycomb tempt at priority 3 take over movement before a raid.
        goalSelector.addGoal(4, new RaidHiveGoal());
        // Adults hunt spiders and rabbits.
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Spider.class, 10, true, false,
                (target, level) -> !isBaby()));
        // An interval of 80 against the spider goal's 10 means rabbits are looked for far less
        // often than spiders.
        targetSelector.addGoal(5, new NearestAttackableTargetGoal<>(this, Rabbit.class, 80, true, false,
                (target, level) -> !isBaby()));
    }

    @Override
    public Set<CreatureAction> actions() {
        // DIG is the only extra action this mob declares.
        return EnumSet.of(CreatureAction.DIG);
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Poison is refused before the superclass is asked, so poison from any source is ignored
        // while other effects go through the usual check.
        return !effect.is(MobEffects.POISON) && super.canBeAffected(effect);
    }

    @Override
    public void startPersistentAngerTimer() {
        // Each time it gets angry, a fresh duration is drawn from GRUDGE.
        setTimeToRemainAngry(GRUDGE.sample(random));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // This branch applies only to adults with no target holding honeycomb; anything else falls
        // to the superclass.
        if (held.is(Items.HONEYCOMB) && !isBaby() && getTarget() == null) {
            // A dig needs the cooldown expired, no dig already running, and ground that
            // CreatureWorld reports as diggable.
            if (digCooldown <= 0 && digging <= 0 && CreatureWorld.onDiggableGround(this)) {
                // The client returns SUCCESS for the hand swing, but only the server uses the item
                // and starts the dig.
                if (!level().isClientSide()) {
                    usePlayerItem(player, hand, held);
                    playSound(SoundEvents.HONEY_DRINK.value(), 0.8F, 1.1F);
                    digging = DIG_TICKS;
                    // 20 × 300 = 6000 ticks.
                    digCooldown = 20 * 300; // five minutes
                    act(CreatureAction.DIG, DIG_TICKS);
                }
                return InteractionResult.SUCCESS;
            }
            // A refused offer only grunts and returns PASS, so the honeycomb is kept.
            if (!level().isClientSide()) {
                makeSound(CreatureSounds.named("honey_badger.grunt"));
            }
            return InteractionResult.PASS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything below runs on the server only, so the counters and the loot drop are
        // server-side.
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // hunger stops at zero and stays there until a raid or a failed search sets it again.
        if (hunger > 0) hunger--;
        if (digCooldown > 0) digCooldown--;
        if (digging > 0) {
            // Navigation is stopped on every dig tick so the badger stays in place.
            navigation.stop();
            BlockState ground = level().getBlockState(blockPosition().below());
            // The check comes before the decrement, so a 50-tick dig plays the sound and particles
            // at 48, 40, 32, 24, 16 and 8, six times in all.
            if (digging % 8 == 0) {
                playSound(ground.getSoundType().getHitSound(), 0.7F, 0.9F + random.nextFloat() * 0.2F);
                serverLevel.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        getX(), getY() + 0.1, getZ(), 6, 0.2, 0.1, 0.2, 0.1);
            }
            // Pre-decrement makes the drop happen once, on the tick digging reaches zero.
            if (--digging == 0) CreatureWorld.drop(serverLevel, this, CreatureWorld.gameplay("honey_badger", "dig"));
        }
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return isAngry() ? CreatureSounds.named("honey_badger.rattle") : super.getAmbientSound();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        // The load defaults below match these fields' starting values.
        tag.putInt("Hunger", hunger);
        tag.putInt("DigCooldown", digCooldown);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        hunger = tag.getIntOr("Hunger", 600);
        digCooldown = tag.getIntOr("DigCooldown", 0);
    }

    /** Walks up to a full beehive and digs into it for the honey, driving out the bees. */
    private final class RaidHiveGoal extends Goal {
        /**
         * The target hive, set by canUse. Both stop and a finished raid clear it.
         */
        private @Nullable BlockPos hive;
        /**
         * Ticks since the goal started, walking included. It caps the goal at 600 ticks and paces
         * the raids.
         */
        private int ticks;

        RaidHiveGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The cheap checks and a 1-in-20 roll come before the block search, so scans are rare.
            if (hunger > 0 || isBaby() || getTarget() != null || digging > 0 || random.nextInt(20) != 0)
                return false;
            // Candidates must pass both the beehive tag test and fullHive.
            hive = CreatureWorld.nearest(level(), blockPosition(), 12, 4,
                    state -> state.is(BlockTags.BEEHIVES), HoneyBadger::fullHive);
            // No full hive within reach: try again a little later.
            if (hive == null) hunger = 400;
            return hive != null;
        }

        @Override
        public boolean canContinueToUse() {
            // The goal ends after 30 seconds, on gaining a target, when the hive drops below full,
            // or after raid has cleared hive.
            return hive != null && ticks < 20 * 30 && getTarget() == null && fullHive(level(), hive);
        }

        @Override
        public void start() {
            ticks = 0;
            navigation.moveTo(hive.getX() + 0.5, hive.getY(), hive.getZ() + 0.5, 1.1);
        }

        @Override
        public void stop() {
            hive = null;
            // Clears the DIG action that tick sets on arrival.
            act(CreatureAction.NONE, 0);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Runs tick on every game tick so the tick counts below are real game ticks.
            return true;
        }

        @Override
        public void tick() {
            ticks++;
            HoneyBadger.this.getLookControl().setLookAt(hive.getX() + 0.5, hive.getY() + 0.5, hive.getZ() + 0.5);
            // A squared distance of 4.5 means farther than about 2.12 blocks from the hive centre.
            if (distanceToSqr(Vec3.atCenterOf(hive)) > 4.5) {
                // The path is rebuilt only once the previous one has finished or failed.
                if (navigation.isDone())
                    navigation.moveTo(hive.getX() + 0.5, hive.getY(), hive.getZ() + 0.5, 1.1);
                return;
            }

            navigation.stop();
            // DIG is set with duration 0 and held until stop resets it.
            if (action() != CreatureAction.DIG) act(CreatureAction.DIG, 0);
            if (ticks % 10 == 0) playSound(SoundEvents.BEEHIVE_WORK, 1.0F, 0.8F);
            // The counter includes walking time. An arrival at tick 25 raids at tick 40, not 40
            // ticks later.
            if (ticks % 40 == 0 && level() instanceof ServerLevel serverLevel) raid(serverLevel, hive);
        }

        private void raid(ServerLevel level, BlockPos hive) {
            BlockState state = level.getBlockState(hive);
            // Honey drops to 0, and flag 3 updates neighbours and sends the change to clients.
            level.setBlock(hive, state.setValue(BeehiveBlock.HONEY_LEVEL, 0), 3);
            // Bees are released in EMERGENCY state, with no player passed.
            if (level.getBlockEntity(hive) instanceof BeehiveBlockEntity hiveEntity)
                hiveEntity.emptyAllLivingFromHive(null, state, BeehiveBlockEntity.BeeReleaseStatus.EMERGENCY);
            // Bees within 8 blocks of the hive that have no target turn on the badger. Bees
            // already busy keep their target.
            for (Bee bee : level.getEntitiesOfClass(Bee.class, new AABB(hive).inflate(8.0))) {
                if (bee.getTarget() == null) bee.setTarget(HoneyBadger.this);
            }
            playSound(SoundEvents.HONEY_DRINK.value(), 1.0F, 0.8F);
            heal(6.0F);
            // 2400 plus up to 2399 ticks, so about two to four minutes before the next raid.
            hunger = 20 * 120 + random.nextInt(20 * 120);
            // With hive cleared, canContinueToUse fails on its next check and the goal stops.
            this.hive = null;
        }
    }

    /**
     * A hive counts as full only at honey level 5 or higher, the top level, so partly filled hives
     * are skipped.
     */
    private static boolean fullHive(Level level, BlockPos hive) {
        BlockState state = level.getBlockState(hive);
        return state.is(BlockTags.BEEHIVES) && state.getValue(BeehiveBlock.HONEY_LEVEL) >= 5;
    }
}
