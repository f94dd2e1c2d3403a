/*
 * Runs one ore-line machine. Each server tick it either counts down a rebuild, or looks up the
 * intake's recipe, pays the tier's power draw and adds the tier's energy per tick to progress.
 * Once progress covers a batch's energy, whole batches finish. Each batch moves items between
 * three slots inside one transaction, and a washed counter decides when a by-product drops. The
 * same state feeds the menu through data, the computer bus through its operations, and saving,
 * where saveAdditional and loadAdditional must use the same keys.
 */
package com.melnevex.tech.machine.ore;

import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePorts;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.tier.Rebuild;
import com.melnevex.tech.tier.TieredMachine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * Runs any of the three ore-line machines ({@link OreMachine}): batches of
 * its recipe's size go in, the result comes out, and the washer frees a
 * by-product every so many inputs. Energy is paid per input item at the
 * tier's rate.
 */
public final class OreMachineBlockEntity extends BlockEntity implements MenuProvider, Device, TieredMachine {

    /**
     * Slot indices; they follow the order of the roles handed to MachineSlots in the constructor.
     */
    public static final int INPUT = 0;
    public static final int OUTPUT = 1;
    public static final int BYPRODUCT = 2;

    /** Batches one tick may finish, however much progress has piled up. */
    private static final int MAX_PER_TICK = 4;

    /**
     * Set on every server tick. The menu reads the ordinal and the bus reads the name, so
     * reordering or renaming entries changes what both report.
     */
    public enum Status {
        WORKING, NO_POWER, IDLE, NEEDS_MORE, NO_RECIPE, OUTPUT_FULL, PAUSED, REBUILDING
    }

    private final OreMachine machine;
    private final OreMachineTier tier;
    private final MachinePower power;
    private final MachineSlots slots;
    private final MachinePorts ports;
    private final Rebuild rebuild = new Rebuild();

    /** Machine-millijoules into the current batch. */
    private long progress;
    /** Inputs washed toward the next by-product. */
    private int washed;
    private long processed;
    /**
     * Cleared by the enable operation. A disabled machine shows PAUSED only when its input and
     * outputs would otherwise let it work.
     */
    private boolean enabled = true;
    private Status status = Status.IDLE;
    /**
     * A new id for each new block entity, replaced by the saved one when loading.
     */
    private String deviceId = DeviceIds.fresh();

    /**
     * The item the cached recipe was looked up for. A null recipe is cached as well, meaning no
     * recipe takes that item.
     */
    @Nullable private Item cachedItem;
    @Nullable private RecipeHolder<OreRecipe> cachedRecipe;

    public final MachineData data;

    public OreMachineBlockEntity(BlockPos pos, BlockState state) {
        super(OreContent.MACHINE_ENTITY.get(), pos, state);
        // A state from another block falls back to the hammer mill at its first tier.
        OreMachineBlock block = state.getBlock() instanceof OreMachineBlock b ? b : null;
        this.machine = block == null ? OreMachine.HAMMER_MILL : block.machine();
        this.tier = OreMachineTier.of(machine, block == null ? machine.first() : block.tier());
        this.power = new MachinePower(tier.capacityMillijoules(), 250);

        // Three slots: the intake and two outputs, in the INPUT, OUTPUT, BYPRODUCT order of the
        // constants above.
        this.slots = new MachineSlots(this::setChanged,
                MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT, MachineSlots.Role.OUTPUT);
        // The intake accepts only items that some recipe of this machine takes.
        slots.filter(INPUT, this::canProcess);

        // The first two port modes are OFF and the other four BOTH, one mode per side.
        this.ports = new MachinePorts(this::portsChanged,
                PortMode.OFF, PortMode.OFF, PortMode.BOTH, PortMode.BOTH, PortMode.BOTH, PortMode.BOTH);

        // The order of these entries is the index order OreMachineMenu reads them in.
        this.data = new MachineData()
                .add(() -> (int) Math.round(progressFraction() * 1000))
                .add(() -> status.ordinal())
                .clamped(() -> power.powerMilliwatts() / 100)
                .clamped(() -> power.storedMillijoules() / 1000)
                .clamped(() -> power.capacityMillijoules() / 1000)
                .flag(power::supplied)
                .add(rebuild::ticksLeft)
                .add(() -> current() == null ? 0 : current().value().count())
                .add(() -> current() == null || current().value().byproduct().isEmpty() ? 0 : current().value().every())
                .add(() -> washed)
                .clamped(this::ticksLeft);
    }

