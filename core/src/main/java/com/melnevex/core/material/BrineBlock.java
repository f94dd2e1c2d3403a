package com.melnevex.core.material;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.space.SpaceUnits;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Brine: a block that reads as still water, can be picked up with a bucket as water, and pushes entities standing in it upwards.
 */
public class BrineBlock extends Block implements BucketPickup {

    /**
     * Upward velocity added per tick to an entity in brine, scaled to the planet's gravity when there is one.
     */
    public static final double BUOYANCY = 0.035;
    /**
     * The highest upward velocity brine pushes an entity to.
     */
    public static final double MAX_RISE = 0.12;

    public BrineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    // Reads as a still water source.

    @Override
    protected FluidState getFluidState(BlockState state) {
        // Every brine block reports a water source whatever its state, so fluid checks treat it as
        // still water.
        return Fluids.WATER.getSource(false);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An empty outline shape, so brine has no outline to target or show.
        return Shapes.empty();
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction face) {
        // Faces between two brine blocks are skipped, so a pool renders as one volume.
        return neighbor.is(this) || super.skipRendering(state, neighbor, face);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean isPrecise) {
        // A client that does not simulate this entity's movement would otherwise push it too,
        // doubling the lift.
        if (!isPrecise || !entity.canSimulateMovement() || entity.isSpectator() || entity.isNoGravity()) {
            return;
        }
        // Only entities whose feet are in this block are pushed.
        if (Mth.floor(entity.getY()) != pos.getY()) {
            return;
        }
        // Gliding entities are left alone.
        if (entity instanceof LivingEntity living && living.isFallFlying()) {
            return;
        }

        double rise = BUOYANCY;
        if (PlanetFacts.surfaceOf(level) != null) {
            // 0.08 is taken as the normal per-tick gravity, so brine lifts at BUOYANCY on a planet
            // with that gravity. At half of it the rise is 0.0175.
            rise *= SpaceUnits.perTickSquared(PlanetFacts.gravityMS2(level, entity.getY())) / 0.08;
        }
        // Zero gravity gives no lift, so the motion is left untouched.
        if (rise == 0.0) {
            return;
        }
        Vec3 motion = entity.getDeltaMovement();
        // The cap applies only after adding the lift. An entity already rising faster than
        // MAX_RISE is pulled back to 0.12.
        entity.setDeltaMovement(motion.x, Math.min(MAX_RISE, motion.y + rise), motion.z);
    }

    // Picking up brine leaves plain water behind and gives a water bucket.

    @Override
    public ItemStack pickupBlock(@Nullable LivingEntity by, LevelAccessor level, BlockPos pos, BlockState state) {
        // Pickup leaves water, not air, so picking up brine turns the block into water instead of
        // removing it.
        level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
        return new ItemStack(Items.WATER_BUCKET);
    }

    @Override
    public Optional<SoundEvent> getPickupSound() {
        return Optional.of(SoundEvents.BUCKET_FILL);
    }
}
