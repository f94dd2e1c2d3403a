/*
 * Runs a water pump that draws from the 3x3 blocks directly beneath it every ten ticks. When the
 * factory link is bound, the factory's Pump node holds the water: the pump only reports its source
 * count and, with finite water, the water it drew. When unbound, it fills its own tank and pushes
 * water into adjoining pipes. sync and setChanged share the shownWater baseline and the showing
 * guard to mirror the node's values into the tank without feeding them back.
 */
package com.melnevex.tech.steam;

import com.melnevex.core.environment.WaterSupply;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.logistics.FluidTankBlockEntity;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;
import com.melnevex.tech.sim.Action;
import com.melnevex.tech.sim.Catalog;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Pump;
import com.melnevex.tech.sim.world.FactoryLink;
import com.melnevex.tech.sim.world.FactoryView;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Lifts water from the blocks below it. Bound to a factory it acts as a {@link Pump} node and
 * reports its sources; alone it fills its own {@link #tank} and pushes that into any adjoining pipe.
 */
public final class WaterPumpBlockEntity extends BlockEntity implements MenuProvider, Device, SteamMachineBlock.Machine, FactoryView {
  /** Lift rate, sources needed with infinite water, tank size, and the ticks between cycles. */
  public static final int MB_PER_TICK = 40, SOURCES_NEEDED = 2, CAPACITY = 4000, CYCLE = 10;

  /** What the pump is doing with the water it finds. */
  public enum Status {PUMPING, NO_WATER, BACKED_UP}

  /**
   * Accepts only water; its change callback is this.setChanged, which also syncs to the factory
   * while bound.
   */
  private final SteamTank tank =
          new SteamTank(CAPACITY, f -> f.isSame(Fluids.WATER), false, true, this::setChanged);
  /**
   * sources counts intake blocks found, flow is in mB per second, and setup is the packed
   * checklist read by the menu.
   */
  private int sources, flow, setup;
  /** Leftover intake allowance below one 125 mB unit, carried into the next cycle; see {@link IntakeBudget}. */
  private int intakeRemainder;
  private Status status = Status.NO_WATER;
  /** Stable identity for the wire; see {@link DeviceIds}. */
  private String deviceId = DeviceIds.fresh();
  private final FactoryLink link = new FactoryLink(this);
  /**
   * Node water amount at the last sync; -1 means there is no baseline, so the next sync sends no
   * delta.
   */
  private int shownWater = -1;
  /**
   * Set while sync overwrites the tank, so the resulting setChanged does not call sync again.
   */
  private boolean showing;
  /**
   * Records a flow change seen in sync so that the next show saves it.
   */
  private boolean lastChanged;

  /**
   * The menu reads these suppliers by position: status ordinal, sources, water, flow, setup.
   */
  public final MachineData data = new MachineData()
          .add(() -> status.ordinal())
          .add(() -> sources).add(tank::amount)
          .add(() -> flow).add(() -> setup);

  public WaterPumpBlockEntity(BlockPos worldPosition, BlockState blockState) {
    super(SteamContent.PUMP_ENTITY.get(), worldPosition, blockState);
  }

  public SteamTank tank() { return tank; }
  public Status status() { return status; }

  @Override
  public void serverTick(ServerLevel level, BlockState state) {
    // Runs one tick in CYCLE, and the position picks which one, spreading pumps across ticks.
    // floorMod keeps the phase within 0..9 even when asLong is negative.
    if (level.getGameTime() % CYCLE != Math.floorMod(worldPosition.asLong(), CYCLE)) return;
    sources = waterSources(level);
    var needed = sourcesNeeded();

    // Packs two checks: whether enough sources were found, and whether a boiler or fluid tank is
    // reachable through pipes.
    setup = Reach.bits(sources >= needed,
        Reach.any(Reach.byPipe(level, worldPosition), BoilerBlockEntity.class, FluidTankBlockEntity.class));

    // While bound, the node is authoritative, so the local tank, pipe push and lit state are
    // skipped here. The only action sent is a source count change.
    if (link.bound()) {
      var pump = link.node(Pump.class);
      if (pump.sources() != sources) link.act(new Action.SetSources(worldPosition.asLong(), sources));

      if (WaterSupply.finite()) {
        // Room is measured against the node's water, not the local tank.
        var room = CAPACITY - link.node(Pump.class).water();
        var drawn = drawFinite(level, room);
        if (drawn > 0) link.act(new Action.Fluid(worldPosition.asLong(), 0, drawn));
      }
      return;
    }

    tank.add(Fluids.WATER, WaterSupply.finite() ? drawFinite(level, tank.room()) : lifted(sources, tank.room()));
    // Offers at most 1000 mB to the pipes and removes only what they accepted.
    var moved = tank.take(FluidPipes.push(level, worldPosition, Fluids.WATER, Math.min(tank.amount(), 1000)));
    // Converts mB per cycle into mB per second at 20 ticks per second. For example, 400 moved
    // gives 400 * 20 / 10 = 800.
    flow = moved * 20 / CYCLE;
    status = status(sources, moved, tank.room());
    var lit = moved > 0;
    // Only writes the block when LIT actually changes; flag 3 updates neighbours and clients.
    if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
      level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
    }
  }

  /** Withdraws finite water from the 3x3 blocks below, up to this cycle's budget. */
  private int drawFinite(ServerLevel level, int room) {
    // Nothing is drawn unless there is a source and room for at least one 125 mB unit.
    if (sources == 0 || room < 125) return 0;
    var budget = intakeBudget(room, intakeRemainder);
    // The remainder follows the computed budget, not what was actually withdrawn.
    if (intakeRemainder != budget.remainder) {
      intakeRemainder = budget.remainder;
      super.setChanged();  // skips the factory sync done by this.setChanged()
    }
    var left = budget.amount;
    var drawn = 0;
    // Visits the nine blocks below until less than one unit is left. withdraw may return less than
    // asked, so later blocks make up the shortfall.
    for (var dx = -1; dx <= 1 && left >= 125; dx++)
      for (var dz = -1; dz <= 1 && left >= 125; dz++) {
        var head = worldPosition.offset(dx, -1, dz);
        // Unloaded chunks are skipped rather than loaded.
        if (!level.hasChunkAt(head)) continue;
        var got = WaterSupply.withdraw(level, head, left);
        drawn += got;
        left -= got;
      }
    return drawn;
  }

  /**
   * This cycle's intake in whole 125 mB units: at most 400 mB plus the carried remainder, capped by
   * the room. What is left below one unit becomes the next remainder.
   */
  public static IntakeBudget intakeBudget(int room, int remainder) {
    // Negative room counts as zero, and the remainder is clamped to 0..124. For example, room 4000
    // with remainder 60 gives an allowance of 460, an amount of 375 and a remainder of 85. Room
    // 300 with remainder 0 gives 250 and 50.
    var allowance = Math.min(Math.max(0, room),
        400 + Math.clamp(remainder, 0, 124));
    return new IntakeBudget(allowance / 125 * 125,
        allowance % 125);
  }

  public record IntakeBudget(int amount, int remainder) {}

  /** Two sources with infinite water, one with finite water; see {@link WaterSupply}. */
  public static int sourcesNeeded() {
    return WaterSupply.finite() ? 1 : SOURCES_NEEDED;
  }

  /** What one cycle lifts with infinite water: up to 400 mB once enough sources are found. */
  public static int lifted(int sources, int freeRoom) {
    // For example, 3 sources with 250 room gives 250; 1 source gives 0.
    if (sources < SOURCES_NEEDED) return 0;
    return Math.max(0, Math.min(400, freeRoom));
  }

  /** What the cycle just done means, told by the sources found, what moved and the room left. */
  public static Status status(int sources, int moved, int room) {
    // With infinite water, BACKED_UP needs both nothing moved and a completely full tank.
    if (!WaterSupply.finite())
      return sources < SOURCES_NEEDED ? Status.NO_WATER
          : moved == 0 && room == 0 ? Status.BACKED_UP : Status.PUMPING;

    if (moved > 0) return Status.PUMPING;
    if (room < 125) return Status.BACKED_UP;
    // With finite water, a source and a tank that is not empty still count as PUMPING. For
    // example, 1 source, 0 moved and 4000 room gives NO_WATER.
    return sources >= 1 && room != CAPACITY ? Status.PUMPING : Status.NO_WATER;
  }

  /**
   * Whether {@code state} counts as an intake: any water block when the supply is finite, a water
   * source otherwise.
   */
  public static boolean intake(BlockState state) {
    var fluid = state.getFluidState();
    // Waterlogged blocks carry source water but are not Blocks.WATER, so they count only when
    // water is infinite.
    return fluid.is(FluidTags.WATER)
        && (WaterSupply.finite() ? state.is(Blocks.WATER) : fluid.isSource());
  }

  /**
   * Returns 0..9.
   */
  private int waterSources(ServerLevel level) {
    var n = 0;
    for (var dx = -1; dx <= 1; dx++)
      for (var dz = -1; dz <= 1; dz++) {
        var p = worldPosition.offset(dx, -1, dz);
        if (level.hasChunkAt(p) && intake(level.getBlockState(p))) n++;
      }
    return n;
  }

  @Override public BlockEntity blockEntity() { return this; }
  @Override public FactoryLink factoryLink() { return link; }

  @Override public boolean shows(Node node) {
    return node instanceof Pump;
  }

  @Override public boolean piped() { return true; }

  @Override public Node makeNode(long key, ItemKeys items, Catalog catalog) {
    // Seeds a new node with the current water, sources, status and flow.
    return new Pump(key).with(tank.amount(), sources).shown(status.ordinal(), flow);
  }

  @Override public void sync() {
    if (!link.bound()) return;
    var pump = link.node(Pump.class);
    // Water that changed locally since the last sync, for example from a pipe or the menu, is sent
    // to the node as a delta.
    if (shownWater >= 0 && tank.amount() != shownWater)
      link.act(new Action.Fluid(worldPosition.asLong(), 0, tank.amount() - shownWater));

    showing = true;
    try {
      // try/finally clears the guard even if show throws.
      tank.show(Fluids.WATER, pump.water());
    } finally {
      showing = false;
    }
    shownWater = pump.water();
    lastChanged |= flow != pump.flow();
    sources = pump.sources();
    flow = pump.flow();
    // Relies on the ordinal order matching makeNode's status.ordinal().
    status = Status.values()[pump.status()];
  }

  /** Updates the lit state from the flow and saves any change. */
  @Override public void show() {
    if (!(level instanceof ServerLevel) || isRemoved()) return;
    var now = getBlockState();
    var lit = flow > 0;
    // Takes and clears the pending change flag, so each flow change is saved once.
    var changed = lastChanged;
    lastChanged = false;
    if (now.hasProperty(AbstractFurnaceBlock.LIT) && now.getValue(AbstractFurnaceBlock.LIT) != lit) {
      level.setBlock(worldPosition, now.setValue(AbstractFurnaceBlock.LIT, lit), 3);
      changed = true;
    }
    if (changed) setChanged();
  }

  /**
   * Drops the baseline so that a later rebind sends no stale delta.
   */
  @Override public void unbound() { shownWater = -1; }

  @Override
  public void onLoad() {
    super.onLoad();
    link.load();
  }

  @Override
  public void onChunkUnloaded() {
    super.onChunkUnloaded();
    link.chunkUnloaded();
  }

  @Override
  public void clearRemoved() {
    super.clearRemoved();
    link.cleared();
  }

  @Override
  public void setRemoved() {
    super.setRemoved();
    link.removed();
  }

  @Override
  public void setChanged() {
    super.setChanged();
    // No sync while the link is pulling from the node or the tank is being shown, which keeps node
    // values from echoing back.
    if (link.bound() && !link.pulling() && !showing) sync();
  }

  @Override
  public DeviceInfo info() {
    var fallback =
        Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
    var name = level instanceof ServerLevel server
        ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
    return new DeviceInfo(deviceId, "water_pump", name);
  }

  @Override
  public String rename(String label) {
    if (!(level instanceof ServerLevel server))
      throw new DeviceException("the pump is not in a world");
    var named = NetworkNames.set(server, worldPosition, label);
    // When set returns null, the current label from info is returned instead.
    return named == null ? info().label() : named;
  }

  @Override public List<OpSpec> ops() {
    return List.of(OpSpec.of("status",
        "{status, sources, water_mb, flow_mb_per_s}: what it pumps and why."));
  }

  @Override
  public Object call(String op, List<Object> args) {
    return switch (op) {
      case "status" -> {
        var out = new LinkedHashMap<String, Object>();
        out.put("status", status.name().toLowerCase());
        out.put("sources", sources);
        out.put("water_mb", tank.amount());
        out.put("flow_mb_per_s", flow);
        yield out;
      }
      case "rename" ->
          rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
      default ->
          throw new DeviceException("the water pump has no operation '" + op + "'");
    };
  }

  @Override public Component getDisplayName() { return Component.translatable(getBlockState().getBlock().getDescriptionId()); }
  @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
    return new SteamMenu(SteamContent.PUMP_MENU.get(), id, data, ContainerLevelAccess.create(
        inv.player.level(), worldPosition));
  }

  @Override
  protected void saveAdditional(ValueOutput output) {
    super.saveAdditional(output);
    // Syncs first so that the saved tank holds the node's water.
    if (link.bound()) sync();
    tank.save(output, "water");
    output.putInt("intake_remainder", intakeRemainder);
    DeviceIds.save(output, deviceId);
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    super.loadAdditional(input);
    tank.load(input, "water");
    // Clamped to the same 0..124 range as intakeBudget; 0 when absent.
    intakeRemainder = Math.clamp(input.getIntOr("intake_remainder", 0), 0, 124);
    deviceId = DeviceIds.load(input, deviceId);
    link.reloaded();
  }
}