    public OreMachine machine() {
        return machine;
    }

    public OreMachineTier tier() {
        return tier;
    }

    public Tier tierLevel() {
        return tier.tier();
    }

    public MachineSlots slots() {
        return slots;
    }

    public MachinePower power() {
        return power;
    }

    public Status status() {
        return status;
    }

    /** Batches finished over the machine's life. */
    public long processed() {
        return processed;
    }

    @Override
    public Rebuild rebuild() {
        return rebuild;
    }

    public void serverTick(ServerLevel level, BlockState state) {
        boolean lit;
        // While rebuilding, the machine draws nothing and shows REBUILDING.
        if (rebuild.tick(level, worldPosition)) {
            power.run(0);
            status = Status.REBUILDING;
            lit = false;
        } else {
            // The recipe is looked up for the intake every tick; recipeFor only queries again when
            // the item changes.
            lit = work(recipeFor(level, slots.stack(INPUT)));
        }
        // The block state is written only on a change, to avoid an update every tick.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit)
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
    }

    /** One tick of work on the present input; whether the machine worked. */
    private boolean work(@Nullable RecipeHolder<OreRecipe> holder) {
        ItemStack input = slots.stack(INPUT);
        // An empty intake shows IDLE and an item with no recipe shows NO_RECIPE; otherwise blocker
        // decides.
        Status next = holder == null ? (input.isEmpty() ? Status.IDLE : Status.NO_RECIPE) : blocker(holder.value());
        boolean working = next == Status.WORKING;
        // Power is drawn only while working; an idle or blocked machine stores rather than spends.
        boolean paid = power.run(working ? tier.milliwatts() : 0);
        // A power shortfall shows NO_POWER but keeps progress, because the reset below runs only
        // when the machine is not working.
        if (working && !paid) next = Status.NO_POWER;

        if (working && paid) {
            OreRecipe recipe = holder.value();
            progress += tier.millijoulesPerTick();
            // Example: at 200 mJ a tick, 250 mJ an item and a batch of 2, need is 500 mJ, so a
            // batch finishes every third tick with 100 mJ carried over. At 2000 mJ a tick, four
            // batches finish in one tick.
            long need = need(recipe);
            // If finish returns false the loop stops and progress is left as it is for the next
            // tick.
            for (int i = 0; i < MAX_PER_TICK && progress >= need && finish(recipe); i++) {
                progress -= need;
                // Each batch can empty the input or fill the output, so the next is checked afresh;
                // once blocked, spare progress is dropped rather than banked.
                if (blocker(recipe) != Status.WORKING) {
                    progress = 0;
                    break;
                }
            }
        } else if (!working) {
            // Progress toward a batch that cannot run is not kept.
            progress = 0;
        }
        status = next;
        return status == Status.WORKING;
    }

    private Status blocker(OreRecipe recipe) {
        ItemStack input = slots.stack(INPUT);
        // The checks run in this order, so an empty or wrong intake, a short batch or a full
        // output is reported ahead of PAUSED.
        if (input.isEmpty()) return Status.IDLE;
        if (!recipe.ingredient().test(input)) return Status.NO_RECIPE;
        // A batch needs its whole count; fewer wait in the intake.
        if (input.getCount() < recipe.count()) return Status.NEEDS_MORE;
        if (!fits(OUTPUT, recipe.result())) return Status.OUTPUT_FULL;
        // The by-product slot is checked only on a batch that frees a by-product.
        if (freesByproduct(recipe) && !fits(BYPRODUCT, recipe.byproduct())) return Status.OUTPUT_FULL;
        if (!enabled) return Status.PAUSED;
        return Status.WORKING;
    }

    /** Energy one batch takes: the tier's energy per input item, times the batch size. */
    private long need(OreRecipe recipe) {
        // Example: 250 mJ an item for a batch of 4 gives 1000 mJ.
        return tier.millijoulesPerItem() * recipe.count();
    }

    /** Whether the next batch completes a by-product's worth of inputs. */
    private boolean freesByproduct(OreRecipe recipe) {
        // Example: with washed at 4, a batch of 2 and every at 5, 4 + 2 reaches 5, so this batch
        // frees a by-product.
        return machine.byproducts() && !recipe.byproduct().isEmpty() && washed + recipe.count() >= recipe.every();
    }

