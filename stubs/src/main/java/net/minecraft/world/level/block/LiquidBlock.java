// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;

/** A block that is a fluid: water or lava. */
public class LiquidBlock extends Block implements BucketPickup {
    protected final Fluid fluid;

    public LiquidBlock(Fluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /** How high the fluid stands: 0 for a source, 1 to 7 as it flows away, 8 and up falling. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty LEVEL =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.LEVEL;

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block,
            net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(LEVEL);
    }

    /** Placed fluid asks for a tick of its fluid, to spread. */
    @Override
    protected void onPlace(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState old, boolean movedByPiston) {
        // This stub always schedules the tick, whereas Minecraft first checks whether lava
        // touching water hardens into obsidian, cobblestone or basalt.
        level.scheduleTick(pos, state.getFluidState().getType(), fluid.getTickDelay(level));
    }

    /** A neighbour changed: the fluid asks for a tick, as it may flow on now. */
    @Override
    protected void neighborChanged(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.@org.jspecify.annotations.Nullable Orientation orientation, boolean movedByPiston) {
        level.scheduleTick(pos, state.getFluidState().getType(), fluid.getTickDelay(level));
    }

    /** A source scoops into its bucket, leaving air; flowing fluid scoops nothing. */
    @Override
    public net.minecraft.world.item.ItemStack pickupBlock(net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity by,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Only a water source scoops here, so lava gives an empty stack and stays, whereas
        // Minecraft fills the fluid's own bucket.
        if (state.getValue(LEVEL) != 0 || fluid != net.minecraft.world.level.material.Fluids.WATER) return net.minecraft.world.item.ItemStack.EMPTY;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
        return new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.WATER_BUCKET);
    }

    @Override
    public java.util.Optional<net.minecraft.sounds.SoundEvent> getPickupSound() {
        return fluid.getPickupSound();
    }

    /** A source at level 0; 1 to 7 hold 7 to 1 eighths; 8 and up fall, full. */
    @Override
    protected net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.world.level.block.state.BlockState state) {
        int level = state.getValue(LEVEL);
        return level == 0 ? fluid.getSource(false) : fluid.getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
    }
}
