/*
 * Defines a horizontal facing block that owns an EngineBlockEntity and lets players feed it fuel
 * or read its state by right-clicking. useItemOn checks the held stack with
 * EngineBlockEntity.fuelTicks, and a non-fuel item falls through to useWithoutItem, which only
 * reports. Insertion runs on the server only, and the player's stack shrinks by the amount the
 * slot took unless the player has instabuild. status turns the block entity's slot and remaining
 * burn into the overlay message that both paths send.
 */
package com.melnevex.tech.vessel;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/** The engine block, lit whenever it is burning fuel. */
public class EngineBlock extends HorizontalDirectionalBlock implements EntityBlock, VesselPart, VesselEngine.Block {
  public static final BooleanProperty LIT = BlockStateProperties.LIT;

  public EngineBlock(final BlockBehaviour.Properties properties) {
    super(properties);
    // The default state faces north and is unlit; LIT is later switched by the block entity as it
    // draws power.
    registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
  }

  @Override
  protected @Nullable MapCodec<? extends HorizontalDirectionalBlock> codec() {
    return simpleCodec(EngineBlock::new);
  }

  @Override
  protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING, LIT);
  }

  @Override
  public BlockState getStateForPlacement(final BlockPlaceContext context) {
    // The engine faces the placer, so a player looking east places one whose FACING is west.
    return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
  }

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    return new EngineBlockEntity(pos, state);
  }

  @Override
  public double massKg(final BlockState state) {
    return 450.0;
  }

  // Fuel goes in by right-clicking with it; a right-click with anything else reads the engine.
  @Override
  protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hit) {
    if (!(level.getBlockEntity(pos) instanceof EngineBlockEntity engine)) {
      return InteractionResult.PASS;
    }
    // TRY_WITH_EMPTY_HAND makes the game retry the click as useWithoutItem, so holding a non-fuel
    // item still shows the status.
    if (EngineBlockEntity.fuelTicks(stack) <= 0) {
      return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    // The client only reports success; the inventory change happens on the server.
    if (level.isClientSide()) {
      return InteractionResult.SUCCESS;
    }
    // insert gets a copy because it may keep the stack itself, so the held stack changes only by
    // the counted difference. For example, if the slot holds 54 coal and the player holds 64, left
    // is 54 and used is 10.
    final ItemStack left = engine.insert(stack.copy());
    final int used = stack.getCount() - left.getCount();
    if (!player.getAbilities().instabuild) {
      stack.shrink(used);
    }
    player.sendOverlayMessage(status(engine));
    return InteractionResult.SUCCESS_SERVER;
  }

  @Override
  protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hit) {
    if (!(level.getBlockEntity(pos) instanceof EngineBlockEntity engine)) {
      return InteractionResult.PASS;
    }
    if (!level.isClientSide()) {
      player.sendOverlayMessage(status(engine));
    }
    return InteractionResult.SUCCESS;
  }

  static Component status(final EngineBlockEntity engine) {
    // The time is rounded to whole seconds. For example, 3 coal with nothing burning gives (0 +
    // 1600 × 3) / 20 = 240.
    final int seconds = (int) Math.round(engine.fuelSecondsAtFull());
    // Locale.ROOT keeps the digits of the seconds argument the same in every locale.
    return Component.translatable("message.melnevex_tech.vessel.engine_status",
                                  engine.fuel().isEmpty() ? Component.translatable("message.melnevex_tech.vessel.engine_no_fuel") : engine.fuel().getHoverName(),
                                  engine.fuel().getCount(),
                                  String.format(Locale.ROOT, "%d", seconds));
  }
}
