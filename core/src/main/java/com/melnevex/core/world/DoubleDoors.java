package com.melnevex.core.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Opening or closing one wooden door of a pair swings the other with it. Sneaking moves
 * only the clicked door.
 *
 * <p>Two wooden doors pair when they stand side by side with the same facing, opposite
 * hinges and the same open state.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class DoubleDoors {
    /** A click on a paired door, held until the server has handled it. */
    private record Pending(ServerLevel level, BlockPos door, boolean wasOpen, BlockPos partner) {
    }

    /**
     * Clicks wait here until the next server tick or a direct call to settle.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private DoubleDoors() {
    }

    /**
     * Lowest priority lets other listeners cancel first, so a cancelled click is never recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clicked(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (event.getEntity().isSecondaryUseActive()) {
            return;
        }
        // Clicks on the upper half are taken down to the lower half, which is where partner
        // expects to start.
        BlockPos pos = lower(level, event.getPos());
        if (pos == null) {
            return;
        }
        var partner = partner(level, pos);
        if (partner != null) {
            // The open state is read before the vanilla click handling runs, so settle can tell
            // whether the door actually swung.
            PENDING.add(new Pending(
                    level, pos, level.getBlockState(pos).getValue(DoorBlock.OPEN), partner));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        settle();
    }

    /**
     * For every recorded click whose door swung, swings its partner the same way if the
     * partner is still in the state the click found it in.
     */
    public static void settle() {
        // Returning early spares the tick listener the loop on the usual empty tick.
        if (PENDING.isEmpty()) {
            return;
        }
        for (Pending p : PENDING) {
            BlockState door = p.level().getBlockState(p.door());
            if (!(door.getBlock() instanceof DoorBlock)) {
                continue;
            }
            boolean open = door.getValue(DoorBlock.OPEN);
            // An unchanged door means the click did not swing it, so its partner stays put.
            if (open == p.wasOpen()) {
                continue;
            }
            // The clicked door swung; move the partner with it unless it has moved already.
            BlockState other = p.level().getBlockState(p.partner());
            if (other.getBlock() instanceof DoorBlock partnerDoor
                    && other.getValue(DoorBlock.OPEN) == p.wasOpen()) {
                partnerDoor.setOpen(null, p.level(), other, p.partner(), open);
            }
        }
        // Every entry is dropped after one pass, even skipped ones, so a click is settled only
        // once.
        PENDING.clear();
    }

    /** The lower half of the wooden door at {@code pos}, or {@code null}. */
    static @Nullable BlockPos lower(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A non-door block or an iron door gives null.
        if (!DoorBlock.isWoodenDoor(state)) {
            return null;
        }
        return state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                ? pos.immutable()
                : pos.below().immutable();
    }

    /**
     * The other wooden door of the pair, or {@code null}.
     *
     * <p>The partner stands on the side away from this door's hinge and hinges the other way.
     */
    public static @Nullable BlockPos partner(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!DoorBlock.isWoodenDoor(state)) {
            return null;
        }
        Direction facing = state.getValue(DoorBlock.FACING);
        DoorHingeSide hinge = state.getValue(DoorBlock.HINGE);
        // A right hinge looks counter-clockwise of facing, a left hinge clockwise. For a
        // north-facing door with a left hinge, that is east, or +x.
        BlockPos other = pos.relative(hinge == DoorHingeSide.RIGHT
                ? facing.getCounterClockWise()
                : facing.getClockWise());
        BlockState there = level.getBlockState(other);
        // Only the lower half is accepted, so the returned position is always a lower half, like
        // lower's result.
        if (!DoorBlock.isWoodenDoor(there) || there.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) {
            return null;
        }
        if (there.getValue(DoorBlock.FACING) != facing || there.getValue(DoorBlock.HINGE) == hinge) {
            return null;
        }
        // Doors out of step are not treated as a pair.
        if (there.getValue(DoorBlock.OPEN) != state.getValue(DoorBlock.OPEN)) {
            return null;
        }
        return other.immutable();
    }
}
