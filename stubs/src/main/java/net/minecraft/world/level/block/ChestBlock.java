// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A chest block. */
public abstract class ChestBlock extends BaseEntityBlock {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.ChestType> TYPE =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.CHEST_TYPE;

    protected ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.NORTH)
                .setValue(TYPE, net.minecraft.world.level.block.state.properties.ChestType.SINGLE));
    }

    @Override
    protected void createBlockStateDefinition(
            net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        // Unlike the game's chest, whose state also carries WATERLOGGED, this stub defines only
        // FACING and TYPE.
        builder.add(FACING, TYPE);
    }

    @Override
    protected com.mojang.serialization.@Nullable MapCodec<? extends ChestBlock> codec() {
        return simpleCodec(p -> new ChestBlock(p) { });
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /** A right-click opens the chest's menu, on the server. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        // The game's chest also awards the open-chest stat and angers nearby piglins here; this
        // stub only opens the menu.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ChestBlockEntity chest) player.openMenu(chest);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /**
     * The container a chest opens as. The stand-in has no double chests, so it is the chest's own
     * block entity, or null when there is none.
     */
    public static @Nullable Container getContainer(ChestBlock block, BlockState state, Level level, BlockPos pos,
                                                   boolean ignoreBeingBlocked) {
        // ignoreBeingBlocked is ignored here; in the game, a chest with a blocked top gives null
        // unless that flag is set.
        return level.getBlockEntity(pos) instanceof ChestBlockEntity chest ? chest : null;
    }

    /** Which way the other half of a double chest lies. */
    public static net.minecraft.core.Direction getConnectedDirection(BlockState state) {
        net.minecraft.core.Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == net.minecraft.world.level.block.state.properties.ChestType.LEFT
                ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** Where the other half of a double chest stands. */
    public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) {
        return pos.relative(getConnectedDirection(state));
    }
}
