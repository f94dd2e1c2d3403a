/*
 * Runs a tiered leaching machine. Each server tick either advances a rebuild or calls work. work
 * finds the recipe for the input slot, picks a status through blocker, draws power, and turns
 * banked energy into up to four cuts. Each cut takes one input through finish; the vat keeps a
 * count per recipe id, acid is paid on the cut that starts a batch, and the result is produced on
 * the cut that ends it. The same state feeds the menu through data, automation through the sided
 * item and power handlers, and the computer bus through ops and call, and it is persisted by
 * saveAdditional and loadAdditional.
 */
package com.melnevex.tech.machine.leach;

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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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

/** Leaches an input with acid, batch by batch, into its result. */
public final class LeachBlockEntity extends BlockEntity implements MenuProvider, Device, TieredMachine {

    /**
     * Slot indices into slots, in the same order as the three roles given to MachineSlots in the
     * constructor.
     */
    public static final int INPUT = 0;
    public static final int ACID = 1;
    public static final int OUTPUT = 2;
    public static final int SLOTS = 3;

    /**
     * Caps how many cuts one tick may complete, however much progress is banked.
     */
    private static final int MAX_PER_TICK = 4;

    private final LeachTier tier;
    private final MachinePower power;
    private final MachineSlots slots;
    private final MachinePorts ports;

    public enum Status {
        WORKING, NO_POWER, IDLE, NEEDS_ACID, NO_RECIPE, OUTPUT_FULL, PAUSED, REBUILDING
    }

    /** Finds the recipe for an input. */
    @FunctionalInterface
    public interface Recipes {
        @Nullable
        RecipeHolder<LeachRecipe> find(ItemStack input);
    }

    private final Rebuild rebuild = new Rebuild();
    private final LeachVat vat = new LeachVat();
    /** Machine-millijoules into the current piece of work. */
    private long progress;
    /**
     * Id of the recipe that progress was earned for; when work finds a different id (or none),
     * progress drops to 0.
     */
    @Nullable
    private String progressRecipe;
    /**
     * Counts up whenever vat.add returns true in finish; saved and reported by statusMap.
     */
    private long batches;
    private boolean enabled = true;
    private Status status = Status.IDLE;
    /**
     * A fresh id for a new machine, replaced by the saved one in loadAdditional.
     */
    private String deviceId = DeviceIds.fresh();

    /**
     * Lookup cache keyed only by the Item, so stacks of the same item with different components
     * share one cached result.
     */
    @Nullable private Item cachedItem;
    @Nullable private RecipeHolder<LeachRecipe> cachedRecipe;

    public final MachineData data;

    public LeachBlockEntity(BlockPos pos, BlockState state) {
        super(LeachContent.MACHINE_ENTITY.get(), pos, state);
        // A block state that is not a LeachBlock falls back to the first tier.
        LeachBlock block = state.getBlock() instanceof LeachBlock b ? b : null;
        this.tier = LeachTier.of(block == null ? LeachTier.FIRST : block.tier());
        this.power = new MachinePower(tier.capacityMillijoules(), 250);

        // Roles line up with INPUT, ACID and OUTPUT, so automation can insert into the first two
        // and extract from the last.
        this.slots = new MachineSlots(this::setChanged,
                MachineSlots.Role.INPUT, MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT);
        // Filters gate insertion: INPUT takes only items some leach recipe accepts, and ACID takes
        // only items that are some recipe's reagent.
        slots.filter(INPUT, this::canLeach);
        slots.filter(ACID, this::isReagent);

        // Any change of port mode goes through portsChanged, which also invalidates the
        // neighbours' cached capabilities.
        this.ports = new MachinePorts(this::portsChanged,
                PortMode.OFF, PortMode.OFF, PortMode.BOTH, PortMode.BOTH, PortMode.BOTH, PortMode.BOTH);

        // Progress is sent as thousandths, so a fraction of 0.42 becomes 420. The recipe values
        // read current(), so they are 0 until a tick has looked up the recipe for the item in the
        // slot.
        this.data = new MachineData()
                .add(() -> (int) Math.round(progressFraction() * 1000))
                .add(() -> status.ordinal())
                .clamped(() -> power.powerMilliwatts() / 100)
                .clamped(() -> power.storedMillijoules() / 1000)
                .clamped(() -> power.capacityMillijoules() / 1000)
                .flag(power::supplied)
                .add(rebuild::ticksLeft)
                .add(() -> current() == null ? 0 : current().value().count())
                .add(() -> current() == null ? 0 : vat.loaded(LeachBlockEntity.key(current())))
                .add(() -> current() == null ? 0 : current().value().reagentCount())
                .clamped(this::ticksLeft)
                .add(() -> current() == null ? 0 : current().value().resultTemplate().count())
                .add(() -> current() == null ? 0 : (int) Math.round(current().value().work() * 1000));
    }

