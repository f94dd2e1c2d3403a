/*
 * A block entity for a small electronics lab, which does three jobs from one 14-slot inventory. It
 * etches a blank board, one etchant and a blueprint's parts into boards. It brews etchant from
 * salt, iron and a water bucket, and it breaks etched boards back into parts. Each server tick
 * runs receiveSupplyTick, then salvage, then advanceWork, and turns the block's LIT state on or
 * off to match the work. Power arrives through the ElectricLoad methods into an energy buffer, and
 * the MachineData fields mirror the state to the open menu. The same lab is exposed on the
 * computer bus as a device with status, blueprints and select operations.
 */
package com.melnevex.tech.electronics;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.machine.base.MachineData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public final class SmallElectronicsLabBlockEntity extends BlockEntity implements
        Container,
        MenuProvider,
        ElectricLoad,
        MachinePowerInfo,
        Device {
    /**
     * This sound plays once every 20 game ticks while the lab is working.
     */
    private static final SoundEvent ETCH_SOUND = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("melnevex_tech", "electronics_lab_etch"));

    /**
     * Slot layout. Parts occupy slots 7 through 12, because PARTS + PART_SLOTS = 13. That puts
     * SALVAGE at 13 and makes SIZE 14.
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
    /**
     * Brewing one etchant takes 80 powered ticks. Etching a board takes 100, the threshold used in
     * advanceWork.
     */
    public static final int CHEMISTRY_TICKS = 80;
    private static final int OPERATING_MW = 6_000;
    /**
     * acceptElectricity sets the window to 5 and receiveSupplyTick counts it down. Without a fresh
     * supply within 5 ticks, the lab stops receiving power.
     */
    private static final int SUPPLY_WINDOW_TICKS = 5;
    /**
     * This is 96 ohms. requestedMilliamps uses it to size the current draw, so a 12,000 mV source
     * gives 12,000 × 1000 / 96,000 = 125 mA.
     */
    private static final int RESISTANCE_MOHM = 96_000;

    /**
     * The menu receives status().ordinal() through data, so reordering these constants changes the
     * meaning of the synced number.
     */
    public enum Status { NO_BLUEPRINT, MISSING, OUTPUT_FULL, NO_POWER, ETCHING }

    private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);
    /**
     * Holds the chosen blueprint's id. blueprint() resolves it and may return null when no
     * blueprint matches.
     */
    private String selected = "";
    private int progress;
    private int chemistryProgress;
    private int suppliedMillivolts;
    private int suppliedMilliamps;
    private int supplyTicksRemaining;
    private boolean operating;
    private String deviceId = DeviceIds.fresh();
    /**
     * The menu reads these values in the order they are added: etch progress, status ordinal,
     * selected index, chemistry progress, power in hundreds of milliwatts, stored joules, capacity
     * in joules, and a flag for whether supply is arriving. For example, a 6,000 mW draw shows as
     * 60.
     */
    public final MachineData data =
            new MachineData()
                    .add(() -> progress)
                    .add(() -> status().ordinal())
                    .add(this::selectedIndex)
                    .add(() -> chemistryProgress)
                    .clamped(() -> powerMilliwatts() / 100)
                    .clamped(() -> energy.storedMillijoules() / 1000)
                    .clamped(() -> energy.capacityMillijoules() / 1000)
                    .flag(() -> supplyTicksRemaining > 0);
    /**
     * Set once contents have been dropped, so preRemoveSideEffects never drops the items a second
     * time.
     */
    private boolean dropping;

    public SmallElectronicsLabBlockEntity(BlockPos pos, BlockState state) {
        super(ElectronicsContent.LAB_ENTITY.get(), pos, state);
    }

    @Nullable
    public Blueprint blueprint() {
        return Blueprint.byId(selected);
    }

    public int selectedIndex() {
        // Gives -1 when no blueprint is selected or the selected one is not in the list.
        return Blueprint.all().indexOf(blueprint());
    }

    /**
     * Returns false for an out-of-range index or a blueprint the player doesn't know. It returns
     * true when the blueprint is already selected, and in that case progress is kept.
     */
    public boolean select(Player player, int index) {
        if (index < 0 || index >= Blueprint.all().size()) return false;
        var b = Blueprint.all().get(index);
        // Only a player who knows a blueprint's research can pick it.
        if (!BlueprintKnowledge.knows(player, b)) return false;
        if (!b.id().equals(selected)) {
            selected = b.id();
            progress = 0;
            setChanged();
        }
        return true;
    }

    /**
     * Selects without the knowledge check and without marking the block changed.
     */
    void selectForTest(Blueprint b) {
        selected = b.id();
        progress = 0;
    }

    /**
     * Ready means a blank board and etchant are in their slots, every part count is met across the
     * part slots, and the result fits in the board output.
     */
    public boolean ready(Blueprint b) {
        if (!items.get(BLANK).is(ElectronicsContent.BLANK_CIRCUIT_BOARD.get())
                || !items.get(ETCHANT).is(ElectronicsContent.ETCHANT.get()))
            return false;
        for (var need : b.parts().entrySet())
            if (this.count(need.getKey().get()) < need.getValue()) return false;
        return outputFits(b.result());
    }

    /**
     * The result fits if the output is empty, or if it holds the same item with the same
     * components and room left. For example, 63 + 2 against a stack limit of 64 does not fit.
     */
    private boolean outputFits(ItemStack made) {
        var out = items.get(BOARD_OUTPUT);
        return out.isEmpty()
                || (ItemStack.isSameItemSameComponents(out, made)
                        && out.getCount() + made.getCount() <= out.getMaxStackSize());
    }

    /**
     * Sums the part across all six part slots, because one part type may be split over several
     * stacks.
     */
    private int count(Item item) {
        int n = 0;
        for (int i = PARTS; i < PARTS + PART_SLOTS; i++)
            if (items.get(i).is(item)) n += items.get(i).getCount();
        return n;
    }

    /**
     * Takes from the lowest slots first. It stops quietly when the slots run out, so callers check
     * count() first.
     */
    private void take(Item item, int amount) {
        for (int i = PARTS; i < PARTS + PART_SLOTS && amount > 0; i++) {
            var s = items.get(i);
            if (s.is(item)) {
                int n = Math.min(amount, s.getCount());
                s.shrink(n);
                amount -= n;
            }
        }
    }

    /**
     * Checks run in order, so a full output reports OUTPUT_FULL even when inputs are also missing.
     * NO_POWER means the lab was ready but did no work on the last tick.
     */
    public Status status() {
        var b = blueprint();
        if (b == null) return Status.NO_BLUEPRINT;
        if (!outputFits(b.result())) return Status.OUTPUT_FULL;
        if (!ready(b)) return Status.MISSING;
        return operating ? Status.ETCHING : Status.NO_POWER;
    }

    public static void tick(
            Level level, BlockPos pos, BlockState state, SmallElectronicsLabBlockEntity lab) {
        // All work happens on the server; client copies of the block entity do nothing here.
        if (!(level instanceof ServerLevel)) return;
        lab.receiveSupplyTick();
        lab.salvage();
        boolean work = lab.advanceWork();
        // The block state is written only when LIT differs, which avoids a block update on every
        // tick.
        if (state.getValue(SmallElectronicsLabBlock.LIT) != work)
            level.setBlockAndUpdate(
                    pos, state.setValue(SmallElectronicsLabBlock.LIT, work));
        if (work && level.getGameTime() % 20 == 0)
            level.playSound(
                    null,
                    pos,
                    ETCH_SOUND,
                    SoundSource.BLOCKS,
                    0.22f,
                    0.96f);
        // Saves every tick while working, and otherwise every 20 ticks, so that charging and
        // progress are still stored.
        if (work || level.getGameTime() % 20 == 0) lab.setChanged();
    }

    /**
     * Etching has priority. Brewing runs only when no selected blueprint is ready, and chemistry
     * progress is kept while etching. Etch progress is reset when the blueprint is not ready, but
     * it is kept while the lab is ready and only short of power.
     */
    boolean advanceWork() {
        var b = blueprint();
        boolean work = false;
        if (b != null && ready(b)) {
            if (powered() && energy.consumePower(OPERATING_MW, 1)) {
                work = true;
                // The 100th powered tick completes a board.
                if (++progress >= 100) etch(b);
            }
        } else {
            progress = 0;
            if (hasChemistryInputs()) work = advanceChemistryWork();
            else chemistryProgress = 0;
        }
        operating = work;
        return work;
    }

    /**
     * Progress is reset before ready() is checked again, so a lab that stopped being ready starts
     * the next board from zero.
     */
    void etch(Blueprint b) {
        progress = 0;
        if (!ready(b)) return;
        items.get(BLANK).shrink(1);
        items.get(ETCHANT).shrink(1);
        for (var need : b.parts().entrySet()) take(need.getKey().get(), need.getValue());
        var made = b.result();
        if (items.get(BOARD_OUTPUT).isEmpty()) items.set(BOARD_OUTPUT, made);
        else items.get(BOARD_OUTPUT).grow(made.getCount());
        setChanged();
    }

    /**
     * Sets operating itself, then advanceWork sets it again from the returned value. Each powered
     * call advances brewing by one tick.
     */
    boolean advanceChemistryWork() {
        if (!hasChemistryInputs() || !powered() || !energy.consumePower(OPERATING_MW, 1)) {
            operating = false;
            return false;
        }
        chemistryProgress++;
        if (chemistryProgress >= CHEMISTRY_TICKS) completeChemistry();
        operating = true;
        return true;
    }

    /**
     * The etchant output must be empty, or hold etchant with room for at least one more.
     */
    private boolean hasChemistryInputs() {
        var output = items.get(ETCHANT_OUTPUT);
        return items.get(SALT).is(ElectronicsContent.SALT.get())
                && items.get(IRON).is(Items.IRON_INGOT)
                && items.get(WATER).is(Items.WATER_BUCKET)
                && (output.isEmpty() || (output.is(ElectronicsContent.ETCHANT.get())
                        && output.getCount() < output.getMaxStackSize()));
    }

    private void completeChemistry() {
        items.get(SALT).shrink(1);
        items.get(IRON).shrink(1);
        // The used water bucket is replaced by an empty bucket rather than shrunk.
        items.set(WATER, new ItemStack(Items.BUCKET));
        if (items.get(ETCHANT_OUTPUT).isEmpty())
            items.set(ETCHANT_OUTPUT, new ItemStack(ElectronicsContent.ETCHANT.get()));
        else items.get(ETCHANT_OUTPUT).grow(1);
        chemistryProgress = 0;
        setChanged();
    }

    /** Breaks the board in the salvage slot down into its parts — all of them, or the
        board waits until they all fit in the part slots. */
    void salvage() {
        var board = items.get(SALVAGE);
        if (!board.is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get())) return;
        var bill = EtchedCircuitBoardItem.design(board).materialCounts();
        // Works on copies of the part slots, so a bill that only partly fits leaves the real slots
        // untouched.
        var trial = NonNullList.withSize(PART_SLOTS, ItemStack.EMPTY);
        for (int i = 0; i < PART_SLOTS; i++)
            trial.set(i, items.get(PARTS + i).copy());
        for (var e : bill.entrySet())
            if (!insert(trial, e.getKey().stack().copyWithCount(e.getValue())))
                return;
        // Commits the trial slots only after every material was inserted.
        for (int i = 0; i < PART_SLOTS; i++) items.set(PARTS + i, trial.get(i));
        items.set(SALVAGE, ItemStack.EMPTY);
        setChanged();
    }

    /**
     * Merges into matching stacks first, then fills empty slots, and reduces the given stack as it
     * goes. For example, 10 items against a slot holding 60 of 64 put 4 there and the other 6 in
     * the first empty slot.
     */
    private static boolean insert(NonNullList<ItemStack> slots, ItemStack stack) {
        for (int i = 0; i < slots.size() && !stack.isEmpty(); i++) {
            ItemStack s = slots.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(n);
                stack.shrink(n);
            }
        }
        for (int i = 0; i < slots.size() && !stack.isEmpty(); i++)
            if (slots.get(i).isEmpty()) {
                slots.set(i, stack.copy());
                stack.setCount(0);
            }
        return stack.isEmpty();
    }

    /**
     * Slot filters for canPlaceItem. BOARD_OUTPUT, ETCHANT_OUTPUT and out-of-range slots return
     * false.
     */
    public static boolean accepts(int slot, ItemStack stack) {
        if (slot == BLANK) return stack.is(ElectronicsContent.BLANK_CIRCUIT_BOARD.get());
        if (slot == ETCHANT) return stack.is(ElectronicsContent.ETCHANT.get());
        if (slot == SALT) return stack.is(ElectronicsContent.SALT.get());
        if (slot == IRON) return stack.is(Items.IRON_INGOT);
        if (slot == WATER) return stack.is(Items.WATER_BUCKET);
        if (slot == SALVAGE) return stack.is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get());
        if (slot >= PARTS && slot < PARTS + PART_SLOTS)
            return stack.is(ElectronicsContent.RESISTOR.get())
                    || stack.is(ElectronicsContent.TRANSISTOR.get())
                    || stack.is(ElectronicsContent.CAPACITOR.get());
        return false;
    }

    private boolean powered() {
        // A small reserve must be stored before any work starts.
        return energy.storedMillijoules() >= 300;
    }

    void receiveSupplyTick() {
        if (supplyTicksRemaining > 0) {
            // Casting to long before multiplying keeps the product from overflowing int. For
            // example, 12,000 mV × 125 mA / 1000 = 1,500 mW for one tick.
            energy.receivePower((long) suppliedMillivolts * suppliedMilliamps / 1000, 1);
            supplyTicksRemaining--;
        }
    }

    // Power is only taken in from the side opposite the lab's front.
    public ElectricLoad powerTerminal(Direction side) {
        // A null side also returns null.
        return side != null
                        && side == getBlockState().getValue(SmallElectronicsLabBlock.FACING).getOpposite()
                                        ? this
                        : null;
    }

    @Override
    public int resistanceMilliohms() {
        return RESISTANCE_MOHM;
    }

    @Override
    public int requestedMilliamps(int sourceMillivolts) {
        // Draws nothing only when there is no work to do and the buffer is full. Otherwise it
        // draws what the resistance allows, capped at 250 mA, so any source at 24,000 mV or above
        // hits the cap.
        var b = blueprint();
        boolean needsWork = (b != null && ready(b)) || hasChemistryInputs();
        if (!needsWork && energy.isFull()) return 0;
        return Math.min(250, sourceMillivolts * 1000 / RESISTANCE_MOHM);
    }

    @Override
    public void acceptElectricity(ElectricSupply supply) {
        // The window opens only when both voltage and current are positive. A zero supply closes
        // it at once.
        suppliedMillivolts = supply.millivolts();
        suppliedMilliamps = supply.milliamps();
        supplyTicksRemaining =
                supply.millivolts() > 0
                                && supply.milliamps() > 0
                        ? SUPPLY_WINDOW_TICKS
                        : 0;
    }

    @Override
    public int supplyMillivolts() {
        return supplyTicksRemaining > 0 ? suppliedMillivolts : 0;
    }

    @Override
    public int currentMilliamps() {
        return supplyTicksRemaining > 0 ? suppliedMilliamps : 0;
    }

    @Override
    public long powerMilliwatts() {
        // Reports the fixed operating draw while working, and otherwise the power coming in.
        return operating ? OPERATING_MW : (long) supplyMillivolts() * currentMilliamps() / 1000;
    }

    @Override
    public long storedMillijoules() {
        return energy.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return energy.capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        // "buffered" means the lab is working on stored energy with no supply arriving.
        if (operating) return supplyTicksRemaining > 0 ? "running" : "buffered";
        if (supplyTicksRemaining > 0 && !energy.isFull()) return "charging";
        return energy.isEmpty() ? "empty" : "idle";
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melnevex_tech.small_electronics_lab");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu receives the player's blueprint-knowledge mask, so it knows which blueprints
        // that player may choose.
        return new SmallElectronicsLabMenu(
                id, inventory, this, data, BlueprintKnowledge.mask(player), worldPosition);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack result = ContainerHelper.removeItem(items, slot, count);
        if (!result.isEmpty()) setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The same stack object is stored and then trimmed to the container's stack limit.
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
        // The dropping flag and the client check keep contents from being dropped twice, or
        // dropped on the client.
        if (!dropping && level != null && !level.isClientSide()) {
            dropping = true;
            Containers.dropContents(level, pos, this);
        }
        super.preRemoveSideEffects(pos, state);
    }

    // -- device ------

    @Override
    public DeviceInfo info() {
        // The translated block name serves as the label when no network name is set or the lab is
        // not on a server.
        String fallback =
                net.minecraft.network.chat.Component
                        .translatable("block.melnevex_tech.small_electronics_lab")
                        .getString();
        String label =
                level instanceof ServerLevel server
                        ? NetworkNames.getOr(server, worldPosition, fallback)
                        : fallback;
        return new DeviceInfo(deviceId, "electronics_lab", label);
    }

    @Override
    public String rename(String name) {
        // Throws when the lab is not in a server world. If the name store returns null, the
        // current label is returned instead.
        if (!(level instanceof ServerLevel server))
            throw new DeviceException("the lab is not in a world");
        var set = NetworkNames.set(server, worldPosition, name);
        return set == null ? info().label() : set;
    }

    @Override
    public java.util.List<OpSpec> ops() {
        // Each entry describes an operation that call() dispatches by name.
        return java.util.List.of(
                OpSpec.of(
                        "status",
                        "{status, blueprint, progress (0 to 1), boards (made, waiting to"
                                + " be taken), missing: {item: how many more it needs},"
                                + " stored_j}"),
                OpSpec.of(
                        "blueprints",
                        "Every blueprint: [{id, parts: {item: count}, research}]."
                                + " research is the research it needs, or null for a"
                                + " standard board."),
                OpSpec.of(
                        "select",
                        "Etches this blueprint from now on. A program may pick the"
                                + " standard ones; a research blueprint is picked by"
                                + " hand, by a player who knows it.",
                        "id"));
    }

    @Override
    public Object call(String op, java.util.List<Object> args) {
        return switch (op) {
            case "status" -> {
                java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
                var b = blueprint();
                m.put("status", status().name().toLowerCase(java.util.Locale.ROOT));
                m.put("blueprint", b == null ? "" : b.id());
                // Progress is reported as a fraction; since stored progress stays below 100, it
                // tops out at 0.99.
                m.put("progress", b == null ? 0.0 : progress / 100.0);
                m.put("boards", (double) items.get(BOARD_OUTPUT).getCount());
                java.util.Map<String, Object> missing = new java.util.LinkedHashMap<>();
                // Lists a blank board and etchant as 1 each when absent, and each part by how many
                // more are needed. A full output is not listed here.
                if (b != null) {
                    if (!items.get(BLANK).is(ElectronicsContent.BLANK_CIRCUIT_BOARD.get())) {
                        missing.put(
                                id(ElectronicsContent.BLANK_CIRCUIT_BOARD.get()), 1.0);
                    }
                    if (!items.get(ETCHANT).is(ElectronicsContent.ETCHANT.get())) {
                        missing.put(id(ElectronicsContent.ETCHANT.get()), 1.0);
                    }
                    for (var need : b.parts().entrySet()) {
                        int short_ = need.getValue() - count(need.getKey().get());
                        if (short_ > 0) missing.put(id(need.getKey().get()), (double) short_);
                    }
                }
                m.put("missing", missing);
                m.put("stored_j", energy.storedMillijoules() / 1000.0);
                yield m;
            }
            case "blueprints" -> {
                var out = new java.util.ArrayList<Object>();
                for (var b : com.melnevex.tech.electronics.Blueprint.all()) {
                    var m = new java.util.LinkedHashMap<String, Object>();
                    m.put("id", b.id());
                    var parts = new java.util.LinkedHashMap<String, Object>();
                    // Parts with a zero count are left out of the listing.
                    b.parts().forEach((item, n) -> { if (n > 0) parts.put(id(item.get()), (double) n); });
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
                var b = com.melnevex.tech.electronics.Blueprint.byId(
                        String.valueOf(args.getFirst()));
                if (b == null) {
                    throw new DeviceException(
                            "no blueprint '" + args.getFirst() + "'; blueprints lists them");
                }
                // A program cannot switch to a research blueprint. Naming the research blueprint
                // that is already selected succeeds without any change.
                if (b.research() != null && !b.id().equals(selected)) {
                    throw new DeviceException(
                            b.id()
                                    + " needs research: pick it by hand at the lab, as a"
                                    + " player who knows it");
                }
                // Progress is reset only when the selection actually changes.
                if (!b.id().equals(selected)) {
                    selected = b.id();
                    progress = 0;
                    setChanged();
                }
                yield b.id();
            }
            default -> throw new DeviceException("the electronics lab has no operation '" + op + "'");
        };
    }

    private static String id(net.minecraft.world.item.Item item) {
        // Gives the item's registry key as a namespaced string, used as the map key in replies.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getKey(item)
                .toString();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        DeviceIds.save(out, deviceId);
        out.putString("blueprint", selected);
        out.putInt("etch_progress", progress);
        out.putInt("chemistry_progress", chemistryProgress);
        out.putLong("energy_mj", energy.storedMillijoules());
        // The energy buffer's in and out remainders are saved along with stored energy and
        // restored on load.
        out.putInt("energy_in_remainder", energy.incomingRemainder());
        out.putInt("energy_out_remainder", energy.outgoingRemainder());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Clearing first means any slot absent from the saved data loads as empty.
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        selected = in.getStringOr("blueprint", "");
        // The id generated at construction is the fallback when none was saved.
        deviceId = DeviceIds.load(in, deviceId);
        // Clamping keeps loaded progress below each completion threshold, so bad or out-of-range
        // saved values cannot skip or overshoot a step.
        progress = Math.clamp(in.getIntOr("etch_progress", 0), 0, 99);
        chemistryProgress = Math.clamp(in.getIntOr("chemistry_progress", 0), 0, CHEMISTRY_TICKS - 1);
        energy.setStoredMillijoules(in.getLongOr("energy_mj", 0));
        energy.setRemainders(
                in.getIntOr("energy_in_remainder", 0),
                in.getIntOr("energy_out_remainder", 0));
    }
}
