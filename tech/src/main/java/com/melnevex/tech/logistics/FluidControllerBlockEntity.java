/*
 * Runs a powered block that moves fluids between the fluid handlers reachable over the pipe grids
 * touching its six faces. It moves fluid on direct `move` calls through the Device interface, and
 * along up to two standing routes each cycle. Every game tick pays the standby draw. Every 20
 * ticks, or whenever the set of adjacent grid ids changes, it rescans the endpoints. Every tenth
 * tick it refills the shared per-second budget, runs the routes, and sets the status that the menu
 * data and the block's LIT light reflect. Direct moves and routes both go through `transfer`,
 * which draws on the same budget and energy buffer. Routes, the route id counter, the power state
 * and the device id are persisted; endpoints, budget, status and the gauge are rebuilt at run
 * time.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.steam.FluidPipes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * The Fluid Controller: moves fluids between the blocks on the pipe grids
 * next to it, on command or along standing routes.
 *
 * <p>A standby draw and a cost per moved millibucket come out of its power
 * buffer; an unpowered controller moves nothing.
 */
public final class FluidControllerBlockEntity extends BlockEntity implements MenuProvider, Device, PipeController {

    /** The endpoint reference for the Fluid Tanks on the pipes. */
    public static final String STORAGE = "storage";

    /** Throughput per second. */
    public static final int MB_PER_SECOND = 2000;
    /**
     * The cap is checked only when a route is added through the `add_route` or `route` operation.
     */
    public static final int MAX_ROUTES = 2;
    /** Cap on a single direct move command. */
    public static final int MAX_MOVE = MB_PER_SECOND * 8;

    /** Standby draw. */
    public static final long IDLE_MILLIWATTS = 500L;
    /** Energy per moved millibucket. */
    public static final long MILLIJOULES_PER_MB = 5L;

    /**
     * Route cycles fire on game ticks divisible by 10, so two cycles share each second of 20
     * ticks, and each cycle refills half of `MB_PER_SECOND`.
     */
    private static final int CYCLE_TICKS = 10;

    /**
     * The energy buffer that pays both the idle draw and the per-millibucket cost; it is exposed
     * to cables only through `powerTerminal`, on the back face.
     */
    private final MachinePower power = new MachinePower(40_000L, 1_000);

    /**
     * Standing routes in insertion order; `routeCursor` picks which one runs first each cycle.
     */
    private final List<ItemRoute> routes = new ArrayList<>();
    /** Connected endpoints — same type as the item controller's. */
    private java.util.List<ItemControllerBlockEntity.Endpoint> endpoints = List.of();
    /**
     * Ids of the pipe grids seen at the last endpoint scan, compared against the current
     * neighbours by `gridsChanged` to trigger an early rescan.
     */
    private Set<Long> seenGrids = Set.of();
    /**
     * Route ids come from this counter and are not reused after removal, since it only grows and
     * is saved alongside the routes.
     */
    private int nextRouteId = 1;
    /** Millibuckets still allowed to move this second. */
    private int budget;
    /**
     * Index of the route that gets first claim on the budget this cycle; it advances by one per
     * cycle so a drained budget does not always starve the same route.
     */
    private int routeCursor;
    /** Decaying average of millibuckets moved — the menu gauge. */
    private long movedRecently;

    /**
     * Stays NO_PIPES until the first route cycle computes a real status.
     */
    private ItemControllerBlockEntity.Status status = ItemControllerBlockEntity.Status.NO_PIPES;

    /**
     * A new id is generated per instance and then replaced by the saved one in `loadAdditional`.
     */
    private String deviceId = DeviceIds.fresh();

