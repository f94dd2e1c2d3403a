/*
 * Runs an assembler block that crafts recipes out of the item tanks reachable through item pipes
 * on its faces, on request from the computer bus through its Device operations. Each server tick
 * pays the standby draw. Every 20 ticks it re-scans the pipes for tanks, and every 10-tick cycle
 * it refills a craft budget, decays the recent-craft counter and picks the status and lit state.
 * `call` dispatches named operations, and `craft` spends budget and stored energy on each craft,
 * using a storage view built from the tank groups found by the last scan. The `data` field feeds
 * this state by index to `AssemblerMenu`.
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

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.CombinedResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * The assembler crafts from the storage on its item pipes at a fixed rate, paying
 * energy built up through its power terminal.
 */
public final class AssemblerBlockEntity extends BlockEntity implements MenuProvider, Device {

    /**
     * Set only on each cycle of `serverTick`, and its ordinal is synced to the menu, so the order
     * of these constants is what `AssemblerMenu.status()` decodes.
     */
    public enum Status {
        CRAFTING, READY, NO_STORAGE, NO_POWER
    }

    /**
     * The refill in `serverTick` turns this into 4 / (20 / 10) = 2 crafts per 10-tick cycle, with
     * at most 4 banked in the budget.
     */
    public static final int CRAFTS_PER_SECOND = 4;
    /**
     * Upper bound on one `craft` call; the times argument is clamped into 1..64 in `call`.
     */
    public static final int MAX_TIMES = 64;
    /** What the machine draws on standby; crafting cannot start below it. */
    public static final long IDLE_MILLIWATTS = 500L;
    /** What one craft costs. */
    public static final long MILLIJOULES_PER_CRAFT = 4_000L;

    /** Ticks between budget refills and status updates. */
    private static final int CYCLE_TICKS = 10;

    private final MachinePower power = new MachinePower(16_000L, (int) IDLE_MILLIWATTS);

    /**
     * Tank positions from the last `refreshTanks` scan, without duplicates; the list is replaced
     * as a whole, not edited in place.
     */
    private List<BlockPos> tanks = List.of();
    /**
     * Crafts still allowed: `craft` decrements it and `serverTick` refills it. It starts at 0, so
     * nothing is crafted before the first cycle refill.
     */
    private int budget;
    private int activeTicks;
    /**
     * Gains 1 per craft and is multiplied by 5/6 each cycle with integer division, so 12 falls to
     * 10 and a lone 1 falls to 0.
     */
    private long craftedRecently;
    /**
     * Result of this tick's standby payment; both the status choice and the craft loop require it
     * to be true.
     */
    private boolean paid;
    private Item lastMade = Items.AIR;
    private Status status = Status.NO_STORAGE;
    /**
     * Generated for each new entity and replaced by the saved id in `loadAdditional`.
     */
    private String deviceId = DeviceIds.fresh();

    /**
     * Entry order defines the sync indices, so status, deciwatts, stored J, capacity J, supplied
     * flag, tank groups, recent crafts and the last item's registry id must stay aligned with
     * indices 0 to 7 in `AssemblerMenu`. For example, 12_500 mW / 100 gives 125, which the menu
     * divides by 10 into 12.5 W.
     */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .clamped(() -> power.powerMilliwatts() / 100)
            .clamped(() -> power.storedMillijoules() / 1_000)
            .clamped(() -> power.capacityMillijoules() / 1_000)
            .flag(power::supplied)
            .add(this::tankGroups)
            .clamped(() -> craftedRecently)
            .add(() -> BuiltInRegistries.ITEM.getId(lastMade));

    public AssemblerBlockEntity(BlockPos pos, BlockState state) {
        super(LogisticsContent.ASSEMBLER_ENTITY.get(), pos, state);
    }

    public MachinePower power() {
        return power;
    }

    public Status status() {
        return status;
    }

