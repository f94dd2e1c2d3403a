/*
 * Finds every block with an item capability that the attached item-pipe grids touch, lists them as
 * endpoints for computer-bus calls, and moves items between them. Items move on request through
 * the "move" op or through up to two standing routes. serverTick pays the idle draw every tick and
 * rescans endpoints every 20 ticks or when the set of attached grid ids changes. Every 10 ticks it
 * refills the shared budget and runs the routes in rotation. Routes and direct moves both go
 * through transfer, so they draw on the same budget and stored energy. Routes, the next route id
 * and the device id are saved; endpoints and budget are not, and they are rebuilt after load.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.neoforged.neoforge.transfer.CombinedResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * Moves items through the item pipes it is attached to, between any {@linkplain Endpoint
 * endpoints} those pipes reach - with every group of Item Tanks among them taken together as one
 * {@code "storage"}.
 *
 * <p>The budget is refilled every {@link #CYCLE_TICKS} ticks and spent by routes and direct moves;
 * each moved item also costs power.
 */
public final class ItemControllerBlockEntity extends BlockEntity implements MenuProvider, Device,
        PipeController {

    /**
     * Reserved endpoint reference. handler resolves it to every tank group combined, and add_route
     * skips the find check for it.
     */
    public static final String STORAGE = "storage";

    /**
     * Caps both the budget and a route's rate. The budget gains half of this each 10-tick cycle,
     * so the refill averages 8 items a second and at most 8 can be banked.
     */
    public static final int ITEMS_PER_SECOND = 8;

    /** Routes a controller remembers. */
    public static final int MAX_ROUTES = 2;

    /** Items moved by one direct call at most. */
    public static final int MAX_MOVE = 64;

    /** Power drawn every tick. Moving pays on top, per item. */
    public static final long IDLE_MILLIWATTS = 500;

    /** What one item costs. */
    public static final long MILLIJOULES_PER_ITEM = 1000;

    /** Ticks between refills. */
    private static final int CYCLE_TICKS = 10;

    /**
     * Shared by the idle draw in serverTick, the per-item spend in transfer, the menu data and
     * powerTerminal.
     */
    private final MachinePower power =
            new MachinePower(16000L, (int) IDLE_MILLIWATTS);

    /**
     * Order matters: runRoutes starts at routeCursor and walks this list in order, wrapping
     * around.
     */
    private final List<ItemRoute> routes = new ArrayList<>();
    /**
     * Replaced as a whole, immutable list on each refresh and never saved, so it is empty after
     * load until the first rescan.
     */
    private List<Endpoint> endpoints = List.of();
    /**
     * Grid ids seen at the last refresh; gridsChanged compares the current ids against this set.
     */
    private Set<Long> seenGrids = Set.of();
    /**
     * Only ever increases, so ids of removed routes are not handed out again; it is saved so ids
     * stay unique across reloads.
     */
    private int nextRouteId = 1;
    /**
     * Items that may still move before the next refill, shared by routes and direct moves. It is
     * not saved and starts at 0.
     */
    private int budget;
    /**
     * Advances by one each cycle so that a different route goes first, and a route late in the
     * list is not always left without budget.
     */
    private int routeCursor;
    /**
     * Decaying count for the menu, cut to 5/6 each cycle in integer math: 12 becomes 10, then 8.
     */
    private long movedRecently;
    private Status status = Status.NO_PIPES;
    private String deviceId = DeviceIds.fresh();

    /**
     * Values synced to the menu. Power is sent in hundreds of milliwatts and energy in joules.
     */
    public final MachineData data =
            new MachineData()
                    .add(() -> status.ordinal())
                    .clamped(() -> (long) power.powerMilliwatts() / 100)
                    .clamped(() -> power.storedMillijoules() / 1000)
                    .clamped(() -> power.capacityMillijoules() / 1000)
                    .flag(power::supplied)
                    .add(() -> endpoints.size())
                    .add(routes::size)
                    .clamped(() -> movedRecently);

    public ItemControllerBlockEntity(BlockPos pos, BlockState state) {
        super(LogisticsContent.CONTROLLER_ENTITY.get(), pos, state);
    }

    public MachinePower power() {
        return power;
    }

    /** Every block with items the pipes reach, in the order they were found. */
    @Override
    public List<Endpoint> endpoints() {
        // Already immutable, so it is returned without a copy.
        return endpoints;
    }

    public List<ItemRoute> routes() {
        // A copy, so callers cannot change the live list that runRoutes walks.
        return List.copyOf(routes);
    }

    /** The routes as the menu draws them. */
    @Override
    public List<ItemControllerMenu.ShownRoute> shownRoutes() {
        return routes.stream().map(route -> new ItemControllerMenu.ShownRoute(
                route.from(), route.to(), route.filter(), route.perSecond())).toList();
    }

    public Status status() {
        return status;
    }

    /** An endpoint's name, or empty when it has none. "storage" is always named. */
    @Override
    public String label(String endpointId) {
        if (STORAGE.equals(endpointId)) {
            return "storage";
        }
        // Only ids of current endpoints get a name; an unknown id falls through to "".
        if (level instanceof ServerLevel server) {
            for (Endpoint endpoint : endpoints) {
                if (endpoint.id().equals(endpointId)) {
                    return NetworkNames.getOr(server, endpoint.pos(), "");
                }
            }
        }
        return "";
    }

    public void serverTick(ServerLevel level, BlockState state) {
        // Paid before anything else; if it fails, no route runs this cycle.
        boolean paid = power.run(IDLE_MILLIWATTS);

        long now = level.getGameTime();
        // The 20-tick rescan catches blocks placed or removed beside pipes, which leave the grid
        // ids unchanged. gridsChanged itself checks all six sides on every tick.
        if (now % 20 == 0 || gridsChanged(level)) {
            refreshEndpoints(level);
        }

        if (now % CYCLE_TICKS == 0) {
            // Decay comes before this cycle's moves are added.
            movedRecently = movedRecently * 5 / 6;
            // Adds 4 and caps the total at 8, so an idle controller goes 0, 4, 8, 8. Unspent
            // budget carries over up to that cap.
            budget = Math.min(ITEMS_PER_SECOND, budget + ITEMS_PER_SECOND / 2);
            int moved = paid ? runRoutes(level) : 0;
            // NO_POWER wins over NO_PIPES, which wins over MOVING or READY. Only route moves count
            // here, so a direct move made between cycles does not light the block.
            status = !paid ? Status.NO_POWER
                    : endpoints.isEmpty() ? Status.NO_PIPES
                    : moved > 0 ? Status.MOVING : Status.READY;
            boolean lit = status == Status.MOVING;
            // The block is only set when LIT actually differs. Flag 3 notifies neighbours and
            // sends the change to clients.
            if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
                level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
            }
        }
    }

    private int runRoutes(ServerLevel level) {
        int moved = 0;
        // Each route is visited at most once per cycle, and the loop stops as soon as the budget
        // runs out.
        for (int i = 0; i < routes.size() && budget > 0; i++) {
            ItemRoute route = routes.get((routeCursor + i) % routes.size());
            // Half the per-second rate, because a cycle is half a second, and never less than 1. A
            // rate of 8 gives 4 and a rate of 1 gives 1, before the budget cap.
            int want = Math.min(budget, Math.max(1, route.perSecond() * CYCLE_TICKS / 20));
            // handler and find throw when an endpoint is gone or unknown; only that route is
            // skipped, and the others still run.
            try {
                moved += transfer(level, route.from(), route.to(), route.filter(), want);
            } catch (DeviceException e) {
                // A route whose endpoints are gone just moves nothing this cycle.
            }
        }
        // The cursor moves once per cycle, no matter how many routes ran.
        if (!routes.isEmpty()) {
            routeCursor = (routeCursor + 1) % routes.size();
        }
        return moved;
    }

    /**
     * Moves up to {@code count} items from one endpoint to another. Returns what moved.
     *
     * <p>Power is paid per item, on top of the idle draw, and the budget limits how many items can
     * move before the next refill.
     */
    private int transfer(ServerLevel level, String from, String to, String filter, int count) {
        // Both handlers are resolved first, so a bad reference throws before any item or energy is
        // touched.
        ResourceHandler<ItemResource> source = handler(level, from);
        ResourceHandler<ItemResource> target = handler(level, to);
        // The move is the least of the request, the budget and what stored energy pays for. With
        // 3500 mJ stored, a budget of 8 and a count of 64, up to 3 items move.
        int allowed = Math.min(count, budget);
        // Never try to move more items than the stored energy can pay for.
        long affordable = power.storedMillijoules() / MILLIJOULES_PER_ITEM;
        allowed = (int) Math.min(allowed, affordable);
        if (allowed <= 0) {
            return 0;
        }
        int moved;
        // The move happens inside this transaction. Leaving the block without commit rolls it
        // back, which is what happens when nothing moved or the energy could not be spent.
        try (Transaction tx = Transaction.openRoot()) {
            moved = ResourceHandlerUtil.moveStacking(source, target, r -> ItemRoute.matches(filter, r), allowed, tx);
            // moved times a long constant is computed as a long, so the energy product cannot
            // overflow int.
            if (moved > 0 && power.spend(moved * MILLIJOULES_PER_ITEM)) {
                tx.commit();
            } else {
                moved = 0;
            }
        }
        // Only committed items reduce the budget; after a rollback moved is 0.
        budget -= moved;
        movedRecently += moved;
        return moved;
    }

    /** The item-pipe grids this controller is attached to. */
    private List<Grid> pipeGrids(ServerLevel level) {
        // Two sides can touch the same grid, so the grids are deduplicated here and each is
        // scanned once.
        List<Grid> grids = new ArrayList<>();
        GridManager manager = GridManager.of(level);
        for (Direction side : Direction.values()) {
            Grid grid = manager.get(LogisticsGrids.ITEM_PIPES, worldPosition.relative(side));
            if (grid != null && !grids.contains(grid)) {
                grids.add(grid);
            }
        }
        return grids;
    }

    private boolean gridsChanged(ServerLevel level) {
        Set<Long> ids = new HashSet<>();
        for (Grid grid : pipeGrids(level)) {
            ids.add(grid.id());
        }
        // Returns false when nothing is attached before or now, since both sets are empty.
        return !ids.equals(seenGrids);
    }

    /** Finds every block with an item capability on any face the pipes' connections reach. */
    private void refreshEndpoints(ServerLevel level) {
        List<Endpoint> found = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        // Positions already handled on any pipe or grid. A block touched by several pipes is
        // listed once, with the face of the first pipe that reached it.
        Set<Long> faces = new HashSet<>();
        for (Grid grid : pipeGrids(level)) {
            ids.add(grid.id());
            for (long raw : grid.nodes()) {
                BlockPos pipe = BlockPos.of(raw);
                BlockState pipeState = level.getBlockState(pipe);
                // Grid nodes that are no longer item pipes are skipped.
                if (!(pipeState.getBlock() instanceof ItemPipeBlock)) {
                    continue;
                }
                for (Direction d : Direction.values()) {
                    // Only sides set to BLOCK connect a pipe to a neighbouring block.
                    if (pipeState.getValue(ItemPipeBlock.SIDES.get(d)) != PipeSide.BLOCK) {
                        continue;
                    }
                    BlockPos at = pipe.relative(d);
                    // The neighbour's face that points back at the pipe; the capability is queried
                    // on that face.
                    Direction face = d.getOpposite();
                    // The controller itself is never listed as an endpoint.
                    if (at.equals(worldPosition) || !faces.add(at.asLong())) {
                        continue;
                    }
                    if (level.getCapability(Capabilities.Item.BLOCK, at, face) == null) {
                        continue;
                    }
                    BlockState there = level.getBlockState(at);
                    boolean tank = there.getBlock() instanceof ItemTankBlock;
                    String block = BuiltInRegistries.BLOCK.getKey(there.getBlock()).toString();
                    // The position is stored as immutable so that the record keeps a fixed
                    // position.
                    found.add(new Endpoint(endpointId(at), at.immutable(), face, block, tank));
                }
            }
        }
        // Endpoints and grid ids are replaced together, so the next gridsChanged compares against
        // this scan.
        this.endpoints = List.copyOf(found);
        this.seenGrids = ids;
    }

    /** Derived from the position, so the same block keeps the same id across refreshes. */
    public static String endpointId(BlockPos pos) {
        // Multiplies the packed position by a fixed odd constant and XORs the high half into the
        // low half. The result is printed as 8 hex digits, so the same position always gives the
        // same id.
        long h = pos.asLong() * 0x9E3779B97F4A7C15L;
        return String.format(Locale.ROOT, "%08x", (int) (h ^ (h >>> 32)));
    }

    private ResourceHandler<ItemResource> handler(ServerLevel level, String ref) {
        // For storage, each tank's group is added once by its id. A single group is returned as it
        // is; several are wrapped in one combined handler. With no tank groups it throws.
        if (STORAGE.equals(ref)) {
            List<ResourceHandler<ItemResource>> parts = new ArrayList<>();
            Set<Long> groups = new HashSet<>();
            for (Endpoint endpoint : endpoints) {
                if (!endpoint.tank()) {
                    continue;
                }
                TankGroup g = TankGroup.of(level, endpoint.pos());
                if (g != null && groups.add(g.id())) {
                    parts.add(g.items(level));
                }
            }
            if (parts.isEmpty()) {
                throw new DeviceException("no Item Tanks are on this controller's pipes");
            }
            return parts.size() == 1 ? parts.getFirst() : new CombinedResourceHandler<>(parts);
        }
        // A plain reference is resolved by find. The capability is fetched again on each call at
        // the stored face.
        Endpoint e = find(ref);
        ResourceHandler<ItemResource> h =
                level.getCapability(Capabilities.Item.BLOCK, e.pos(), e.face());
        if (h == null) {
            throw new DeviceException("endpoint " + ref + " no longer holds items");
        }
        return h;
    }

    /**
     * Ids are checked first, then names, and the first match in discovery order wins.
     */
    private Endpoint find(String ref) {
        for (Endpoint endpoint : endpoints) {
            if (endpoint.id().equals(ref)) {
                return endpoint;
            }
        }
        if (level instanceof ServerLevel server) {
            for (Endpoint endpoint : endpoints) {
                if (NetworkNames.matches(NetworkNames.get(server, endpoint.pos()), ref)) {
                    return endpoint;
                }
            }
        }
        throw new DeviceException("nothing called '" + ref
                + "' on this controller's pipes (list them with endpoints)");
    }

    // Device

    @Override
    public DeviceInfo info() {
        // The translated block name is the fallback when no network name is set.
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "item_controller", label);
    }

    @Override
    public String rename(String name) {
        if (level instanceof ServerLevel server) {
            String set = NetworkNames.set(server, worldPosition, name);
            // A null from set falls back to the current label.
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the controller is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("endpoints",
                        "Every block the pipes reach: {id, name, block, x, y, z, tank}. \"storage\" is "
                                + "all tanks together."),
                OpSpec.of("items",
                        "What an endpoint holds: [{item, name, count}], most first.",
                        "endpoint"),
                OpSpec.of("move",
                        "Moves up to count items now; filter is optional (an item id or #tag). Returns "
                                + "how many moved.",
                        "from", "to", "count", "filter"),
                OpSpec.of("add_route",
                        "Keeps moving items from one endpoint to another by itself. Returns the route id. "
                                + "(Also: route.)",
                        "from", "to", "filter", "per_second"),
                OpSpec.of("routes",
                        "The standing routes: [{id, from, to, filter, per_second}]."),
                OpSpec.of("remove_route",
                        "Stops and deletes a route by its id. (Also: unroute.)",
                        "id"),
                OpSpec.of("clear_routes",
                        "Deletes every route. Returns how many were removed."),
                OpSpec.of("name",
                        "Names an endpoint's block, so programs can use the name instead of its id. "
                                + "(Also: label.)",
                        "endpoint", "name"),
                OpSpec.of("status",
                        "Power, rate, endpoints and routes."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        // Every op needs a server world.
        if (!(level instanceof ServerLevel server)) {
            throw new DeviceException("the controller is not in a world");
        }
        // Lets calls made right after load work before the first tick rescan. It also rescans on
        // every call while no endpoint is found.
        if (endpoints.isEmpty()) {
            refreshEndpoints(server);
        }
        return switch (op) {
            case "endpoints" -> endpointList();
            case "items" -> itemsOf(server, text(args, 0, "endpoint"));
            case "move" -> {
                // The count is floored, then capped at 64; transfer may cut it further. A zero or
                // negative count moves nothing.
                int count = Math.min(MAX_MOVE, number(args, 2, "count"));
                yield transfer(server, text(args, 0, "from"), text(args, 1, "to"),
                        optionalText(args, 3), count);
            }
            case "route", "add_route" -> {
                // The limit is checked before the endpoints are validated.
                if (routes.size() >= MAX_ROUTES) {
                    throw new DeviceException("this controller holds " + MAX_ROUTES
                            + " routes; remove one first");
                }
                String from = text(args, 0, "from");
                String to = text(args, 1, "to");
                // find throws for unknown references. The route keeps the reference as given, id
                // or name, and resolves it again on every run.
                if (!STORAGE.equals(from)) {
                    find(from);
                }
                if (!STORAGE.equals(to)) {
                    find(to);
                }
                // The rate defaults to 8 when missing or not a number, is rounded, then clamped to
                // 1..8. For example, 20.4 becomes 20 and then 8.
                int rate = args.size() > 3 && args.get(3) instanceof Double d
                        ? (int) Math.round(d) : ITEMS_PER_SECOND;
                ItemRoute route = new ItemRoute(
                        nextRouteId++, from, to, optionalText(args, 2),
                        Math.clamp(rate, 1, ITEMS_PER_SECOND));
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
            case "unroute", "remove_route" -> {
                int id = number(args, 0, "id");
                // Marked changed even when no route had that id.
                boolean removed = routes.removeIf(route -> route.id() == id);
                setChanged();
                yield removed;
            }
            case "clear_routes" -> {
                int n = routes.size();
                routes.clear();
                setChanged();
                yield n;
            }
            // With no arguments, rename gets an empty name.
            case "rename" -> rename(args.isEmpty() ? "" : text(args, 0, "name"));
            case "label", "name" -> {
                Endpoint e = find(text(args, 0, "endpoint"));
                // A missing name passes "" to set.
                String set = NetworkNames.set(server, e.pos(), optionalText(args, 1));
                yield set == null ? "" : set;
            }
            case "status" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", status);
                m.put("watts", power.powerMilliwatts() / 1000.0);
                m.put("stored_j", power.storedMillijoules() / 1000.0);
                m.put("items_per_second", ITEMS_PER_SECOND);
                m.put("endpoints", endpoints.size());
                m.put("routes", routes.size());
                yield m;
            }
            default -> throw new DeviceException("the item controller has no operation '" + op + "'");
        };
    }

    /**
     * The storage entry is added only when at least one endpoint is a tank. It goes first and has
     * no coordinates or side.
     */
    private List<Object> endpointList() {
        List<Object> out = new ArrayList<>();
        boolean anyTank = false;
        for (Endpoint e : endpoints) {
            anyTank |= e.tank();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", e.id());
            m.put("name", level instanceof ServerLevel server
                    ? NetworkNames.getOr(server, e.pos(), "") : "");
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
            out.addFirst(storage);
        }
        return out;
    }

    private List<Object> itemsOf(ServerLevel level, String ref) {
        return listItems(handler(level, ref));
    }

    /**
     * Counts which items are in a handler, summed over slots, largest count first, at most 256
     * entries.
     */
    static List<Object> listItems(ResourceHandler<ItemResource> h) {
        // Keeps first-seen order, and the stable sort below keeps that order for equal counts.
        Map<ItemResource, Long> counts = new LinkedHashMap<>();
        for (int i = 0; i < h.size(); i++) {
            ItemResource r = h.getResource(i);
            if (!r.isEmpty()) {
                counts.merge(r, h.getAmountAsLong(i), Long::sum);
            }
        }
        List<Map.Entry<ItemResource, Long>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));

        List<Object> out = new ArrayList<>();
        // At most 256 entries are returned.
        for (Map.Entry<ItemResource, Long> e : sorted.subList(0, Math.min(256, sorted.size()))) {
            Map<String, Object> m = new HashMap<>();
            m.put("item", BuiltInRegistries.ITEM.getKey(e.getKey().getItem()).toString());
            m.put("count", e.getValue());
            m.put("name", e.getKey().toStack().getHoverName().getString());
            out.add(m);
        }
        return out;
    }

    static String text(List<Object> args, int i, String what) {
        // Missing, non-text and blank values are all rejected with the same message.
        if (i >= args.size() || !(args.get(i) instanceof String s) || s.isBlank()) {
            throw new DeviceException("expected " + what + " as text");
        }
        return s;
    }

    static String optionalText(List<Object> args, int i) {
        // Gives "" for a missing or non-text argument instead of throwing.
        return i < args.size() && args.get(i) instanceof String s ? s : "";
    }

    static int number(List<Object> args, int i, String what) {
        if (i >= args.size() || !(args.get(i) instanceof Double d)) {
            throw new DeviceException("expected " + what + " as a number");
        }
        // Numbers arrive as Double and are floored, so 2.9 becomes 2 and -0.5 becomes -1.
        return (int) Math.floor(d);
    }

    /** A block with an item capability reached by the pipes, and the face it is reached on. */
    public record Endpoint(String id, BlockPos pos, Direction face, String block, boolean tank) {
    }

    public enum Status {
        MOVING, READY, NO_PIPES, NO_POWER
    }

    /** Only the face opposite the front takes power. */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // A null side, or any side but the back, gets no power handler.
        Direction front = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        return side != null && side == front.getOpposite() ? power : null;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu reads its values from data and is given this block's position.
        return new ItemControllerMenu(id, inv, data, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        // A copy of the live list is stored.
        out.store("routes", ItemRoute.CODEC.listOf(), List.copyOf(routes));
        out.putInt("next_route", nextRouteId);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        routes.clear();
        in.read("routes", ItemRoute.CODEC.listOf()).ifPresent(routes::addAll);
        // Falls back to 1 when the key is missing, and never goes below 1.
        nextRouteId = Math.max(1, in.getIntOr("next_route", 1));
        deviceId = DeviceIds.load(in, deviceId);
    }
}
