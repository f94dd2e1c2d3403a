// Stand-in for Minecraft's net.minecraft.world.level.block.BeehiveBlock
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A bee nest or hive, its opening facing one way. */
public class BeehiveBlock extends Block {
    /**
     * The game's hive also keeps bees in a block entity and gives honey when harvested; this stub
     * has neither.
     */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class,
            java.util.List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST));

    /** How full of honey the hive is, 0 to 5. */
    public static final IntegerProperty HONEY_LEVEL = IntegerProperty.create("honey_level", 0, 5);

    public BeehiveBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HONEY_LEVEL);
    }
}
