package com.melnevex.tech.mine.vent;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The air path a fan drives: a connected run of {@link VentDuctBlock ducts} out to its
 * {@link VentOutletBlock outlet} blocks.
 *
 * <p>The walk is a breadth-first search from the block in front of the fan over duct blocks. Each
 * outlet reached that does not face back into the duct it was reached from counts either as an
 * open outlet (the air block it faces is free) or as shut. At most {@link #MAX_DUCTS} duct blocks
 * are walked.
 */
public final class Ducts {

  /** Most duct blocks one walk counts. */
  public static final int MAX_DUCTS = 256;

  /**
   * A walked run. {@code outlets} are the air blocks the open outlets blow into; {@code ducts} is
   * the number of duct blocks walked; {@code shut} counts outlets whose air block is not free.
   */
  public record Run(List<BlockPos> outlets, int ducts, int shut) {

    /** Nothing moves: the fan's front is blocked. */
    public static final Run BLOCKED = new Run(List.of(), 0, 1);
  }

  private Ducts() {}

  /** Walk the duct run starting at the block in front of {@code fan}. */
  public static Run walk(ServerLevel level, BlockPos fan, Direction front) {
    BlockPos start = fan.relative(front);
    // An unloaded front counts as blocked rather than loading the chunk.
    if (!loaded(level, start)) {
      return Run.BLOCKED;
    }
    BlockState first = level.getBlockState(start);
    if (first.getBlock() instanceof VentOutletBlock) {
      // An outlet directly on the fan: blocked if it faces back at the fan or its air block is
      // not free.
      Direction dir = first.getValue(VentOutletBlock.FACING);
      // An outlet facing the fan would blow back into it.
      if (dir == front.getOpposite()) {
        return Run.BLOCKED;
      }
      BlockPos out = start.relative(dir);
      return open(level, out) ? new Run(List.of(out), 0, 0) : Run.BLOCKED;
    }
    if (!(first.getBlock() instanceof VentDuctBlock)) {
      // No duct in front: the fan blows straight into that block if it is air.
      return VentSpace.isAir(level, start) ? new Run(List.of(start), 0, 0) : Run.BLOCKED;
    }

    List<BlockPos> outlets = new ArrayList<>();
    var seen = new LongOpenHashSet();
    var queue = new LongArrayFIFOQueue();
    seen.add(start.asLong());
    // Marked seen so the search never steps back through the fan's own block.
    seen.add(fan.asLong()); // never walk back into the fan
    queue.enqueue(start.asLong());
    // Starts at one because the start duct is already counted.
    int ducts = 1, shut = 0;
    var pos = new BlockPos.MutableBlockPos();
    while (!queue.isEmpty()) {
      BlockPos at = BlockPos.of(queue.dequeueLong());
      for (Direction d : Direction.values()) {
        // One mutable position is reused for every neighbour, so anything kept must be copied with
        // immutable() or asLong().
        pos.setWithOffset(at, d);
        if (seen.contains(pos.asLong()) || !loaded(level, pos)) {
          continue;
        }
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof VentDuctBlock) {
          // Past the cap further ducts are neither counted nor walked, but outlets next to walked
          // ducts are still found.
          if (ducts < MAX_DUCTS) {
            seen.add(pos.asLong());
            ducts++;
            queue.enqueue(pos.asLong());
          }
        } else if (state.getBlock() instanceof VentOutletBlock) {
          Direction dir = state.getValue(VentOutletBlock.FACING);
          // An outlet facing back into the duct it was reached from is ignored and not marked
          // seen, so a different duct can still reach it.
          if (dir != d.getOpposite()) {
            // Marked seen so one outlet reached from several ducts counts only once.
            seen.add(pos.asLong());
            BlockPos out = pos.relative(dir);
            if (open(level, out)) {
              outlets.add(out.immutable());
            } else {
              shut++;
            }
          }
        }
      }
    }
    return new Run(List.copyOf(outlets), ducts, shut);
  }

  /** An outlet's air block: loaded and air. */
  private static boolean open(ServerLevel level, BlockPos pos) {
    return loaded(level, pos) && VentSpace.isAir(level, pos);
  }

  /** Within world height and in an already loaded chunk; never loads chunks. */
  private static boolean loaded(ServerLevel level, BlockPos pos) {
    // hasChunk only checks; it never loads, so walks near unloaded chunks see a cut-off run.
    return pos.getY() >= level.getMinY()
        && pos.getY() <= level.getMaxY()
        && level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
  }
}
