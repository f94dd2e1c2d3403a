// Stand-in for Minecraft's net.minecraft.world.level.block.DaylightDetectorBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A daylight detector: its redstone power, and whether it is inverted to sense night. */
public class DaylightDetectorBlock extends Block {
    public static final IntegerProperty POWER = IntegerProperty.create("power", 0, 15);
    public static final BooleanProperty INVERTED = BooleanProperty.create("inverted");

    /**
     * Nothing here ever changes POWER or INVERTED; Minecraft's detector sets its power from the
     * daylight and flips INVERTED on a right-click.
     */
    public DaylightDetectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(POWER, 0).setValue(INVERTED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWER, INVERTED);
    }
}
