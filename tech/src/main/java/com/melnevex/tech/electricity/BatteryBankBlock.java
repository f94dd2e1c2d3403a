/*
 * Declares a horizontally facing battery block whose state shows a 0–5 charge level and an idle,
 * charging or supplying flow. Using a drill on it pulls energy from the block's energy capability
 * into the drill. An empty-hand use opens the BatteryBankBlockEntity menu. Comparators read the
 * charge from the state alone. The entity's serverTick is the only ticker, and it runs only on the
 * server.
 */
package com.melnevex.tech.electricity;

import com.melnevex.tech.tool.DrillItem;
import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

import org.jspecify.annotations.Nullable;

/**
 * A battery bank: stores charge from the wires and supplies it back. Its
 * state shows the charge in fifths ({@link #CHARGE}) and whether it is
 * charging or supplying ({@link #FLOW}). See {@link BatteryBankBlockEntity}.
 */
public final class BatteryBankBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /** Which way energy is moving through the bank. */
    public enum Flow implements StringRepresentable {
        IDLE,
        CHARGING,
        SUPPLYING;

        @Override
        public String getSerializedName() {
            // Lower-cases the constant names ("idle", "charging", "supplying") for the block state
            // files.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Stored charge in fifths of capacity: 0 empty, 1..5 (any charge shows at least 1). */
    public static final IntegerProperty CHARGE = IntegerProperty.create("charge", 0, 5);
    /**
     * The FLOW property draws its values from the Flow enum above, using their serialized names.
     */
    public static final EnumProperty<Flow> FLOW = EnumProperty.create("flow", Flow.class);

    public BatteryBankBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new bank faces north, shows no charge and is idle.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(CHARGE, 0).setValue(FLOW, Flow.IDLE));
    }

    @Override
    protected @Nullable MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(BatteryBankBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CHARGE, FLOW);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The bank faces the placer, opposite the direction they are looking.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    /** A Drill used on the bank takes one tick of charge from it ({@link DrillItem#charge}). */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // For any item that is not a drill, TRY_WITH_EMPTY_HAND lets the game fall through to
        // useWithoutItem, so the menu still opens.
        if (!DrillItem.isDrill(stack)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The capability is looked up with a null side, which asks for the block's handler without
        // naming a face; it may be null if none is registered.
        EnergyHandler bank = level.getCapability(Capabilities.Energy.BLOCK, pos, null);
        // Charging runs on the server only, but SUCCESS is returned on both sides so the client
        // shows the swing and stops there.
        if (!level.isClientSide() && bank != null) DrillItem.charge(stack, bank);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof BatteryBankBlockEntity bank) {
            // The position is written into the open-menu buffer for the client side of the menu.
            player.openMenu(bank, buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Always true, so every bank feeds comparators.
        return true;
    }

    /** Comparators read the charge: 0 empty, up to 15 full. */
    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // Each fifth of charge is worth 3 signal levels, so CHARGE 0..5 maps to 0, 3, 6, 9, 12,
        // 15; for example, CHARGE 2 gives 6.
        return state.getValue(CHARGE) * 3;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BatteryBankBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // Clients and other entity types get no ticker.
        if (level.isClientSide() || type != ElectricityContent.BATTERY_BANK_ENTITY.get()) return null;
        // The inner cast types the lambda's entity parameter as the bank; the unchecked outer cast
        // to T holds because type was just checked to be BATTERY_BANK_ENTITY.
        return (BlockEntityTicker<T>) (BlockEntityTicker<BatteryBankBlockEntity>) (l, p, s, bank) -> {
            // The instanceof check supplies the ServerLevel that serverTick needs, without an
            // unchecked cast.
            if (l instanceof ServerLevel server) bank.serverTick(server, s);
        };
    }
}