    /**
     * Each call appends one menu value in order: status ordinal, power in tenths of a watt, stored
     * and capacity energy in joules, the supplied flag, endpoint count, route count and the moved
     * gauge.
     */
    public final MachineData data = new MachineData()
        .add(() -> status.ordinal())
        .clamped(() -> power.powerMilliwatts() / 100)
        .clamped(() -> power.storedMillijoules() / 1000)
        .clamped(() -> power.capacityMillijoules() / 1000)
        .flag(power::supplied)
        .add(() -> endpoints.size())
        .add(routes::size)
        .clamped(() -> movedRecently);

    public FluidControllerBlockEntity(BlockPos pos, BlockState state) {
        super(LogisticsContent.FLUID_CONTROLLER_ENTITY.get(), pos, state);
    }

    public MachinePower power() {
        return power;
    }

    @Override
    public List<ItemControllerBlockEntity.Endpoint> endpoints() {
        return endpoints;
    }

    public List<ItemRoute> routes() {
        // Returns a copy so callers cannot add or remove routes behind the route-count limit and
        // `setChanged`.
        return List.copyOf(routes);
    }

    public ItemControllerBlockEntity.Status status() {
        return status;
    }

    /** The controller's routes, in the shape the editing screen lists them. */
    @Override
    public List<ItemControllerMenu.ShownRoute> shownRoutes() {
        // The route id is dropped; only source, target, filter and rate reach the screen.
        return routes.stream().map(r -> new ItemControllerMenu.ShownRoute(
                r.from(), r.to(), r.filter(), r.perSecond())).toList();
    }

    /** The screen-facing name for an endpoint id: the player's label. */
    @Override
    public String label(String endpointId) {
        // The storage pseudo-endpoint labels itself; a real endpoint gets its network name, and an
        // unknown id or a non-server level yields an empty string.
        if (STORAGE.equals(endpointId)) {
            return STORAGE;
        }
        if (level instanceof ServerLevel server) {
            for (ItemControllerBlockEntity.Endpoint e : endpoints) {
                if (e.id().equals(endpointId)) {
                    return NetworkNames.getOr(server, e.pos(), "");
                }
            }
        }
        return "";
    }

    // ----- ticking --------------------------------------------------

