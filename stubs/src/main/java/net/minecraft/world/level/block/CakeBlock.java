// Stand-in for Minecraft's net.minecraft.world.level.block.CakeBlock
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/** A cake, eaten a slice at a time. */
public class CakeBlock extends Block {
    public static final IntegerProperty BITES = IntegerProperty.create("bites", 0, 6);

    public CakeBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BITES, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BITES);
    }

    /** A player who can eat takes a slice (2 food); the last slice takes the cake away. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!player.canEat(false)) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Unlike Minecraft, which also counts a cake-slice statistic and sends eat and destroy
        // game events here, this stub only feeds the player and changes the block.
        player.getFoodData().eat(2, 0.1F);
        int bites = state.getValue(BITES);
        level.setBlock(pos, bites < 6 ? state.setValue(BITES, bites + 1) : Blocks.AIR.defaultBlockState(), 3);
        return InteractionResult.SUCCESS;
    }
}
