/*
 * Runs elevator rides between cabs on Backrooms floors, entirely through scheduled jobs. press
 * finds the cab from the panel position, locks it in BUSY and queues depart. depart gathers the
 * entities in the cab, then either sends the players home or moves everyone to the same spot in a
 * cab chosen by destination, and queues the doors to reopen. BUSY, keyed by cab corner, is the
 * only state shared between calls and is pruned on each press.
 */
package com.melnevex.adventure.backrooms;

import com.melnevex.adventure.command.BackroomsCommands;
import com.melnevex.adventure.dim.BackroomsChunkGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Backrooms elevator. A press closes the door, and seventy game ticks later the
 * riders are moved to a random elevator on another floor, whose door opens with a chime
 * after a short wait. One ride in ten that carries a player, or a ride with nowhere to
 * go, sends the players aboard home instead.
 */
public final class Elevators {
    private Elevators() {}

    public enum Press { DEPARTING, BUSY, DEAD }

    /**
     * 70 ticks from press to departure.
     */
    static final int RIDE_TICKS = 20 * 3 + 10;
    /**
     * Ticks after departure before the doors reopen.
     */
    static final int OPEN_TICKS = 25;
    /** One in this many rides carrying a player sends the riders home instead. */
    static final int EXIT_ODDS = 10;
    static final int REACH = 3;

    /** shaft corner -> game tick the doors may next be pressed. */
    private static final Map<BlockPos, Long> BUSY = new HashMap<>();

    /**
     * Cleared with the rest of the scratch state by Later.forgetAll.
     */
    static void forget() {
        BUSY.clear();
    }

    /** Handles a panel press: closes the door and schedules the ride. */
    public static Press press(ServerLevel level, BlockPos panel) {
        if (!level.dimension().equals(BackroomsCommands.BACKROOMS)) {
            return Press.DEAD;
        }
        // The cab's corner sits two below, two west and four north of the panel.
        BlockPos corner = panel.offset(-2, -2, -4);
        // The corner must sit on the 96-block grid with a door in front, otherwise the panel is
        // not in a cab.
        if (!isCar(level, corner)) {
            return Press.DEAD;
        }
        long now = level.getGameTime();
        // Expired locks are pruned on every press, so the map only holds cabs still in use.
        BUSY.values().removeIf(t -> t <= now);
        Long until = BUSY.get(corner);
        if (until != null && until > now) {
            return Press.BUSY;
        }
        // Locked for 70 + 25 + 20 = 115 ticks: the ride, the wait for the doors, and one more
        // second.
        BUSY.put(corner, now + RIDE_TICKS + OPEN_TICKS + 20);
        // From the press: the door closes now, the hum plays at tick 20, departure is at 70, and
        // the doors open at 95.
        setDoor(level, corner, false);
        level.playSound(null, panel,
                SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.6F, 1.2F);
        Later.run(level, 20, live -> live.playSound(null, center(corner),
                SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 1.0F, 0.5F));
        Later.run(level, RIDE_TICKS, live -> depart(live, corner));
        return Press.DEPARTING;
    }

    static boolean isCar(ServerLevel level, BlockPos corner) {
        // Cab corners sit 36 blocks into each 96-block tile on both X and Z; x 132 gives floorMod
        // 36, x 130 does not.
        if (Math.floorMod(corner.getX(), 96) != 36) {
            return false;
        }
        if (Math.floorMod(corner.getZ(), 96) != 36) {
            return false;
        }
        return level.getBlockState(door(corner)).getBlock() instanceof DoorBlock;
    }