    /**
     * Pays the standby draw on every call. Tank scans and cycle work are keyed to absolute game
     * time, so every assembler updates on the same 20- and 10-tick boundaries, whenever it was
     * placed.
     */
    public void serverTick(ServerLevel level, BlockState state) {
        paid = power.run(IDLE_MILLIWATTS);
        long now = level.getGameTime();
        if (now % 20 == 0) {
            refreshTanks(level);
        }
        if (now % CYCLE_TICKS != 0) {
            return;
        }
        // Decay the recent-rate window by a sixth per cycle so the score reads
        // the machine's current pace, not its whole lifetime of crafts.
        craftedRecently = craftedRecently * 5 / 6;
        // Refill the budget for the cycle that just passed.
        budget = Math.min(CRAFTS_PER_SECOND, budget + CRAFTS_PER_SECOND / (20 / CYCLE_TICKS));
        // `activeTicks` is set by each craft and counted down here; while it is
        // positive the machine shows as crafting.
        activeTicks = Math.max(0, activeTicks - CYCLE_TICKS);
        // Checks run in priority order: lacking power hides every other state, and having no tanks
        // hides a recent craft. After a craft sets `activeTicks` to 30, the next two cycles read
        // 20 and 10 (CRAFTING) and the third reads 0 (READY).
        status = !paid ? Status.NO_POWER
                : tanks.isEmpty() ? Status.NO_STORAGE
                : activeTicks > 0 ? Status.CRAFTING
                : Status.READY;
        boolean lit = status == Status.CRAFTING;
        // Writes the block state only when the lit flag differs, so most cycles cause no block
        // update. Flag 3 notifies neighbours and sends the change to clients.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
        }
    }

    /**
     * Walk the item grid from the pipes on our faces and note every tank on a
     * block-facing port.
     */
    private void refreshTanks(ServerLevel level) {
        List<BlockPos> found = new ArrayList<>();
        // Holds tank positions as longs, so a tank touched by several pipes, or reached through
        // one grid from two faces, is listed once.
        Set<Long> seen = new HashSet<>();
        GridManager manager = GridManager.of(level);
        for (Direction d : Direction.values()) {
            Grid grid = manager.get(LogisticsGrids.ITEM_PIPES, worldPosition.relative(d));
            // A face with no item-pipe grid is skipped. Two faces on the same grid walk it twice,
            // and `seen` absorbs the repeats.
            if (grid == null) {
                continue;
            }
            LongIterator it = grid.nodes().iterator();
            while (it.hasNext()) {
                BlockPos pipe = BlockPos.of(it.nextLong());
                BlockState pipeState = level.getBlockState(pipe);
                // Nodes whose block is not an `ItemPipeBlock` are skipped, since only pipe states
                // carry the SIDES properties read below.
                if (!(pipeState.getBlock() instanceof ItemPipeBlock)) {
                    continue;
                }
                for (Direction s : Direction.values()) {
                    // Only sides set to `PipeSide.BLOCK` count as ports; tanks beside a pipe side
                    // in any other mode are not found.
                    if (pipeState.getValue(ItemPipeBlock.SIDES.get(s)) != PipeSide.BLOCK) {
                        continue;
                    }
                    BlockPos at = pipe.relative(s);
                    if (level.getBlockState(at).getBlock() instanceof ItemTankBlock
                            && seen.add(at.asLong())) {
                        found.add(at.immutable());
                    }
                }
            }
        }
        // Replaces the whole list. A scan that finds nothing leaves it empty, which shows
        // NO_STORAGE on the next cycle.
        tanks = List.copyOf(found);
    }

    /**
     * Counts distinct group ids, since several tanks can share one group; positions with no group
     * add nothing. It returns 0 when the level is not a `ServerLevel`.
     */
    private int tankGroups() {
        if (!(level instanceof ServerLevel server)) {
            return 0;
        }
        Set<Long> groups = new HashSet<>();
        for (BlockPos p : tanks) {
            TankGroup g = TankGroup.of(server, p);
            if (g != null) {
                groups.add(g.id());
            }
        }
        return groups.size();
    }

    /** Everything reachable, combined if there is more than one tank group. */
    private ResourceHandler<ItemResource> storage(ServerLevel level) {
        // Adds one handler per distinct group id, so tanks of the same group do not add the
        // group's items twice.
        List<ResourceHandler<ItemResource>> parts = new ArrayList<>();
        Set<Long> groups = new HashSet<>();
        for (BlockPos p : tanks) {
            TankGroup g = TankGroup.of(level, p);
            if (g != null && groups.add(g.id())) {
                parts.add(g.items(level));
            }
        }
        if (parts.isEmpty()) {
            // Propagates out of `call`, so `items` and `craft` fail with this message when the
            // tanks yield no group.
            throw new DeviceException("no Item Tanks are on this assembler's pipes");
        }
        // One group's handler is returned as is; two or more are wrapped into one combined handler
        // for listing and crafting.
        return parts.size() == 1 ? parts.getFirst() : new CombinedResourceHandler<>(parts);
    }

    // --- Device ---

    @Override
    public DeviceInfo info() {
        // The label falls back to the block's translated name, and outside a server level it is
        // always that name.
        String fallback = Component
                .translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "assembler", label);
    }

    @Override
    public String rename(String name) {
        if (!(level instanceof ServerLevel server)) {
            throw new DeviceException("the assembler is not in a world");
        }
        // A null result from `NetworkNames.set` makes the call report the label `info()` now gives
        // instead.
        String set = NetworkNames.set(server, worldPosition, name);
        return set == null ? info().label() : set;
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("items", "What storage holds: [{item, name, count}], most first."),
                OpSpec.of("find", "Items it knows a recipe for, whose name has the text: [{item, name}], up to 50.", "text"),
                OpSpec.of("recipes", "The recipes that make an item: [{id, makes, name, count, ingredients: [{items, count}]}].", "item"),
                OpSpec.of("craft",
                        "Runs a recipe up to times times, from storage back into storage; prefer lists"
                                + " items to use first. Returns how many crafts it did (0 while it waits for"
                                + " its rate or power).",
                        "recipe", "times", "prefer"),
                OpSpec.of("status", "Power, rate and the tanks it reaches."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        if (!(level instanceof ServerLevel server)) {
            throw new DeviceException("the assembler is not in a world");
        }
        // An empty tank list triggers a scan now, so a call made before the first 20-tick refresh,
        // or after tanks were attached, still reaches storage.
        if (tanks.isEmpty()) {
            refreshTanks(server);
        }
        RecipeManager recipes = server.getServer().getRecipeManager();
        return switch (op) {
            case "items" -> ItemControllerBlockEntity.listItems(storage(server));
            case "find" -> {
                List<Object> out = new ArrayList<>();
                // The search text is the first argument turned into a string, or empty when no
                // argument is given; at most 50 matches come back.
                for (Item item : AssemblerCrafting.find(recipes,
                        args.isEmpty() ? "" : String.valueOf(args.getFirst()), 50)) {
                    out.add(Map.of("item", AssemblerCrafting.id(item), "name", AssemblerCrafting.name(item)));
                }
                yield out;
            }
            case "recipes" -> {
                // `item()` resolves a bare name into the minecraft namespace, so "stick" becomes
                // minecraft:stick.
                Item item = item(text(args, 0, "item"));
                List<Object> out = new ArrayList<>();
                for (AssemblerCrafting.Recipe r : AssemblerCrafting.recipesFor(recipes, item)) {
                    out.add(describe(r));
                }
                yield out;
            }
            case "craft" -> {
                AssemblerCrafting.Recipe r = AssemblerCrafting.byId(recipes, text(args, 0, "recipe"));
                if (r == null) {
                    throw new DeviceException(
                            "no crafting recipe " + args.getFirst() + " (recipes <item> lists them)");
                }
                // Only a Double argument sets the count; anything else gives 1. It is floored and
                // then clamped, so 2.9 gives 2, 0 or -5 give 1, and 100 gives 64.
                int times = args.size() > 1 && args.get(1) instanceof Double d
                        ? (int) Math.floor(d) : 1;
                yield craft(server, r, Math.clamp(times, 1, MAX_TIMES),
                        prefer(args.size() > 2 ? args.get(2) : null));
            }
            // With no arguments it renames with an empty name; otherwise the first argument must
            // be non-blank text.
            case "rename" -> rename(args.isEmpty() ? "" : text(args, 0, "name"));
            // Reports fields as the last cycle and scan left them; only the tank group count is
            // computed here.
            case "status" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", status);
                m.put("watts", power.powerMilliwatts() / 1000.0);
                m.put("stored_j", power.storedMillijoules() / 1000.0);
                m.put("crafts_per_second", CRAFTS_PER_SECOND);
                m.put("tank_groups", tankGroups());
                yield m;
            }
            default -> throw new DeviceException("the assembler has no operation '" + op + "'");
        };
    }

    /**
     * Loops until the requested crafts are done or the budget, the standby payment or the stored
     * energy runs out, and each success costs 4000 mJ and one budget unit. With times 10, budget 4
     * and 20_000 mJ stored it does 4 crafts and returns 4, and a later call in the same cycle
     * returns 0 without error. Storage is built before the loop, so having no tanks throws even
     * when the budget is 0.
     */
    private int craft(ServerLevel level, AssemblerCrafting.Recipe r, int times, List<Item> prefer) {
        ResourceHandler<ItemResource> store = storage(level);
        int done = 0;
        while (done < times && budget > 0 && paid
                && power.storedMillijoules() >= MILLIJOULES_PER_CRAFT) {
            AssemblerCrafting.Craft c = AssemblerCrafting.craftOnce(level, r, store, prefer);
            switch (c.outcome()) {
                case CRAFTED -> {
                    power.spend(MILLIJOULES_PER_CRAFT);
                    budget--;
                    done++;
                    lastMade = c.made().getItem();
                    craftedRecently++;
                    // Crafting stays shown for 30 ticks after the last craft,
                    // then settles to ready.
                    activeTicks = 30;
                }
                case MISSING -> {
                    // MISSING and FULL keep the crafts already made: they return the partial count
                    // and throw only when the first attempt fails.
                    if (done > 0) {
                        return done;
                    }
                    throw new DeviceException("storage has no " + describe(c.missing())
                            + " for " + AssemblerCrafting.name(r.result().getItem()));
                }
                case FULL -> {
                    if (done > 0) {
                        return done;
                    }
                    throw new DeviceException("storage is full; there is no room for "
                            + AssemblerCrafting.name(r.result().getItem()));
                }
                // REFUSED throws even after earlier successes in this call, whose energy and
                // budget stay spent.
                case REFUSED -> throw new DeviceException(
                        "the recipe " + r.id() + " did not accept those items");
            }
        }
        // Marks the entity as changed after the loop so the spent power and `lastMade` get saved.
        setChanged();
        return done;
    }

    /**
     * Builds one entry of the `recipes` result. Each ingredient lists up to 64 accepted item ids
     * together with its count from `needs()`.
     */
    private static Map<String, Object> describe(AssemblerCrafting.Recipe r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.id());
        m.put("makes", AssemblerCrafting.id(r.result().getItem()));
        m.put("name", AssemblerCrafting.name(r.result().getItem()));
        m.put("count", r.result().getCount());
        List<Object> ingredients = new ArrayList<>();
        for (Map.Entry<Ingredient, Integer> e : r.needs().entrySet()) {
            List<Object> items = new ArrayList<>();
            e.getKey().items().limit(64).forEach(h -> items.add(AssemblerCrafting.id(h.value())));
            Map<String, Object> slot = new LinkedHashMap<>();
            slot.put("items", items);
            slot.put("count", e.getValue());
            ingredients.add(slot);
        }
        m.put("ingredients", ingredients);
        return m;
    }

    /**
     * Names an ingredient in error text by its first accepted item. A null ingredient, or one with
     * no items, gives the word "ingredients".
     */
    private static String describe(@Nullable Ingredient ingredient) {
        if (ingredient == null) {
            return "ingredients";
        }
        return ingredient.items().findFirst()
                .map(h -> AssemblerCrafting.name(h.value()))
                .orElse("ingredients");
    }

    /**
     * Bare names get the minecraft namespace. An unparseable id, an id with no registered item, or
     * air all raise the same error.
     */
    private static Item item(String ref) {
        Identifier id = Identifier.tryParse(ref.contains(":") ? ref : "minecraft:" + ref);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null || item == Items.AIR) {
            throw new DeviceException("no item called " + ref + " (use an id like minecraft:stick)");
        }
        return item;
    }

    /**
     * Accepts a list of id strings or a single non-blank string; other values, including null,
     * give an empty list. Entries that are not strings, fail to parse or name no item are dropped
     * without an error.
     */
    private static List<Item> prefer(@Nullable Object value) {
        List<Item> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String s) {
                    Identifier id = Identifier.tryParse(s);
                    if (id != null) {
                        BuiltInRegistries.ITEM.getOptional(id).ifPresent(out::add);
                    }
                }
            }
        } else if (value instanceof String s && !s.isBlank()) {
            out.addAll(prefer(List.of(s)));
        }
        return out;
    }

    private static String text(List<Object> args, int i, String what) {
        // A missing index, a non-string value and blank text all fail with the same message.
        if (i >= args.size() || !(args.get(i) instanceof String s) || s.isBlank()) {
            throw new DeviceException("expected " + what + " as text");
        }
        return s;
    }

    /** Power connects only on the back. */
    @Nullable
    public MachinePower powerTerminal(@Nullable Direction side) {
        // Returns the shared power only for the face opposite FACING, so a block facing north
        // exposes it on its south side. A null side gets null.
        Direction facing = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        return side != null && side == facing.getOpposite() ? power : null;
    }

    public ItemStack lastMade() {
        // Builds a new one-item stack on each call.
        return new ItemStack(lastMade);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Hands the menu this entity's `data`, so the eight values are synced to the client by
        // index.
        return new AssemblerMenu(id, inv, data, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        // Only power, the last made item and the device id are written. Budget, recent crafts,
        // status and tanks start from their defaults after a reload and are rebuilt by ticking.
        super.saveAdditional(out);
        power.save(out);
        out.putString("last_made", AssemblerCrafting.id(lastMade));
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        // A missing key, an unparseable string or an unregistered id all load as AIR.
        Identifier id = Identifier.tryParse(in.getStringOr("last_made", "minecraft:air"));
        lastMade = id == null ? Items.AIR
                : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        deviceId = DeviceIds.load(in, deviceId);
    }
}
