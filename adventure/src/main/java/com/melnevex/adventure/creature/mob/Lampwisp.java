/*
 * Summoned light that hovers near its caster and keeps a light block at its own mid-height. On the
 * server, aiStep runs every fourth tick: it picks level DIM while the caster sneaks and BRIGHT
 * otherwise, then moves or re-levels the block. The lit and litLevel fields track that block
 * between ticks, through saves and into removal, so only a block still matching them gets cleared.
 * ShoulderGoal is its only movement goal and steers it to a point beside the caster's eyes each
 * tick.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** A tiny summoned light. It floats at the caster's shoulder and places a {@code light} block where it hovers, removing it again when it moves on. Sneaking holds it dim. */
public class Lampwisp extends SummonedCreature {

    public static final double SIDE = 0.9;        // metres off the mage's right shoulder
    /**
     * Both offsets are applied to the caster's eye position, SIDE along the caster's horizontal
     * right-hand direction and UP straight up.
     */
    public static final double UP = 0.5;
    /**
     * Values for LightBlock.LEVEL; 15 is the brightest a light block allows.
     */
    public static final int BRIGHT = 15;
    public static final int DIM = 6;
    /**
     * Position of the light block this wisp placed, or null when it has none; litLevel is the
     * level that block was set to, and clearLight needs both to recognise the block as its own.
     */
    private @Nullable BlockPos lit;
    private int litLevel;

    public Lampwisp(EntityType<? extends Lampwisp> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return summonedAttributes(6.0, 0.25, 0.0).add(Attributes.FLYING_SPEED, 0.5);
    }

    @Override public Origin origin() { return Origin.FOLD; }

    @Override
    protected void addGoals() {
        // Melee goals already registered are removed and every target goal is cleared, so it never
        // picks a fight; ShoulderGoal is then the only goal it gains.
        goalSelector.removeAllGoals(goal -> goal instanceof MeleeAttackGoal);
        targetSelector.removeAllGoals(goal -> true);
        goalSelector.addGoal(2, new ShoulderGoal());
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) {
            // a faint sparkle, so it reads as the light it is
            if (random.nextInt(8) == 0) level().addParticle(ParticleTypes.END_ROD,
                    getRandomX(0.4), getRandomY(), getRandomZ(0.4), 0, 0.01, 0);
            return;
        }
        // Block updates happen on one tick in four; a dead wisp places nothing new.
        if (tickCount % 4 != 0 || !isAlive()) return;
        Entity caster = caster();
        // With no caster it stays at BRIGHT.
        int want = caster != null && caster.isShiftKeyDown() ? DIM : BRIGHT;
        BlockPos at = BlockPos.containing(getX(), getY() + getBbHeight() / 2.0F, getZ());
        // Same block and same level means nothing to do; a level change alone, such as the caster
        // starting to sneak, still goes through the clear-and-place steps below.
        if (at.equals(lit) && want == litLevel) return;
        // Clearing has to come before reading the block at the target position: when only the
        // level changed, the old light block is still there and is not air, so without this order
        // the new light would never be placed.
        clearLight();
        BlockState here = level().getBlockState(at);
        // Only air is replaced. If the spot holds anything else, lit stays null and the next pass
        // four ticks later tries again.
        if (here.isAir()) {
            level().setBlock(at, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, want), Block.UPDATE_ALL);
            lit = at;
            litLevel = want;
        }
    }

    /** Removes the light we put down, only if it is still ours — someone else's torch is not ours to clear. */
    private void clearLight() {
        if (lit != null && level().isLoaded(lit)) {
            BlockState state = level().getBlockState(lit);
            if (state.is(Blocks.LIGHT) && state.getValue(LightBlock.LEVEL) == litLevel) {
                level().setBlock(lit, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        lit = null;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Light blocks are world state, so they are cleared on the server before the entity goes;
        // the client has nothing to clear.
        if (!level().isClientSide()) clearLight();
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Nothing is written when no light is placed, which makes lit read back as null.
        if (lit != null) {
            output.store("Lit", BlockPos.CODEC, lit);
            output.putInt("LitLevel", litLevel);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        lit = input.read("Lit", BlockPos.CODEC).orElse(null);
        // A saved Lit without LitLevel assumes the bright level, so clearLight still recognises a
        // full-strength light.
        litLevel = input.getIntOr("LitLevel", BRIGHT);
    }

    @Override protected ParticleOptions leaveParticles() { return ParticleTypes.END_ROD; }
    @Override protected SoundEvent leaveSound() { return SoundEvents.AMETHYST_BLOCK_RESONATE; }

    /** Floats to the mage's right shoulder and stays there; gives up when told to stay or when the caster is out of reach. */
    private final class ShoulderGoal extends Goal {

        ShoulderGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override public boolean canUse() { return shoulderOf() != null; }
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            Entity caster = shoulderOf();
            if (caster == null) return;
            // Pitch 0 keeps the vector flat and yaw plus 90 turns it to the caster's right; a
            // caster at yaw 0 gets a unit vector along -X.
            Vec3 right = Vec3.directionFromRotation(0, caster.getYRot() + 90.0F);
            Vec3 at = caster.getEyePosition().add(right.scale(SIDE)).add(0, UP, 0);
            getMoveControl().setWantedPosition(at.x, at.y, at.z, 1.0);
        }

        private @Nullable Entity shoulderOf() {
            // A STAY order makes the goal unusable, so the wisp stops following.
            if (Summons.order(Lampwisp.this).kind() == Summon.Order.Kind.STAY) return null;
            Entity caster = caster();
            // The caster must be in the same level and closer than 16 blocks (squared distance
            // under 256).
            return caster != null && caster.level() == level()
                    && distanceToSqr(caster) < 16.0 * 16.0 ? caster : null;
        }
    }
}
