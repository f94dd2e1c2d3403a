package com.melnevex.tech.computer;

import com.melnevex.core.implant.Implants;
import com.melnevex.tech.implant.NeuralLink;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The Terminal — the computer's outward face.
 *
 * <p>A furnace-style rotatable block that opens the Terminal menu instead of
 * a furnace screen and ticks its block entity on the server.
 */
public final class TerminalBlock extends AbstractFurnaceBlock {
    /** Whether the Terminal is powered; true by default. */
    public static final BooleanProperty POWERED =
            BooleanProperty.create("powered");
    /** Whether the Terminal is online; false by default. */
    public static final BooleanProperty ONLINE =
            BooleanProperty.create("online");

    public TerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both added properties must get defaults here, after super sets up the furnace facing and
        // lit state.
        registerDefaultState(defaultBlockState()
                .setValue(POWERED, true)
                .setValue(ONLINE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The furnace's own properties are kept, so the state holds its facing and lit state plus
        // these two.
        builder.add(POWERED, ONLINE);
    }

    @Override
    protected MapCodec<? extends AbstractFurnaceBlock> codec() {
        // Rebuilding through TerminalBlock::new keeps the codec producing this subclass rather
        // than a furnace.
        return simpleCodec(TerminalBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TerminalBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // Suppress the default furnace screen — open the Terminal menu instead.
        if (level.getBlockEntity(pos) instanceof TerminalBlockEntity terminal) {
            // A fitted Neural Link is bound to the Terminal its player opens.
            if (level instanceof ServerLevel server && Implants.has(player, Implants.NEURAL_LINK)) {
                NeuralLink.bind(player, server, pos);
            }
            // The menu is opened with the block position, this block entity and an empty trailing
            // string written into the opening buffer for the client.
            player.openMenu(terminal, buf ->
                    TerminalMenu.writeOpening(buf, pos, terminal, ""));
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client, so TerminalBlockEntity.tick runs only on the
        // server.
        if (level.isClientSide()) return null;
        // The raw casts are needed because the generic type parameter cannot be matched to
        // TERMINAL_ENTITY's type. The helper returns null when the requested type is a different
        // block entity type.
        return (BlockEntityTicker) createTickerHelper(
                type, (BlockEntityType) ComputerContent.TERMINAL_ENTITY.get(),
                (tickLevel, pos, s, t) -> TerminalBlockEntity.tick(
                        tickLevel, pos, s, (TerminalBlockEntity) t));
    }
}
