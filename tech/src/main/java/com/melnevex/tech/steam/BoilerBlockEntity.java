package com.melnevex.tech.steam;

import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.logistics.FluidTankBlockEntity;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.machine.base.Reach;
import com.melnevex.tech.sim.Action;
import com.melnevex.tech.sim.Boiler;
import com.melnevex.tech.sim.Catalog;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.world.FactoryLink;
import com.melnevex.tech.sim.world.FactoryView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.CombinedResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/** The boiler: burns stoked fuel or takes outside heat, and turns water into steam (see SteamEnergy). */
public final class BoilerBlockEntity extends BlockEntity
        implements MenuProvider, Device, SteamMachineBlock.Machine, FactoryView {

    public static final int STEAM_PER_TICK = 30;
    public static final int WATER_CAPACITY = 1000;
    public static final int STEAM_CAPACITY = 8000;
    public static final int MAX_HEAT = 1000;
    // The machine steps once every CYCLE ticks.
    public static final int CYCLE = 5;
    public static final int FIREBOX = 250;
    // Outside heat (millijoules) that boils one mB of steam.
    public static final long HEAT_PER_MB = 1_500;
    // Heat a fully hot fire takes up, in milliwatts.
    public static final long FIRE_MW = 900_000;
    // Most outside heat the boiler will bank.
    public static final long HEAT_HELD = 1_500_000;
    /** Heat units gained per cycle while burning. */
    static final int HEAT_UP = 12;
    /** Heat units lost per cycle while not burning. */
    static final int COOL_DOWN = 12;

    public enum Status { BOILING, HEATING, NO_FUEL, NO_WATER, STEAM_FULL }

    /**
     * Slot 0 only takes items that have boiler burn time.
     */
    private final MachineSlots slots = new MachineSlots(this::setChanged, MachineSlots.Role.FUEL)
            .filter(0, s -> SteamEnergy.boilerFuelTicks(s) > 0);

    private final SteamTank water = new SteamTank(WATER_CAPACITY,
            f -> f.isSame(Fluids.WATER), /*input*/true, /*output*/false, this::setChanged);
    private final SteamTank steam = new SteamTank(STEAM_CAPACITY,
            f -> f.isSame(SteamContent.STEAM.get()), /*input*/false, /*output*/true, this::setChanged);

    private final ResourceHandler<FluidResource> fluids =
            new CombinedResourceHandler<>(water, steam);

    private int heat;       // 0..MAX_HEAT
    private int fuel;
    private int fuelTotal;
    // Water held in the drum, mB.
    private int drum;
    private int made;       // steam mB per second over the last cycle
    private int setup;      // pipe-joined water supply, fuel and turbine as bits
    // Outside heat banked (millijoules), spent as it is boiled off.
    private long heatIn;
    private int heated;
    // Whether the fire burned last cycle.
    private boolean burning;
    private Status status = Status.NO_FUEL;
    private String deviceId = DeviceIds.fresh();

    // Bound boilers mirror their simulation node; unbound ones tick alone.
    private final FactoryLink link = new FactoryLink(this);
    private final FactoryLink.Mirror mirror = new FactoryLink.Mirror() {
        @Override public int size() { return slots.size(); }
        @Override public ItemStack get(int i) { return slots.stack(i); }
        @Override public void set(int i, ItemStack s) { slots.setStack(i, s); }
    };
    private int shownWater = -1;
    private int shownSteam = -1;
    private boolean showing;
    private boolean lastChanged;

    /**
     * The menu reads these in order; changing the order or count breaks BoilerMenu's indices.
     */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .add(() -> heat)
            .add(() -> fuel)
            .add(() -> fuelTotal)
            .add(water::amount)
            .add(steam::amount)
            .add(() -> made) // steam mB per second
            .add(() -> setup); // pipe-joined machines as bits — sent as a mask, not an ordinal

    public BoilerBlockEntity(BlockPos pos, BlockState state) {
        super(SteamContent.BOILER_ENTITY.get(), pos, state);
    }

    public MachineSlots slots() { return slots; }
    public SteamTank water() { return water; }
    public SteamTank steam() { return steam; }
    public int heat() { return heat; }
    public int fuelLeft() { return fuel; }
    public Status status() { return status; }
    /** The water drum's mB. */
    public int drum() { return drum; }
    /** Outside heat banked, in millijoules. */
    public long heatIn() { return heatIn; }
    public int heated() { return heated; }
    public boolean lit() { return burning || heated > 0; }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // The machine steps every CYCLE ticks; the phase comes from the position so many
        // boilers don't all step on the same tick.
        if (level.getGameTime() % CYCLE != Math.floorMod(worldPosition.asLong(), CYCLE)) return;
        // Bound: the linked node does the work.
        if (link.bound()) {
            // Bound boilers still refresh the pipe bits here, since the menu reads them from this
            // entity.
            setup = setupBits(level);
            return;
        }
        boolean lit = work();
        setup = setupBits(level);
        // Push steam onto the pipes; what isn't taken stays in the tank.
        steam.take(FluidPipes.push(level, worldPosition, SteamContent.STEAM.get(),
                Math.min(steam.amount(), 500)));
        // Only touch the block state when the flame changes.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
        setChanged();
    }

    /** Pipe-joined machines and fuel, each a bit, packed into a single menu int. */
    private int setupBits(ServerLevel level) {
        var joined = Reach.byPipe(level, worldPosition);
        return Reach.bits(
                Reach.any(joined, WaterPumpBlockEntity.class, FluidTankBlockEntity.class),
                fuel > 0 || SteamEnergy.boilerFuelTicks(slots.stack(0)) > 0 || heatIn > 0 || heated > 0,
                Reach.any(joined, SteamTurbineBlockEntity.class));
    }

    /** One cycle's new state: tanks, heat, fuel, drum and banked outside heat, plus what
     *  happened (a fuel item lit, steam boiled, water drawn, steam made from outside heat). */
    public record Cycle(int water, int steam, int heat, int fuel, int fuelTotal, boolean litOne,
                        int boiled, boolean burning, Status status, int drawn, int drum,
                        long heatIn, int heated) {
        /** The visible flame: burning fuel or boiling on outside heat. */
        public boolean lit() { return burning || heated > 0; }
    }

    /** One boiler cycle: lights a fuel item if needed, moves the heat up or down, and boils
     *  the fire's share plus as much banked outside heat as there is room for. */
    public static Cycle cycle(int water, int steam, int heat, int fuel, int fuelTotal, int itemTicks) {
        return cycle(water, steam, heat, fuel, fuelTotal, itemTicks, 0, 0);
    }

    public static Cycle cycle(int water, int steam, int heat, int fuel, int fuelTotal, int itemTicks, int drum) {
        return cycle(water, steam, heat, fuel, fuelTotal, itemTicks, drum, 0);
    }

    public static Cycle cycle(int water, int steam, int heat, int fuel, int fuelTotal, int itemTicks, int drum, long heatIn) {
        int room = Math.max(0, STEAM_CAPACITY - steam);
        boolean wants = room > 0 && (water > 0 || drum > 0);
        // Light a new fuel item once the old one is spent.
        boolean lit = false;
        // A new item is lit only when the old fuel is gone and there is both steam room and water
        // or drum to boil; otherwise the item stays in the slot.
        if (fuel == 0 && wants && itemTicks > 0) { fuelTotal = itemTicks; fuel = itemTicks; lit = true; }
        boolean burning = fuel > 0 && wants;
        // The returned heat moves HEAT_UP or COOL_DOWN per cycle within 0..MAX_HEAT, so going from
        // cold to full takes about 84 cycles.
        int tolerance = burning ? Math.min(MAX_HEAT, heat + HEAT_UP) : Math.max(0, heat - COOL_DOWN);
        // Outside heat is only taken up to what fits beside the fire and in the tank's room.
        int fireW = 150 * tolerance / MAX_HEAT;
        int firing = Math.min(fireW, room);
        // Outside heat buys whole mB only, at HEAT_PER_MB each; e.g. 4,000 banked gives 2 mB. It
        // shares FIREBOX with a burning fire and gets only the tank room the fire left.
        int intake = (int) Math.min(Math.max(0, heatIn) / HEAT_PER_MB,
                Math.min(FIREBOX - (burning ? fireW : 0), room - firing));
        SteamEnergy.Boil b = SteamEnergy.boil(firing + intake, water, drum);
        // Whatever boiled beyond the fire's share came from outside heat, and only that part is
        // charged against heatIn below.
        int heated = Math.max(0, b.steamMade() - firing);
        heatIn -= heated * HEAT_PER_MB;
        water -= b.waterDrawn();
        steam += b.steamMade();
        drum = b.drum();
        Status status;
        if (burning) {
            // Fuel counts ticks and a cycle spans CYCLE ticks, so each cycle burns CYCLE of it,
            // never going below zero.
            fuel = Math.max(0, fuel - CYCLE);
            // A fire still warming up reports HEATING, unless outside heat boiled something this
            // cycle.
            status = (tolerance < MAX_HEAT && heated == 0) ? Status.HEATING : Status.BOILING;
        } else if (heated > 0) {
            status = Status.BOILING;
        } else {
            // With no fire and no outside heat, no water wins over a full tank, and a full tank
            // wins over no fuel.
            status = (water == 0 && drum == 0)
                    ? Status.NO_WATER
                    : (STEAM_CAPACITY - steam == 0) ? Status.STEAM_FULL : Status.NO_FUEL;
        }
        return new Cycle(water, steam, tolerance, fuel, fuelTotal, lit, b.steamMade(),
                burning, status, b.waterDrawn(), drum, heatIn, heated);
    }

    /** Most steam the water and drum on hand could make. */
    private static long steamIn(int water, int drum) {
        return SteamEnergy.boil(Integer.MAX_VALUE, water, drum).steamMade();
    }

    /** Millijoules of outside heat the boiler still has room for, beyond what it has banked. */
    public static long heatRoom(int water, int steam, int drum, long heatIn) {
        // Room is capped at 1000 mB and by both the tank's free space and what the water and drum
        // on hand could boil.
        long mb = Math.min(1000L, Math.min(Math.max(0, STEAM_CAPACITY - steam), steamIn(water, drum)));
        // Banked heat counts in whole mB; e.g. 3,000 banked against 10 mB of room leaves 8 * 1,500
        // = 12,000 mJ.
        return Math.max(0L, mb - Math.max(0L, heatIn) / HEAT_PER_MB) * HEAT_PER_MB;
    }

    /** Millijoules taken from an offer: whole mB worth, capped by {@link #heatRoom}. */
    public static long heatTaken(int water, int steam, int drum, long heatIn, long offered) {
        if (offered <= 0) return 0;
        // Offers are rounded down to whole mB worth; an offer of 2,900 mJ takes 1,500.
        long whole = offered / HEAT_PER_MB * HEAT_PER_MB;
        return Math.min(whole, heatRoom(water, steam, drum, heatIn));
    }

    /** The boiler's outside-heat room in milliwatts; a burning fire takes its share first. */
    public static long heatRoomMilliwatts(int water, int steam, int drum, int heat, boolean burning, long heatIn) {
        // A burning fire uses up part of HEAT_HELD in proportion to its heat; at full heat that
        // leaves 1,500,000 - 900,000 = 600,000 mW.
        long rate = HEAT_HELD - (burning ? FIRE_MW * heat / MAX_HEAT : 0L);
        return Math.min(rate, heatRoom(water, steam, drum, heatIn) * 20L / 20L);
    }

    boolean work() {
        ItemStack coal = slots.stack(0);
        Cycle c = cycle(water.amount(), steam.amount(), heat, fuel, fuelTotal,
                SteamEnergy.boilerFuelTicks(coal), drum, heatIn);
        // One item from the stack is used up for each item lit; the cycle's result says whether
        // that happened.
        if (c.litOne()) slots.setStack(0, coal.copyWithCount(coal.getCount() - 1));
        water.take(c.drawn());
        steam.add(SteamContent.STEAM.get(), c.boiled());
        heat = c.heat();
        fuel = c.fuel();
        fuelTotal = c.fuelTotal();
        drum = c.drum();
        heatIn = c.heatIn();
        heated = c.heated();
        burning = c.burning();
        // Per-second rate: e.g. 50 mB boiled in a 5-tick cycle gives 50 * 20 / 5 = 200 mB/s.
        made = c.boiled() * 20 / CYCLE; // a per-second rate even though work runs every CYCLE ticks
        status = c.status();
        return c.lit();
    }

    /** Takes outside heat (millijoules), as much as the boiler has room for, and returns how
     *  much was used. Bound boilers pass it to their node. */
    public long acceptHeat(long millijoules) {
        // The client side never takes heat, so nothing is banked twice.
        if (millijoules <= 0 || (level != null && level.isClientSide())) return 0;
        if (link.bound()) {
            var node = link.node(Boiler.class);
            // A bound boiler reads its room from the node, not from local fields, which may be
            // stale.
            long used = heatTaken(node.water(), node.steam(), node.drum(), node.heatIn(), millijoules);
            if (used > 0) {
                // The node banks the heat through an action, then sync brings the new state back
                // here.
                link.act(new Action.AddHeat(worldPosition.asLong(), used));
                sync();
            }
            return used;
        }
        long used = heatTaken(water.amount(), steam.amount(), drum, heatIn, millijoules);
        if (used > 0) { heatIn += used; setChanged(); }
        return used;
    }

    /** The boiler's outside-heat room in milliwatts. */
    public long heatRoomMilliwatts() {
        if (link.bound()) {
            var node = link.node(Boiler.class);
            return heatRoomMilliwatts(node.water(), node.steam(), node.drum(), node.heatLevel(), node.burning(), node.heatIn());
        }
        return heatRoomMilliwatts(water.amount(), steam.amount(), drum, heat, burning, heatIn);
    }

    public ResourceHandler<FluidResource> fluids(@Nullable Direction dir) { return fluids; }

    public ResourceHandler<ItemResource> items(@Nullable Direction dir) {
        return slots.sided(PortMode.INPUT);
    }

    // --- FactoryView ---

    @Override public BlockEntity blockEntity() { return this; }
    @Override public FactoryLink factoryLink() { return link; }
    @Override public boolean shows(Node node) { return node instanceof Boiler; }
    @Override public boolean piped() { return true; }

    @Override
    public Node makeNode(long id, ItemKeys keys, Catalog catalog) {
        var b = new Boiler(id)
                .tanks(water.amount(), steam.amount())
                .drum(drum)
                .fire(heat, fuel, fuelTotal)
                .outsideHeat(heatIn, heated)
                .shown(status.ordinal(), made, burning);
        ItemStack coal = slots.stack(0);
        String k = coal.isEmpty() ? null : keys.key(coal);
        if (k != null) b.with(k, coal.getCount());
        return b;
    }

    @Override
    public void sync() {
        if (!link.bound()) return;
        var b = link.node(Boiler.class);
        long id = worldPosition.asLong();
        // Fluid changes made to the local tanks since the last sync go to the node as deltas;
        // nothing is sent before the first shown values, or while the link is fresh.
        if (!link.fresh()) {
            if (shownWater >= 0 && water.amount() != shownWater) link.act(new Action.Fluid(id, 0, water.amount() - shownWater));
            if (shownSteam >= 0 && steam.amount() != shownSteam) link.act(new Action.Fluid(id, 1, steam.amount() - shownSteam));
        }
        link.push(b, mirror);
        lastChanged |= link.pull(b, mirror);
        // showing stops the tank writes below from re-entering sync through setChanged.
        showing = true;
        try {
            water.show(Fluids.WATER, b.water());
            steam.show(SteamContent.STEAM.get(), b.steam());
        } finally {
            showing = false;
        }
        // The shown amounts are kept so the next sync can tell local changes from the node's own.
        shownWater = b.water();
        shownSteam = b.steam();
        lastChanged |= heat != b.heatLevel() || fuel != b.fuelRemaining() || drum != b.drum() || heatIn != b.heatIn();
        heat = b.heatLevel();
        fuel = b.fuelRemaining();
        fuelTotal = b.fuelTotal();
        drum = b.drum();
        heatIn = b.heatIn();
        heated = b.heated();
        made = b.made();
        // The node stores the status as an ordinal, so the Status order must match on both sides.
        status = Status.values()[b.status()];
        burning = b.burning();
    }

    @Override
    public void show() {
        if (!(level instanceof ServerLevel) || isRemoved()) return;
        BlockState state = getBlockState();
        boolean changed = lastChanged;
        boolean lit = lit();
        lastChanged = false;
        if (state.hasProperty(AbstractFurnaceBlock.LIT)
                && state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
            changed = true;
        }
        if (changed) setChanged();
    }

    @Override
    public void unbound() {
        // With -1 the next bound sync sends no fluid deltas until fresh amounts are shown.
        shownSteam = -1;
        shownWater = -1;
    }

    @Override public void onLoad() { super.onLoad(); link.load(); }
    @Override public void onChunkUnloaded() { super.onChunkUnloaded(); link.chunkUnloaded(); }
    @Override public void clearRemoved() { super.clearRemoved(); link.cleared(); }
    @Override public void setRemoved() { super.setRemoved(); link.removed(); }


    @Override
    public void setChanged() {
        super.setChanged();
        // A local change while bound is passed to the node — unless it came from the node
        // (pull), or our own sync is writing.
        if (link.bound() && !link.pulling() && !showing) sync();
    }

    // --- Device ---

    @Override public DeviceInfo info() {
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = (level instanceof ServerLevel server)
                ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "boiler", label);
    }

    @Override public String rename(String nameToSet) {
        if (level instanceof ServerLevel server) {
            String named = NetworkNames.set(server, worldPosition, nameToSet);
            return named == null ? info().label() : named;
        }
        throw new DeviceException("the boiler is not in a world");
    }

    @Override public List<OpSpec> ops() {
        return List.of(OpSpec.of("status",
                "{status, heat, water_mb, steam_mb, steam_mb_per_s, fuel_left_s, coal, heat_in_w}: how it is burning; heat_in_w is the outside heat (a pile's) it turned into steam."));
    }

    @Override public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", status.name().toLowerCase());
                // Heat is reported in tenths, so MAX_HEAT shows as 100.
                m.put("heat", heat / 10.0);
                m.put("water_mb", water.amount());
                m.put("steam_mb", steam.amount());
                m.put("steam_mb_per_s", made);
                m.put("fuel_left_s", fuel / 20.0);
                m.put("coal", slots.stack(0).getCount());
                // Watts from mB per cycle: e.g. 2 mB * 1,500 mJ * 20 / 5 / 1000 = 12 W.
                m.put("heat_in_w", heated * HEAT_PER_MB * 20L / CYCLE / 1000.0);
                yield m;
            }
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the boiler has no operation '" + op + "'");
        };
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new BoilerMenu(containerId, playerInventory, slots, data, worldPosition);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null) return;
        // Syncing first makes the dropped items match the node's, not stale local slots.
        if (link.bound()) sync(); // bring the node's state in before dropping the slots
        for (int i = 0; i < slots.size(); i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), slots.stack(i).copy());
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // A bound boiler saves the node's current state, not its last local copy.
        if (link.bound()) sync();
        out.store("fuel_slot", ItemStack.OPTIONAL_CODEC, slots.stack(0));
        water.save(out, "water");
        steam.save(out, "steam");
        out.putInt("heat", heat);
        out.putInt("fuel", fuel);
        out.putInt("fuel_total", fuelTotal);
        out.putInt("drum", drum);
        out.putLong("heat_in", heatIn);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        slots.setStack(0, in.read("fuel_slot", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        water.load(in, "water");
        steam.load(in, "steam");
        // Clamp saved values to sane ranges.
        heat = Math.clamp(in.getIntOr("heat", 0), 0, MAX_HEAT);
        fuelTotal = Math.clamp(in.getIntOr("fuel_total", 0), 0, 16000);
        // Fuel left is clamped to no more than the item's total, so the menu's burn bar stays in
        // range.
        fuel = Math.clamp(in.getIntOr("fuel", 0), 0, fuelTotal);
        drum = Math.clamp(in.getIntOr("drum", 0), 0, 1672);
        // Banked heat is held to 0..HEAT_HELD when loaded.
        heatIn = Math.clamp(in.getLongOr("heat_in", 0L), 0L, HEAT_HELD);
        deviceId = DeviceIds.load(in, deviceId);
        link.reloaded();
    }
}
