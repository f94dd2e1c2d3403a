/*
 * Runs a lab block that etches circuit boards from a blank board, etchant and parts. It also brews
 * etchant from salt, iron and water, and breaks returned etched boards back into parts. When the
 * lab is not bound to a factory network, the static tick stores the cable supply, salvages, then
 * works, all on this object's own fields. When it is bound, tick does nothing: sync pushes the
 * slots to the Lab node and pulls the node's state back, and show drives the lit state and sound.
 * setChanged, removals, saving and block removal all call sync first on a bound lab, and watch
 * hashes status, selection and items to signal watchers. The same state is exposed to programs
 * through ops and call, and to players through the menu and data.
 */
package com.melnevex.tech.electronics;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.DeviceWatch;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.electricity.CircuitSolver;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.sim.Action;
import com.melnevex.tech.sim.Catalog;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Lab;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.world.FactoryLink;
import com.melnevex.tech.sim.world.FactoryView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public final class SmallElectronicsLabBlockEntity extends BlockEntity
        implements Container, MenuProvider, ElectricLoad, MachinePowerInfo, Device, FactoryView, DeviceWatch.Source {
    private static final SoundEvent ETCH_SOUND = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("melnevex_tech", "electronics_lab_etch"));
    /**
     * Slot layout: 0 blank, 1 etchant, 2 finished boards, 3 to 5 chemistry inputs, 6 brewed
     * etchant, 7 to 12 the six part slots (PARTS up to PARTS + PART_SLOTS - 1), 13 salvage; SIZE
     * 14 covers all of them.
     */
    public static final int BLANK = 0;
    public static final int ETCHANT = 1;
    public static final int BOARD_OUTPUT = 2;
    public static final int SALT = 3;
    public static final int IRON = 4;
    public static final int WATER = 5;
    public static final int ETCHANT_OUTPUT = 6;
    public static final int PARTS = 7;
    public static final int PART_SLOTS = 6;
    public static final int SALVAGE = 13;
    public static final int SIZE = 14;
    public static final long ENERGY_CAPACITY_MJ = 30_000L;
    public static final int CHEMISTRY_TICKS = 80;
    private static final int OPERATING_MW = 6_000;
    /**
     * acceptElectricity opens a window of this many ticks, and receiveSupplyTick stores one tick
     * of supply and counts it down, so the cable stops feeding the lab five ticks after its last
     * delivery.
     */
    private static final int SUPPLY_WINDOW_TICKS = 5;
    /**
     * Also caps requestedMilliamps at sourceMillivolts * 1000 / 96,000; at 12,000 mV that is 125
     * mA.
     */
    private static final int RESISTANCE_MOHM = 96_000;

    /** What the lab is doing, for the screen. The ordinal is sent to the menu, so order matters. */
    public enum Status {
        NO_BLUEPRINT, MISSING, OUTPUT_FULL, NO_POWER, ETCHING
    }

    private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);
    /**
     * Blueprint id, looked up through Blueprint.byId on every use; on a bound lab, sync overwrites
     * it with the node's choice.
     */
    private String selected = "";
    /**
     * Etch ticks, counted up to 100 by advanceWork; loading clamps it to 0..99, so a loaded lab
     * never starts at the finishing count.
     */
    private int progress;
    private int chemistryProgress;
    /**
     * The last cable supply received; it counts only while supplyTicksRemaining is above zero.
     */
    private int suppliedMillivolts;
    private int suppliedMilliamps;
    private int supplyTicksRemaining;
    /**
     * Whether the last tick did work, etching or chemistry; it decides ETCHING versus NO_POWER,
     * the lit state and the power readouts.
     */
    private boolean operating;
    private String deviceId = DeviceIds.fresh();
    private final FactoryLink link = new FactoryLink(this);
    private final FactoryLink.Mirror mirror = FactoryLink.of(items);
    private final DeviceWatch.Signal signal = new DeviceWatch.Signal();
    /** Integer.MIN_VALUE means nothing seen yet; the first reading is not reported as a change. */
    private int watched = Integer.MIN_VALUE;
    /** The last status and selection seen, so an unchanged bound lab skips rehashing. */
    private int watchedHead;
    /** The link's change count last seen; -1 while not bound. */
    private int watchedChanges = -1;
    /** Values shown on the lab's screen. */
    public final MachineData data = new MachineData()
            .add(() -> progress)
            .add(() -> status().ordinal())
            .add(this::selectedIndex)
            .add(() -> chemistryProgress)
            .clamped(() -> powerMilliwatts() / 100L)
            .clamped(() -> energy.storedMillijoules() / 1000L)
            .clamped(() -> energy.capacityMillijoules() / 1000L)
            .flag(() -> supplyTicksRemaining > 0);
    /**
     * Set when a pull in sync reports a change, and cleared by show, which then marks the lab
     * dirty.
     */
    private boolean lastChanged;
    /**
     * Keeps preRemoveSideEffects from dropping the contents twice.
     */
    private boolean dropping;

    public SmallElectronicsLabBlockEntity(BlockPos pos, BlockState state) {
        super(ElectronicsContent.LAB_ENTITY.get(), pos, state);
    }

    /** The blueprint being etched, or null when none is selected. */
    @Nullable
    public Blueprint blueprint() {
        return Blueprint.byId(selected);
    }

    /** The selected blueprint's index in Blueprint.all(), or -1 if none is. */
    public int selectedIndex() {
        Blueprint b = blueprint();
        return b == null ? -1 : Blueprint.all().indexOf(b);
    }

    /**
     * Selects a blueprint by index for a player. Fails if the index is out of range
     * or the player doesn't know the blueprint.
     */
    public boolean select(Player player, int index) {
        if (index < 0 || index >= Blueprint.all().size()) {
            return false;
        }
        Blueprint b = Blueprint.all().get(index);
        // Only this player-facing path checks knowledge; programs go through call, which has its
        // own rule for research blueprints.
        if (!BlueprintKnowledge.knows(player, b)) {
            return false;
        }
        choose(b.id());
        return true;
    }

    /** Direct selection for tests, without a player's knowledge check. */
    void selectForTest(Blueprint b) {
        // The unbound branch resets progress even when the same id is chosen again, and it calls
        // neither setChanged nor watch.
        if (link.bound()) {
            choose(b.id());
        } else {
            selected = b.id();
            progress = 0;
        }
    }

    /** Every change of choice clears the etch in progress. */
    private void choose(String id) {
        if (link.bound()) {
            // The choice goes to the network as an action keyed by the packed position; sync then
            // reads selected and progress back from the node.
            link.act(new Action.SelectBlueprint(worldPosition.asLong(), id));
            sync();
            setChanged();
            watch();
            return;
        }
        // Choosing the current blueprint again keeps its progress.
        if (!id.equals(selected)) {
            selected = id;
            progress = 0;
            setChanged();
        }
        watch();
    }

    /** Everything an etch needs is present, right now, and there is room for the product. */
    public boolean ready(Blueprint b) {
        // Only the item type is checked here, because an etch uses one blank and one etchant.
        if (!items.get(BLANK).is(ElectronicsContent.BLANK_CIRCUIT_BOARD.get())
                || !items.get(ETCHANT).is(ElectronicsContent.ETCHANT.get())) {
            return false;
        }
        // Parts are counted across all six part slots; for example, a need for 3 resistors is met
        // by 2 in slot 7 and 1 in slot 10.
        for (var need : b.parts().entrySet()) {
            if (count(need.getKey().get()) < need.getValue()) {
                return false;
            }
        }
        return outputFits(b.result());
    }

    private boolean outputFits(ItemStack made) {
        ItemStack out = items.get(BOARD_OUTPUT);
        // Since && binds tighter than ||, this reads as empty, or the same item with room left; 63
        // plus 1 fits a stack of 64, but 64 plus 1 does not.
        return out.isEmpty()
                || ItemStack.isSameItemSameComponents(out, made)
                && out.getCount() + made.getCount() <= out.getMaxStackSize();
    }

    private int count(Item item) {
        int n = 0;
        for (int i = PARTS; i < PARTS + PART_SLOTS; i++) {
            if (items.get(i).is(item)) {
                n += items.get(i).getCount();
            }
        }
        return n;
    }

    private void take(Item item, int amount) {
        // Takes from the lowest part slots first and stops once the amount is met; ready has
        // already checked the total, so the full amount is found.
        for (int i = PARTS; i < PARTS + PART_SLOTS && amount > 0; i++) {
            ItemStack s = items.get(i);
            if (s.is(item)) {
                int n = Math.min(amount, s.getCount());
                s.shrink(n);
                amount -= n;
            }
        }
    }

    /** What the lab is doing, for the screen. */
    public Status status() {
        Blueprint b = blueprint();
        if (b == null) {
            return Status.NO_BLUEPRINT;
        }
        // ready also checks output room, so the full output is tested first to report it apart
        // from missing inputs.
        if (!outputFits(b.result())) {
            return Status.OUTPUT_FULL;
        }
        if (!ready(b)) {
            return Status.MISSING;
        }
        // operating reflects the previous tick, so a lab that is ready but could not draw power
        // then shows NO_POWER.
        return operating ? Status.ETCHING : Status.NO_POWER;
    }

    /** Server tick for a lab that is not bound to a factory network. */
    public static void tick(Level level, BlockPos pos, BlockState state, SmallElectronicsLabBlockEntity lab) {
        if (!(level instanceof ServerLevel)) {
            return;
        }
        // Bound labs are driven through sync and show instead.
        if (lab.link.bound()) {
            return;
        }
        // Incoming supply becomes stored energy before we decide whether to etch.
        lab.receiveSupplyTick();
        // Salvage a returned board before this tick's work.
        lab.salvage();
        boolean work = lab.advanceWork();
        // The block state is rewritten only when the lit flag actually differs, not on every tick.
        if (state.getValue(SmallElectronicsLabBlock.LIT) != work) {
            level.setBlockAndUpdate(pos, state.setValue(SmallElectronicsLabBlock.LIT, work));
        }
        // Etch sound once a second while working.
        if (work && level.getGameTime() % 20L == 0L) {
            level.playSound(null, pos, ETCH_SOUND, SoundSource.BLOCKS, 0.22F, 0.96F);
        }
        // Mark dirty every working tick, and once a second otherwise.
        if (work || level.getGameTime() % 20L == 0L) {
            lab.setChanged();
        }
        lab.watch();
    }

    /** One tick of supply, salvage and work, for when something else drives the clock. */
    public void standaloneTick() {
        // Same order as tick, without the bound check, block state, sound, dirty marking or watch.
        receiveSupplyTick();
        salvage();
        advanceWork();
    }

    /** One tick of etching, or of chemistry when no etch is ready. */
    boolean advanceWork() {
        Blueprint b = blueprint();
        boolean work = false;
        // Etching takes precedence; chemistry runs only when no etch is ready, including when no
        // blueprint is chosen.
        if (b != null && ready(b)) {
            // If the draw fails, progress is kept but does not advance.
            if (powered() && energy.consumePower(OPERATING_MW, 1)) {
                work = true;
                // 100 powered ticks make one board.
                if (++progress >= 100) {
                    etch(b);
                }
            }
        } else {
            // Losing any input or the output room discards etch progress, while chemistry progress
            // is kept paused as long as an etch is ready.
            progress = 0;
            if (hasChemistryInputs()) {
                work = advanceChemistryWork();
            } else {
                chemistryProgress = 0;
            }
        }
        operating = work;
        return work;
    }

    void etch(Blueprint b) {
        // Progress is reset before the recheck, so a failed etch starts counting from zero again
        // rather than retrying on each tick.
        progress = 0;
        if (!ready(b)) {
            return;
        }
        items.get(BLANK).shrink(1);
        items.get(ETCHANT).shrink(1);
        for (var need : b.parts().entrySet()) {
            take(need.getKey().get(), need.getValue());
        }
        ItemStack made = b.result();
        // outputFits has ensured the output is empty or the same item with room, so growing by the
        // result's count stays within the stack limit.
        if (items.get(BOARD_OUTPUT).isEmpty()) {
            items.set(BOARD_OUTPUT, made);
        } else {
            items.get(BOARD_OUTPUT).grow(made.getCount());
        }
        setChanged();
    }

    /** Salt, iron and water become one etchant, using power on every tick of the process. */
    boolean advanceChemistryWork() {
        if (hasChemistryInputs() && powered()
                && energy.consumePower(OPERATING_MW, 1)) {
            chemistryProgress++;
            // 80 powered ticks make one etchant.
            if (chemistryProgress >= CHEMISTRY_TICKS) {
                completeChemistry();
            }
            operating = true;
            return true;
        }
        operating = false;
        return false;
    }

    private boolean hasChemistryInputs() {
        ItemStack output = items.get(ETCHANT_OUTPUT);
        return items.get(SALT).is(ElectronicsContent.SALT.get())
                && items.get(IRON).is(Items.IRON_INGOT)
                && items.get(WATER).is(Items.WATER_BUCKET)
                && (output.isEmpty() || output.is(ElectronicsContent.ETCHANT.get())
                && output.getCount() < output.getMaxStackSize());
    }

    private void completeChemistry() {
        items.get(SALT).shrink(1);
        items.get(IRON).shrink(1);
        // The empty bucket stays in the water slot, which accepts() would not allow a player to
        // place, and it blocks further chemistry until someone removes it.
        items.set(WATER, new ItemStack(Items.BUCKET));
        if (items.get(ETCHANT_OUTPUT).isEmpty()) {
            items.set(ETCHANT_OUTPUT, new ItemStack(ElectronicsContent.ETCHANT.get()));
        } else {
            items.get(ETCHANT_OUTPUT).grow(1);
        }
        chemistryProgress = 0;
        setChanged();
    }

    /** Returns an etched board's components to the part slots; the board is consumed only when all of them fit. */
    void salvage() {
        ItemStack board = items.get(SALVAGE);
        if (!board.is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get())) {
            return;
        }
        // The board's design gives the count of each component to return.
        Map<BoardComponent, Integer> bill = EtchedCircuitBoardItem.design(board).materialCounts();
        // Try on a copy so nothing changes unless everything fits.
        NonNullList<ItemStack> trial = NonNullList.withSize(PART_SLOTS, ItemStack.EMPTY);
        for (int i = 0; i < PART_SLOTS; i++) {
            trial.set(i, items.get(PARTS + i).copy());
        }
        for (var e : bill.entrySet()) {
            // If any component does not fit, the method returns before touching the real slots, so
            // the board and parts stay as they were.
            if (!insert(trial, e.getKey().stack().copyWithCount(e.getValue()))) {
                return;
            }
        }
        // Everything fitted, so the trial slots replace the part slots and the salvage slot is
        // cleared.
        for (int i = 0; i < PART_SLOTS; i++) {
            items.set(PARTS + i, trial.get(i));
        }
        items.set(SALVAGE, ItemStack.EMPTY);
        setChanged();
    }

    private static boolean insert(NonNullList<ItemStack> slots, ItemStack stack) {
        // First tops up matching stacks to their limit, then puts what is left into an empty slot;
        // for example, 5 resistors against a stack of 62 out of 64 add 2 there and put 3 in the
        // first empty slot.
        for (int i = 0; i < slots.size() && !stack.isEmpty(); i++) {
            ItemStack s = slots.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(n);
                stack.shrink(n);
            }
        }
        for (int i = 0; i < slots.size() && !stack.isEmpty(); i++) {
            if (slots.get(i).isEmpty()) {
                // The whole remainder goes into this one empty slot, so the second loop places it
                // at most once.
                slots.set(i, stack.copy());
                stack.setCount(0);
            }
        }
        // Both the slots and the stack are changed in place; true means everything was placed.
        return stack.isEmpty();
    }

    /** What each slot will take. */
    public static boolean accepts(int slot, ItemStack stack) {
        // Only canPlaceItem asks this; the two output slots fall through to false, so nothing can
        // be placed into them.
        if (slot == BLANK) return stack.is(ElectronicsContent.BLANK_CIRCUIT_BOARD.get());
        if (slot == ETCHANT) return stack.is(ElectronicsContent.ETCHANT.get());
        if (slot == SALT) return stack.is(ElectronicsContent.SALT.get());
        if (slot == IRON) return stack.is(Items.IRON_INGOT);
        if (slot == WATER) return stack.is(Items.WATER_BUCKET);
        if (slot == SALVAGE) return stack.is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get());
        if (slot >= PARTS && slot < PARTS + PART_SLOTS) {
            return stack.is(ElectronicsContent.RESISTOR.get())
                    || stack.is(ElectronicsContent.TRANSISTOR.get())
                    || stack.is(ElectronicsContent.CAPACITOR.get());
        }
        return false;
    }

    /**
     * 300 mJ is what 6,000 mW lasts for one tick at 20 ticks a second.
     */
    private boolean powered() { return energy.storedMillijoules() >= 300L; }

    /** Stores one tick of the cable supply while its window lasts. */
    void receiveSupplyTick() {
        if (supplyTicksRemaining > 0) {
            // Millivolts times milliamps over 1000 gives milliwatts, and the long cast keeps the
            // product from overflowing; 12,000 mV at 500 mA stores 6,000 mW for the tick.
            energy.receivePower((long) suppliedMillivolts * suppliedMilliamps / 1_000L, 1);
            supplyTicksRemaining--;
        }
    }

    public ElectricLoad powerTerminal(Direction side) {
        // Only the back face, opposite FACING, is a terminal; every other side, and a null side,
        // returns null.
        return side != null && side == getBlockState().getValue(SmallElectronicsLabBlock.FACING).getOpposite() ? this : null;
    }

    @Override
    public int resistanceMilliohms() { return RESISTANCE_MOHM; }

    @Override
    public int baseMilliamps(int sourceMillivolts) {
        Blueprint b = blueprint();
        // The lab draws current only when an etch or chemistry could run.
        boolean needsWork = (b != null && ready(b)) || hasChemistryInputs();
        return needsWork ? CircuitSolver.baseMilliamps(OPERATING_MW, sourceMillivolts) : 0;
    }

    @Override
    public int requestedMilliamps(int sourceMillivolts) {
        // The resistive cap is min(250, mV * 1000 / 96,000): 24,000 mV gives 250, and 48,000 mV
        // would give 500, so it is held at 250.
        return CircuitSolver.request(baseMilliamps(sourceMillivolts), energy.isFull(),
                Math.min(250, sourceMillivolts * 1_000 / RESISTANCE_MOHM));
    }

    @Override
    public void acceptElectricity(ElectricSupply supply) {
        // A bound lab gets its supply from the factory network instead.
        if (link.bound()) return;
        suppliedMillivolts = supply.millivolts();
        suppliedMilliamps = supply.milliamps();
        // The window opens only when both voltage and current are positive; any other supply
        // closes it at once.
        supplyTicksRemaining = supply.millivolts() > 0 && supply.milliamps() > 0 ? SUPPLY_WINDOW_TICKS : 0;
    }

    @Override public int supplyMillivolts() { return supplyTicksRemaining > 0 ? suppliedMillivolts : 0; }
    @Override public int currentMilliamps() { return supplyTicksRemaining > 0 ? suppliedMilliamps : 0; }
    /**
     * While working the lab reports its full 6,000 mW whatever the cable brings; when idle it
     * reports the live cable power.
     */
    @Override public long powerMilliwatts() { return operating ? OPERATING_MW : (long) supplyMillivolts() * currentMilliamps() / 1_000L; }
    @Override public long storedMillijoules() { return energy.storedMillijoules(); }
    @Override public long capacityMillijoules() { return energy.capacityMillijoules(); }

    @Override
    public String powerStatus() {
        if (operating) {
            // Running means working with a live cable; buffered means working from stored energy
            // alone.
            return supplyTicksRemaining > 0 ? "running" : "buffered";
        }
        if (supplyTicksRemaining > 0 && !energy.isFull()) return "charging";
        return energy.isEmpty() ? "empty" : "idle";
    }

    @Override public BlockEntity blockEntity() { return this; }
    @Override public FactoryLink factoryLink() { return link; }

    @Override
    public boolean shows(Node node) {
        return node instanceof Lab;
    }

    @Override
    public boolean wired() { return true; }

    // The power face is the back side, opposite FACING.
    @Override
    public int terminals() {
        BlockState state = getBlockState();
        // Returns a bitmask with one bit per face; a lab facing north gets its terminal on the
        // south face, data value 3, so the mask is 8.
        if (!state.hasProperty(SmallElectronicsLabBlock.FACING)) return 0;
        return 1 << state.getValue(SmallElectronicsLabBlock.FACING).getOpposite().get3DDataValue();
    }

    @Override
    public Node makeNode(long key, ItemKeys keys, Catalog catalog) {
        // Stored energy goes out as millijoules times 20 plus the incoming remainder; sync divides
        // by 20 and keeps the remainder, so a round trip keeps the value.
        Lab node = new Lab(key).selected(selected, progress, chemistryProgress)
                .chargedWt(energy.storedMillijoules() * 20L + energy.incomingRemainder())
                .cable(suppliedMillivolts, suppliedMilliamps, supplyTicksRemaining).worked(operating);
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            // Empty stacks, and stacks for which keys gives no key, are left off the node.
            String item = stack.isEmpty() ? null : keys.key(stack);
            if (item != null) {
                node.with(slot, item, stack.getCount());
            }
        }
        return node;
    }

    @Override
    public void sync() {
        if (!link.bound()) return;
        Lab node = link.node(Lab.class);
        // The local slots are pushed to the node through the mirror before the node's state is
        // pulled back, and every field below is then overwritten from the node.
        link.push(node, mirror);
        lastChanged |= link.pull(node, mirror);
        selected = node.blueprint();
        progress = node.progress();
        chemistryProgress = node.chemistry();
        energy.setStoredMillijoules(node.storedWt() / 20L);
        // The outgoing remainder is not carried in the node, so it is reset to zero.
        energy.setRemainders((int) (node.storedWt() % 20L), 0);
        suppliedMillivolts = node.cableMillivolts();
        suppliedMilliamps = node.cableMilliamps();
        supplyTicksRemaining = node.cableWindow();
        operating = node.operating();
    }

    @Override
    public void show() {
        // The bound counterpart of the visual part of tick; it runs only on the server and not
        // after removal.
        if (level instanceof ServerLevel && !isRemoved()) {
            BlockState state = getBlockState();
            // Reads and clears the flag that sync set, so each pulled change marks the lab dirty
            // once.
            boolean changed = lastChanged;
            lastChanged = false;
            if (state.hasProperty(SmallElectronicsLabBlock.LIT) && state.getValue(SmallElectronicsLabBlock.LIT) != operating) {
                level.setBlockAndUpdate(worldPosition, state.setValue(SmallElectronicsLabBlock.LIT, operating));
                changed = true;
            }
            // The sound cue plays on game ticks divisible by 20, the same beat as in tick.
            boolean cue = operating && level.getGameTime() % 20L == 0L;
            if (cue) {
                level.playSound(null, worldPosition, ETCH_SOUND, SoundSource.BLOCKS, 0.22F, 0.96F);
            }
            if (changed || cue) {
                setChanged();
            }
            watch();
        }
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

    /** A bound lab syncs with the network on every change, unless the link is pulling. */
    @Override
    public void setChanged() {
        super.setChanged();
        // The pulling check keeps setChanged calls made during a pull from starting another sync.
        if (link.bound() && !link.pulling()) sync();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melnevex_tech.small_electronics_lab");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu gets the shared data and the player's blueprint knowledge mask.
        return new SmallElectronicsLabMenu(id, inventory, this, data,
                BlueprintKnowledge.mask(player), worldPosition);
    }

    @Override public int getContainerSize() { return SIZE; }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack result = ContainerHelper.removeItem(items, slot, count);
        // The lab is marked dirty only when something was actually removed.
        if (!result.isEmpty()) {
            setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack taken = ContainerHelper.takeItem(items, slot);
        // Nothing is marked dirty here, but a bound lab still syncs, so the network sees the slot
        // emptied.
        if (link.bound()) {
            sync();
        }
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Slot rules are enforced by canPlaceItem, not here; the stack is stored first and then
        // trimmed to the limit.
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return accepts(slot, stack);
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Client worlds and repeated calls are skipped; a bound lab syncs first so the dropped
        // items match the network's.
        if (!dropping && level != null && !level.isClientSide()) {
            dropping = true;
            if (link.bound()) {
                sync();
            }
            Containers.dropContents(level, pos, this);
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public DeviceWatch.Signal signal() {
        return signal;
    }

    /** Signals watchers when status, selection or items change. */
    private void watch() {
        // The head of the hash covers status and selection; on a bound lab, when both it and the
        // link's change count are unchanged, the item hash is skipped.
        int h = status().ordinal() * 31 + selected.hashCode();
        if (link.bound()) {
            if (h == watchedHead && link.changes() == watchedChanges) {
                return;
            }
            watchedHead = h;
            watchedChanges = link.changes();
        } else {
            // Unbound labs reset the count so that a later bound call compares against -1 and not
            // a count kept from an earlier binding.
            watchedChanges = -1;
        }
        for (ItemStack stack : items) {
            // Each stack adds its item identity and count; components are not part of the hash.
            h = h * 31 + (stack.isEmpty() ? 0 : System.identityHashCode(stack.getItem()) * 97 + stack.getCount());
        }
        if (h != watched) {
            // The first reading is only stored, so loading a lab does not signal.
            boolean first = watched == Integer.MIN_VALUE;
            watched = h;
            if (!first) {
                signal.changed();
            }
        }
    }

    @Override
    public DeviceInfo info() {
        String fallback = Component.translatable("block.melnevex_tech.small_electronics_lab").getString();
        // Off the server, or with no name set, the translated block name is the label.
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "electronics_lab", label);
    }

    @Override
    public String rename(String name) {
        if (level instanceof ServerLevel server) {
            String set = NetworkNames.set(server, worldPosition, name);
            signal.changed();
            // When the stored name comes back null, the current label from info is returned
            // instead.
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the lab is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "{status, blueprint, progress (0 to 1), boards (made, waiting to be taken), "
                        + "missing: {item: how many more it needs}, stored_j}"),
                OpSpec.of("blueprints", "Every blueprint: [{id, parts: {item: count}, research}]. "
                        + "research is the research it needs, or null for a standard board."),
                OpSpec.of("select", "Etches this blueprint from now on. A program may pick the standard ones; "
                        + "a research blueprint is picked by hand, by a player who knows it.", "id"));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            // Numbers are returned as doubles; progress runs from 0 to 0.99, since an etch
            // finishes and resets at 100.
            case "status" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                Blueprint b = blueprint();
                m.put("status", status().name().toLowerCase(Locale.ROOT));
                m.put("blueprint", b == null ? "" : b.id());
                m.put("progress", b == null ? 0.0 : progress / 100.0);
                m.put("boards", (double) items.get(BOARD_OUTPUT).getCount());
                Map<String, Object> missing = new LinkedHashMap<>();
                // Missing lists a blank or etchant as 1 when its slot lacks the item, and each
                // part by its shortfall; for example, a need for 4 capacitors with 1 present gives
                // 3.0. A full output is not listed here.
                if (b != null) {
                    if (!items.get(BLANK).is(ElectronicsContent.BLANK_CIRCUIT_BOARD.get())) {
                        missing.put(id(ElectronicsContent.BLANK_CIRCUIT_BOARD.get()), 1.0);
                    }
                    if (!items.get(ETCHANT).is(ElectronicsContent.ETCHANT.get())) {
                        missing.put(id(ElectronicsContent.ETCHANT.get()), 1.0);
                    }
                    for (var need : b.parts().entrySet()) {
                        int short_ = need.getValue() - count(need.getKey().get());
                        if (short_ > 0) {
                            missing.put(id(need.getKey().get()), (double) short_);
                        }
                    }
                }
                m.put("missing", missing);
                m.put("stored_j", energy.storedMillijoules() / 1_000.0);
                yield m;
            }
            case "blueprints" -> {
                List<Object> out = new ArrayList<>();
                for (Blueprint b : Blueprint.all()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", b.id());
                    Map<String, Object> parts = new LinkedHashMap<>();
                    // Parts with a count of zero are left out.
                    b.parts().forEach((item, n) -> {
                        if (n > 0) {
                            parts.put(id(item.get()), (double) n);
                        }
                    });
                    m.put("parts", parts);
                    m.put("research", b.research());
                    out.add(m);
                }
                yield out;
            }
            case "select" -> {
                if (args.isEmpty()) {
                    throw new DeviceException("select needs a blueprint id, like logic_board");
                }
                Blueprint b = Blueprint.byId(String.valueOf(args.getFirst()));
                if (b == null) {
                    throw new DeviceException("no blueprint '" + args.getFirst() + "'; blueprints lists them");
                }
                // A program may re-confirm a research blueprint that is already selected, but it
                // may not switch to one.
                if (b.research() != null && !b.id().equals(selected)) {
                    throw new DeviceException(b.id() + " needs research: pick it by hand at the lab, as a player who knows it");
                }
                choose(b.id());
                yield b.id();
            }
            default -> throw new DeviceException("the electronics lab has no operation '" + op + "'");
        };
    }

    private static String id(Item item) {
        // Returns the item's registry key, which is also the name used in the status and
        // blueprints maps.
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // A bound lab syncs first, so the saved values are the network's.
        if (link.bound()) sync();
        ContainerHelper.saveAllItems(out, items);
        DeviceIds.save(out, deviceId);
        out.putString("blueprint", selected);
        out.putInt("etch_progress", progress);
        out.putInt("chemistry_progress", chemistryProgress);
        out.putLong("energy_mj", energy.storedMillijoules());
        out.putInt("energy_in_remainder", energy.incomingRemainder());
        out.putInt("energy_out_remainder", energy.outgoingRemainder());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // The slots are cleared first, so slots missing from the saved data come back empty and
        // not holding old stacks.
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        selected = in.getStringOr("blueprint", "");
        deviceId = DeviceIds.load(in, deviceId);
        progress = Math.clamp(in.getIntOr("etch_progress", 0), 0, 99);
        // Clamped to 0..79 for the same reason as the etch progress.
        chemistryProgress = Math.clamp(in.getIntOr("chemistry_progress", 0), 0, CHEMISTRY_TICKS - 1);
        energy.setStoredMillijoules(in.getLongOr("energy_mj", 0L));
        energy.setRemainders(in.getIntOr("energy_in_remainder", 0), in.getIntOr("energy_out_remainder", 0));
        // The link is told about the reload only after every field has been restored.
        link.reloaded();
    }
}
