package com.melnevex.environment.hazard.lamp;

import com.melnevex.core.environment.Environment;
import com.melnevex.environment.hazard.HazardReadouts;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Davy lamp as a placed block: its {@link Flame} follows the gas read at its position, and it
 * goes out when waterlogged. Right-click shows the reading in the overlay.
 *
 * Depends on the Core module's {@link Environment} for the physics and on the Environment module's
 * {@code HazardReadouts} for the wording.
 */
public final class DavyLampBlock extends LanternBlock {
    public static final EnumProperty<Flame> FLAME = EnumProperty.create("flame", Flame.class);

    /** Ticks between re-reads of the gas. */
    static final int PERIOD = 20;

    public DavyLampBlock(final Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FLAME, Flame.STEADY));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FLAME);
    }

    @Override
    protected void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState old,
                           final boolean movedByPiston) {
        super.onPlace(state, level, pos, old, movedByPiston);
        // Only a fresh placement starts the tick loop; a state change of the same block (the FLAME
        // update below) must not schedule a second chain.
        if (!level.isClientSide() && !old.is(this)) {
            // First read after one tick rather than PERIOD, so a newly placed lamp shows its flame
            // at once.
            level.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected void tick(final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random) {
        // Water wins over the air: a waterlogged lamp is OUT whatever the gas reading.
        final Flame flame = state.getValue(BlockStateProperties.WATERLOGGED)
                ? Flame.OUT : Flame.of(Environment.read(level, pos).gas());
        // Writing only on change avoids a block update and client sync every second while the air
        // stays the same.
        if (flame != state.getValue(FLAME)) {
            level.setBlock(pos, state.setValue(FLAME, flame), Block.UPDATE_ALL);
        }
        // Rescheduled every run, so the lamp keeps polling for as long as it stands; this is the
        // only place the chain continues.
        level.scheduleTick(pos, this, PERIOD);
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player,
                                               final BlockHitResult hit) {
        // The reading is taken on the server only; the client still returns SUCCESS so the hand
        // swing plays.
        if (level instanceof ServerLevel server) {
            player.sendOverlayMessage(HazardReadouts.lamp(Environment.read(server, pos)));
        }
        return InteractionResult.SUCCESS;
    }
}