    public LeachTier tier() {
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

    public LeachVat vat() {
        return vat;
    }

    public Status status() {
        return status;
    }

    public boolean enabled() {
        return enabled;
    }

    public long batches() {
        return batches;
    }

    @Override
    public Rebuild rebuild() {
        return rebuild;
    }

    public Tier tierLevel() {
        return tier.tier();
    }

    /**
     * A running rebuild takes the whole tick: nothing is drawn, and the status shows REBUILDING.
     */
    public void serverTick(ServerLevel level, BlockState state) {
        boolean lit;
        if (rebuild.tick(level, worldPosition)) {
            power.run(0);
            status = Status.REBUILDING;
            lit = false;
        } else
            lit = work(input -> recipeFor(level, input));
        // The block state is written only when LIT actually changes, which avoids a block update
        // every tick.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit)
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
    }

    /**
     * One tick of leaching. Acid is paid when a batch starts and the result
     * comes out when it ends -- the batch sits in the vat in between and is
     * saved with the machine.
     */
    public boolean work(Recipes recipes) {
        // An empty input skips the recipe lookup entirely.
        ItemStack input = slots.stack(INPUT);
        RecipeHolder<LeachRecipe> holder = input.isEmpty() ? null : recipes.find(input);

        String id = holder == null ? null : key(holder);
        // Changing or losing the recipe discards partial progress, so energy earned for one recipe
        // never counts toward another.
        if (!Objects.equals(id, progressRecipe)) {
            progress = 0;
            progressRecipe = id;
        }

        // No recipe means IDLE for an empty slot and NO_RECIPE otherwise; with a recipe, blocker
        // decides.
        Status next = holder == null ? (input.isEmpty() ? Status.IDLE : Status.NO_RECIPE) : blocker(holder);
        boolean working = next == Status.WORKING;

        // Power is drawn only while working; a false return then turns the tick into NO_POWER and
        // no progress is added.
        boolean paid = power.run(working ? tier.milliwatts() : 0);
        if (working && !paid)
            next = Status.NO_POWER;

        // Up to MAX_PER_TICK cuts per tick while the progress covers their cost.
        if (working && paid) {
            // Progress carries over between ticks. For example, with 500 per tick and a need of
            // 200, the loop makes two cuts (500 to 300 to 100) and keeps the remaining 100 for the
            // next tick.
            progress += tier.millijoulesPerTick();
            long need = need(holder.value());
            // A failed finish ends the loop but keeps the banked progress for a later tick.
            for (int i = 0; i < MAX_PER_TICK && progress >= need && finish(holder); i++) {
                progress -= need;
                // After each cut the next one is re-checked: a different input, missing acid for a
                // new batch, a full output or a pause wipes the leftover progress instead of
                // banking it.
                if (!holder.value().ingredient().test(slots.stack(INPUT)) || blocker(holder) != Status.WORKING) {
                    progress = 0;
                    break;
                }
            }
        }

        // The status chosen before the cuts is kept even when the loop stopped early; the boolean
        // returned drives the LIT state in serverTick.
        status = next;
        return status == Status.WORKING;
    }

    /**
     * The checks run in a fixed order, so a paused machine that also lacks acid reports
     * NEEDS_ACID, not PAUSED. Acid matters only when the next cut starts a batch, and output room
     * only when it ends one.
     */
    private Status blocker(RecipeHolder<LeachRecipe> holder) {
        LeachRecipe recipe = holder.value();
        String id = key(holder);
        if (slots.stack(INPUT).isEmpty())
            return Status.IDLE;
        if (vat.startsBatch(id) && !recipe.paidBy(slots.stack(ACID)))
            return Status.NEEDS_ACID;
        if (vat.finishesBatch(id, recipe.count()) && !fits(recipe.result()))
            return Status.OUTPUT_FULL;
        if (!enabled)
            return Status.PAUSED;
        return Status.WORKING;
    }

    /**
     * The tier turns a recipe's work figure into millijoules; this is the cost of one cut.
     */
    public long need(LeachRecipe recipe) {
        return tier.millijoulesFor(recipe.work());
    }

    /** Completes one cut. Never eats a resource that has nowhere to go. */
    private boolean finish(RecipeHolder<LeachRecipe> holder) {
        LeachRecipe recipe = holder.value();
        String id = key(holder);
        ItemStack input = slots.stack(INPUT);
        if (input.isEmpty() || !recipe.ingredient().test(input))
            return false;

        // Both flags are read before vat.add changes the vat, so they describe the cut being made
        // now.
        boolean starts = vat.startsBatch(id);
        boolean ends = vat.finishesBatch(id, recipe.count());
        // Every extract and produce below shares one transaction; returning before commit closes
        // it uncommitted, so nothing is taken or made.
        try (Transaction tx = Transaction.openRoot()) {
            if (slots.extract(INPUT, ItemResource.of(input), 1, tx) != 1)
                return false;
            // Acid is charged only on the cut that starts a batch, and not at all for recipes with
            // a zero reagent count.
            if (starts && recipe.reagentCount() > 0) {
                ItemStack acid = slots.stack(ACID);
                if (!recipe.paidBy(acid) || slots.extract(ACID, ItemResource.of(acid), recipe.reagentCount(), tx) != recipe.reagentCount())
                    return false;
            }
            if (ends) {
                ItemStack result = recipe.result();
                if (slots.produce(OUTPUT, result, tx) != result.getCount())
                    return false;
            }
            tx.commit();
        }

        // The vat is updated only after the items have committed, so it never records a cut whose
        // items did not move.
        if (vat.add(id, recipe.count()))
            batches++;
        setChanged();
        return true;
    }

    /**
     * An empty output always fits. Otherwise the item and components must match and the counts
     * must stay within one stack; 60 held plus a result of 8 fails against a limit of 64.
     */
    private boolean fits(ItemStack stack) {
        ItemStack there = slots.stack(OUTPUT);
        if (there.isEmpty())
            return true;
        return ItemStack.isSameItemSameComponents(there, stack)
                && there.getCount() + stack.getCount() <= there.getMaxStackSize();
    }

    /**
     * The recipe id as a string; this is the vat key and the value kept in progressRecipe.
     */
    private static String key(RecipeHolder<LeachRecipe> holder) {
        return holder.id().identifier().toString();
    }

    @Nullable
    private RecipeHolder<LeachRecipe> recipeFor(ServerLevel level, ItemStack input) {
        // A miss is cached as null too, so an item with no recipe is not looked up again until the
        // item changes.
        if (cachedItem != input.getItem()) {
            cachedItem = input.getItem();
            cachedRecipe = level.recipeAccess()
                    .getRecipeFor(LeachContent.RECIPE_TYPE.get(), new SingleRecipeInput(input), level)
                    .orElse(null);
        }
        return cachedRecipe;
    }

    @Nullable
    private RecipeHolder<LeachRecipe> current() {
        ItemStack input = slots.stack(INPUT);
        // Never performs a lookup; it is null unless the slot holds the item that was last looked
        // up.
        return input.isEmpty() || cachedItem != input.getItem() ? null : cachedRecipe;
    }

    /** Only inputs that some recipe takes go in. */
    private boolean canLeach(ItemStack stack) {
        // Off the server no recipes are checked and any stack is accepted.
        if (!(level instanceof ServerLevel server))
            return true;
        return server.recipeAccess()
                .getRecipeFor(LeachContent.RECIPE_TYPE.get(), new SingleRecipeInput(stack), server).isPresent();
    }

    private boolean isReagent(ItemStack stack) {
        if (!(level instanceof ServerLevel server))
            return true;
        // Accepts a stack when any leach recipe's reagent matches it, even if that recipe does not
        // fit the current input.
        return server.recipeAccess().recipeMap().byType(LeachContent.RECIPE_TYPE.get()).stream()
                .anyMatch(h -> h.value().reagent().test(stack));
    }

    public double progressFraction() {
        RecipeHolder<LeachRecipe> holder = current();
        if (holder == null)
            return 0;
        // Clamped to 0..1; for example, a progress of 150 against a need of 200 gives 0.75.
        return Math.clamp((double) progress / need(holder.value()), 0, 1);
    }

    public long ticksLeft() {
        RecipeHolder<LeachRecipe> holder = current();
        if (holder == null)
            return 0;
        long left = Math.max(0, need(holder.value()) - progress);
        // Ceiling division by the per-tick energy: 1001 mJ left at 500 per tick gives (1001 + 499)
        // / 500 = 3 ticks.
        return (left + tier.millijoulesPerTick() - 1) / tier.millijoulesPerTick();
    }

    @Nullable
    public ResourceHandler<ItemResource> items(@Nullable Direction side) {
        // A null side gets the full handler with no port filtering.
        if (side == null)
            return slots;
        Direction front = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        // The back face carries no items; it is the power terminal.
        if (side == front.getOpposite())
            return null;
        return slots.sided(ports.mode(side, front));
    }

    @Nullable
    public MachinePower powerTerminal(@Nullable Direction side) {
        Direction front = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        // Power is offered only on the back face, and never for a null side.
        return side != null && side == front.getOpposite() ? power : null;
    }

    private void portsChanged() {
        setChanged();
        if (level != null)
            level.invalidateCapabilities(worldPosition);
    }

    @Override
    public DeviceInfo info() {
        // The translated block name is used as the label when no network name is stored or the
        // machine is not in a server level.
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "leach", label);
    }

