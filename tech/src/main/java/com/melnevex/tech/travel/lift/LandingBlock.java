package com.melnevex.tech.travel.lift;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A call button at a landing.
 *
 * Right-click it, or power it with redstone, and the lift head answers by
 * sending the car to that stop.
 */
public final class LandingBlock extends Block {

    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public LandingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // Only the server calls the car; the client just returns success so the press shows.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        player.sendOverlayMessage(call(server, pos));
        level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.4F, 1.1F);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
        if (!(level instanceof ServerLevel server)) return;
        boolean powered = level.hasNeighborSignal(pos);
        // Acting only when the signal changes means a steady signal calls once, on its rising
        // edge.
        if (powered == state.getValue(POWERED)) return;
        // POWERED is stored so the next neighbour update can tell an edge from a repeat.
        level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
        if (powered) { call(server, pos); }
    }

    /** Call the car to this landing, and say what happened. */
    public static Component call(ServerLevel level, BlockPos landing) {
        LiftHeadBlockEntity head = find(level, landing);
        if (head == null) return Component.translatable("message.melnevex_tech.lift.no_lift");

        LiftCar car = head.car();
        LiftPath path = head.path();
        if (car == null || path == null) return Component.translatable("message.melnevex_tech.lift.no_car");

        // The target is the car height that puts its floor level with the block above the button.
        // For example, a button at y=64 with a car floor offset of 1 gives a stop at 64.
        double stop = landing.getY() + 1 - car.kind().floor();
        // The landing must match one of the path's stops within 0.02 blocks, or the call is
        // refused.
        if (Math.abs(path.nearestStop(stop) - stop) > 0.02) {
            return Component.translatable("message.melnevex_tech.lift.not_a_stop");
        }
        // A car already within 0.02 of the stop is treated as arrived, and no move is issued.
        if (Math.abs(car.getY() - stop) <= 0.02) {
            return Component.translatable("message.melnevex_tech.lift.here");
        }

        // A hand-driven car is only called with a brake fitted, and only in the
        // direction the imbalance will carry it.
        if (car.kind().hands) {
            // Going up needs +1; going down needs -1. The imbalance must carry the car that way by
            // itself.
            int need = stop > car.getY() ? 1 : -1;
            if (!head.brakeFitted()) {
                return Component.translatable("message.melnevex_tech.lift.call_no_brake");
            }
            if (LiftPhysics.gravityDir(head.imbalanceKg(), head.carKg() + head.counterKg()) != need) {
                return Component.translatable(need > 0
                        ? "message.melnevex_tech.lift.call_too_heavy"
                        : "message.melnevex_tech.lift.call_too_light",
                        LiftHeadBlockEntity.signedKg(head.imbalanceKg()));
            }
        }

        head.goTo(stop);
        return Component.translatable("message.melnevex_tech.lift.called");
    }

    /**
     * Find the head for this landing: from each horizontal side and each diagonal of the
     * button, climb upwards through non-solid blocks and look for a head serving it.
     */
    @Nullable
    static LiftHeadBlockEntity find(ServerLevel level, BlockPos landing) {
        for (Direction side : Direction.Plane.HORIZONTAL) for (int turn = 0; turn <= 1; turn++) {
            // A step clockwise gives the diagonal: the shaft column nearest a button in a corner of
            // the ring, whose sides both stand on the ring.
            BlockPos.MutableBlockPos at = landing.relative(side).relative(side.getClockWise(), turn).mutable();

            // The climb is capped at 2,048 blocks and stops at unloaded chunks, so the search
            // never loads terrain.
            for (int up = 0; up <= 2_048 && level.isLoaded(at); up++) {
                // Check the 3x3 around the column, so an off-centre button still finds the head.
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos p = at.offset(dx, 0, dz);
                        // Checking the block type before the entity skips a block entity lookup on
                        // most positions.
                        if (level.getBlockState(p).getBlock() instanceof LiftHeadBlock
                                && level.getBlockEntity(p) instanceof LiftHeadBlockEntity head
                                && serves(head, landing)) {
                            return head;
                        }
                    }

                // A solid block ends the climb.
                if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) break;
                at.move(Direction.UP);
            }
        }
        return null;
    }

    /**
     * The landing must sit just outside the car's footprint around this head,
     * and below the head.
     */
    private static boolean serves(LiftHeadBlockEntity head, BlockPos landing) {
        LiftCar car = head.car();
        // With no car, the radius counts as 0, so the button must be exactly one block from the
        // head.
        int r = (car == null ? 0 : car.kind().radius) + 1;
        int dx = Math.abs(landing.getX() - head.getBlockPos().getX());
        int dz = Math.abs(landing.getZ() - head.getBlockPos().getZ());
        // A Chebyshev distance exactly equal to r places the button on the ring just outside the
        // footprint, not inside or farther.
        return Math.max(dx, dz) == r && landing.getY() < head.getBlockPos().getY();
    }
}
