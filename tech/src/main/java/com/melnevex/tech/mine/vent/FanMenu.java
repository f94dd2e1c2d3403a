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
 * The read-only panel of a {@link MineFanBlockEntity}: flow, ducts and outlets, temperatures, gas
 * readings, power and status.
 *
 * <p>There are no slots and nothing to move: the whole contract is the {@link ContainerData}
 * slots. Client construction reads the opening packet's position and tier.
 */
public final class FanMenu extends AbstractContainerMenu {

  /** Slot layout. */
  public static final int STATUS = 0;

  /**
   * Slot indices are the sync contract with the block entity; each is read by position, so
   * renumbering breaks the client panel.
   */
  public static final int FLOW_C = 1;
  public static final int DUCTS = 2;
  public static final int OUTLETS = 3;
  public static final int SHUT = 4;
  public static final int INTAKE_DC = 5;
  public static final int OUTLET_DC = 6;
  public static final int STILL_DC = 7;
  public static final int VOLUME = 8;
  public static final int HALF_LIFE_S = 9;
  public static final int STALE = 10;
  public static final int METHANE = 11;
  public static final int CO_PPM = 12;
  public static final int OXYGEN = 13;
  public static final int SWEEP = 14;
  public static final int CLEARED_DM3 = 15;
  public static final int CENTIWATTS = 16;
  public static final int STORED_CJ = 17;
  public static final int CAPACITY_CJ = 18;
  public static final int SUPPLIED = 19;
  public static final int REBUILD_LEFT = 20;
  public static final int SETUP = 21;

  /** Planned flow, in hundredths. */
  public static final int PLAN_FLOW_C = 22;

  /**
   * Must equal the highest slot index plus one; the constructor checks the container data has
   * exactly this many.
   */
  public static final int DATA_COUNT = 23;

  public static final int STEPS = 3;

  private final FanTier tier;
  private final ContainerData data;
  private final ContainerLevelAccess access;

  public FanMenu(int id, Inventory inv, RegistryFriendlyByteBuf in) {
    // Client side: a blank data array that the server's data slots fill in, and no level, so
    // stillValid always passes here.
    this(id, readTier(in), new SimpleContainerData(DATA_COUNT), BlockPos.ZERO, null);
  }

  private static Tier readTier(RegistryFriendlyByteBuf in) {
    // The position must still be read so the tier varint after it is read from the right place.
    in.readBlockPos(); // the position is sent but not used here
    // Clamped so an out-of-range tier number from the packet still maps to a real tier.
    return Tier.clamp(in.readVarInt());
  }

  public FanMenu(int id, Tier material, ContainerData data, BlockPos pos, @Nullable Level level) {
    super(MineContent.FAN_MENU.get(), id);
    this.tier = FanTier.of(material);
    this.data = data;
    this.access =
        level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, pos);
    checkContainerDataCount(data, DATA_COUNT);
    addDataSlots(data);
  }

  public FanTier tier() {
    return tier;
  }

  /** The raw value of one slot. */
  public int get(int index) {
    return data.get(index);
  }

  public MineFanBlockEntity.Status status() {
    var all = MineFanBlockEntity.Status.values();
    // Clamped so an unsynced or out-of-range value shows as the first or last status instead of
    // throwing.
    return all[Math.clamp(get(STATUS), 0, all.length - 1)];
  }

  /** A temperature slot in tenths of a degree as degrees Celsius, or {@code NaN} when unset. */
  public double celsius(int slot) {
    int raw = get(slot);
    // Short.MIN_VALUE marks unset; otherwise for example -35 reads as -3.5 °C.
    return raw == Short.MIN_VALUE ? Double.NaN : raw / 10.0;
  }

  public double flow() {
    // Flow is in hundredths: 250 reads as 2.5.
    return get(FLOW_C) / 100.0;
  }

  public double planFlow() {
    return get(PLAN_FLOW_C) / 100.0;
  }

  public double watts() {
    // Draw is in centiwatts: 1234 reads as 12.34 W.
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
              // The menu stays open only while the same block entity, holding this very data, is
              // there and the player is within 8 blocks of its centre.
              return be instanceof MineFanBlockEntity fan
                  && fan.data == data
                  && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                      <= 64.0;
            },
            true);
  }

  /** Read-only: shift-clicking never moves anything. */
  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    return ItemStack.EMPTY;
  }
}