    /** Completes one batch. Never eats an input whose results have nowhere to go. */
    private boolean finish(OreRecipe recipe) {
        ItemStack input = slots.stack(INPUT);
        // The intake is checked again because an earlier batch in the same tick may have used it
        // up.
        if (input.getCount() < recipe.count() || !recipe.ingredient().test(input)) return false;
        boolean frees = freesByproduct(recipe);
        try (Transaction tx = Transaction.openRoot()) {
            // Each early return leaves the transaction uncommitted, so nothing extracted or
            // produced inside it is kept.
            if (slots.extract(INPUT, ItemResource.of(input), recipe.count(), tx) != recipe.count()) return false;
            ItemStack result = recipe.result();
            if (slots.produce(OUTPUT, result, tx) != result.getCount()) return false;
            if (frees) {
                ItemStack byproduct = recipe.byproduct();
                if (slots.produce(BYPRODUCT, byproduct, tx) != byproduct.getCount()) return false;
            }
            tx.commit();
        }
        if (machine.byproducts() && !recipe.byproduct().isEmpty()) {
            // The surplus carries over: with washed at 4, a batch of 2 and every at 5, a batch
            // that frees a by-product leaves washed at 1.
            washed = frees ? washed + recipe.count() - recipe.every() : washed + recipe.count();
        }
        processed++;
        setChanged();
        return true;
    }

    private boolean fits(int slot, ItemStack stack) {
        ItemStack there = slots.stack(slot);
        // An empty slot takes anything. Otherwise the item and components must match and the total
        // must stay within the stack limit, so 60 plus 8 fails at a limit of 64.
        if (there.isEmpty()) return true;
        return ItemStack.isSameItemSameComponents(there, stack)
                && there.getCount() + stack.getCount() <= there.getMaxStackSize();
    }

    @Nullable
    private RecipeHolder<OreRecipe> recipeFor(ServerLevel level, ItemStack input) {
        if (input.isEmpty()) return null;
        // The cache is keyed on the item alone.
        if (cachedItem != input.getItem()) {
            cachedItem = input.getItem();
            cachedRecipe = level.recipeAccess()
                    .getRecipeFor(machine.recipeType(), new SingleRecipeInput(input), level)
                    .orElse(null);
        }
        return cachedRecipe;
    }

    @Nullable
    private RecipeHolder<OreRecipe> current() {
        ItemStack input = slots.stack(INPUT);
        // Reads only the cache and never queries recipes, so the menu data and status can call it
        // often. It stays null until recipeFor has seen the present item.
        return input.isEmpty() || cachedItem != input.getItem() ? null : cachedRecipe;
    }

    /** Only inputs some recipe of this machine takes go in. */
    private boolean canProcess(ItemStack stack) {
        // Without a server level the filter accepts every item.
        if (!(level instanceof ServerLevel server)) return true;
        return server.recipeAccess()
                .getRecipeFor(machine.recipeType(), new SingleRecipeInput(stack), server).isPresent();
    }

    public double progressFraction() {
        RecipeHolder<OreRecipe> holder = current();
        if (holder == null) return 0;
        // Progress can pass one batch's need after a large tick, so the fraction is clamped to
        // 0..1.
        return Math.clamp((double) progress / need(holder.value()), 0, 1);
    }

    public long ticksLeft() {
        RecipeHolder<OreRecipe> holder = current();
        if (holder == null) return 0;
        long left = Math.max(0, need(holder.value()) - progress);
        // Ceiling division: 500 mJ left at 200 mJ a tick gives (500 + 199) / 200 = 3 ticks.
        return (left + tier.millijoulesPerTick() - 1) / tier.millijoulesPerTick();
    }

    @Nullable
    public ResourceHandler<ItemResource> items(@Nullable Direction side) {
        // A null side gets the whole slot set rather than a sided view.
        if (side == null) return slots;
        Direction front = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        // The back face carries no items; it is the power face.
        if (side == front.getOpposite()) return null;
        // The remaining faces use their port mode, looked up relative to the front.
        return slots.sided(ports.mode(side, front));
    }

    @Nullable
    public MachinePower powerTerminal(@Nullable Direction side) {
        Direction front = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        // Energy enters only through the back face, the one face that carries no items.
        return side != null && side == front.getOpposite() ? power : null;
    }

