// Stand-in for Minecraft's net.minecraft.world.level.block.TrapDoorBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A trapdoor, open or shut. */
public class TrapDoorBlock extends Block {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /**
     * The block set type is ignored.
     */
    public TrapDoorBlock(BlockSetType type, BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Minecraft's trapdoors also have FACING, HALF, POWERED and WATERLOGGED.
        builder.add(OPEN);
    }
}
