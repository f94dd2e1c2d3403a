package com.melnevex.tech.vessel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/** A furnace, without the smelting: fuel goes in, burns down in ticks, and the engine draws power while it can. */
public class EngineBlockEntity extends BlockEntity implements Container, VesselEngine {
  /** Power in watts per unit of share drawn. */
  public static final double RATED_W = 150_000.0;

  private final NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);

  /** Burn left from fuel already taken from the slot, in ticks. */
  private double burning;

  public EngineBlockEntity(final BlockPos pos, final BlockState state) {
    super(VesselContent.ENGINE_ENTITY.get(), pos, state);
  }

  public ItemStack fuel() {
    return items.getFirst();
  }

  /** Burn time of a fuel item in ticks; zero for anything that does not burn. */
  public static int fuelTicks(final ItemStack stack) {
    if (stack.isEmpty()) {
      return 0;
    }
    if (stack.is(Items.COAL_BLOCK)) {
      // Ten times a single coal.
      return 16000;
    }
    if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) {
      return 1600;
    }
    // Anything else with a cooking fuel component burns for its constant burn time, or 300 ticks otherwise.
    final CookingFuel cookingFuel = stack.get(DataComponents.COOKING_FUEL);
    if (cookingFuel == null) {
      return 0;
    }
    // A burn time that is not a constant falls back to 300 ticks.
    return cookingFuel.burnTime() instanceof ResolvableInt.Constant c ? c.value() : 300;
  }

  public double fuelSecondsAtFull() {
    // Example: 20 ticks left burning and 2 coal gives (20 + 3200) / 20 = 161 seconds.
    return (burning + fuelTicks(fuel()) * (double) fuel().getCount()) / 20.0;
  }

  /** Adds fuel to the slot, returning what did not fit: the whole stack when the slot holds something else, the excess when it is full. */
  public ItemStack insert(final ItemStack stack) {
    final ItemStack have = fuel();
    if (have.isEmpty()) {
      items.set(0, stack);
      setChanged();
      return ItemStack.EMPTY;
    }
    // Items must match item and components to stack; otherwise nothing is taken.
    if (!ItemStack.isSameItemSameComponents(have, stack)) {
      return stack;
    }
    // A full slot gives room 0, so the whole stack comes back.
    final int room = have.getMaxStackSize() - have.getCount();
    final int moved = Math.min(room, stack.getCount());
    have.grow(moved);
    stack.shrink(moved);
    setChanged();
    return stack;
  }

  @Override
  public double draw(double share) {
    // A share is at most one tick of burn per draw; out-of-range values are clamped.
    share = Math.clamp(share, 0.0, 1.0);
    if (share <= 0.0) {
      return 0.0;
    }
    // One fuel item is consumed only when the burn left cannot cover this draw.
    if (burning < share) {
      final ItemStack f = fuel();
      final int ticks = fuelTicks(f);
      if (ticks > 0) {
        f.shrink(1);
        burning += ticks;
        setChanged();
      }
    }
    if (burning <= 0.0) {
      lit(false);
      return 0.0;
    }
    // A draw smaller than requested happens when the last fuel runs out mid-draw.
    final double got = Math.min(share, burning);
    burning -= got;
    lit(true);
    // Example: share 0.5 returns 75,000 W.
    return RATED_W * got;
  }

  private void lit(final boolean on) {
    // The block state is written only when the lit value changes, to avoid a block update every
    // draw.
    if (level != null && getBlockState().getValue(EngineBlock.LIT) != on) {
      level.setBlock(worldPosition, getBlockState().setValue(EngineBlock.LIT, on), 3);
    }
  }

  // --- Persistence -----------------------------------------------------------------------------------------------------

  @Override
  protected void loadAdditional(final ValueInput input) {
    super.loadAdditional(input);
    // The slot is emptied first because loading skips slots absent from the saved data, so stale
    // fuel would otherwise remain.
    items.set(0, ItemStack.EMPTY);
    ContainerHelper.loadAllItems(input, items);
    burning = input.getDoubleOr("burning", 0.0);
  }

  @Override
  protected void saveAdditional(final ValueOutput output) {
    super.saveAdditional(output);
    ContainerHelper.saveAllItems(output, items);
    output.putDouble("burning", burning);
  }

  // --- Container -------------------------------------------------------------------------------------------------------

  @Override
  public int getContainerSize() {
    return 1;
  }

  @Override
  public boolean isEmpty() {
    return fuel().isEmpty();
  }

  @Override
  public ItemStack getItem(final int slot) {
    return items.get(slot);
  }

  @Override
  public ItemStack removeItem(final int slot, final int count) {
    setChanged();
    return ContainerHelper.removeItem(items, slot, count);
  }

  @Override
  public ItemStack removeItemNoUpdate(final int slot) {
    return ContainerHelper.takeItem(items, slot);
  }

  @Override
  public void setItem(final int slot, final ItemStack stack) {
    items.set(slot, stack);
    setChanged();
  }

  @Override
  public boolean stillValid(final Player player) {
    return Container.stillValidBlockEntity(this, player);
  }

  @Override
  public void clearContent() {
    items.clear();
  }

  @Override
  public boolean canPlaceItem(final int slot, final ItemStack stack) {
    return fuelTicks(stack) > 0;
  }
}
