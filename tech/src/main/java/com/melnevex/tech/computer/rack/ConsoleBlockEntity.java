package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.ComputerHost;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The console tower: a screen and keyboard for the machines it can reach. It does
 * not own a machine; it lists the rack chassis and router peers reachable next to it
 * or over the data network and drives whichever one the player selects, so the
 * terminal opened here is a {@link ComputerHost} view of that target.
 *
 * <p>The console is itself an electrical load with its own store. Without power
 * {@link #hasPower()} is false, the console cannot be opened and an open menu shuts.
 * The driven target is not affected. A console with no reachable target cannot be
 * operated either; the player is told why rather than getting an empty terminal.
 */
public final class ConsoleBlockEntity extends BlockEntity implements MachinePowerInfo {

  /** What the console draws while at least one player has its screen open. */
  public static final long SCREEN_MILLIWATTS = 3_000L;

  /** The console's own power store and terminal. */
  private final MachinePower power = new MachinePower(12_000L, 250);

  /** Index into {@link #reachable()}, wrapped when the screen opens. */
  private int selected;

  /** Whether the console was being viewed but its draw went unmet on the last tick. */
  private boolean starved;

  public ConsoleBlockEntity(BlockPos pos, BlockState blockState) {
    super(RackContent.CONSOLE_ENTITY.get(), pos, blockState);
  }

  /**
   * One tick of the console's own drive. It pays for the screen only while someone
   * is looking at it; an unwatched console draws nothing and is never starved.
   */
  public void serverTick(ServerLevel level) {
    boolean viewed = viewers(level) > 0;
    // Both conditions matter: an unwatched console passes 0 mW and is never starved whatever run
    // returns, while a watched one is starved exactly when its 3,000 mW draw goes unmet.
    starved = !power.run(viewed ? SCREEN_MILLIWATTS : 0L) && viewed;
  }

  /** How many players have this console's own menu open — not merely how many sit
   *  nearby, because a second operator at another console has their own. */
  private int viewers(ServerLevel level) {
    int n = 0;
    for (ServerPlayer p : level.players()) {
      if (p.containerMenu instanceof TerminalMenu menu
          && menu.host() instanceof View view
          && view.console() == this) {
        n++;
      }
    }
    return n;
  }

  /** The console can be operated: not starved, and either supplied or holding
   *  stored energy. */
  public boolean hasPower() {
    // Starved is checked first, so a console whose screen draw failed reads as unpowered even if
    // supply or some stored energy remains.
    return !starved && (power.supplied() || power.storedMillijoules() > 0L);
  }

  /**
   * The power terminal, offered on exactly one face: the one opposite the
   * console's facing. A null side gets nothing.
   */
  @Nullable
  public MachinePower powerTerminal(@Nullable Direction side) {
    // Only the back face connects; the front and the four other faces, like a null side, get no
    // terminal.
    return side == null || side != getBlockState().getValue(ConsoleBlock.FACING).getOpposite()
        ? null
        : power;
  }

  // ---- MachinePowerInfo -------------------------------------------------------

  @Override
  public int supplyMillivolts() {
    return power.supplyMillivolts();
  }

  @Override
  public int currentMilliamps() {
    return power.currentMilliamps();
  }

  @Override
  public long powerMilliwatts() {
    return power.powerMilliwatts();
  }

  @Override
  public long storedMillijoules() {
    return power.storedMillijoules();
  }

  @Override
  public long capacityMillijoules() {
    return power.capacityMillijoules();
  }

  @Override
  public String powerStatus() {
    return power.powerStatus();
  }

  /**
   * The targets the operator can drive from here, in a stable order. Discovery
   * looks at every face except the front, then at every plug on the data networks
   * found there. Empty on the client.
   */
  public List<ConsoleTarget> reachable() {
    List<ConsoleTarget> out = new ArrayList<>();
    // On the client there is no server level to search, so the result stays empty.
    if (!(level instanceof ServerLevel server)) return out;

    // Rack chassis first, then router peers — each only once, however many
    // networks touch it.
    List<ServerRackBlockEntity> racks = new ArrayList<>();
    List<ConsoleTarget> routers = new ArrayList<>();
    List<Grid> networks = new ArrayList<>();
    Direction front = getBlockState().getValue(ConsoleBlock.FACING);
    for (Direction side : Direction.values()) {
      // The front is skipped, so a rack, router or cable touching the screen face is never
      // discovered.
      if (side == front) continue;
      BlockPos at = worldPosition.relative(side);
      // An unloaded neighbour is passed over rather than loaded, so a target behind an unloaded
      // chunk simply drops out of the list.
      if (!server.isLoaded(at)) continue; // never force-load to find a network
      addRack(server, at, racks);
      addRouter(server, at, routers);
      Grid network = DataNetwork.at(server, at);
      // Two faces can touch the same network; keeping it once stops its plugs from being walked
      // twice.
      if (network != null && !networks.contains(network)) {
        networks.add(network);
      }
    }
    // Plugs, not all cables.
    for (Grid network : networks) {
      for (DataNetwork.Plug plug : DataNetwork.plugs(server, network)) {
        // Plugs in unloaded chunks are skipped for the same reason as unloaded neighbours.
        if (!server.isLoaded(plug.pos())) continue;
        addRack(server, plug.pos(), racks);
        addRouter(server, plug.pos(), routers);
      }
    }
    for (ServerRackBlockEntity rack : racks) {
      // Bays 0 to 3 are read in order and empty bays are skipped, so a rack with chassis in bays 0
      // and 2 contributes two entries.
      for (int bay = 0; bay < 4; bay++) {
        RackChassis c = rack.chassis(bay);
        if (c != null) {
          out.add(c);
        }
      }
    }
    // Routers come after every rack chassis, which is the order the selection index walks.
    out.addAll(routers);
    return out;
  }

  private static void addRouter(ServerLevel level, BlockPos at, List<ConsoleTarget> routers) {
    // The contains check keeps a router reached both directly and through a plug from appearing
    // twice.
    if (level.getBlockEntity(at) instanceof ConsoleTarget router && !routers.contains(router)) {
      routers.add(router);
    }
  }

  private static void addRack(ServerLevel level, BlockPos at, List<ServerRackBlockEntity> racks) {
    BlockState state = level.getBlockState(at);
    if (!(state.getBlock() instanceof ServerRackBlock)) return;
    // Each rack is two cells; only the lower owns the entity.
    BlockPos base = state.getValue(ServerRackBlock.HALF) == DoubleBlockHalf.UPPER ? at.below() : at;
    if (level.getBlockEntity(base) instanceof ServerRackBlockEntity rack
        && !racks.contains(rack)) {
      racks.add(rack);
    }
  }

  /** Opens this console's screen on the currently selected target. A console
   *  without power or without any reachable target reports that instead. */
  public void open(ServerPlayer player) {
    if (!hasPower()) {
      player.sendOverlayMessage(Component.translatable("message.melnevex_tech.console.no_power"));
      return;
    }
    List<ConsoleTarget> all = reachable();
    if (all.isEmpty()) {
      player.sendOverlayMessage(Component.translatable("message.melnevex_tech.console.none"));
      return;
    }
    // floorMod wraps both directions: with 3 targets, a selection of -1 becomes 2 and a selection
    // of 3 becomes 0.
    selected = Math.floorMod(selected, all.size());
    // The wrapped index is saved, so the selection is remembered across reloads.
    setChanged();
    ConsoleTarget chassis = all.get(selected);
    // The view pins this one target; stepping later builds a new view rather than changing this
    // one.
    View view = new View(chassis);
    // Built once per opening.
    String source = Component.translatable(
            "gui.melnevex_tech.console.source",
            selected + 1,
            all.size(),
            chassis.name())
        .getString();
    // Registers the player as a viewer of the driven target.
    chassis.viewers().opened(player.getUUID());
    player.openMenu(
        new SimpleMenuProvider(
            (id, inventory, p) -> new TerminalMenu(
                RackContent.CONSOLE_MENU.get(), id, inventory, view, source),
            Component.translatable("block.melnevex_tech.console")),
        (RegistryFriendlyByteBuf buf) ->
            TerminalMenu.writeOpening(buf, worldPosition, view, source));
  }

  /** Steps the selection and reopens on the new target. The reopen is deferred
   *  onto the server's task queue rather than run inside the button handling. */
  private void step(ServerPlayer player, int by) {
    selected += by;
    setChanged();
    // Running open later keeps the current menu from being replaced while its button is still
    // being handled; open rewraps the index, so stepping past either end cycles.
    player.level().getServer().execute(() -> open(player));
  }

  /**
   * The {@link ComputerHost} an opened menu actually holds: it forwards to one
   * target and carries no selection of its own (that is the console's), and it
   * reaches the console through the back-reference for {@link #stillValid}, which
   * shuts the menu once the player walks away, the block goes, the console loses
   * power or the target is no longer reachable.
   */
  final class View implements ComputerHost {
    private final ConsoleTarget chassis;

    View(ConsoleTarget chassis) {
      this.chassis = chassis;
    }

    ConsoleBlockEntity console() {
      return ConsoleBlockEntity.this;
    }

    @Override
    public Kernel kernel() {
      return chassis.kernel();
    }

    @Override
    public boolean isOnline() {
      return chassis.isOnline();
    }

    @Override
    public ContainerData screenData() {
      return chassis.screenData();
    }

    @Override
    public void toggleMasterPower() {
      chassis.toggleMasterPower();
    }

    @Override
    public void input(Player player, byte[] event) {
      chassis.input(player, event);
    }

    @Override
    public Container driveBays() {
      // A console view has no drive bays of its own.
      return new SimpleContainer(0);
    }

    @Override
    public ComputerHost target() {
      return chassis;
    }

    @Override
    public boolean stillValid(Player player) {
      // The target can vanish while this console stands, and the stale menu must
      // then shut.
      return !ConsoleBlockEntity.this.isRemoved()
          && ConsoleBlockEntity.this.level != null
          && ConsoleBlockEntity.this.level.getBlockEntity(
                  ConsoleBlockEntity.this.worldPosition) == ConsoleBlockEntity.this
          && player.distanceToSqr(
                  worldPosition.getX() + 0.5,
                  worldPosition.getY() + 0.5,
                  worldPosition.getZ() + 0.5)
              <= 64.0
          // A console without power shuts its menu.
          && ConsoleBlockEntity.this.hasPower()
          && ConsoleBlockEntity.this.reachable().contains(chassis);
    }

    @Override
    public boolean button(Player player, int id) {
      // Selection only changes on the server; a client-side call reports unhandled.
      if (!(player instanceof ServerPlayer sp)) return false;
      // 1 = previous target, 2 = next target.
      if (id == 1) {
        step(sp, -1);
      } else if (id == 2) {
        step(sp, 1);
      } else {
        return false;
      }
      return true;
    }
  }

  @Override
  protected void saveAdditional(ValueOutput output) {
    super.saveAdditional(output);
    output.putInt("Selected", selected);
    power.save(output);
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    super.loadAdditional(input);
    // A save without the key starts at 0; any stored value, even out of range, is wrapped on the
    // next open.
    selected = input.getIntOr("Selected", 0);
    power.load(input);
  }
}
