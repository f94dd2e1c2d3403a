/*
 * A neutral water mob that keeps a saved set of player UUIDs who have fed it; pups inherit the set
 * from both parents. Trust steers its behaviour. Stalking targets only untrusted players in water
 * near a seal that is itself swimming and not resting. customServerAiStep drops a player target
 * who has left the water unless the seal is angry at them. HaulOutGoal takes it ashore for a rest,
 * which pauses stalking and ambient sounds. BringFishGoal throws fish to trusted swimmers, spaced
 * by giftCooldown, which aiStep counts down.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.CreatureAction;
import com.melnevex.adventure.creature.CreatureSounds;
import com.melnevex.adventure.creature.CreatureWorld;
import com.melnevex.adventure.creature.NeutralCreature;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.TryFindLiquidGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.entity.animal.fish.Pufferfish;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Leopard seals stalk untrusted players swimming near them and hunt fish and squid in the water. Feeding one earns
 * its trust: it leaves that player alone and now and then brings them a fish.
 */
public class LeopardSeal extends NeutralCreature {
    /** UUIDs of players who've fed the seal. It trusts them, and won't stalk them. */
    private final Set<UUID> trusted = new HashSet<>();
    /**
     * Starts at 1200 ticks, so a new seal waits a minute before its first gift. Loading falls back
     * to the same value.
     */
    private int giftCooldown = 20 * 60;

