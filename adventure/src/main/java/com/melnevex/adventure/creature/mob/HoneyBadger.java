/*
 * Defines a neutral mob whose behaviour runs on three tick counters: hunger, digCooldown and
 * digging. aiStep lowers all three on the server only. Feeding an adult a honeycomb starts a dig:
 * aiStep holds the mob in place, plays dig effects and drops loot when digging reaches zero, and
 * digCooldown then blocks the next dig. Once hunger reaches zero, RaidHiveGoal may pick a full
 * hive nearby and walk to it. At the hive it raids, which drains the honey, turns nearby bees on
 * the badger, heals it and resets hunger. Only hunger and digCooldown are written to save data.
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
 * A neutral creature that shrugs off Poison, raids full beehives when hungry, and digs up loot
 * when fed a honeycomb. Its grudge lasts 45-75 seconds.
 */
public class HoneyBadger extends NeutralCreature {

    /**
     * rangeOfSeconds converts to ticks at 20 per second, so a grudge lasts 900 to 1500 ticks.
     */
    private static final UniformInt GRUDGE = TimeUtil.rangeOfSeconds(45, 75);
    /**
     * 50 ticks is 2.5 seconds. This value sets both the digging counter and the DIG action's
     * duration.
     */
    private static final int DIG_TICKS = 50;

    /** Ticks until it goes looking for a hive. */
    private int hunger = 600;
    /**
     * Ticks left before another honeycomb dig is accepted. A dig sets it to 6000 and aiStep counts
     * it down.
     */
    private int digCooldown;
    /**
     * Ticks left in the current dig. Any value above zero means digging is in progress, and this
     * field is not saved.
     */
    private int digging;

    public HoneyBadger(EntityType<? extends HoneyBadger> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return neutralAttributes(20.0, 0.30, 4.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5);
    }

