/*
 * Neutral seal whose behaviour depends on a saved set of trusted player UUIDs. Feeding it once
 * adds the player to the set, clears that player as a target and ends persistent anger at them.
 * Trusted players are no longer stalked, can receive fish from BringFishGoal and are passed to
 * pups, and a non-empty set stops despawning. HaulOutGoal sends it to a shore block to rest by
 * day. Resting, in turn, blocks player stalking and silences ambient sounds. The giftCooldown
 * field counts down in aiStep and is reset after each gift.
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

/** A neutral seal that stalks swimmers it does not trust, hauls out on the shore (ice first) to rest by day, and brings fish to players who have fed it. */
public class LeopardSeal extends NeutralCreature {

    /**
     * A HaulOutGoal run that has not started resting within this many ticks is abandoned.
     */
    private static final int SLEEP_AFTER = 400;

    /**
     * UUIDs rather than Player references, so trust survives players logging out and is written to
     * the save.
     */
    private final Set<UUID> trusted = new HashSet<>();
    /**
     * Ticks until the first fish gift is allowed; also the default when the save has no value.
     */
    private int giftCooldown = 1200;

    public LeopardSeal(EntityType<? extends LeopardSeal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return neutralAttributes(40.0, 1.0, 6.0).add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void addGoals() {
        goalSelector.addGoal(2, new BringFishGoal());
        goalSelector.addGoal(4, new HaulOutGoal());
        // Lowest of these priorities: with no fish to bring and no rest to take, it heads back to
        // water.
        goalSelector.addGoal(5, new TryFindLiquidGoal(this, FluidTags.WATER));

        // stalks untrusted swimmers; feeding it earns lasting trust
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, 20, true, false,
                (player, level) -> stalks((Player) player)));
        // The interval arguments 20, 40 and 60 make it search for players more often than fish and
        // squid; prey is hunted only by adults in water, and pufferfish are skipped.
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, AbstractFish.class, 40, true, false,
                (target, level) -> isInWater() && !isBaby() && !(target instanceof Pufferfish)));
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Squid.class, 60, true, false,
                (target, level) -> isInWater() && !isBaby()));
    }

    @Override
    public Set<CreatureAction> actions() { return EnumSet.of(CreatureAction.REST); }

    public boolean trusts(Player player) { return trusted.contains(player.getUUID()); }

    private boolean stalks(Player player) {
        // Every condition must hold: an adult seal in water, a player also in water, not trusted,
        // not in creative or spectator, under 12 blocks away, and the seal not resting.
        return !isBaby() && isInWater() && player.isInWater() && !trusts(player)
                && action() != CreatureAction.REST
                && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(player)
                && distanceTo(player) < 12.0F;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // drops a player who has left the water and moved off, unless it is angry at them
        if (getTarget() instanceof Player player && !player.isInWater()
                && !isAngryAt(player, level) && distanceTo(player) > 4.0F) {
            // A player within 4 blocks stays targeted even on land, and anger keeps the target at
            // any distance.
            setTarget(null);
        }
    }

    public void aiStep() {
        super.aiStep();
        // Counts down by one per tick and stops at zero; BringFishGoal can only start at zero.
        if (giftCooldown > 0) giftCooldown--;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the first feeding by a player counts here; food from an already trusted player
        // falls through to the base interaction.
        if (isFood(stack) && !isBaby() && !trusts(player)) {
            if (!level().isClientSide()) {
                usePlayerItem(player, hand, stack);
                heal(4.0F);
                trusted.add(player.getUUID());
                if (getTarget() == player) setTarget(null);
                // Anger is only stopped when its persistent target is this player, so anger at
                // someone else survives the feeding.
                if (getPersistentAngerTarget() != null && getPersistentAngerTarget().matches(player)) stopBeingAngry();
                playSound(SoundEvents.GENERIC_EAT.value(), 1.0F, 0.8F);
                level().broadcastEntityEvent(this, (byte) 18);
            }
            // Returned on both sides so the client also treats the interaction as handled.
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        AgeableMob pup = super.getBreedOffspring(level, partner);
        if (pup instanceof LeopardSeal seal) {
            // The pup trusts the union of both parents' sets, and persistence keeps it from
            // despawning.
            seal.trusted.addAll(trusted);
            if (partner instanceof LeopardSeal other) seal.trusted.addAll(other.trusted);
            seal.setPersistenceRequired();
        }
        return pup;
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // The distance is ignored: any trusted player, name, leash or persistence flag keeps it,
        // and otherwise it may always be removed.
        return trusted.isEmpty() && !hasCustomName() && !isPersistenceRequired() && !isLeashed();
    }

    @Override
    public boolean requiresCustomPersistence() { return super.requiresCustomPersistence() || !trusted.isEmpty(); }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // No ambient sound while resting; otherwise a trill in water and a growl on land, every
        // 320 ticks or so.
        if (action() == CreatureAction.REST) return null;
        return CreatureSounds.named(isInWater() ? "leopard_seal.trill" : "leopard_seal.growl");
    }

    @Override
    public int getAmbientSoundInterval() { return 320; }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The set is written as a list copy; duplicate UUIDs cannot occur because the set holds
        // each once.
        output.store("Trusted", UUIDUtil.CODEC.listOf(), List.copyOf(trusted));
        output.putInt("GiftCooldown", giftCooldown);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Cleared before reading so a reload replaces the set instead of merging into it.
        trusted.clear();
        input.read("Trusted", UUIDUtil.CODEC.listOf()).ifPresent(trusted::addAll);
        giftCooldown = input.getIntOr("GiftCooldown", 1200);
    }

    /** Hauls out onto a sturdy shore block beside water, preferring ice, to rest during the day — not while it has a target or is angry, and only where there is room above to lie down. */
    private final class HaulOutGoal extends Goal {

        /**
         * Target block to rest on; the seal stands on the block above it.
         */
        private @Nullable BlockPos spot;
        /**
         * Ticks since the goal started, counting the approach and the rest alike.
         */
        private int ticks;
        /**
         * Ticks of rest left; 0 while still approaching.
         */
        private int rest;

        HaulOutGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Even in daylight with no target or anger, a 1-in-400 roll per check keeps haul-outs
            // rare.
            if (getTarget() != null || isAngry() || !CreatureWorld.isDay(LeopardSeal.this)
                    || random.nextInt(400) != 0) return false;
            spot = CreatureWorld.nearest(level(), blockPosition(), 10, 4,
                    (l, p) -> shore(l, p) && l.getBlockState(p).is(BlockTags.ICE));
            // Ice shore is preferred; only when none is found does any sturdy shore block do.
            if (spot == null) spot = CreatureWorld.nearest(level(), blockPosition(), 10, 4, LeopardSeal::shore);
            return spot != null;
        }

        @Override
        public boolean canContinueToUse() {
            // The approach may last SLEEP_AFTER ticks; once resting, rest keeps the goal alive
            // until it runs out and spot becomes null.
            return spot != null && getTarget() == null && !isAngry()
                    && (rest > 0 || ticks < SLEEP_AFTER) && !disturbed();
        }

        /** An untrusted player within five blocks who is not sneaking disturbs it. */
        private boolean disturbed() {
            // Only the single nearest player within 5 blocks is tested.
            Player near = level().getNearestPlayer(LeopardSeal.this, 5.0);
            return near != null && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(near)
                    && !trusts(near) && !near.isShiftKeyDown();
        }

        @Override
        public void start() {
            ticks = 0;
            rest = 0;
            // Aims at the centre of the block above spot, where the seal will lie.
            navigation.moveTo(spot.getX() + 0.5, spot.getY() + 1, spot.getZ() + 0.5, 1.0);
        }

        @Override
        public void stop() {
            spot = null;
            rest = 0;
            // Drops the rest action when the goal ends early, so the seal does not stay in the
            // resting state.
            if (action() == CreatureAction.REST) act(CreatureAction.NONE, 0);
        }

        @Override
        public void tick() {
            ticks++;
            if (rest > 0) {
                // lying on the shore; stay put
                navigation.stop();
                // Clearing spot makes canContinueToUse fail, which ends the goal and runs stop.
                if (--rest == 0) spot = null;  // wake up and get on with it
                return;
            }
            // Arrival means out of water, on the ground and within about 1.58 blocks (squared 2.5)
            // of the top centre of spot.
            if (!isInWater() && onGround() && distanceToSqr(Vec3.atBottomCenterOf(spot.above())) < 2.5) {
                navigation.stop();
                act(CreatureAction.REST, 0);
                // A rest lasts 1200 to 2399 ticks, as nextInt(1200) gives 0 to 1199.
                rest = 1200 + random.nextInt(1200);
            } else if (navigation.isDone()) {
                // A finished or failed path is re-issued so the seal keeps trying until
                // SLEEP_AFTER runs out.
                navigation.moveTo(spot.getX() + 0.5, spot.getY() + 1, spot.getZ() + 0.5, 1.0);
            }
        }
    }

    private static boolean shore(Level level, BlockPos pos) {
        // The top face must be sturdy enough to stand on.
        if (!level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP)) return false;
        // Two empty blocks above give the seal room to lie down.
        if (!level.isEmptyBlock(pos.above()) || !level.isEmptyBlock(pos.above(2))) return false;
        // Water in any of the four horizontal neighbours at the same height counts, including
        // waterlogged blocks.
        for (Direction side : Direction.Plane.HORIZONTAL)
            if (level.getFluidState(pos.relative(side)).is(FluidTags.WATER)) return true;
        return false;
    }

    /** Now and then swims to a trusted player in the water and drops a cod or salmon for them. */
    private final class BringFishGoal extends Goal {

        private @Nullable Player friend;
        private int ticks;

        BringFishGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Requires a cooldown of zero, an adult seal in water with no target, and at least one
            // trusted player.
            if (giftCooldown > 0 || isBaby() || !isInWater() || getTarget() != null || trusted.isEmpty()) return false;
            // The search box is the seal's block grown by 16 in every direction; the first trusted
            // player in water found is chosen, not necessarily the nearest.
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
            // A run ends when the friend dies, leaves the water, gets 24 blocks away or 400 ticks
            // pass.
            return friend != null && friend.isAlive() && friend.isInWater()
                    && ticks < 400 && distanceTo(friend) < 24.0F;
        }

        @Override
        public void start() {
            ticks = 0;
            navigation.moveTo(friend, 1.2);
        }

        @Override
        public void stop() { friend = null; }

        @Override
        public void tick() {
            ticks++;
            getLookControl().setLookAt(friend);
            // Closes in until within 3 blocks, re-pathing whenever the previous path is finished.
            if (distanceTo(friend) > 3.0F) {
                if (navigation.isDone()) navigation.moveTo(friend, 1.2);
                return;
            }
            // nextInt(10) below 7 holds for 7 of 10 values, so 70% cod and 30% salmon.
            ItemStack fish = new ItemStack(random.nextInt(10) < 7 ? Items.COD : Items.SALMON);
            // The fish appears 0.8 blocks ahead along the look direction and 0.3 up, roughly at
            // the mouth.
            Vec3 mouth = position().add(getLookAngle().scale(0.8)).add(0, 0.3, 0);
            ItemEntity gift = new ItemEntity(level(), mouth.x, mouth.y, mouth.z, fish);
            // The fish is tossed toward the friend at speed 0.2 along the normalised direction.
            gift.setDeltaMovement(friend.position().subtract(mouth).normalize().scale(0.2));
            gift.setDefaultPickUpDelay();
            level().addFreshEntity(gift);
            makeSound(CreatureSounds.named("leopard_seal.trill"));
            // The next gift waits 2400 to 5999 ticks.
            giftCooldown = 2400 + random.nextInt(3600);
            // Clearing friend makes canContinueToUse fail, so the run ends after the gift.
            friend = null;
        }
    }
}
