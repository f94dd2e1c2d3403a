/*
 * The block holds a fixed tier, creates the furnace block entity at its position, opens that
 * entity's menu with the position and tier number written for the client, and supplies a
 * server-only ticker that calls the entity's serverTick each tick. The block entity reads its tier
 * back from this block, so size, speed and lane count follow whichever tiered block was placed.
 */
package com.melnevex.tech.machine.furnace;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TieredBlock;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The electric furnace block, one per tier. */
public final class ElectricFurnaceBlock extends AbstractFurnaceBlock implements TieredBlock {
  private final Tier tier;

  public ElectricFurnaceBlock(Tier tier, BlockBehaviour.Properties properties) {
    super(properties);
    this.tier = tier;
  }

  @Override
  protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
    // The codec rebuilds the block with this instance's tier, since the properties alone do not
    // carry it.
    return simpleCodec(p -> new ElectricFurnaceBlock(tier, p));
  }

  @Override
  public Tier tier() {
    return tier;
  }

  @Override
  public TierFamily<?, ?> tierFamily() {
    return FactoryContent.FURNACES;
  }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new ElectricFurnaceBlockEntity(pos, state);
  }

  @Override
  protected void openContainer(Level level, BlockPos pos, Player player) {
    // If the entity at pos is not a furnace, no menu opens.
    if (level.getBlockEntity(pos) instanceof ElectricFurnaceBlockEntity furnace) {
      player.openMenu(
          furnace,
          buffer -> {
            buffer.writeBlockPos(pos);
            // The client menu is built from the position and the tier number.
            buffer.writeVarInt(furnace.tier().tier().number());
          });
    }
  }

  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
      Level level, BlockState state, BlockEntityType<T> type) {
    // Client levels get no ticker, so smelting, power and the lit state advance only on the
    // server; the cast to ServerLevel relies on this check.
    return level.isClientSide()
        ? null
        : createTickerHelper(
            type,
            FactoryContent.FURNACE_ENTITY.get(),
            (l, pos, s, be) -> be.serverTick((ServerLevel) l, s));
  }
}