    @Override
    protected void addGoals() {
        // GoalSelector runs lower numbers first, so being tempted by a honeycomb outranks the hive
        // raid at 4. The false argument means sudden player movement does not scare it off.
        goalSelector.addGoal(3, new TemptGoal(this, 1.1, stack -> stack.is(Items.HONEYCOMB), false));
        goalSelector.addGoal(4, new RaidHiveGoal());
        // Adults hunt spiders, and rabbits more rarely.
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Spider.class,
                10, true, false, (target, level) -> !isBaby()));
        // The interval of 80 against 10 for spiders means rabbits are checked for about one eighth
        // as often. Both target goals require sight and skip babies.
        targetSelector.addGoal(5, new NearestAttackableTargetGoal<>(this, Rabbit.class,
                80, true, false, (target, level) -> !isBaby()));
    }

    @Override
    public Set<CreatureAction> actions() {
        return EnumSet.of(CreatureAction.DIG);
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Poison is none of its business; everything else applies as usual.
        return !effect.is(MobEffects.POISON) && super.canBeAffected(effect);
    }

    @Override
    public void startPersistentAngerTimer() {
        setTimeToRemainAngry(GRUDGE.sample(random));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Babies, a badger with a target, and any other item fall through to the normal
        // interaction.
        if (stack.is(Items.HONEYCOMB) && !isBaby() && getTarget() == null) {
            if (digCooldown <= 0 && digging <= 0 && CreatureWorld.onDiggableGround(this)) {
                // Both sides return SUCCESS, but only the server consumes the item and starts the
                // dig.
                if (!level().isClientSide()) {
                    usePlayerItem(player, hand, stack);
                    playSound(SoundEvents.HONEY_DRINK.value(), 0.8F, 1.1F);
                    digging = DIG_TICKS;
                    digCooldown = 6000; // five minutes
                    act(CreatureAction.DIG, DIG_TICKS);
                }
                return InteractionResult.SUCCESS;
            }
            // Still digging, cooling down, or the ground says no — either way a refusal.
            if (!level().isClientSide()) {
                makeSound(CreatureSounds.named("honey_badger.grunt"));
            }
            // A refusal returns PASS without calling super, so the honeycomb gets no other
            // handling.
            return InteractionResult.PASS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The client never runs the counters, the dig or the loot drop.
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        if (hunger > 0) {
            hunger--;
        }
        if (digCooldown > 0) {
            digCooldown--;
        }
        if (digging > 0) {
            // Stopping navigation every tick keeps the badger in place for the whole dig.
            navigation.stop();
            BlockState ground = level().getBlockState(blockPosition().below());
            // With digging counting down from 50, the effects fire at 48, 40, 32, 24, 16 and 8,
            // giving six bursts per dig.
            if (digging % 8 == 0) {
                playSound(ground.getSoundType().getHitSound(), 0.7F, 0.9F + random.nextFloat() * 0.2F);
                server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        getX(), getY() + 0.1, getZ(), 6, 0.2, 0.1, 0.2, 0.1);
            }
            // The pre-decrement means the drop happens exactly once, in the tick where the counter
            // reaches zero.
            if (--digging == 0) {
                // Done digging: drop what it found.
                CreatureWorld.drop(server, this, CreatureWorld.gameplay("honey_badger", "dig"));
            }
        }
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return isAngry() ? CreatureSounds.named("honey_badger.rattle") : super.getAmbientSound();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Hunger", hunger);
        output.putInt("DigCooldown", digCooldown);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save without these keys starts hungry in 600 ticks and with no cooldown.
        hunger = input.getIntOr("Hunger", 600);
        digCooldown = input.getIntOr("DigCooldown", 0);
    }

    /** Walks to a nearby full hive and, once close, empties it, turning the bees on itself. */
    private final class RaidHiveGoal extends Goal {

        /**
         * The hive is chosen in canUse. It is cleared on stop, after a raid, or when the hive is
         * no longer full at raid time.
         */
        private @Nullable BlockPos hive;
        /**
         * Counts ticks since start, including the walk to the hive.
         */
        private int ticks;

        RaidHiveGoal() {
            // The MOVE and LOOK flags keep other goals that need those controls from running at
            // the same time.
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Even once hungry, each check passes only one time in 20 on average, and only for an
            // adult with no target that is not digging.
            if (hunger > 0 || isBaby() || getTarget() != null || digging > 0 || random.nextInt(20) != 0) {
                return false;
            }
            hive = CreatureWorld.nearest(level(), blockPosition(), 12, 4,
                    state -> state.is(BlockTags.BEEHIVES), HoneyBadger::fullHive);
            if (hive == null) {
                // No hive in reach: wait a while before looking again.
                hunger = 400;
            }
            return hive != null;
        }

        @Override
        public boolean canContinueToUse() {
            // The goal ends after 600 ticks, when the badger takes a target, when the hive is
            // cleared, or when the hive stops being full.
            return hive != null && ticks < 600 && getTarget() == null && fullHive(level(), hive);
        }

        @Override
        public void start() {
            ticks = 0;
            if (hive != null) {
                navigation.moveTo(hive.getX() + 0.5, hive.getY(), hive.getZ() + 0.5, 1.1);
            }
        }

        @Override
        public void stop() {
            hive = null;
            // Resets the action, whichever way the goal ends.
            act(CreatureAction.NONE, 0);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // The goal ticks every game tick, so ticks and its modulo checks count real ticks.
            return true;
        }

        @Override
        public void tick() {
            // The local copy is needed because raid() can set the field to null partway through
            // this tick.
            BlockPos hive = this.hive;
            if (hive == null) {
                return;
            }
            ticks++;
            getLookControl().setLookAt(hive.getX() + 0.5, hive.getY() + 0.5, hive.getZ() + 0.5);

            // A squared distance of 4.5 is about 2.12 blocks from the hive's centre. Farther away,
            // it keeps walking.
            if (distanceToSqr(Vec3.atCenterOf(hive)) > 4.5) {
                // A new path is requested only when the old one has finished, so the badger does
                // not re-path every tick.
                if (navigation.isDone()) {
                    navigation.moveTo(hive.getX() + 0.5, hive.getY(), hive.getZ() + 0.5, 1.1);
                }
                return;
            }
            navigation.stop();
            if (action() != CreatureAction.DIG) {
                act(CreatureAction.DIG, 0);
            }
            if (ticks % 10 == 0) {
                playSound(SoundEvents.BEEHIVE_WORK, 1.0F, 0.8F);
            }
            // Close by, it raids the hive every two seconds.
            if (ticks % 40 == 0 && level() instanceof ServerLevel server) {
                raid(server, hive);
            }
        }

        private void raid(ServerLevel server, BlockPos pos) {
            if (!fullHive(server, pos)) {
                this.hive = null; // emptied or removed meanwhile
                return;
            }
            BlockState state = server.getBlockState(pos);
            // Flag 3 both updates neighbours and sends the change to clients. Honey level 0 also
            // makes fullHive false, which ends the goal.
            server.setBlock(pos, state.setValue(BeehiveBlock.HONEY_LEVEL, 0), 3);
            if (server.getBlockEntity(pos) instanceof BeehiveBlockEntity hiveEntity) {
                // The EMERGENCY release pushes the bees inside out of the hive.
                hiveEntity.emptyAllLivingFromHive(null, state,
                        BeehiveBlockEntity.BeeReleaseStatus.EMERGENCY);
            }
            // The search box is the hive's block grown by 8 in every direction. Bees that already
            // have a target keep it.
            for (Bee bee : server.getEntitiesOfClass(Bee.class, new AABB(pos).inflate(8.0))) {
                if (bee.getTarget() == null) {
                    bee.setTarget(HoneyBadger.this);
                }
            }
            playSound(SoundEvents.HONEY_DRINK.value(), 1.0F, 0.8F);
            heal(6.0F);
            // nextInt(2400) gives 0 to 2399, so the next hunt starts in 2400 to 4799 ticks, about
            // two to four minutes.
            hunger = 2400 + random.nextInt(2400);
            this.hive = null;
        }
    }

    /** A beehive holding at least 5 honey. */
    private static boolean fullHive(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // hasProperty guards blocks in the beehive tag that lack HONEY_LEVEL. Honey level tops out
        // at 5, so this means full.
        return state.is(BlockTags.BEEHIVES) && state.hasProperty(BeehiveBlock.HONEY_LEVEL)
                && state.getValue(BeehiveBlock.HONEY_LEVEL) >= 5;
    }
}