    private static void depart(ServerLevel level, BlockPos corner) {
        // The box covers the 3 by 3 interior inside the walls, from one to four blocks above the
        // corner.
        AABB inside = new AABB(corner.getX() + 1, corner.getY() + 1, corner.getZ() + 1,
                corner.getX() + 5 - 1,
                corner.getY() + 4,
                corner.getZ() + 5 - 1);
        List<Entity> riders = level.getEntitiesOfClass(Entity.class, inside,
                e -> e.isAlive() && !e.isPassenger());
        RandomSource random = level.getRandom();
        boolean anyPlayer = riders.stream().anyMatch(e -> e instanceof ServerPlayer);
        // The exit roll happens only with a player aboard; a cab carrying only mobs always looks
        // for a destination.
        BlockPos to = anyPlayer && random.nextInt(EXIT_ODDS) == 0 ? null
                : destination(level, corner, random);
        // Without a destination, non-player riders stay where they are.
        if (to == null) {
            // No destination: the players aboard are sent home.
            for (Entity rider : riders) {
                if (rider instanceof ServerPlayer p) {
                    BackroomsCommands.sendHome(p);
                }
            }
        } else {
            // Loads the destination chunk first, so its door can be read and set before riders
            // arrive.
            level.getChunk(SectionPos.blockToSectionCoord(to.getX()),
                    SectionPos.blockToSectionCoord(to.getZ()));
            setDoor(level, to, false);
            for (Entity rider : riders) {
                // Each rider keeps its offset from the corner, so it arrives at the same spot in
                // the other cab.
                Vec3 offset = rider.position().subtract(corner.getX(), corner.getY(), corner.getZ());
                Vec3 at = new Vec3(to.getX() + offset.x, to.getY() + offset.y, to.getZ() + offset.z);
                rider.teleport(new TeleportTransition(level, at, Vec3.ZERO,
                        rider.getYRot(), rider.getXRot(), TeleportTransition.DO_NOTHING));
            }
            // Locks the arrival cab for 45 ticks so it cannot depart before its doors have opened.
            BUSY.put(to, level.getGameTime() + OPEN_TICKS + 20);
            Later.run(level, OPEN_TICKS, live -> {
                live.playSound(null, center(to), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.BLOCKS, 1.2F, 1.6F);
                setDoor(live, to, true);
            });
        }
        // The starting cab reopens in every branch, whether the ride went anywhere or not.
        Later.run(level, OPEN_TICKS, live -> setDoor(live, corner, true));
    }

    @Nullable
    static BlockPos destination(ServerLevel level, BlockPos from, RandomSource random) {
        int maxLevel = BackroomsChunkGenerator.maxLevel(level);
        // Y 16 is floor 0 and each floor is 8 higher, so a corner at Y 40 is floor 3.
        int floor = (from.getY() - 16) / 8;
        int tileX = Math.floorDiv(from.getX(), 96);
        int tileZ = Math.floorDiv(from.getZ(), 96);
        // Up to 48 tries at a different floor and a tile within 3 of this one on each axis; with
        // maxLevel 0 or less the loop never runs and the result is null.
        for (int attempt = 0; attempt < 48 && maxLevel > 0; attempt++) {
            int toFloor = random.nextInt(maxLevel + 1);
            if (toFloor == floor) {
                continue;
            }
            int tx = tileX + random.nextInt(7) - 3;
            int tz = tileZ + random.nextInt(7) - 3;
            if (BackroomsChunkGenerator.hasElevator(tx, tz, toFloor)) {
                return BackroomsChunkGenerator.elevatorCorner(tx, tz, toFloor);
            }
        }
        return null;
    }

    /** Lower door block of the 1x2, centred on the front wall. */
    private static BlockPos door(BlockPos corner) {
        return corner.offset(2, 1, 0);
    }

    private static BlockPos center(BlockPos corner) {
        // Sound origin: the middle of the 5 by 5 footprint, two blocks above the corner.
        return corner.offset(2, 2, 2);
    }

    static void setDoor(ServerLevel level, BlockPos corner, boolean open) {
        BlockPos lower = door(corner);
        BlockState state = level.getBlockState(lower);
        // Only a lower door half is changed; anything else at that spot makes the call a no-op.
        if (!(state.getBlock() instanceof DoorBlock) || state.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) {
            return;
        }
        // Already in the requested state: no change and no sound.
        if (state.getValue(DoorBlock.OPEN) == open) {
            return;
        }
        // Flag 10 sends the change to clients without neighbour updates; the upper half is set the
        // same way.
        level.setBlock(lower, state.setValue(DoorBlock.OPEN, open), 10);
        BlockState upper = level.getBlockState(lower.above());
        if (upper.getBlock() instanceof DoorBlock) {
            level.setBlock(lower.above(), upper.setValue(DoorBlock.OPEN, open), 10);
        }
        level.playSound(null, lower, open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 1.0F, 0.8F);
    }
}
