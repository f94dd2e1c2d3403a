/*
 * Shows an air cooler's state on a screen through seventeen integer data slots and no item slots,
 * with accessors that turn raw slot values into units. On the server a caller passes the data,
 * position and level. The client constructor reads the position and tier from the opening packet,
 * then starts from blank SimpleContainerData that the menu's data-slot sync fills in. stillValid
 * keeps the menu open only while the same block entity, holding this exact data object, stays
 * within reach.
 */
package com.melnevex.tech.mine.vent;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.mine.MineContent;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * The read-only panel of an air cooler: there is no inventory, the whole contract is the
 * {@link ContainerData} slots, and every read goes through them.
 */
public final class CoolerMenu extends AbstractContainerMenu {

  public static final int STATUS = 0;
  public static final int TARGET_DC = 1;
  public static final int AIR_DC = 2;
  public static final int STILL_DC = 3;
  public static final int DUTY = 4;
  public static final int COOLING_CW = 5; // cooling, centiwatts
  public static final int MAX_COOLING_CW = 6; // maximum cooling, centiwatts
  public static final int COP_C = 7;
  public static final int WATER_MB = 8;
  public static final int WATER_MB_PER_H = 9;
  public static final int VOLUME = 10;
  public static final int CENTIWATTS = 11; // draw
  public static final int STORED_CJ = 12;
  public static final int CAPACITY_CJ = 13;
  public static final int SUPPLIED = 14;
  public static final int REBUILD_LEFT = 15;
  public static final int SETUP = 16;
  /**
   * Must stay one past the highest slot index, or the last slot is never synced.
   */
  public static final int DATA_COUNT = 17;

  public static final int STEPS = 3;

  private final CoolerTier tier;
  private final ContainerData data;
  private final ContainerLevelAccess access;

  public CoolerMenu(int id, Inventory inv, RegistryFriendlyByteBuf in) {
    // With no level, the access is NULL, so stillValid on the client always reports true.
    this(id, readTier(in), new SimpleContainerData(DATA_COUNT), BlockPos.ZERO, null);
  }

  private static Tier readTier(RegistryFriendlyByteBuf in) {
    in.readBlockPos(); // the position is sent but not used here
    // Reads must follow the write order: position first, then the tier as a varint.
    return Tier.clamp(in.readVarInt());
  }

  public CoolerMenu(int id, Tier material, ContainerData data, BlockPos pos, @Nullable Level level) {
    super(MineContent.COOLER_MENU.get(), id);
    this.tier = CoolerTier.of(material);
    this.data = data;
    this.access =
        level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, pos);
    // Fails on data shorter than DATA_COUNT before any slot is registered.
    checkContainerDataCount(data, DATA_COUNT);
    addDataSlots(data);
  }

  public CoolerTier tier() {
    return tier;
  }

  /** The raw value of one slot. */
  public int get(int index) {
    return data.get(index);
  }

  public AirCoolerBlockEntity.Status status() {
    var all = AirCoolerBlockEntity.Status.values();
    // Clamping keeps a bad or not-yet-synced value from throwing; -1 reads as the first status.
    return all[Math.clamp(get(STATUS), 0, all.length - 1)];
  }

  /** A temperature slot in tenths of a degree as degrees Celsius, or {@code NaN} when unset. */
  public double celsius(int slot) {
    int raw = get(slot);
    // Short.MIN_VALUE marks an unset reading; 215 becomes 21.5 °C.
    return raw == Short.MIN_VALUE ? Double.NaN : raw / 10.0;
  }

  public double duty() {
    // Stored per mille: 750 reads as 0.75.
    return get(DUTY) / 1000.0;
  }

  public double watts() {
    // Stored in centiwatts: 1234 reads as 12.34 W.
    return get(CENTIWATTS) / 100.0;
  }

  public boolean supplied() {
    return get(SUPPLIED) != 0;
  }

  @Override
  public boolean stillValid(Player player) {
    return access
        .evaluate(
            (level, pos) -> {
              BlockEntity be = level.getBlockEntity(pos);
              // The identity check closes the menu if the block entity was replaced; 64.0 is eight
              // blocks squared, measured to the block centre.
              return be instanceof AirCoolerBlockEntity cooler
                  && cooler.data == data
                  && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                      <= 64.0;
            },
            true);
  }

  /** Read-only: shift-clicking never moves anything. */
  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    // Returning EMPTY ends the shift-click loop at once.
    return ItemStack.EMPTY;
  }
}
