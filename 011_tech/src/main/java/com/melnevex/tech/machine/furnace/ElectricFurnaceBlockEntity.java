package com.melnevex.tech.machine.furnace;

import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePorts;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.tier.Rebuild;
import com.melnevex.tech.tier.TieredMachine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * An electric furnace: a row of lanes that each smelt one input item into one output item, all
 * lanes sharing one power budget.
 */
public final class ElectricFurnaceBlockEntity extends BlockEntity implements MenuProvider, Device, TieredMachine {
  /** Comes from the block. */
  private final FurnaceTier tier;
  private final MachinePower power;
  private final MachineSlots slots;
  private final MachinePorts ports;
  /** Per-lane cooking progress in ticks, synced and saved. */
  private final int[] progress;
  /** The rebuild state of this machine. */
  private final Rebuild rebuild = new Rebuild();

  /** The input item the cached result was computed from; a change re-resolves it. */
  private @Nullable Item cachedItem;

  private ItemStack cachedResult = ItemStack.EMPTY;
  /** This machine's id on the device bus, generated once and saved. */
  private String deviceId = DeviceIds.fresh();

  /** What the furnace is doing this tick. Synced so the GUI can say why nothing is happening. */
  public enum Status {
    /** At least one lane is cooking. */
    SMELTING,
    /** Items are waiting but the network did not supply enough power. */
    NO_POWER,
    /** Nothing to smelt. */
    IDLE,
    /** Items are waiting but no output slot will take a result. */
    OUTPUT_FULL,
    /** Switched off through the {@code enable} op; items are held, not ejected. */
    PAUSED,
    /** The machine is rebuilding and smelts nothing. */
    REBUILDING
  }

  private static final String ELECTRIC_FURNACE_KIND = "electric_furnace";

  private Status status = Status.IDLE;

  /** Computer-switchable through the {@code enable} op. */
  private boolean enabled = true;

  /** The GUI's view of the machine. */
  public final MachineData data;

  public ElectricFurnaceBlockEntity(BlockPos pos, BlockState state) {
    super(FactoryContent.FURNACE_ENTITY.get(), pos, state);
    // Size, speed, power and lane layout all come from the block's tier.
    this.tier =
        FurnaceTier.of(state.getBlock() instanceof ElectricFurnaceBlock b ? b.tier() : Tier.T1);
    this.power = new MachinePower(tier.capacityMillijoules(), 250);

    // Slots alternate by lane: even indices are inputs and odd are outputs, so lane n uses slots
    // 2n and 2n+1. A three-lane tier gets six slots, 0/2/4 in and 1/3/5 out.
    MachineSlots.Role[] roles = new MachineSlots.Role[tier.lanes() * 2];
    for (int i = 0; i < roles.length; i++) {
      roles[i] = (i % 2 == 0) ? MachineSlots.Role.INPUT : MachineSlots.Role.OUTPUT;
    }
    this.slots = new MachineSlots(this::setChanged, roles);
    for (int lane = 0; lane < tier.lanes(); lane++) {
      // Input slots only accept items that can be smelted.
      slots.filter(lane * 2, this::canSmelt);
    }

    // Port modes follow the constructor's argument order; the first two are OFF and the other four
    // are BOTH.
    this.ports =
        new MachinePorts(
            this::portsChanged,
            PortMode.OFF,
            PortMode.OFF,
            PortMode.BOTH,
            PortMode.BOTH,
            PortMode.BOTH,
            PortMode.BOTH);

    this.progress = new int[tier.lanes()];
    this.data =
        new MachineData()
            .add(() -> progress[0])
            .add(tier::ticksPerItem)
            .add(() -> status.ordinal())
            .clamped(() -> power.powerMilliwatts() / 100L)
            .clamped(() -> power.storedMillijoules() / 1_000)
            .clamped(() -> power.capacityMillijoules() / 1_000)
            .flag(power::supplied)
            // How many lanes are cooking right now.
            .add(this::busyLanes);
    // Ten progress slots, a fixed layout the client and server agree on; lanes this tier
    // does not have read as 0.
    for (int lane = 0; lane < 10; lane++) {
      // The loop index is copied to a final local so each lambda captures its own lane.
      int l = lane;
      // The data layout always holds ten progress entries, whatever this tier's lane count is.
      this.data.add(() -> l < progress.length ? progress[l] : 0);
    }
    // Remaining rebuild ticks.
    this.data.add(rebuild::ticksLeft);
  }