    public LeopardSeal(EntityType<? extends LeopardSeal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // A follow range of 24 sets how far the target goals look. stalks narrows player targets
        // further to under 12 blocks.
        return neutralAttributes(40.0, 1.0, 6.0)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void addGoals() {
        // Priority 2 puts gift runs ahead of hauling out (4) and heading back to water (5).
        goalSelector.addGoal(2, new BringFishGoal());
        goalSelector.addGoal(4, new HaulOutGoal());
        // Used when the seal is out of water, to lead it back.
        goalSelector.addGoal(5, new TryFindLiquidGoal(this, FluidTags.WATER));
        // Stalks untrusted swimmers; hunts fish (but not pufferfish) and squid while in the water.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, 20, true, false,
                (player, level) -> stalks((Player) player)));
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, AbstractFish.class, 40, true, false,
                (target, level) -> isInWater() && !isBaby() && !(target instanceof Pufferfish)));
        // Fish are searched every 40 ticks and squid every 60, and either hunt needs a swimming
        // adult.
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Squid.class, 60, true, false,
                (target, level) -> isInWater() && !isBaby()));
    }

    @Override
    public Set<CreatureAction> actions() {
        // REST is the only extra action this mob declares.
        return EnumSet.of(CreatureAction.REST);
    }

    public boolean trusts(Player player) {
        return trusted.contains(player.getUUID());
    }

    /**
     * All of these must hold. A resting seal, a baby, or a seal on land never stalks, and neither
     * do creative or spectator players.
     */
    private boolean stalks(Player player) {
        return !isBaby() && isInWater() && player.isInWater()
                && !trusts(player) && action() != CreatureAction.REST
                && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(player)
                && distanceTo(player) < 12.0F;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Runs after the superclass step so it can override the target chosen there. The 4-block
        // margin keeps it from giving up on a player at the water's edge.
        super.customServerAiStep(level);
        // Gives up on a player who has left the water and got some distance away, unless angry at them.
        if (getTarget() instanceof Player player && !player.isInWater() && !isAngryAt(player, level)
                && distanceTo(player) > 4.0F) setTarget(null);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (giftCooldown > 0) giftCooldown--;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Only the first feeding per player is handled here. Once trusted, their food goes to the
        // superclass handling.
        if (isFood(held) && !isBaby() && !trusts(player)) {
            if (!level().isClientSide()) {
                usePlayerItem(player, hand, held);
                heal(4.0F);
                trusted.add(player.getUUID());
                // A trusted player is also dropped as a current target and as a persistent anger
                // target.
                if (getTarget() == player) setTarget(null);
                if (getPersistentAngerTarget() != null && getPersistentAngerTarget().matches(player))
                    stopBeingAngry();
                playSound(SoundEvents.GENERIC_EAT.value(), 1.0F, 0.8F);
                // Hearts, to show the player is trusted now.
                level().broadcastEntityEvent(this, (byte) 18);
            }
            // Both sides return SUCCESS. The item, trust and effects change only on the server.
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // If the superclass gives no LeopardSeal, the result is returned unchanged. Otherwise the
        // pup trusts everyone either parent trusts.
        AgeableMob pup = super.getBreedOffspring(level, partner);
        if (pup instanceof LeopardSeal seal) {
            seal.trusted.addAll(trusted);
            if (partner instanceof LeopardSeal other) seal.trusted.addAll(other.trusted);
        }
        return pup;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // Resting seals make no ambient sound. Otherwise they trill in water and growl on land.
        if (action() == CreatureAction.REST) return null;
        return CreatureSounds.named(isInWater() ? "leopard_seal.trill" : "leopard_seal.growl");
    }

    @Override
    public int getAmbientSoundInterval() {
        // 320 ticks is 16 seconds.
        return 320;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        // Saved as a list of UUIDs under "Trusted". List.copyOf turns the set into a list for the
        // codec.
        tag.store("Trusted", UUIDUtil.CODEC.listOf(), List.copyOf(trusted));
        tag.putInt("GiftCooldown", giftCooldown);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // Clearing first makes loading replace the set rather than add to it.
        trusted.clear();
        tag.read("Trusted", UUIDUtil.CODEC.listOf()).ifPresent(trusted::addAll);
        giftCooldown = tag.getIntOr("GiftCooldown", 20 * 60);
    }

    /**
     * Now and then, in daylight, hauls out of the water onto a shore block (ice preferred) for a long rest.
     */
    private final class HaulOutGoal extends Goal {
        /**
         * The shore block. The seal rests on top of it, at spot.above().
         */
        private @Nullable BlockPos spot;
        /**
         * Ticks since start. It limits the approach to 400 ticks.
         */
        private int ticks;
        /**
         * Ticks of rest left, with zero meaning still approaching.
         */
        private int rest;

        HaulOutGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Only in daylight, with no target or anger, and on a 1-in-400 roll per check.
            if (getTarget() != null || isAngry() || !level().isBrightOutside() || random.nextInt(400) != 0)
                return false;
            // Prefer ice along the water's edge.
            spot = CreatureWorld.nearest(level(), blockPosition(), 10, 4,
                    (level, pos) -> shore(level, pos) && level.getBlockState(pos).is(BlockTags.ICE));
            // Falls back to any shore block when no icy one is found.
            if (spot == null)
                spot = CreatureWorld.nearest(level(), blockPosition(), 10, 4, LeopardSeal::shore);
            return spot != null;
        }

        @Override
        public boolean canContinueToUse() {
            // While resting (rest > 0), the 20-second approach limit no longer applies. A
            // disturbance still ends the rest early.
            return spot != null && getTarget() == null && !isAngry()
                    && (rest > 0 || ticks < 20 * 20) && !disturbed();
        }

        private boolean disturbed() {
            // Only an untrusted, non-sneaking player within five blocks disturbs it.
            Player near = level().getNearestPlayer(LeopardSeal.this, 5.0);
            // Only the single nearest player within 5 blocks is checked. A trusted player standing
            // closest hides an untrusted one just behind.
            return near != null && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(near)
                    && !trusts(near) && !near.isShiftKeyDown();
        }

        @Override
        public void start() {
            ticks = 0;
            rest = 0;
            // Aims one block above spot, where the seal will stand.
            navigation.moveTo(spot.getX() + 0.5, spot.getY() + 1, spot.getZ() + 0.5, 1.0);
        }

        @Override
        public void stop() {
            spot = null;
            rest = 0;
            // Clears REST only if this goal set it, so other actions are left alone.
            if (action() == CreatureAction.REST) act(CreatureAction.NONE, 0);
        }

        @Override
        public void tick() {
            ticks++;
            if (rest > 0) {
                navigation.stop();
                // When the rest runs out, spot is cleared, so canContinueToUse ends the goal.
                if (--rest == 0) spot = null;
                return;
            }
            // Arrival means dry, on the ground, and within about 1.58 blocks (√2.5) of the bottom
            // centre above spot.
            if (!isInWater() && onGround()
                    && distanceToSqr(Vec3.atBottomCenterOf(spot.above())) < 2.5) {
                navigation.stop();
                act(CreatureAction.REST, 0);
                // A minute or two on land.
                rest = 20 * 60 + random.nextInt(20 * 60);
            } else if (navigation.isDone()) {
                // The path is rebuilt only after the previous one finishes or fails.
                navigation.moveTo(spot.getX() + 0.5, spot.getY() + 1, spot.getZ() + 0.5, 1.0);
            }
        }
    }

    /**
     * A shore block has a sturdy top face, two empty blocks above it, and water in at least one of
     * its four horizontal neighbours. A stone block beside the sea with air above passes; one with
     * no water beside it fails.
     */
    private static boolean shore(Level level, BlockPos pos) {
        if (!level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP)) return false;
        if (!level.isEmptyBlock(pos.above()) || !level.isEmptyBlock(pos.above(2))) return false;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (level.getFluidState(pos.relative(side)).is(FluidTags.WATER)) return true;
        }
        return false;
    }

    /**
     * When off cooldown and a trusted player is swimming nearby, swims up to them and tosses them a fish.
     */
    private final class BringFishGoal extends Goal {
        /**
         * The player being brought a fish, chosen in canUse.
         */
        private @Nullable Player friend;
        /**
         * Ticks since start. It caps the trip at 400 ticks.
         */
        private int ticks;

        BringFishGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Cheap checks come first, and an empty trust set skips the entity scan altogether.
            if (giftCooldown > 0 || isBaby() || !isInWater() || getTarget() != null
                    || trusted.isEmpty()) return false;
            // Picks the first trusted swimmer the search returns, who may not be the nearest.
            for (Player player : level().getEntitiesOfClass(Player.class,
                    new AABB(blockPosition()).inflate(16.0))) {
                if (player.isInWater() && trusts(player)) {
                    friend = player;
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            // The trip ends if the friend dies or leaves the water, after 20 seconds, or beyond 24
            // blocks.
            return friend != null && friend.isAlive() && friend.isInWater() && ticks < 20 * 20
                    && distanceTo(friend) < 24.0F;
        }

        @Override
        public void start() {
            ticks = 0;
            navigation.moveTo(friend, 1.2);
        }

        @Override
        public void stop() {
            friend = null;
        }

        @Override
        public void tick() {
            ticks++;
            getLookControl().setLookAt(friend);
            // Beyond 3 blocks it keeps closing in. Within 3 it throws the fish this tick.
            if (distanceTo(friend) > 3.0F) {
                if (navigation.isDone()) navigation.moveTo(friend, 1.2);
                return;
            }
            // Mostly cod, sometimes salmon.
            ItemStack fish = new ItemStack(random.nextInt(10) < 7 ? Items.COD : Items.SALMON);
            // The fish spawns 0.8 blocks ahead along the look direction and 0.3 blocks up.
            Vec3 mouth = position().add(getLookAngle().scale(0.8)).add(0.0, 0.3, 0.0);
            ItemEntity gift = new ItemEntity(level(), mouth.x, mouth.y, mouth.z, fish);
            // The fish is tossed toward the friend at speed 0.2.
            gift.setDeltaMovement(friend.position().subtract(mouth).normalize().scale(0.2));
            gift.setDefaultPickUpDelay();
            level().addFreshEntity(gift);
            makeSound(CreatureSounds.named("leopard_seal.trill"));
            // 2400 plus up to 3599 ticks, so two to five minutes before the next gift.
            giftCooldown = 20 * 120 + random.nextInt(20 * 180);
            // Clearing friend makes canContinueToUse fail, so each run throws one fish.
            friend = null;
        }
    }
}
