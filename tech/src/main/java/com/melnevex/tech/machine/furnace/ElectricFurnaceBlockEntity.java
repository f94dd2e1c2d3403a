/*
 * Runs a multi-lane electric smelter either on its own server tick or, while its FactoryLink is
 * bound, as a mirror of a simulated Furnace node. Unbound, serverTick either counts down a rebuild
 * or calls work(), which sorts lanes, pays power for the ready ones scaled by the overdrive pace,
 * and advances progress. Finished items move between slots in one transaction. Bound, serverTick
 * returns at once: sync() pushes and pulls slot contents through the mirror and copies progress,
 * enabled, status, power and rebuild from the node, while show() updates the lit state. Both paths
 * end in watch(), which fires the device signal on visible changes.
 */
package com.melnevex.tech.machine.furnace;

import com.melnevex.core.machine.Overdrive;
import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.DeviceWatch;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.OverdriveClock;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePorts;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.sim.Action;
import com.melnevex.tech.sim.Catalog;
import com.melnevex.tech.sim.Furnace;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Site;
import com.melnevex.tech.sim.world.FactoryLink;
import com.melnevex.tech.sim.world.FactoryView;
import com.melnevex.tech.tier.Rebuild;
import com.melnevex.tech.tier.TieredMachine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * Each lane owns two slots: slot 2*lane is its input and 2*lane+1 its output, an indexing every
 * lane loop below relies on.
 */