    @Override
    public String rename(String name) {
        if (!(level instanceof ServerLevel server))
            throw new DeviceException("the machine is not in a world");
        String set = NetworkNames.set(server, worldPosition, name);
        // When NetworkNames.set returns null, the current label is reported instead.
        return set == null ? info().label() : set;
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "What the Leach is doing: status, tier, pace, power, the vat, and what is in its slots."),
                OpSpec.of("recipes", "Everything the Leach can take: each input, how many make a batch, the acid a batch takes, and what comes out."),
                OpSpec.of("time_left", "Seconds until the input in hand is leached at full power; 0 with nothing to do."),
                OpSpec.of("enable", "Turns the Leach on (true) or off (false). Items and the vat stay where they are.", "on"));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> statusMap();
            case "recipes" -> recipeList();
            // Ticks are converted to seconds at 20 per tick, so 50 ticks reads as 2.5.
            case "time_left" -> ticksLeft() / 20.0;
            case "enable" -> {
                // Only a Boolean first argument is accepted; numbers or strings throw.
                if (args.isEmpty() || !(args.getFirst() instanceof Boolean on))
                    throw new DeviceException("enable needs true or false");
                enabled = on;
                setChanged();
                yield enabled;
            }
            default -> throw new DeviceException("the leach has no operation '" + op + "'");
        };
    }

    /**
     * The vat and batch entries appear only while current() is non-null; batches is reported as a
     * double.
     */
    private Map<String, Object> statusMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", status.name());
        out.put("enabled", enabled);
        out.put("machine", "leach");
        out.put("tier", tier.tier().number());
        out.put("age", tier.tier().ageId());
        out.put("units_per_minute", tier.unitsPerMinute());
        out.put("joules_per_unit", tier.joulesPerUnit());
        out.put("rebuilding", rebuild.active());
        out.put("watts", power.powerMilliwatts() / 1000.0);
        out.put("stored_j", power.storedMillijoules() / 1000.0);
        out.put("progress", progressFraction());
        out.put("batches", (double) batches);
        RecipeHolder<LeachRecipe> holder = current();
        if (holder != null) {
            out.put("vat", (double) vat.loaded(key(holder)));
            out.put("batch", (double) holder.value().count());
        }
        out.put("input", stackMap(slots.stack(INPUT)));
        out.put("acid", stackMap(slots.stack(ACID)));
        out.put("output", stackMap(slots.stack(OUTPUT)));
        return out;
    }

    private List<Object> recipeList() {
        List<Object> out = new ArrayList<>();
        // Off the server there is no recipe access, so the list is empty.
        if (!(level instanceof ServerLevel server))
            return out;
        for (RecipeHolder<LeachRecipe> holder : server.recipeAccess().recipeMap().byType(LeachContent.RECIPE_TYPE.get())) {
            LeachRecipe r = holder.value();
            Map<String, Object> m = new LinkedHashMap<>();
            // Inputs and acids are listed as item registry ids, one entry per item the ingredient
            // matches.
            m.put("input", r.ingredient().items()
                    .map(h -> BuiltInRegistries.ITEM.getKey(h.value()).toString()).toList());
            m.put("count", r.count());
            m.put("acid", r.reagent().items()
                    .map(h -> BuiltInRegistries.ITEM.getKey(h.value()).toString()).toList());
            m.put("acid_count", r.reagentCount());
            m.put("work", r.work());
            m.put("output", stackMap(r.result()));
            out.add(m);
        }
        return out;
    }

    @Nullable
    private static Map<String, Object> stackMap(ItemStack stack) {
        // Empty stacks map to null, so empty slots show as null in statusMap.
        if (stack.isEmpty())
            return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        m.put("count", stack.getCount());
        return m;
    }

    @Override
    public Component getDisplayName() {
        return LeachContent.LEACHES.name();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new LeachMenu(id, inv, tier.tier(), slots, data, worldPosition);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null)
            return;
        // Drops a copy of every slot's stack; the counts held in the vat are not turned back into
        // items.
        for (int i = 0; i < slots.size(); i++)
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), slots.stack(i).copy());
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        slots.serialize(out);
        power.save(out);
        ports.save(out);
        out.putLong("progress_mj", progress);
        if (progressRecipe != null)
            out.putString("progress_recipe", progressRecipe);
        // Each vat entry is written as a child holding a recipe id and a count.
        ValueOutput.ValueOutputList entries = out.childrenList("vat");
        vat.view().forEach((recipe, count) -> {
            ValueOutput entry = entries.addChild();
            entry.putString("recipe", recipe);
            entry.putInt("count", count);
        });
        out.putLong("batches", batches);
        out.putBoolean("enabled", enabled);
        DeviceIds.save(out, deviceId);
        rebuild.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Slots are read into a throwaway handler with a no-op callback and then copied into the
        // live one, so the live filters stay in place; slots missing from the save are emptied.
        MachineSlots saved = new MachineSlots(() -> {});
        saved.deserialize(in);
        for (int i = 0; i < slots.size(); i++)
            slots.setStack(i, i < saved.size() ? saved.stack(i).copy() : ItemStack.EMPTY);
        power.load(in);
        ports.load(in);
        // Negative saved values are clamped to 0, and a missing key falls back to 0.
        progress = Math.max(0, in.getLongOr("progress_mj", 0));
        progressRecipe = in.getString("progress_recipe").orElse(null);
        // The vat is cleared first so entries from before the load do not survive; entries without
        // a recipe id are skipped.
        vat.clear();
        for (ValueInput entry : in.childrenListOrEmpty("vat").stream().toList())
            entry.getString("recipe").ifPresent(recipe -> vat.set(recipe, Math.max(0, entry.getIntOr("count", 0))));
        batches = Math.max(0, in.getLongOr("batches", 0));
        // A save without the flag loads as enabled.
        enabled = in.getBooleanOr("enabled", true);
        deviceId = DeviceIds.load(in, deviceId);
        rebuild.load(in);
    }
}
