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
 * A console that shows the terminal of one reachable target at a time.
 *
 * Selection is an index into {@link #reachable()}, wrapped to the list's
 * size whenever the console is opened.
 */
public final class ConsoleBlockEntity extends BlockEntity implements MachinePowerInfo {
    /** What the screen costs while something is on it. */
    public static final long SCREEN_MILLIWATTS = 3_000;

    /**
     * Power state here is saved and loaded along with the selection.
     */
    private final MachinePower power = new MachinePower(12_000L, 250);

    private int selected;
    private boolean starved;

    public ConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(RackContent.CONSOLE_ENTITY.get(), pos, state);
    }

    public void serverTick(ServerLevel level) {
        // The screen draws power only while somebody is looking at it.
        boolean viewed = viewers(level) > 0;
        // The console is starved only if someone is viewing and the power run fails. With no
        // viewers it never counts as starved, even on an empty supply.
        starved = !power.run(viewed ? SCREEN_MILLIWATTS : 0L) && viewed;
    }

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

    public boolean hasPower() {
        // The console is powered by either live supply or stored energy, as long as the last tick
        // did not starve.
        return !starved && (power.supplied() || power.storedMillijoules() > 0);
    }

    // --- wiring: power enters at the back --------------------------------------

    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // Power can be taken only from the side opposite the front. A null side gets nothing.
        return side != null && side == getBlockState().getValue(ConsoleBlock.FACING).getOpposite()
                ? power
                : null;
    }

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

    // --- the list of what is on the line -----------------------------------

    /**
     * Every target the console can show you: the chassis in every rack
     * beside the console or on a data network reached from any side but its
     * front, then any other console targets found the same way.
     */
    public List<ConsoleTarget> reachable() {
        List<ConsoleTarget> out = new ArrayList<>();
        if (!(level instanceof ServerLevel server)) {
            return out;
        }
        // Each rack and target is listed once, however it was found.
        List<ServerRackBlockEntity> racks = new ArrayList<>();
        List<ConsoleTarget> routers = new ArrayList<>();
        List<Grid> networks = new ArrayList<>();
        Direction front = getBlockState().getValue(ConsoleBlock.FACING);
        // The front is skipped, so nothing placed in front of the screen is ever listed.
        for (Direction side : Direction.values()) {
            if (side == front) {
                continue;
            }
            BlockPos at = worldPosition.relative(side);
            // Unloaded positions are skipped rather than loaded.
            if (!server.isLoaded(at)) {
                continue;
            }
            addRack(server, at, racks);
            addRouter(server, at, routers);
            Grid network = DataNetwork.at(server, at);
            // A network reached from two sides is walked only once.
            if (network != null && !networks.contains(network)) {
                networks.add(network);
            }
        }
        for (Grid network : networks) {
            for (DataNetwork.Plug plug : DataNetwork.plugs(server, network)) {
                if (!server.isLoaded(plug.pos())) {
                    continue;
                }
                addRack(server, plug.pos(), racks);
                addRouter(server, plug.pos(), routers);
            }
        }
        // Chassis are listed by rack in discovery order and then by bay 0..3, with other console
        // targets after them. The selection index depends on this order, so reordering it shifts
        // what a saved selection points at.
        for (ServerRackBlockEntity rack : racks) {
            for (int bay = 0; bay < 4; bay++) {
                RackChassis c = rack.chassis(bay);
                if (c != null) {
                    out.add(c);
                }
            }
        }
        out.addAll(routers);
        return out;
    }

    /** Appends the console target at {@code at}, once. */
    private static void addRouter(ServerLevel level, BlockPos at, List<ConsoleTarget> routers) {
        if (level.getBlockEntity(at) instanceof ConsoleTarget router && !routers.contains(router)) {
            routers.add(router);
        }
    }

    /** Appends the rack at {@code at}, once, whichever half of it {@code at} names. */
    private static void addRack(ServerLevel level, BlockPos at, List<ServerRackBlockEntity> racks) {
        BlockState state = level.getBlockState(at);
        if (!(state.getBlock() instanceof ServerRackBlock)) {
            return;
        }
        // Both halves of a rack resolve to the lower position, which is the one holding the block
        // entity, so a rack touched through either half is listed once.
        BlockPos base = state.getValue(ServerRackBlock.HALF) == DoubleBlockHalf.UPPER
                ? at.below()
                : at;
        if (level.getBlockEntity(base) instanceof ServerRackBlockEntity rack
                && !racks.contains(rack)) {
            racks.add(rack);
        }
    }

    // --- shell use ---------------------------------------------------------

    /** Opens the terminal of the selected target, or tells the player why it can't. */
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
        // floorMod wraps negative values as well. Paging back from index 0 in a list of 3 gives 2,
        // and a saved index survives the list shrinking.
        selected = Math.floorMod(selected, all.size());
        setChanged(); // remember the pick across restarts
        ConsoleTarget chassis = all.get(selected);
        View view = new View(chassis);
        final String source = Component.translatable(
                        "gui.melnevex_tech.console.source",
                        selected + 1,
                        all.size(),
                        chassis.name())
                .getString();
        // The player is cleared from the target's viewer record before the menu opens.
        chassis.viewers().forget(player.getUUID());
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new com.melnevex.tech.computer.TerminalMenu(
                        RackContent.CONSOLE_MENU.get(), id, inv, view, source),
                Component.translatable("block.melnevex_tech.console")),
                buf -> TerminalMenu.writeOpening(buf, worldPosition, view, source));
    }

    private void step(ServerPlayer player, int by) {
        selected += by;
        setChanged();
        // The reopen is deferred to the server's task queue, so the current menu's button handling
        // finishes before a new menu replaces it.
        player.level().getServer().execute(() -> open(player));
    }

    /**
     * The console viewed through one chassis. Paging from one chassis to the
     * next reopens the menu with a new one of these.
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
            // The console has no drive bays of its own.
            return new SimpleContainer(0);
        }

        @Override
        public ComputerHost target() {
            return chassis;
        }

        @Override
        public boolean stillValid(Player player) {
            // The menu closes if the console is gone, replaced, more than 8 blocks away (64 is 8
            // squared), unpowered, or no longer able to reach this target. The reachability check
            // runs the full neighbour scan on every call.
            return !ConsoleBlockEntity.this.isRemoved()
                    && level != null
                    && level.getBlockEntity(worldPosition) == ConsoleBlockEntity.this
                    && player.distanceToSqr(
                                    worldPosition.getX() + 0.5,
                                    worldPosition.getY() + 0.5,
                                    worldPosition.getZ() + 0.5)
                            <= 64.0
                    && ConsoleBlockEntity.this.hasPower()
                    // a chassis that left the network is no longer what the screen shows
                    && reachable().contains(chassis);
        }

        @Override
        public boolean button(Player player, int id) {
            if (!(player instanceof ServerPlayer sp)) {
                return false;
            }
            // 1 pages back, 2 pages forward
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
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("Selected", selected);
        power.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        selected = in.getIntOr("Selected", 0);
        power.load(in);
    }
}