public final class ElectricFurnaceBlockEntity extends BlockEntity implements MenuProvider, Device, TieredMachine,
        FactoryView, DeviceWatch.Source, Overdrive {

    /**
     * Maps an input stack to its smelted result, with an empty stack meaning no recipe; serverTick
     * passes a recipe lookup, and work and advance both call it.
     */
    @FunctionalInterface public interface Smelting { ItemStack result(ItemStack input); }

    /**
     * Ordinals go out through data and the watch hash, and sync indexes values() by the node's
     * status number, so reordering constants changes what both sides mean.
     */
    public enum Status {
        SMELTING, NO_POWER, IDLE, OUTPUT_FULL, PAUSED, REBUILDING
    }

    private final FurnaceTier tier;

    private final MachinePower power;

    private final MachineSlots slots;

    private final MachinePorts ports;

    /**
     * Ticks of progress per lane. After advance the value stays below ticksPerItem, because pace
     * never adds more than ticksPerItem and one item's worth is subtracted on completion.
     */
    private final int[] progress;

    private final Rebuild rebuild = new Rebuild();

    /**
     * One-entry recipe cache keyed by the Item alone; a stack of a different item forces a new
     * lookup, while another stack of the same item reuses the stored result.
     */
    private Item cachedItem;

    private ItemStack cachedResult = ItemStack.EMPTY;

    private boolean enabled = true;

    private Status status = Status.IDLE;
    /**
     * A fresh id for a new furnace; loadAdditional replaces it with the saved one when present.
     */
    private String deviceId = DeviceIds.fresh();

    private final FactoryLink link = new FactoryLink(this);

    /**
     * Lets the link read and write slots by index without seeing MachineSlots directly.
     */
    private final FactoryLink.Mirror mirror = new FactoryLink.Mirror() {
        @Override public int size() { return slots.size(); }
        @Override public ItemStack get(int slot) { return slots.stack(slot); }
        @Override public void set(int slot, ItemStack stack) { slots.setStack(slot, stack); }
    };

    private final DeviceWatch.Signal signal = new DeviceWatch.Signal();
    /**
     * MIN_VALUE marks that no hash has been taken yet, so the first watch only records a baseline
     * instead of firing.
     */
    private int watched = Integer.MIN_VALUE;
    /**
     * Together with watchedChanges, lets a bound furnace skip rehashing slots when neither the
     * head hash nor the link's change count has moved; -1 clears that shortcut while unbound.
     */
    private int watchedHead;
    private int watchedChanges = -1;

    public final MachineData data;

    public ElectricFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(FactoryContent.FURNACE_ENTITY.get(), pos, state);
        // A state whose block is not an ElectricFurnaceBlock falls back to Tier.T1.
        this.tier = FurnaceTier.of(state.getBlock() instanceof ElectricFurnaceBlock b ? b.tier() : Tier.T1);
        this.power = new MachinePower(this.tier.capacityMillijoules(), 250);
        // When stored energy is set from outside while bound, the change must reach the simulation
        // as an action, then sync reads the node's result back.
        this.power.onStoreSet(wt -> {
            if (link.bound()) {
                link.act(new Action.SetStored(worldPosition.asLong(), wt));
                sync();
            }
        });
        // Roles alternate by slot index; with three lanes the six slots run input, output, input,
        // output, input, output.
        MachineSlots.Role[] roles = new MachineSlots.Role[this.tier.lanes() * 2];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = i % 2 == 0 ? MachineSlots.Role.INPUT : MachineSlots.Role.OUTPUT;
        }
        this.slots = new MachineSlots(this::setChanged, roles);
        for (int lane = 0; lane < this.tier.lanes(); lane++) {
            // Only input slots get the smeltable filter; outputs accept whatever advance produces.
            this.slots.filter(lane * 2, this::canSmelt);
        }
        // Any port mode change runs portsChanged, which invalidates capabilities so neighbours
        // query the new sided handlers.
        this.ports = new MachinePorts(this::portsChanged, PortMode.OFF, PortMode.OFF,
                PortMode.BOTH, PortMode.BOTH, PortMode.BOTH, PortMode.BOTH);
        this.progress = new int[this.tier.lanes()];
        // The order of entries fixes the indexes the menu reads. Power is sent in units of 100 mW,
        // so 2500 mW shows as 25, and stored and capacity values are sent in joules.
        this.data = new MachineData()
                .add(() -> this.progress[0])
                .add(this.tier::ticksPerItem)
                .add(() -> this.status.ordinal())
                .clamped(() -> this.power.powerMilliwatts() / 100L)
                .clamped(() -> this.power.storedMillijoules() / 1000L)
                .clamped(() -> this.power.capacityMillijoules() / 1000L)
                .flag(this.power::supplied)
                .add(this::busyLanes);
        // Always ten lane entries whatever the tier, so the data layout is identical for every
        // tier; lanes beyond this tier's count report 0. The rebuild countdown follows these.
        for (int lane = 0; lane < 10; lane++) {
            final int l = lane;
            this.data.add(() -> l < this.progress.length ? this.progress[l] : 0);
        }
        this.data.add(this.rebuild::ticksLeft);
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

    public boolean enabled() {
        return enabled;
    }

    /**
     * Returns at once while bound, since the simulation then drives state through sync and show.
     * During a rebuild it requests zero power. The block's LIT property is only written when it
     * differs, using update flags 3.
     */
    public void serverTick(ServerLevel level, BlockState state) {
        if (link.bound()) {
            return;
        }
        boolean lit;
        if (rebuild.tick(level, worldPosition)) {
            power.run(0L);
            status = Status.REBUILDING;
            lit = false;
        } else {
            lit = work(input -> smeltResult(level, input));
        }
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
        }
        if (lit) {
            overdrive.sparks(level, worldPosition, level.getGameTime());
        }
        watch();
    }

    /**
     * Sorts each lane: an empty input or one with no recipe resets that lane's progress. A lane
     * whose result does not fit its output keeps its progress and marks the furnace blocked. Every
     * other lane is ready. Power is asked for ready lanes only, as milliwattsPerLane times ready
     * lanes times pace: two ready lanes at 1000 mW with pace 3 ask for 6000 mW.
     */
    public boolean work(Smelting smelting) {
        List<Integer> ready = new ArrayList<>();
        boolean anyInput = false;
        boolean blocked = false;
        for (int lane = 0; lane < tier.lanes(); lane++) {
            ItemStack input = slots.stack(lane * 2);
            if (input.isEmpty()) {
                progress[lane] = 0;
                continue;
            }
            anyInput = true;
            ItemStack result = smelting.result(input);
            if (result.isEmpty()) {
                progress[lane] = 0;
            } else if (!fits(lane, result)) {
                blocked = true;
            } else {
                ready.add(lane);
            }
        }
        // Status priority: SMELTING if the power was paid, PAUSED if disabled with any input,
        // NO_POWER if ready but unpaid, OUTPUT_FULL if some lane is blocked, else IDLE. A disabled
        // furnace with no input is IDLE.
        boolean working = enabled && !ready.isEmpty();
        int f = pace();
        boolean paid = power.run(working ? tier.milliwattsPerLane() * ready.size() * f : 0L);
        if (working && paid) {
            for (int lane : ready) {
                advance(lane, smelting, f);
            }
            status = Status.SMELTING;
        } else if (!enabled && anyInput) {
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
     * Adds the pace to the lane. On reaching ticksPerItem it keeps the overshoot: with 200 ticks
     * per item, 198 plus 4 gives 202, and 2 carries over. The result is recomputed from the
     * current input.
     */
    private void advance(int lane, Smelting smelting, int by) {
        progress[lane] += by;
        if (progress[lane] < tier.ticksPerItem()) {
            return;
        }
        progress[lane] -= tier.ticksPerItem();
        ItemStack input = slots.stack(lane * 2);
        ItemStack result = smelting.result(input);
        if (result.isEmpty()) {
            return;
        }
        // Output insertion and input extraction share one transaction that commits only if the
        // whole result went in and exactly one input came out; otherwise closing it uncommitted
        // undoes both.
        try (Transaction tx = Transaction.openRoot()) {
            int out = slots.produce(lane * 2 + 1, result, tx);
            int used = slots.extract(lane * 2, ItemResource.of(input), 1, tx);
            if (out == result.getCount() && used == 1) {
                tx.commit();
            }
        }
    }

    private final OverdriveClock overdrive = new OverdriveClock();
    /**
     * Rebuild ticks as last seen by sync, used there to notice a rebuild started locally since
     * then.
     */
    private int shownRebuild;

    /**
     * The overdrive factor is capped at ticksPerItem, so one tick completes at most one item per
     * lane. Without a level the pace is 1.
     */
    private int pace() {
        return level == null ? 1
                : Math.min(overdrive.factor(level.getGameTime()), tier.ticksPerItem());
    }

    /**
     * Refused on the client, after removal or during a rebuild, or when the clock will not start.
     * When bound, the end time is sent on the site's clock as site.now() plus the ticks left, not
     * in game time.
     */
    public boolean overdrive(ServerPlayer by, int factor, int ticks) {
        if (!(level instanceof ServerLevel) || isRemoved() || rebuild.active()) {
            return false;
        }
        long now = level.getGameTime();
        if (!overdrive.start(now, factor, ticks)) {
            return false;
        }
        Site site = link.site();
        if (link.bound() && site != null) {
            link.act(new Action.Overdrive(worldPosition.asLong(), overdrive.factor(now),
                    site.now() + overdrive.left(now)));
            sync();
        }
        return true;
    }

    public int overdriveLeft() {
        return level == null ? 0 : overdrive.left(level.getGameTime());
    }

    public int overdriveFactor() {
        return level == null ? 1 : overdrive.factor(level.getGameTime());
    }

    /**
     * An empty output always fits. Otherwise the item and components must match and the total must
     * stay within the stack limit: 60 plus 4 fits in 64, and 62 plus 4 does not.
     */
    private boolean fits(int lane, ItemStack result) {
        ItemStack out = slots.stack(lane * 2 + 1);
        if (out.isEmpty()) {
            return true;
        }
        return ItemStack.isSameItemSameComponents(out, result)
                && out.getCount() + result.getCount() <= out.getMaxStackSize();
    }

    /**
     * Returns a copy so callers cannot alter the cached stack.
     */
    private ItemStack smeltResult(ServerLevel level, ItemStack input) {
        Item item = input.getItem();
        if (cachedItem != item) {
            cachedItem = item;
            cachedResult = level.recipeAccess()
                    .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input), level)
                    .map(r -> r.value().assemble(new SingleRecipeInput(input)))
                    .orElse(ItemStack.EMPTY);
        }
        return cachedResult.copy();
    }

    /**
     * Without a server level every stack is accepted, so only server-side insertions are checked
     * against smelting recipes.
     */
    private boolean canSmelt(ItemStack stack) {
        if (level instanceof ServerLevel server) {
            return server.recipeAccess()
                    .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), server)
                    .isPresent();
        }
        return true;
    }

    /**
     * Counts lanes with progress above zero, which includes lanes holding progress while their
     * output is full.
     */
    private int busyLanes() {
        int busy = 0;
        for (int p : progress) {
            if (p > 0) {
                busy++;
            }
        }
        return busy;
    }

    public double laneProgress(int lane) {
        return (double) progress[lane] / tier.ticksPerItem();
    }

    /**
     * Null for an empty input; otherwise the remaining ticks at 20 per second, ignoring overdrive:
     * 200 ticks per item with progress 50 gives 7.5 seconds.
     */
    public @Nullable Double laneSecondsLeft(int lane) {
        if (slots.stack(lane * 2).isEmpty()) {
            return null;
        }
        return (tier.ticksPerItem() - progress[lane]) / 20.0;
    }

    /**
     * A null side gets the full handler. The back face, opposite the front, has no item access
     * because it is the power terminal. Other sides get a view filtered by their port mode
     * relative to the front.
     */
    public @Nullable ResourceHandler<ItemResource> items(@Nullable Direction side) {
        if (side == null) {
            return slots;
        }
        Direction front = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        if (side == front.getOpposite()) {
            return null;
        }
        return slots.sided(ports.mode(side, front));
    }

    /**
     * Power is offered only on the back face; every other side, and a null side, gets null.
     */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        return side != null && side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite()
                ? power : null;
    }

    private void portsChanged() {
        setChanged();
        if (level != null) {
            level.invalidateCapabilities(worldPosition);
        }
    }

    @Override
    public BlockEntity blockEntity() {
        return this;
    }

    @Override
    public FactoryLink factoryLink() {
        return link;
    }

    /**
     * Accepts a node only if it is a Furnace with the same lane count and ticks per item as this
     * tier.
     */
    @Override
    public boolean shows(Node node) {
        return node instanceof Furnace f
                && f.lanes() == tier.lanes() && f.ticksPerItem() == tier.ticksPerItem();
    }

    @Override
    public boolean wired() {
        return true;
    }

    /**
     * A bitmask with one bit for the back face's 3D data value: facing north puts the back to the
     * south, value 3, giving 8. Returns 0 if the state has no facing.
     */
    @Override
    public int terminals() {
        BlockState state = getBlockState();
        if (!state.hasProperty(AbstractFurnaceBlock.FACING)) {
            return 0;
        }
        return 1 << state.getValue(AbstractFurnaceBlock.FACING).getOpposite().get3DDataValue();
    }

    /**
     * Builds a Furnace node from local state: charge, enabled flag, rebuild ticks, cable readings,
     * each lane's progress and every slot whose stack resolves to a key. Empty slots, and stacks
     * the keys give no key for, are left out.
     */
    @Override
    public Node makeNode(long key, ItemKeys keys, Catalog catalog) {
        Furnace node = new Furnace(key, tier.lanes(), tier.ticksPerItem(),
                tier.milliwattsPerLane()).chargedWt(power.storedMilliwattTicks()).enabled(enabled)
                .rebuilding(rebuild.ticksLeft()).cable(power.demandMilliwatts(),
                        status == Status.SMELTING, power.suppliedMillivoltsRaw(),
                        power.suppliedMilliampsRaw(), power.windowTicks(), power.liveTicks());
        for (int lane = 0; lane < tier.lanes(); lane++) {
            node.progress(lane, progress[lane]);
        }
        for (int slot = 0; slot < slots.size(); slot++) {
            ItemStack stack = slots.stack(slot);
            String item = stack.isEmpty() ? null : keys.key(stack);
            if (item != null) {
                node.with(slot, item, stack.getCount());
            }
        }
        return node;
    }

    @Override
    public void sync() {
        if (!link.bound()) {
            return;
        }
        // A rebuild started locally since the last sync shows up as ticksLeft above shownRebuild,
        // and it is sent as an action unless the link is fresh.
        if (!link.fresh() && rebuild.ticksLeft() > shownRebuild) {
            link.act(new Action.StartRebuild(worldPosition.asLong(), rebuild.ticksLeft()));
        }
        // Slots are pushed before they are pulled, so local edits reach the node before its
        // contents are copied back; progress, enabled, status and power then come from the node.
        Furnace node = link.node(Furnace.class);
        link.push(node, mirror);
        link.pull(node, mirror);
        for (int lane = 0; lane < progress.length; lane++) {
            progress[lane] = node.progress(lane);
        }
        enabled = node.enabled();
        status = Status.values()[node.status()];
        power.show(node.storedWt(), node.lastDemand(), node.drawnMilliwatts(),
                node.cableMillivolts(), node.cableMilliamps(), node.cableWindow(),
                node.cableLive());
        // Rebuild state is replaced through a small tag because load reads a ValueInput; at zero
        // ticks the key is left out.
        if (rebuild.ticksLeft() != node.rebuildTicks() && level != null) {
            CompoundTag tag = new CompoundTag();
            if (node.rebuildTicks() > 0) {
                tag.putInt("rebuild_ticks", node.rebuildTicks());
            }
            rebuild.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), tag));
        }
        shownRebuild = rebuild.ticksLeft();
    }

    /**
     * The bound counterpart of serverTick's visuals: it ticks an active rebuild, and sets LIT only
     * if the state has that property and the value differs.
     */
    @Override
    public void show() {
        if (!(level instanceof ServerLevel server) || isRemoved()) {
            return;
        }
        if (rebuild.active()) {
            rebuild.tick(server, worldPosition);
        }
        BlockState state = getBlockState();
        boolean lit = status == Status.SMELTING;
        if (state.hasProperty(AbstractFurnaceBlock.LIT) && state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
        }
        if (lit) {
            overdrive.sparks(server, worldPosition, server.getGameTime());
        }
        watch();
    }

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
    public void setRemoved() {
        super.setRemoved();
        link.removed();
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        link.cleared();
    }

    /**
     * Hands the power state back to local use once the link lets go.
     */
    @Override
    public void unbound() {
        power.release();
    }

    /**
     * Every change while bound is synced to the node, except during a pull. Pulling writes slots
     * through the mirror, and the slot callback leads back here.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        if (link.bound() && !link.pulling()) {
            sync();
        }
    }

    @Override
    public DeviceWatch.Signal signal() {
        return signal;
    }

    // Fires the signal when status, enabled state, rebuild state or slot contents change.
    private void watch() {
        // The head hash covers status, enabled and rebuild. While bound, an unchanged head and
        // link change count skip the slot scan below.
        int h = status.ordinal() * 31 + (enabled ? 1 : 0);
        h = h * 31 + (rebuild.active() ? 1 : 0);
        if (link.bound()) {
            if (h == watchedHead && link.changes() == watchedChanges) {
                return;
            }
            watchedHead = h;
            watchedChanges = link.changes();
        } else {
            watchedChanges = -1;
        }
        // Slot hash uses the item's identity hash times 97 plus its count, so it tracks item type
        // and count but not components.
        for (int slot = 0; slot < slots.size(); slot++) {
            ItemStack stack = slots.stack(slot);
            h = h * 31 + (stack.isEmpty() ? 0
                    : System.identityHashCode(stack.getItem()) * 97 + stack.getCount());
        }
        if (h != watched) {
            // The first hash only sets the baseline; later differences fire the signal.
            boolean first = watched == Integer.MIN_VALUE;
            watched = h;
            if (!first) {
                signal.changed();
            }
        }
    }

    @Override
    public DeviceInfo info() {
        // Uses the network name stored for this position if a server level is present, else the
        // block's translated name.
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "electric_furnace", label);
    }

    /**
     * Fires the signal even when the name set comes back null, and then returns the current label
     * instead.
     */
    @Override
    public String rename(String name) {
        if (level instanceof ServerLevel server) {
            String set = NetworkNames.set(server, worldPosition, name);
            signal.changed();
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the furnace is not in a world");
    }

    /**
     * time_left is listed only for tiers that report lane times, matching the check in call.
     */
    @Override
    public List<OpSpec> ops() {
        List<OpSpec> ops = new ArrayList<>(List.of(
                OpSpec.of("status", "What the furnace is doing: status, tier, power, and each lane's items and progress."),
                OpSpec.of("lanes", "Each lane's input, output and progress (0 to 1), one entry per lane; a "
                        + "furnace has one lane per tier."),
                OpSpec.of("enable", "Turns smelting on (true) or off (false). Items stay where they are.",
                        "on")));
        if (tier.reportsLaneTimes()) {
            ops.add(OpSpec.of("time_left", "Seconds until each lane's current item is done; nil for an empty lane."));
        }
        return ops;
    }

    /**
     * enable needs a Boolean first argument. While bound the setting goes to the simulation as an
     * action and sync copies it back, so the value yielded is whatever the node holds.
     */
    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> statusMap();
            case "lanes" -> laneList();
            case "time_left" -> {
                if (!tier.reportsLaneTimes()) {
                    throw new DeviceException("lane times come with Tier "
                            + FurnaceTier.LANE_TIMES_FROM.number()
                            + "; this furnace is Tier " + tier.tier().number());
                }
                List<Object> out = new ArrayList<>();
                for (int lane = 0; lane < tier.lanes(); lane++) {
                    out.add(laneSecondsLeft(lane));
                }
                yield out;
            }
            case "enable" -> {
                if (args.isEmpty() || !(args.getFirst() instanceof Boolean on)) {
                    throw new DeviceException("enable needs true or false");
                }
                if (link.bound()) {
                    link.act(new Action.SetEnabled(worldPosition.asLong(), on));
                    sync();
                } else {
                    enabled = on;
                }
                setChanged();
                watch();
                yield enabled;
            }
            default -> throw new DeviceException("the electric furnace has no operation '" + op + "'");
        };
    }

    /**
     * Power is converted from milli-units to watts and joules: 2500 mW reports as 2.5.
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

    /**
     * Empty stacks become null, so the output holds null for an empty input or output slot.
     */
    private static @Nullable Map<String, Object> stackMap(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        m.put("count", stack.getCount());
        return m;
    }

    @Override
    public Component getDisplayName() {
        return FactoryContent.FURNACES.name();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new ElectricFurnaceMenu(id, inv, tier.tier().number(), slots, data, worldPosition);
    }

    /**
     * Syncs first while bound so the dropped stacks reflect the simulation's contents, then drops
     * a copy of every slot.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null) {
            return;
        }
        if (link.bound()) {
            sync();
        }
        for (int i = 0; i < slots.size(); i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), slots.stack(i).copy());
        }
    }

    /**
     * Syncs before writing while bound so the save holds the node's latest state; progress is
     * cloned so the output does not share the live array.
     */
    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        if (link.bound()) {
            sync();
        }
        slots.serialize(out);
        power.save(out);
        ports.save(out);
        out.putIntArray("progress", progress.clone());
        out.putBoolean("enabled", enabled);
        DeviceIds.save(out, deviceId);
        rebuild.save(out);
    }

    /**
     * Saved progress is clamped to 0 through ticksPerItem, and lanes missing from a shorter saved
     * array start at 0.
     */
    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        loadSlots(in);
        power.load(in);
        ports.load(in);
        int[] saved = in.getIntArray("progress").orElse(new int[0]);
        for (int i = 0; i < progress.length; i++) {
            progress[i] = i < saved.length ? Math.clamp(saved[i], 0, tier.ticksPerItem()) : 0;
        }
        enabled = in.getBooleanOr("enabled", true);
        deviceId = DeviceIds.load(in, deviceId);
        rebuild.load(in);
        link.reloaded();
    }

    /**
     * Reads into a temporary MachineSlots, then copies stacks into the existing slots, keeping
     * their roles, filters and callback. Saved slots beyond this tier's count are ignored; missing
     * ones are emptied.
     */
    private void loadSlots(ValueInput in) {
        MachineSlots saved = new MachineSlots(() -> {
        });
        saved.deserialize(in);
        for (int i = 0; i < slots.size(); i++) {
            slots.setStack(i, i < saved.size() ? saved.stack(i).copy() : ItemStack.EMPTY);
        }
    }
}
