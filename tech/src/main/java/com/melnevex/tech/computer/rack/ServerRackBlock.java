/*
 * Builds a two-block-tall rack from two states of the same block, told apart by HALF. Placing the
 * lower half writes the matching upper half above it. Each half drops to air once its partner is
 * no longer a rack of the opposite half, so breaking either half removes both. Only the lower half
 * gets a ServerRackBlockEntity, which ticks on the server. Using either half opens that entity's
 * menu and sends the lower position to the client.
 */
package com.melnevex.tech.computer.rack;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The server rack: two blocks tall, four bays for chassis. The lower half holds the block entity;
 * each half shows the light of its two bays in {@link #BAY}.
 */
public final class ServerRackBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /** What one half's face shows. */
    public enum Bay implements StringRepresentable {
        /**
         * The three faces a half can show, mirroring the entity's light states one for one.
         */
        EMPTY, OFF, ON;

        /**
         * The switch names every Light constant without a default, so adding a Light value stops
         * this from compiling until it is mapped.
         */
        public static Bay of(ServerRackBlockEntity.Light light) {
            return switch (light) {
                case EMPTY -> EMPTY;
                case OFF -> OFF;
                case ON -> ON;
            };
        }

        @Override
        public String getSerializedName() {
            // Gives the lower-case names "empty", "off" and "on" as the property values in block
            // state files.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Bay> BAY = EnumProperty.create("bay", Bay.class);
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public ServerRackBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is the lower half, so the placed block is always the base and the upper half
        // is added in setPlacedBy.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER).setValue(BAY, Bay.EMPTY));
    }

    @Override
    protected @Nullable MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(ServerRackBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF, BAY);
    }

    /** Placed only where the block above is free for the upper half. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // Placement is refused with null when the clicked position is at or above the level's top
        // Y, where the upper half would not fit, or when the block above cannot be replaced.
        if (pos.getY() >= level.getMaxY() || !level.getBlockState(pos.above()).canBeReplaced(context)) {
            return null;
        }
        // HALF and BAY keep their defaults (LOWER, EMPTY), so the placed block is the base with an
        // empty face.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The upper half copies the placed state, so it shares FACING and BAY and differs only in
        // HALF; UPDATE_ALL notifies neighbours and sends the change to clients.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    /** A half whose other half is gone goes too. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos, BlockState neighbourState,
                                     RandomSource random) {
        DoubleBlockHalf half = state.getValue(HALF);
        // Only an update coming from the partner's side matters: UP for the lower half, DOWN for
        // the upper half.
        boolean toOther = direction == (half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN);
        // For example, if the upper half is mined, the lower half sees air above it and returns
        // air too. A rack block above that is also a LOWER half counts as missing as well.
        if (toOther && !(neighbourState.is(this) && neighbourState.getValue(HALF) != half)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half gets no block entity, so getTicker never finds one there and all rack
        // state lives at the lower position.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new ServerRackBlockEntity(pos, state) : null;
    }

    /** Either half opens the rack held by the lower one. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Clicking the upper half reaches one block down to the base that holds the entity.
        BlockPos base = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        if (!level.isClientSide() && level.getBlockEntity(base) instanceof ServerRackBlockEntity rack) {
            // The base position is written for the client menu, whichever half was clicked.
            player.openMenu(rack, buffer -> buffer.writeBlockPos(base));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != RackContent.RACK_ENTITY.get()) {
            return null;
        }
        // The ticker passes the lower half's state, because only that half has an entity to tick.
        return (l, pos, s, be) -> ((ServerRackBlockEntity) be).serverTick((ServerLevel) l, s);
    }
}
