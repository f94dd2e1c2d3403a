/*
 * Holds a vessel's blocks in a map from packed plot position to state; air is never stored. set
 * widens the cached min/max bounds in place, while any removal triggers a full rescan through
 * bounds. version goes up on every set and read, so callers can tell that the contents changed.
 * write and read move the whole map as a count followed by key and state-id pairs.
 */
package com.melnevex.tech.vessel;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * A vessel's contents: block states keyed by plot position. The bounds grow as blocks are placed and
 * are only recomputed when a block is removed. Keys are {@link BlockPos#asLong}.
 */
public final class VesselShape {
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    /**
     * Inclusive block coordinates, all zero while the shape is empty.
     */
    private int minX, minY, minZ, maxX, maxY, maxZ;
    /**
     * Bumped even when a set changes nothing, such as removing a block that isn't there.
     */
    private int version;

    public int size() {
        return blocks.size();
    }

    public int version() {
        return version;
    }

    /**
     * Null for a position with no block; getOrAir maps that case to air.
     */
    public @Nullable BlockState get(final int x, final int y, final int z) {
        return blocks.get(BlockPos.asLong(x, y, z));
    }

    public BlockState getOrAir(final BlockPos local) {
        final BlockState s = blocks.get(local.asLong());
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    public void set(final BlockPos local, final BlockState state) {
        version++;
        if (state.isAir()) {
            // Only an actual removal rescans; clearing an empty spot keeps the bounds.
            if (blocks.remove(local.asLong()) != null) {
                bounds();
            }
            return;
        }
        // The first block seeds the bounds. Without this, the zeros left by an empty shape would
        // stick as a min or a max.
        final boolean first = blocks.isEmpty();
        blocks.put(local.asLong(), state);
        final int x = local.getX();
        final int y = local.getY();
        final int z = local.getZ();
        if (first) {
            minX = maxX = x;
            minY = maxY = y;
            minZ = maxZ = z;
        } else {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
    }

    public void forEach(final BiConsumer<BlockPos, BlockState> each) {
        // One mutable position is reused for every entry, so callers must copy it before keeping
        // it beyond accept.
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (final Long2ObjectMap.Entry<BlockState> e : blocks.long2ObjectEntrySet()) {
            p.set(e.getLongKey());
            each.accept(p, e.getValue());
        }
    }

    /** Recomputes the cached bounds from the blocks and returns them as a box (max exclusive). */
    public AABB bounds() {
        // An empty shape resets the bounds to zero and returns a zero-size box.
        if (blocks.isEmpty()) {
            minX = minY = minZ = 0;
            maxX = maxY = maxZ = 0;
            return new AABB(0, 0, 0, 0, 0, 0);
        }
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        // Linear in the block count, and run on every removal and every read.
        for (final long key : blocks.keySet()) {
            final int x = BlockPos.getX(key);
            final int y = BlockPos.getY(key);
            final int z = BlockPos.getZ(key);
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            z0 = Math.min(z0, z);
            x1 = Math.max(x1, x);
            y1 = Math.max(y1, y);
            z1 = Math.max(z1, z);
        }
        minX = x0;
        minY = y0;
        minZ = z0;
        maxX = x1;
        maxY = y1;
        maxZ = z1;
        return box();
    }

    /** The cached bounds as a box (max exclusive). */
    public AABB box() {
        // The max is inclusive internally, hence the +1. Blocks spanning (0,0,0) to (2,1,0) give a
        // box from (0,0,0) to (3,2,1).
        return blocks.isEmpty() ? new AABB(0, 0, 0, 0, 0, 0) : new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
    }

    /**
     * Writes a var-int count, then each block's long key and its state id from Block.getId. read
     * must follow this exact order.
     */
    public void write(final FriendlyByteBuf buf) {
        buf.writeVarInt(blocks.size());
        for (final Long2ObjectMap.Entry<BlockState> e : blocks.long2ObjectEntrySet()) {
            buf.writeLong(e.getLongKey());
            buf.writeVarInt(Block.getId(e.getValue()));
        }
    }

    public void read(final FriendlyByteBuf buf) {
        // Replaces the contents rather than merging into them.
        blocks.clear();
        final int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            final long key = buf.readLong();
            final BlockState state = Block.stateById(buf.readVarInt());
            // Air states in the stream are dropped, so size can end up below the count that was
            // written.
            if (!state.isAir()) {
                blocks.put(key, state);
            }
        }
        version++;
        // The bounds are rescanned once, after the whole read.
        bounds();
    }

    /** Half the edge of the cube around a vessel's plot origin that blocks may occupy. */
    public static final int HALF = 48;

    /** A plot position inside that cube. */
    public static boolean inReach(final BlockPos local) {
        // Exclusive on every axis: with HALF at 48, each coordinate runs from -47 to 47, so 48 or
        // -48 is outside.
        return Math.abs(local.getX()) < HALF && Math.abs(local.getZ()) < HALF && local.getY() > -HALF && local.getY() < HALF;
    }
}
