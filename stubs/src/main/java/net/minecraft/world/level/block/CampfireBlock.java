// Stand-in for Minecraft's net.minecraft.world.level.block.CampfireBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A campfire: lit or out. */
public class CampfireBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** Whether the state is a campfire that burns. */
    public static boolean isLitCampfire(net.minecraft.world.level.block.state.BlockState state) {
        return state.getBlock() instanceof CampfireBlock && state.hasProperty(LIT) && state.getValue(LIT);
    }

    public CampfireBlock(Properties properties) {
        super(properties);
        // A campfire is placed burning.
        registerDefaultState(defaultBlockState().setValue(LIT, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only LIT is added here; Minecraft's campfire state also carries signal_fire, waterlogged
        // and facing.
        builder.add(LIT);
    }


    /** Puts the campfire's fire out: smoke and a hiss; the caller sets the unlit state. */
    public static void douse(net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity entity,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, BlockState state) {
    }
}