    public void serverTick(ServerLevel level, BlockState state) {
        // The idle draw is charged every tick, not just on route cycles; its result decides below
        // whether this cycle may move anything.
        boolean paid = power.run(IDLE_MILLIWATTS);

        long now = level.getGameTime();
        // The endpoint scan walks the pipe grids the plugs touch — only on
        // grid changes or a long interval, never per tick.
        if (now % 20 == 0 || gridsChanged(level)) {
            refreshEndpoints(level);
        }

        // On the nine ticks between cycles only the draw and the rescan happen.
        if (now % CYCLE_TICKS != 0) {
            return;
        }

        // The moving average decays a sixth per cycle and credits what
        // moved.
        movedRecently = movedRecently * 5 / 6;
        // The budget gains 1000 per cycle and is capped at 2000, so an idle second can bank at
        // most one second of throughput; from 1500 it goes to 2000, and from 0 to 1000.
        budget = Math.min(MB_PER_SECOND, budget + MB_PER_SECOND / 2);
        // Without the idle draw paid, no route runs and the status below reports NO_POWER.
        int moved = paid ? runRoutes(level) : 0;

        // The checks run in priority order: power first, then having endpoints, then whether
        // anything moved this cycle.
        status = !paid ? ItemControllerBlockEntity.Status.NO_POWER
            : endpoints.isEmpty() ? ItemControllerBlockEntity.Status.NO_PIPES
            : moved > 0 ? ItemControllerBlockEntity.Status.MOVING
            : ItemControllerBlockEntity.Status.READY;

        // The furnace LIT property serves as the activity light, on only while fluid actually
        // moved this cycle.
        boolean lit = status == ItemControllerBlockEntity.Status.MOVING;
        // The block state is written only on change, to avoid a state update every cycle; flag 3
        // notifies neighbours and sends the change to clients.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
        }
    }

    /** Runs the standing routes inside this cycle's budget. */
    private int runRoutes(ServerLevel level) {
        int moved = 0;
        // Each route gets at most one attempt per cycle, and the loop stops as soon as the budget
        // is spent.
        for (int i = 0; i < routes.size() && budget > 0; i++) {
            ItemRoute route = routes.get((routeCursor + i) % routes.size());
            // A route's share is half its per-second rate, because a cycle is half a second, with
            // at least 1 mB. Example: 3 mB/s gives 3*10/20 = 1, and 1 mB/s gives 0, raised to 1;
            // the result is then capped by the remaining budget.
            int want = Math.min(budget, Math.max(1, route.perSecond() * CYCLE_TICKS / 20));
            // A missing tank or a vanished endpoint only skips this route, so the other routes
            // still run.
            try {
                moved += transfer(level, route.from(), route.to(), route.filter(), want);
            } catch (DeviceException noTanks) {
                // No tank on the pipes yet, or the endpoint is gone.
            }
        }
        if (!routes.isEmpty()) {
            // The cursor is taken modulo the current route count, so removing routes keeps it in
            // range.
            routeCursor = (routeCursor + 1) % routes.size();
        }
        return moved;
    }

    /**
     * Moves up to {@code amount} millibuckets: the budget left this
     * second, the energy in the buffer, and what the two fluid handlers
     * accept are the limits. Returns the millibuckets moved.
     */
    private int transfer(ServerLevel level, String from, String to, String filter, int amount) {
        // Resolving the source first lets a bad reference throw DeviceException before any budget
        // or energy is considered.
        ResourceHandler<FluidResource> source = handler(level, from, null, filter);
        // Example: asking for 1000 mB with 600 left in the budget and 2000 mJ stored gives
        // min(1000, 600, 2000/5 = 400) = 400 mB.
        int allowed = (int) Math.min(Math.min(amount, budget), power.storedMillijoules() / MILLIJOULES_PER_MB);
        if (allowed <= 0) {
            return 0;
        }

        // Only one fluid moves per call: the first non-empty slot that matches the filter.
        FluidResource fluid = firstFluid(source, filter);
        if (fluid.isEmpty()) {
            return 0; // nothing matching the filter to move
        }
        // The target is resolved with the chosen fluid so that, for storage, a tank already
        // holding that fluid is preferred.
        ResourceHandler<FluidResource> target = handler(level, to, fluid, "");

        int moved;
        // The move is simulated inside a root transaction; leaving the block without `commit`
        // rolls the move back.
        try (Transaction tx = Transaction.openRoot()) {
            moved = ResourceHandlerUtil.move(source, target, r -> r.equals(fluid), allowed, tx);
            // The transfer is committed only if the buffer can pay for exactly what moved.
            if (moved > 0 && power.spend((long) moved * MILLIJOULES_PER_MB)) {
                tx.commit();
            } else {
                moved = 0; // the tank rejected it all, or the buffer ran dry
            }
        }
        // Direct `move` calls also draw on this budget, so commands and routes share one
        // per-second limit.
        budget -= moved;
        movedRecently += moved;
        return moved;
    }

    private static FluidResource firstFluid(ResourceHandler<FluidResource> h, String filter) {
        // Slots are scanned in index order, and slots with an empty resource or a zero amount are
        // skipped.
        for (int i = 0; i < h.size(); i++) {
            FluidResource r = h.getResource(i);
            if (!r.isEmpty() && h.getAmountAsLong(i) > 0 && matches(filter, r)) {
                return r;
            }
        }
        return FluidResource.EMPTY;
    }

    /** An empty filter takes anything; a leading {@code #} names a fluid tag. */
    public static boolean matches(String filter, FluidResource resource) {
        // An empty resource never matches, even under an empty filter; the storage source
        // selection relies on this to skip empty tank groups.
        if (resource.isEmpty()) {
            return false;
        }
        if (filter == null || filter.isBlank()) {
            return true;
        }
        // Example: `#minecraft:water` tests membership of the water fluid tag, while
        // `minecraft:water` compares the registry id; a filter that cannot be parsed matches
        // nothing.
        if (filter.startsWith("#")) {
            Identifier tag = Identifier.tryParse(filter.substring(1));
            return tag != null && resource.getFluid().is(TagKey.create(Registries.FLUID, tag));
        }
        Identifier id = Identifier.tryParse(filter);
        return id != null && BuiltInRegistries.FLUID.getKey(resource.getFluid()).equals(id);
    }

    // ----- endpoint discovery ------------------------------------

    /** The fluid-pipe grids this controller's faces sit on. */
    private List<Grid> pipeGrids(ServerLevel level) {
        // At most six grids result, one per face, with a grid reached from several faces listed
        // once.
        List<Grid> grids = new ArrayList<>();
        GridManager manager = GridManager.of(level);
        for (Direction d : Direction.values()) {
            Grid grid = manager.get(FluidPipes.FLUID_PIPES, worldPosition.relative(d));
            if (grid != null && !grids.contains(grid)) {
                grids.add(grid);
            }
        }
        return grids;
    }

    private boolean gridsChanged(ServerLevel level) {
        // The ids are compared as sets, so neighbour order does not matter, only which grids are
        // present.
        Set<Long> ids = new HashSet<>();
        for (Grid g : pipeGrids(level)) {
            ids.add(g.id());
        }
        return !ids.equals(seenGrids);
    }

    /**
     * Endpoints: the fluid handlers at the ends of the pipe networks this
     * controller's faces sit on.
     */
    private void refreshEndpoints(ServerLevel level) {
        List<ItemControllerBlockEntity.Endpoint> found = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        Set<Long> blocks = new HashSet<>();
        for (Grid grid : pipeGrids(level)) {
            ids.add(grid.id());
            for (FluidPipes.Plug plug : FluidPipes.plugs(level, grid)) {
                BlockPos at = plug.pos();
                // The controller's own position and plugs in unloaded chunks are skipped, to avoid
                // listing itself and loading chunks.
                if (at.equals(worldPosition) || !level.isLoaded(at)) {
                    continue;
                }
                // The position is recorded before the capability test, so only the first plug
                // reaching a block is tested, and a block yields at most one endpoint.
                if (blocks.add(at.asLong())
                    && level.getCapability(Capabilities.Fluid.BLOCK, at, plug.face()) != null) {
                    BlockState there = level.getBlockState(at);
                    // Fluid Tank blocks are flagged so they can also be reached as the shared
                    // `storage` reference.
                    boolean tank = there.getBlock() instanceof FluidTankBlock;
                    String block = BuiltInRegistries.BLOCK.getKey(there.getBlock()).toString();
                    found.add(new ItemControllerBlockEntity.Endpoint(
                        ItemControllerBlockEntity.endpointId(at), at.immutable(), plug.face(), block, tank));
                }
            }
        }
        // The list and the grid id set are replaced together, so the next `gridsChanged` compares
        // against exactly what was scanned.
        endpoints = List.copyOf(found);
        seenGrids = ids;
    }

    /** The Fluid Tank groups on those pipes, each listed once. */
    private List<TankGroup> tankGroups(ServerLevel level) {
        // Several tank endpoints can belong to one group; group ids de-duplicate them.
        List<TankGroup> groups = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (ItemControllerBlockEntity.Endpoint e : endpoints) {
            if (!e.tank()) {
                continue;
            }
            TankGroup g = TankGroup.fluidAt(level, e.pos());
            if (g != null && seen.add(g.id())) {
                groups.add(g);
            }
        }
        return groups;
    }

    /**
     * The fluid handler for an endpoint reference. {@code "storage"} is
     * the Fluid Tanks on the controller's pipes: pulled from (no
     * {@code want}) it presents the tank holding {@code filter} — else the
     * first — and filled (with {@code want}) the tank already holding that
     * fluid, else the first empty one, else the first.
     */
    private ResourceHandler<FluidResource> handler(ServerLevel level, String ref,
                                                   @Nullable FluidResource want, String filter) {
        // `storage` can throw when no tanks are attached, which routes treat as a skipped cycle.
        if (STORAGE.equals(ref)) {
            List<TankGroup> groups = tankGroups(level);
            if (groups.isEmpty()) {
                throw new DeviceException("no Fluid Tanks are on this controller's pipes");
            }
            TankGroup pick = null;
            if (want == null) {
                // Because `matches` rejects empty fluids, an empty filter picks the first
                // non-empty group rather than an empty one.
                for (TankGroup g : groups) {
                    if (matches(filter, g.fluid(level))) {
                        pick = g;
                        break;
                    }
                }
            } else {
                // When filling, the order is: a group holding the same fluid, then an empty group,
                // then the first group.
                for (TankGroup g : groups) {
                    if (g.fluid(level).equals(want)) {
                        pick = g;
                        break;
                    }
                }
                if (pick == null) {
                    for (TankGroup g : groups) {
                        if (g.fluid(level).isEmpty()) {
                            pick = g;
                            break;
                        }
                    }
                }
            }
            // If no group satisfied the preference, the first group is used anyway.
            return (pick != null ? pick : groups.getFirst()).fluids(level);
        }
        ItemControllerBlockEntity.Endpoint e = find(ref);
        // The capability is fetched on every call, so a block replaced since the last scan is
        // detected here.
        ResourceHandler<FluidResource> h = level.getCapability(Capabilities.Fluid.BLOCK, e.pos(), e.face());
        if (h == null) {
            throw new DeviceException("endpoint " + ref + " no longer holds fluids");
        }
        return h;
    }

    /**
     * Exact endpoint ids are tried before network names, so an id wins over a name that happens to
     * look the same.
     */
    private ItemControllerBlockEntity.Endpoint find(String ref) {
        for (ItemControllerBlockEntity.Endpoint e : endpoints) {
            if (e.id().equals(ref)) {
                return e;
            }
        }
        if (level instanceof ServerLevel server) {
            for (ItemControllerBlockEntity.Endpoint e : endpoints) {
                if (NetworkNames.matches(NetworkNames.get(server, e.pos()), ref)) {
                    return e;
                }
            }
        }
        throw new DeviceException(
            "nothing called '" + ref + "' on this controller's pipes (list them with endpoints)");
    }

    // ----- Device ------------------------------------------------

    @Override
    public DeviceInfo info() {
        // Without a network name, or outside a server level, the label falls back to the
        // translated block name.
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server
            ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "fluid_controller", label);
    }

    @Override
    public String rename(String name) {
        if (level instanceof ServerLevel server) {
            String set = NetworkNames.set(server, worldPosition, name);
            // When the name store returns null, the existing label is reported instead.
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the controller is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
            OpSpec.of("endpoints", "Every block the pipes reach: {id, name, block, x, y, z, tank}. "
                + "\"storage\" is the Fluid Tanks."),
            OpSpec.of("fluids", "What an endpoint holds: [{fluid, name, amount}] in mB, most first.", "endpoint"),
            OpSpec.of("move", "Moves up to amount mB of one fluid now; filter is optional (a fluid id or #tag). "
                + "Returns how many mB moved.", "from", "to", "amount", "filter"),
            OpSpec.of("add_route", "Keeps moving fluid from one endpoint to another by itself, up to per_second mB. "
                + "Returns the route id. (Also: route.)", "from", "to", "filter", "per_second"),
            OpSpec.of("routes", "The standing routes: [{id, from, to, filter, per_second}]."),
            OpSpec.of("remove_route", "Stops and deletes a route by its id. (Also: unroute.)", "id"),
            OpSpec.of("clear_routes", "Deletes every route. Returns how many were removed."),
            OpSpec.of("name", "Names an endpoint's block, so programs can use the name instead of its id. "
                + "(Also: label.)", "endpoint", "name"),
            OpSpec.of("status", "Power, rate, endpoints and routes."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        if (!(level instanceof ServerLevel server)) {
            throw new DeviceException("the controller is not in a world");
        }
        // With no endpoints known yet, for example before the first scan, they are scanned on
        // demand so a call does not fail on stale state.
        if (endpoints.isEmpty()) {
            refreshEndpoints(server);
        }
        return switch (op) {
            case "endpoints" -> endpointList(server);
            case "fluids" -> {
                String ref = ItemControllerBlockEntity.text(args, 0, "endpoint");
                if (STORAGE.equals(ref)) {
                    List<Object> all = new ArrayList<>();
                    for (TankGroup g : tankGroups(server)) {
                        all.addAll(listFluids(g.contents(server)));
                    }
                    yield all;
                }
                yield listFluids(handler(server, ref, null, ""));
            }
            case "move" -> {
                // Direct moves are capped at 16000 mB, but the real limit is still the remaining
                // budget inside `transfer`.
                int amount = Math.min(MAX_MOVE, ItemControllerBlockEntity.number(args, 2, "amount"));
                yield transfer(server,
                    ItemControllerBlockEntity.text(args, 0, "from"),
                    ItemControllerBlockEntity.text(args, 1, "to"),
                    ItemControllerBlockEntity.optionalText(args, 3), amount);
            }
            case "route", "add_route" -> {
                if (routes.size() >= MAX_ROUTES) {
                    throw new DeviceException("this controller holds " + MAX_ROUTES + " routes; remove one first");
                }
                String from = ItemControllerBlockEntity.text(args, 0, "from");
                String to = ItemControllerBlockEntity.text(args, 1, "to");
                // Named endpoints are checked to exist when the route is created; `storage` is
                // checked only when the route runs.
                if (!STORAGE.equals(from)) {
                    find(from);
                }
                if (!STORAGE.equals(to)) {
                    find(to);
                }
                // For routes the filter is argument 2 and the rate argument 3, unlike `move`. A
                // non-number rate defaults to 2000, and the value is clamped to 1..2000: 0.4
                // rounds to 0 and becomes 1.
                int rate = (args.size() > 3 && args.get(3) instanceof Double d) ? (int) Math.round(d) : MB_PER_SECOND;
                ItemRoute route = new ItemRoute(nextRouteId++, from, to,
                    ItemControllerBlockEntity.optionalText(args, 2), Math.clamp(rate, 1, MB_PER_SECOND));
                routes.add(route);
                setChanged();
                yield route.id();
            }
            case "routes" -> {
                List<Object> out = new ArrayList<>();
                for (ItemRoute r : routes) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", r.id());
                    m.put("from", r.from());
                    m.put("to", r.to());
                    m.put("filter", r.filter());
                    m.put("per_second", r.perSecond());
                    out.add(m);
                }
                yield out;
            }
            case "clear_routes" -> {
                int removed = routes.size();
                routes.clear();
                setChanged();
                yield removed;
            }
            case "remove_route", "unroute" -> {
                int id = ItemControllerBlockEntity.number(args, 0, "id");
                // Removing an unknown id returns false; the entity is still marked changed.
                boolean removed = routes.removeIf(r -> r.id() == id);
                setChanged();
                yield removed;
            }
            // With no arguments the controller is renamed with an empty string.
            case "rename" -> rename(args.isEmpty() ? "" : ItemControllerBlockEntity.text(args, 0, "name"));
            case "name", "label" -> {
                ItemControllerBlockEntity.Endpoint e = find(ItemControllerBlockEntity.text(args, 0, "endpoint"));
                // A null result from the name store is reported as an empty string.
                String set = NetworkNames.set(server, e.pos(), ItemControllerBlockEntity.optionalText(args, 1));
                yield set == null ? "" : set;
            }
            case "status" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", status);
                // Power and energy are reported in watts and joules, converted from the milli
                // units.
                m.put("watts", power.powerMilliwatts() / 1000.0);
                m.put("stored_j", power.storedMillijoules() / 1000.0);
                m.put("mb_per_second", MB_PER_SECOND);
                m.put("endpoints", endpoints.size());
                m.put("routes", routes.size());
                yield m;
            }
            default -> throw new DeviceException("the fluid controller has no operation '" + op + "'");
        };
    }

    private List<Object> endpointList(ServerLevel server) {
        List<Object> out = new ArrayList<>();
        // Records whether any tank was seen, so the `storage` entry is offered only when it can
        // resolve.
        boolean anyTank = false;
        for (ItemControllerBlockEntity.Endpoint e : endpoints) {
            anyTank |= e.tank();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", e.id());
            m.put("name", NetworkNames.getOr(server, e.pos(), ""));
            m.put("block", e.block());
            m.put("x", e.pos().getX());
            m.put("y", e.pos().getY());
            m.put("z", e.pos().getZ());
            m.put("side", e.face().getName());
            m.put("tank", e.tank());
            out.add(m);
        }
        if (anyTank) {
            Map<String, Object> storage = new LinkedHashMap<>();
            storage.put("id", STORAGE);
            storage.put("name", "Storage");
            storage.put("block", STORAGE);
            storage.put("tank", true);
            // The `storage` pseudo-entry goes first and has no position or side fields.
            out.addFirst(storage);
        }
        return out;
    }

    /** A handler's contents merged by fluid (a fluid can occupy several tanks). */
    static List<Object> listFluids(ResourceHandler<FluidResource> h) {
        // Insertion order keeps first-seen slot order, and the stable sort below keeps that order
        // for equal amounts.
        Map<FluidResource, Long> amounts = new LinkedHashMap<>();
        for (int i = 0; i < h.size(); i++) {
            FluidResource r = h.getResource(i);
            if (!r.isEmpty() && h.getAmountAsLong(i) > 0) {
                amounts.merge(r, h.getAmountAsLong(i), Long::sum);
            }
        }
        List<Map.Entry<FluidResource, Long>> sorted = new ArrayList<>(amounts.entrySet());
        sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<Object> out = new ArrayList<>();
        for (Map.Entry<FluidResource, Long> e : sorted) {
            // A plain HashMap is used here, so key order inside each entry is not fixed, unlike
            // the other listings.
            Map<String, Object> m = new HashMap<>();
            m.put("fluid", BuiltInRegistries.FLUID.getKey(e.getKey().getFluid()).toString());
            m.put("amount", e.getValue());
            m.put("name", e.getKey().getHoverName().getString());
            out.add(m);
        }
        return out;
    }

    // ----- blocks & persistence ----------------------------------

    /** The power terminal sits on the face opposite the block's facing (the back) only. */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // A null side, or any face other than the back, gets no power terminal.
        return side != null && side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite()
            ? power : null;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The item controller's menu class is reused with the fluid menu type and this entity's
        // data slots.
        return new ItemControllerMenu(
            LogisticsContent.FLUID_CONTROLLER_MENU.get(), id, inv, data, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        // Only the routes and their id counter are stored alongside power and the device id;
        // endpoints, budget, status and the gauge are rebuilt while ticking.
        out.store("routes", ItemRoute.CODEC.listOf(), List.copyOf(routes));
        out.putInt("next_route", nextRouteId);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        // The list is cleared first so that reloading onto a live entity does not duplicate
        // routes.
        routes.clear();
        in.read("routes", ItemRoute.CODEC.listOf()).ifPresent(routes::addAll);
        // The counter never drops below 1, even if the stored value is missing or invalid.
        nextRouteId = Math.max(1, in.getIntOr("next_route", 1));
        deviceId = DeviceIds.load(in, deviceId);
    }
}
