package com.melnevex.tech.vessel;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Moves a set of blocks, with their block entities, from one level to another.
 *
 * Block entity data is saved first; in the target the block is placed, which creates a fresh block entity there, and
 * the saved data is loaded into it afterwards.
 */
public final class BlockMover {
  /**
   * Every moved block goes through the same three lists, so a state that is solid at its source is
   * judged by the untransformed state and source position, not by the turned one.
   */
  private static final Logger LOGGER = LogUtils.getLogger();

  /** Flags for the temporary barrier placement; no neighbour updates. */
  private static final int QUIET = 818;

  private BlockMover() {}

  /** One block to move: the block at {@code from}, in {@code state}, goes to {@code to}. */
  public record Move(BlockPos from, BlockPos to, BlockState state) {}

  /** What we gathered before anything is disturbed. */
  private record Carried(BlockPos to, BlockState state, @Nullable CompoundTag tag, @Nullable DataComponentMap components) {}

  /**
   * Moves {@code moves} from {@code source} to {@code target}, passing each state through {@code turn}. Block entity data
   * and components are saved before removal and restored at the destination.
   */
  public static void move(final ServerLevel source, final ServerLevel target, final List<Move> moves, final UnaryOperator<BlockState> turn) {
    final List<Carried> solid = new ArrayList<>();   // blocks without a block entity
    final List<Carried> entities = new ArrayList<>(); // blocks with a block entity, saved before anything is removed
    final List<Carried> hanging = new ArrayList<>();  // blocks that need a support

    // One collector spans both the save and the load, so problems reported while reading block
    // entities and while writing them are logged together when the block closes.
    try (final ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(LOGGER)) {
      for (final Move m : moves) {
        final BlockState state = turn.apply(m.state());
        // Block entity data is read here, before any source block is touched; clearing first would
        // drop the block entity and its contents.
        final BlockEntity be = source.getBlockEntity(m.from());
        if (be != null) {
          final TagValueOutput out = TagValueOutput.createWithContext(reporter.forChild(be.problemPath()), source.registryAccess());
          be.saveCustomOnly(out);
          entities.add(new Carried(m.to(), state, out.buildResult(), be.components()));
        } else if (m.state().isSolidRender() || m.state().isCollisionShapeFullBlock(source, m.from())) {
          solid.add(new Carried(m.to(), state, null, null));
        } else {
          // A torch, a lever, a trapdoor — anything that must find a solid support on the way in, so it goes last.
          hanging.add(new Carried(m.to(), state, null, null));
        }
      }

      // Replace the sources with a barrier first, without neighbour updates, then clear them.
      for (final Move m : moves) {
        // Every source becomes a barrier before any becomes air, so no moved block sees an air
        // neighbour and pops off or drops during the clear.
        source.setBlock(m.from(), Blocks.BARRIER.defaultBlockState(), QUIET);
      }
      for (final Move m : moves) {
        // The second pass, with full updates, is what notifies the surroundings that the blocks
        // are gone.
        source.setBlock(m.from(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
      }

      // Placement order is solid, then block entities, then hanging blocks; hanging blocks depend
      // on the earlier ones being in place.
      final List<Carried> order = new ArrayList<>(solid);
      order.addAll(entities);
      order.addAll(hanging);

      // Solid blocks first (they give supported blocks something to stand on), then block entities, then the rest.
      for (final Carried c : order) {
        // Barriers reserve every destination first, so no block lands next to an empty cell during
        // its own placement.
        target.setBlock(c.to(), Blocks.BARRIER.defaultBlockState(), QUIET);
      }
      for (final Carried c : order) {
        // Shape is assumed known and neighbours are not told, so a torch or lever is not checked
        // for support before its support has landed.
        target.setBlock(c.to(), c.state(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
      }
      for (final Carried c : entities) {
        final BlockEntity be = target.getBlockEntity(c.to());
        // A null tag skips the load, but the block is still resent to clients below.
        if (be != null && c.tag() != null) {
          be.loadCustomOnly(TagValueInput.create(reporter.forChild(be.problemPath()), target.registryAccess(), c.tag()));
          if (c.components() != null) {
            // Components are set after the load, so they take precedence over anything the load
            // wrote.
            be.setComponents(c.components());
          }
          be.setChanged();
        }
        // Send the block to clients again now that its block entity holds the moved data.
        target.setBlock(c.to(), c.state(), Block.UPDATE_CLIENTS);
      }

      // Neighbour updates last, once everything has landed.
      for (final Carried c : order) {
        // Neighbours are told the old state was a barrier, the placeholder each destination held
        // just before.
        target.updateNeighboursOnBlockSet(c.to(), Blocks.BARRIER.defaultBlockState());
      }
    }
  }
}