  public FurnaceTier tier() {
    return tier;
  }

  public MachineSlots slots() {
    return slots;
  }

  public MachinePower power() {
    return power;
  }

  public MachinePorts ports() {
    return ports;
  }

  public Status status() {
    return status;
  }

  @Override
  public Rebuild rebuild() {
    return rebuild;
  }

  /** Whether the machine smelts at all — the {@code enable} op's switch. */
  public boolean enabled() {
    return enabled;
  }

  /** Runs one server tick: rebuilds or smelts, then keeps the lit state in step. */
  public void serverTick(ServerLevel level, BlockState state) {
    boolean lit;
    // A rebuilding tick still calls run(0) so the power state keeps updating while nothing is
    // drawn.
    if (rebuild.tick(level, worldPosition)) {
      // Rebuilding: the furnace asks nothing of the network and smelts nothing this tick.
      power.run(0);
      status = Status.REBUILDING;
      lit = false;
    } else {
      lit = work(input -> smeltResult(level, input));
    }
    // The furnace's lit visual must follow the working state.
    if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
      level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
    }
  }

  /** Smelts what the injected resolver says each input is worth; returns whether it worked. */
  public boolean work(Smelting smelting) {
    // What each lane is ready to do, decided before any energy moves.
    boolean anyItem = false;
    boolean blocked = false;
    List<Integer> ready = new ArrayList<>();
    for (int lane = 0; lane < tier.lanes(); lane++) {
      ItemStack input = slots.stack(lane * 2);
      if (input.isEmpty()) {
        progress[lane] = 0;
        continue;
      }
      anyItem = true;
      ItemStack result = smelting.result(input);
      if (result.isEmpty()) {
        progress[lane] = 0;
      } else if (!fits(lane, result)) {
        blocked = true;
      } else {
        ready.add(lane);
      }
    }

    boolean working = enabled && !ready.isEmpty();
    // Only the lanes that can actually start this tick are worth paying for.
    boolean paid = power.run(working ? tier.milliwattsPerLane() * ready.size() : 0);
    // Progress advances only when both enabled and fully paid; an unpaid tick leaves every lane's
    // progress where it was.
    if (working && paid) {
      for (int lane : ready) {
        advance(lane, smelting);
      }
      status = Status.SMELTING;
    } else if (!enabled && anyItem) {
      status = Status.PAUSED;
    } else if (working) {
      status = Status.NO_POWER;
    } else if (blocked) {
      status = Status.OUTPUT_FULL;
    } else {
      status = Status.IDLE;
    }
    return status == Status.SMELTING;
  }

  /**
   * Advances one lane's progress by a tick, completing the item when it reaches the tier's
   * cooking time. The completing tick extracts the input and produces the result atomically.
   */
  private void advance(int lane, Smelting smelting) {
    // Progress counts up one per paid tick; the item completes on the tick it reaches
    // ticksPerItem. With ticksPerItem 100, ticks 1 to 99 return early and tick 100 finishes.
    if (++progress[lane] < tier.ticksPerItem()) {
      return;
    }
    progress[lane] = 0;
    ItemStack input = slots.stack(lane * 2);
    // The result is resolved again because the slot may now hold a different item than when the
    // lane was marked ready.
    ItemStack result = smelting.result(input);
    if (result.isEmpty()) {
      return; // the input changed under us; progress restarts on whatever is in the slot now
    }
    // Output and input change together in one transaction, committed only if the full result went
    // in and exactly one input came out. Otherwise nothing moves and the lane starts over from
    // zero.
    try (Transaction tx = Transaction.openRoot()) {
      int out = slots.produce(lane * 2 + 1, result, tx);
      int used = slots.extract(lane * 2, ItemResource.of(input), 1, tx);
      if (out == result.getCount() && used == 1) {
        tx.commit();
      }
    }
  }

  /** Whether {@code result} can be added to the lane's output slot. */
  private boolean fits(int lane, ItemStack result) {
    ItemStack out = slots.stack(lane * 2 + 1);
    if (out.isEmpty()) {
      return true;
    }
    return ItemStack.isSameItemSameComponents(out, result)
        && out.getCount() + result.getCount() <= out.getMaxStackSize();
  }

  /** The smelting result this level would give for {@code input}, cached per input item. */
  private ItemStack smeltResult(ServerLevel level, ItemStack input) {
    Item item = input.getItem();
    // The cache is keyed only on the Item, so stacks of the same item with different components
    // share one cached result.
    if (cachedItem != item) {
      cachedItem = item;
      cachedResult =
          level.recipeAccess()
              .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input), level)
              .map(r -> r.value().assemble(new SingleRecipeInput(input)))
              .orElse(ItemStack.EMPTY);
    }
    // A copy is returned so callers that change the stack leave the cached result intact.
    return cachedResult.copy();
  }

  /**
   * The input slot filter: can this stack be smelted at all?
   *
   * <p>Without a server level no recipe can be resolved, so every stack is accepted.
   */
  private boolean canSmelt(ItemStack stack) {
    // With no server level every stack is accepted, so this filter never rejects during loading or
    // on the client.
    if (level instanceof ServerLevel server) {
      return server.recipeAccess()
          .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), server)
          .isPresent();
    }
    return true;
  }

  /** How many lanes have progress on an item. Synced to the GUI. */
  private int busyLanes() {
    int busy = 0;
    for (int p : progress) {
      if (p > 0) {
        busy++;
      }
    }
    return busy;
  }

  /** Cooking progress of {@code lane} from 0 to 1. */
  public double laneProgress(int lane) {
    return (double) progress[lane] / tier.ticksPerItem();
  }

  /** Seconds left on {@code lane}'s current item; empty lanes have nothing to report. */
  public @Nullable Double laneSecondsLeft(int lane) {
    if (slots.stack(lane * 2).isEmpty()) {
      return null;
    }
    // Seconds assume 20 ticks per second; 40 ticks left gives 2.0.
    return (tier.ticksPerItem() - progress[lane]) / 20.0;
  }

  // ----- Engine sides: items on the faces, power on the back -----

  public @Nullable ResourceHandler<ItemResource> items(@Nullable Direction side) {
    if (side == null) {
      // Unsided access gets the real slots.
      return slots;
    }
    Direction front = getBlockState().getValue(AbstractFurnaceBlock.FACING);
    // The back face is the power terminal only; powerTerminal returns the buffer for that same
    // face and null for all others.
    if (side == front.getOpposite()) {
      // The back is the power terminal; no items there.
      return null;
    }
    return slots.sided(ports.mode(side, front));
  }

  public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
    return side != null && side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite()
        ? power
        : null;
  }

  private void portsChanged() {
    setChanged();
    if (level != null) {
      // Changing a port mode invalidates cached capabilities so neighbours fetch the new sided
      // handlers.
      level.invalidateCapabilities(worldPosition);
    }
  }

  // ----- Network device -----

  @Override
  public DeviceInfo info() {
    String fallback =
        Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
    String label = level instanceof ServerLevel server
        ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
    return new DeviceInfo(deviceId, ELECTRIC_FURNACE_KIND, label);
  }

  @Override
  public String rename(String name) {
    if (level instanceof ServerLevel server) {
      String set = NetworkNames.set(server, worldPosition, name);
      // When the name set comes back null, the current label is returned, which falls back to the
      // block's name.
      return set == null ? info().label() : set;
    }
    throw new DeviceException("the furnace is not in a world");
  }

  @Override
  public List<OpSpec> ops() {
    List<OpSpec> ops = new ArrayList<>(List.of(
        OpSpec.of(
            "status",
            "What the furnace is doing: status, tier, power, and each lane's items and progress."),
        OpSpec.of(
            "lanes",
            "Each lane's input, output and progress (0 to 1), one entry per lane; a furnace has one lane per tier."),
        OpSpec.of("enable", "Turns smelting on (true) or off (false). Items stay where they are.", "on")
    ));
    if (tier.reportsLaneTimes()) {
      ops.add(OpSpec.of("time_left", "Seconds until each lane's current item is done; nil for an empty lane."));
    }
    return ops;
  }

  @Override
  public Object call(String op, List<Object> args) {
    return switch (op) {
      case "status" -> statusMap();
      case "lanes" -> laneList();
      case "time_left" -> {
        // time_left is listed in ops only for tiers that report lane times, and calling it on any
        // other tier throws.
        if (!tier.reportsLaneTimes()) {
          throw new DeviceException(
              "lane times come with Tier "
                  + FurnaceTier.LANE_TIMES_FROM.number()
                  + "; this furnace is Tier "
                  + tier.tier().number());
        }
        List<Object> out = new ArrayList<>();
        for (int lane = 0; lane < tier.lanes(); lane++) {
          out.add(laneSecondsLeft(lane));
        }
        yield out;
      }
      case "enable" -> {
        // Only a Boolean first argument is accepted; anything else, including no argument, throws.
        if (!args.isEmpty() && args.getFirst() instanceof Boolean on) {
          enabled = on;
          setChanged();
          yield enabled;
        }
        throw new DeviceException("enable needs true or false");
      }
      default -> throw new DeviceException("the electric furnace has no operation '" + op + "'");
    };
  }

  /**
   * What the furnace is doing, shaped for scripts. Energy is joules and watts, not milli-units,
   * so the script's arithmetic stays readable.
   */
  private Map<String, Object> statusMap() {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("status", status);
    out.put("enabled", enabled);
    out.put("tier", tier.tier().number());
    out.put("age", tier.tier().ageId());
    out.put("lane_count", tier.lanes());
    out.put("items_per_minute", tier.itemsPerMinute());
    out.put("joules_per_item", tier.joulesPerItem());
    out.put("rebuilding", rebuild.active());
    // Milli-units are divided by 1000.0 so scripts see watts and joules as decimals.
    out.put("watts", power.powerMilliwatts() / 1000.0);
    out.put("stored_j", power.storedMillijoules() / 1000.0);
    out.put("lanes", laneList());
    return out;
  }

  private List<Object> laneList() {
    List<Object> lanes = new ArrayList<>();
    for (int lane = 0; lane < tier.lanes(); lane++) {
      Map<String, Object> l = new LinkedHashMap<>();
      l.put("input", stackMap(slots.stack(lane * 2)));
      l.put("output", stackMap(slots.stack(lane * 2 + 1)));
      l.put("progress", laneProgress(lane));
      if (tier.reportsLaneTimes()) {
        l.put("seconds_left", laneSecondsLeft(lane));
      }
      lanes.add(l);
    }
    return lanes;
  }

  private static @Nullable Map<String, Object> stackMap(ItemStack stack) {
    if (stack.isEmpty()) {
      return null;
    }
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    m.put("count", stack.getCount());
    return m;
  }

  // ----- MenuProvider and persistence -----

  @Override
  public Component getDisplayName() {
    return FactoryContent.FURNACES.name();
  }

  @Override
  public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
    return new ElectricFurnaceMenu(id, inv, tier.tier().number(), slots, data, worldPosition);
  }

  @Override
  public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    if (level == null) {
      return;
    }
    // A removed furnace drops the contents of every slot.
    for (int i = 0; i < slots.size(); i++) {
      // Each stack is copied before being dropped so the slots' own stacks are not handed out.
      Containers.dropItemStack(
          level, pos.getX(), pos.getY(), pos.getZ(), slots.stack(i).copy());
    }
  }

  @Override
  protected void saveAdditional(ValueOutput out) {
    super.saveAdditional(out);
    slots.serialize(out);
    power.save(out);
    ports.save(out);
    out.putIntArray("progress", progress.clone());
    out.putBoolean("enabled", enabled);
    DeviceIds.save(out, deviceId);
    rebuild.save(out);
  }

  @Override
  protected void loadAdditional(ValueInput in) {
    super.loadAdditional(in);
    loadSlots(in);
    power.load(in);
    ports.load(in);
    int[] saved = in.getIntArray("progress").orElse(new int[0]);
    for (int i = 0; i < progress.length; i++) {
      // Saved progress is clamped to 0..ticksPerItem and lanes missing from the save restart at 0,
      // so a save from another tier still loads.
      progress[i] = i < saved.length ? Math.clamp(saved[i], 0, tier.ticksPerItem()) : 0;
    }
    enabled = in.getBooleanOr("enabled", true);
    deviceId = DeviceIds.load(in, deviceId);
    rebuild.load(in);
  }

  /**
   * Copies the saved stacks into this tier's slot layout; slots the save lacks are emptied and
   * saved slots beyond the layout are ignored.
   */
  private void loadSlots(ValueInput in) {
    // Stacks are read into a scratch slot set first, then copied by index into this tier's layout.
    MachineSlots saved = new MachineSlots(() -> {});
    saved.deserialize(in);
    for (int i = 0; i < slots.size(); i++) {
      slots.setStack(i, i < saved.size() ? saved.stack(i).copy() : ItemStack.EMPTY);
    }
  }

  /** How one input turns into its output; passed in so {@link #work} needs no level. */
  @FunctionalInterface
  public interface Smelting {
    ItemStack result(ItemStack input);
  }
}