    private void portsChanged() {
        setChanged();
        // Capabilities at this position are invalidated so that neighbours look them up again
        // after a port change.
        if (level != null) level.invalidateCapabilities(worldPosition);
    }

    // ---- device ----

    @Override
    public DeviceInfo info() {
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        // A network name stored for this position is used first; without one, or off the server,
        // the block's translated name is used.
        String label = level instanceof ServerLevel server ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, machine.id(), label);
    }

    @Override
    public String rename(String name) {
        if (!(level instanceof ServerLevel server)) throw new DeviceException("the machine is not in a world");
        String set = NetworkNames.set(server, worldPosition, name);
        // When the name store returns null, the current label is returned instead.
        return set == null ? info().label() : set;
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "What the machine is doing: status, tier, pace, power, batches, and what is in its slots."),
                OpSpec.of("time_left", "Seconds until the present batch is done at full power; 0 with nothing to do."),
                OpSpec.of("enable", "Turns the machine on (true) or off (false). Items stay where they are.", "on"));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> statusMap();
            // Ticks are turned into seconds at 20 ticks a second.
            case "time_left" -> ticksLeft() / 20.0;
            case "enable" -> {
                // Only a Boolean first argument is accepted; anything else raises a
                // DeviceException.
                if (args.isEmpty() || !(args.getFirst() instanceof Boolean on))
                    throw new DeviceException("enable needs true or false");
                enabled = on;
                setChanged();
                yield enabled;
            }
            default -> throw new DeviceException("the " + machine.id() + " has no operation '" + op + "'");
        };
    }

    private Map<String, Object> statusMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", status.name());
        out.put("enabled", enabled);
        out.put("machine", machine.id());
        out.put("tier", tier.tier().number());
        out.put("items_per_minute", tier.itemsPerMinute());
        out.put("joules_per_item", tier.joulesPerItem());
        out.put("rebuilding", rebuild.active());
        out.put("watts", power.powerMilliwatts() / 1000.0);
        out.put("stored_j", power.storedMillijoules() / 1000.0);
        out.put("progress", progressFraction());
        out.put("batches", (double) processed);
        out.put("input", stackMap(slots.stack(INPUT)));
        out.put("output", stackMap(slots.stack(OUTPUT)));
        out.put("byproduct", stackMap(slots.stack(BYPRODUCT)));
        return out;
    }

    @Nullable
    private static Map<String, Object> stackMap(ItemStack stack) {
        // An empty slot is reported as null rather than as a map.
        if (stack.isEmpty()) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        m.put("count", stack.getCount());
        return m;
    }

    // ---- menu ----

    @Override
    public Component getDisplayName() {
        return OreContent.family(machine).name();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new OreMachineMenu(id, inv, machine, tier.tier(), slots, data, worldPosition);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null) return;
        // A copy of every slot's stack is dropped at the block's position before the block is
        // removed.
        for (int i = 0; i < slots.size(); i++)
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), slots.stack(i).copy());
    }

    // ---- save ----

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        slots.serialize(out);
        power.save(out);
        ports.save(out);
        out.putLong("progress_mj", progress);
        out.putInt("washed", washed);
        out.putLong("processed", processed);
        out.putBoolean("enabled", enabled);
        DeviceIds.save(out, deviceId);
        rebuild.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Slots are read into a throwaway container so loading fires no change callbacks.
        MachineSlots saved = new MachineSlots(() -> {});
        saved.deserialize(in);
        // Slots missing from the save are emptied, and saved slots beyond this machine's slot
        // count are ignored.
        for (int i = 0; i < slots.size(); i++)
            slots.setStack(i, i < saved.size() ? saved.stack(i).copy() : ItemStack.EMPTY);
        power.load(in);
        ports.load(in);
        // Negative saved counters are clamped to zero, and missing keys fall back to a new
        // machine's values.
        progress = Math.max(0, in.getLongOr("progress_mj", 0));
        washed = Math.max(0, in.getIntOr("washed", 0));
        processed = Math.max(0, in.getLongOr("processed", 0));
        enabled = in.getBooleanOr("enabled", true);
        // Without a saved id, the one made at construction is kept.
        deviceId = DeviceIds.load(in, deviceId);
        rebuild.load(in);
    }
}
