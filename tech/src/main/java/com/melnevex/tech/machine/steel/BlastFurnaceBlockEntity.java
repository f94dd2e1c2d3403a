/*
 * Runs the blast furnace from the hearth's block entity, ticked on the server. Each tick may first
 * re-scan the brickwork on a countdown. step() then picks a status, heats or cools the furnace,
 * loads or taps a charge, and the LIT block state is set to follow that status. The charge inside
 * is held as a recipe id string plus a tick count and saved with the entity, and its recipe is
 * looked up by id whenever it is needed. The slots are shared with the menu and the item handlers,
 * MachineData publishes nine values to the menu, and the Device methods report status to the
 * computer bus.
 */
package com.melnevex.tech.machine.steel;

import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.machine.ore.OreContent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
 * The blast furnace, run from its hearth. Once the brick stack behind the
 * hearth is whole ({@link BlastFurnaceStructure}), a waiting charge of metal
 * and coke heats the furnace to its working heat; then the charge goes in,
 * stays its time, and is tapped as steel.
 */
public final class BlastFurnaceBlockEntity extends BlockEntity implements MenuProvider, Device {
    /**
     * Slot indices, matching the role order given to MachineSlots here and in BlastFurnaceMenu.
     */
    public static final int METAL = 0;
    public static final int COKE = 1;
    public static final int OUTPUT = 2;

    /** The heat of a cold furnace, °C. */
    public static final int AMBIENT_C = 20;
    /** The heat a charge needs, °C. */
    public static final int WORK_C = 1500;
    /** Degrees gained per tick while firing up, and lost per tick while cooling. */
    private static final int HEAT_PER_TICK = 5;
    private static final int COOL_PER_TICK = 1;
    /** Ticks between checks of the brickwork. */
    private static final int SCAN_TICKS = 20;

    public enum Status {
        NOT_BUILT, IDLE, NEEDS_METAL, NEEDS_COKE, OUTPUT_FULL, HEATING, WORKING
    }

    private final MachineSlots slots;
    private boolean formed;
    private int correct;
    /**
     * Starts at 0, so the very first tick's decrement reaches -1 and triggers a scan.
     */
    private int scanIn;
    /**
     * Kept between AMBIENT_C and WORK_C by heat(), cool() and the clamp on load.
     */
    private int temperature = AMBIENT_C;
    /** The recipe of the charge inside, or null when the furnace is empty. */
    private @Nullable String charge;
    /**
     * Ticks the charge has spent inside; it stops at the recipe's ticks while the steel waits to
     * be tapped.
     */
    private int chargeTicks;
    private long tapped;
    private Status status = Status.NOT_BUILT;
    /**
     * A new id is drawn for every entity and replaced by the saved one on load.
     */
    private String deviceId = DeviceIds.fresh();

    public final MachineData data;

    public BlastFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(SteelContent.HEARTH_ENTITY.get(), pos, state);
        this.slots = new MachineSlots(this::setChanged,
                MachineSlots.Role.INPUT, MachineSlots.Role.FUEL, MachineSlots.Role.OUTPUT);
        // Only items that some steel recipe accepts go in the metal slot.
        slots.filter(METAL, this::isMetal);
        slots.filter(COKE, stack -> stack.is(OreContent.COKE.get()));
        // The order of these entries is the index order BlastFurnaceMenu reads them in.
        this.data = new MachineData()
                .add(() -> status.ordinal())
                .add(() -> (int) Math.round(progressFraction() * 1000))
                .add(() -> temperature)
                .add(() -> correct)
                .add(() -> recipe().map(r -> r.value().count()).orElse(0))
                .add(() -> recipe().map(r -> r.value().coke()).orElse(0))
                .add(this::ticksLeft)
                .add(() -> BlastFurnaceStructure.spots(facing()).size() - correct)
                .clamped(() -> tapped);
    }

    public MachineSlots slots() {
        return slots;
    }

    public Status status() {
        return status;
    }

    /** Whether the brickwork behind the hearth is whole. */
    public boolean formed() {
        return formed;
    }

    /** Charges tapped over the furnace's life. */
    public long tapped() {
        return tapped;
    }

    public int temperature() {
        return temperature;
    }

    private Direction facing() {
        return getBlockState().getValue(AbstractFurnaceBlock.FACING);
    }

    /** Checks the brickwork now. */
    public void recheck(ServerLevel level, BlockState state) {
        Direction facing = state.getValue(AbstractFurnaceBlock.FACING);
        correct = BlastFurnaceStructure.correct(level, worldPosition, facing);
        // Formed only when every spot holds the right block.
        formed = correct == BlastFurnaceStructure.spots(facing).size();
        // Restarts the countdown, so a forced recheck also puts off the next automatic one by
        // SCAN_TICKS.
        scanIn = SCAN_TICKS;
    }

    public void serverTick(ServerLevel level, BlockState state) {
        if (--scanIn <= 0) recheck(level, state);
        status = step(level);
        boolean lit = status == Status.HEATING || status == Status.WORKING;
        // The block state is written only when the lit flag changes, not on every tick.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit)
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
    }

    private Status step(ServerLevel level) {
        // An unformed furnace cools, and a charge inside stays with its ticks frozen until the
        // brickwork is whole again.
        if (!formed) {
            cool();
            return Status.NOT_BUILT;
        }
        // The charge is resolved by id on every tick, so a recipe removed by a reload is noticed
        // here.
        Optional<RecipeHolder<SteelRecipe>> inside = charge == null ? Optional.empty() : byId(level, charge);
        if (charge != null && inside.isEmpty()) {
            // A charge whose recipe is gone cannot be finished; it is lost.
            charge = null;
            chargeTicks = 0;
        }
        if (inside.isPresent()) {
            SteelRecipe recipe = inside.get().value();
            // A charge already inside that has cooled below working heat is fired up again before
            // it goes on.
            if (temperature < WORK_C) {
                heat();
                return Status.HEATING;
            }
            // With a 200-tick recipe, ticks 1 to 199 return WORKING; once the count reaches 200,
            // tapping is tried.
            if (chargeTicks < recipe.ticks()) chargeTicks++;
            if (chargeTicks < recipe.ticks()) return Status.WORKING;
            // Tapping: the steel needs somewhere to go.
            try (Transaction tx = Transaction.openRoot()) {
                ItemStack steel = recipe.result();
                // If the output takes only part of the steel, the transaction closes without
                // commit, so nothing is inserted; the charge stays and tapping is tried again next
                // tick.
                if (slots.produce(OUTPUT, steel, tx) != steel.getCount()) return Status.OUTPUT_FULL;
                tx.commit();
            }
            tapped++;
            charge = null;
            chargeTicks = 0;
            setChanged();
            // The tapping tick still reports WORKING; a new charge can load on the next tick.
            return Status.WORKING;
        }

        Optional<RecipeHolder<SteelRecipe>> next = recipe();
        ItemStack metal = slots.stack(METAL);
        ItemStack coke = slots.stack(COKE);
        if (metal.isEmpty() && coke.isEmpty()) {
            cool();
            return Status.IDLE;
        }
        // A metal with no recipe and a metal short of a batch both report NEEDS_METAL.
        if (next.isEmpty() || metal.getCount() < next.get().value().count()) {
            cool();
            return Status.NEEDS_METAL;
        }
        SteelRecipe recipe = next.get().value();
        if (coke.getCount() < recipe.coke()) {
            cool();
            return Status.NEEDS_COKE;
        }
        // Output room is checked before heating, so the furnace is not fired for a charge it could
        // not tap.
        if (!fits(recipe.result())) {
            cool();
            return Status.OUTPUT_FULL;
        }
        // A whole charge waits: the furnace is fired up to its working heat before it goes in.
        if (temperature < WORK_C) {
            heat();
            return Status.HEATING;
        }
        try (Transaction tx = Transaction.openRoot()) {
            // Both extractions share one transaction, so if either falls short nothing is taken
            // from either slot.
            if (slots.extract(METAL, ItemResource.of(metal), recipe.count(), tx) != recipe.count()) return Status.NEEDS_METAL;
            // A recipe needing no coke skips the coke extraction.
            if (recipe.coke() > 0 && slots.extract(COKE, ItemResource.of(coke), recipe.coke(), tx) != recipe.coke())
                return Status.NEEDS_COKE;
            tx.commit();
        }
        // Only the id is kept, which is what saving writes and byId resolves.
        charge = next.get().id().identifier().toString();
        chargeTicks = 0;
        setChanged();
        return Status.WORKING;
    }

    private void heat() {
        temperature = Math.min(WORK_C, temperature + HEAT_PER_TICK);
    }

    private void cool() {
        temperature = Math.max(AMBIENT_C, temperature - COOL_PER_TICK);
    }

    private boolean fits(ItemStack stack) {
        ItemStack there = slots.stack(OUTPUT);
        if (there.isEmpty()) return true;
        // The whole result must fit: 60 steel in the slot plus a result of 8 is more than a 64
        // stack and fails.
        return ItemStack.isSameItemSameComponents(there, stack)
                && there.getCount() + stack.getCount() <= there.getMaxStackSize();
    }

    /** The recipe for the metal now in the hearth. */
    private Optional<RecipeHolder<SteelRecipe>> recipe() {
        ItemStack metal = slots.stack(METAL);
        // No recipe off the server or with the slot empty.
        if (metal.isEmpty() || !(level instanceof ServerLevel server)) return Optional.empty();
        return server.recipeAccess().getRecipeFor(SteelContent.RECIPE_TYPE.get(), new SingleRecipeInput(metal), server);
    }

    private static Optional<RecipeHolder<SteelRecipe>> byId(ServerLevel level, String id) {
        // A linear search over every steel recipe, matching the id's string form.
        return level.recipeAccess().recipeMap().byType(SteelContent.RECIPE_TYPE.get()).stream()
                .filter(h -> h.id().identifier().toString().equals(id)).findFirst();
    }

    private boolean isMetal(ItemStack stack) {
        // Off the server the filter accepts any item; the real check runs where a ServerLevel
        // exists.
        if (!(level instanceof ServerLevel server)) return true;
        return server.recipeAccess().getRecipeFor(SteelContent.RECIPE_TYPE.get(), new SingleRecipeInput(stack), server)
                .isPresent();
    }

    /** How far the charge inside has gone, 0 to 1. */
    public double progressFraction() {
        if (charge == null || !(level instanceof ServerLevel server)) return 0;
        // Ticks over recipe ticks, clamped: 100 of 200 gives 0.5, and a charge whose recipe is
        // gone gives 0.
        return byId(server, charge).map(r -> Math.clamp((double) chargeTicks / r.value().ticks(), 0, 1)).orElse(0.0);
    }

    /** Ticks until the charge inside is tapped; 0 with none. */
    public int ticksLeft() {
        if (charge == null || !(level instanceof ServerLevel server)) return 0;
        return byId(server, charge).map(r -> Math.max(0, r.value().ticks() - chargeTicks)).orElse(0);
    }

    /** Items go in and out through every face but the front. */
    @Nullable
    public ResourceHandler<ItemResource> items(@Nullable Direction side) {
        // A null side gets the full handler, the front face gets none, and every other face gets a
        // handler sided for both insert and extract.
        if (side == null) return slots;
        if (side == facing()) return null;
        return slots.sided(PortMode.BOTH);
    }

    // ---- device ----

    @Override
    public DeviceInfo info() {
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        // A name stored on the network for this position wins over the block's translated name.
        String label = level instanceof ServerLevel server ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "blast_furnace", label);
    }

    @Override
    public String rename(String name) {
        if (!(level instanceof ServerLevel server)) throw new DeviceException("the furnace is not in a world");
        String set = NetworkNames.set(server, worldPosition, name);
        // When set returns null, the label now in effect is returned instead.
        return set == null ? info().label() : set;
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "What the blast furnace is doing: status, heat, whether it is built, the charge inside and its slots."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        if (!op.equals("status")) throw new DeviceException("the blast furnace has no operation '" + op + "'");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", status.name());
        out.put("formed", formed);
        // temperature and tapped are put in as doubles, while item counts in stackMap stay ints.
        out.put("temperature_c", (double) temperature);
        out.put("progress", progressFraction());
        out.put("tapped", (double) tapped);
        out.put("metal", stackMap(slots.stack(METAL)));
        out.put("coke", stackMap(slots.stack(COKE)));
        out.put("output", stackMap(slots.stack(OUTPUT)));
        return out;
    }

    @Nullable
    private static Map<String, Object> stackMap(ItemStack stack) {
        // An empty slot is reported as a null value, not left out of the map.
        if (stack.isEmpty()) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        m.put("count", stack.getCount());
        return m;
    }

    // ---- menu ----

    @Override
    public Component getDisplayName() {
        return Component.translatable("gui.melnevex_tech.blast_furnace");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu gets the live slots and data along with the position, so its stillValid can
        // compare handlers.
        return new BlastFurnaceMenu(id, inv, slots, data, worldPosition);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null) return;
        // Copies of all three stacks are dropped at the hearth's position.
        for (int i = 0; i < slots.size(); i++)
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), slots.stack(i).copy());
    }

    // ---- save ----

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        slots.serialize(out);
        out.putInt("temperature", temperature);
        // With no charge the key is left out, and loading reads the missing key back as null.
        if (charge != null) out.putString("charge", charge);
        out.putInt("charge_ticks", chargeTicks);
        out.putLong("tapped", tapped);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Loads into a scratch handler and copies into the live one, so the slots object that the
        // filters, menus and item handlers hold stays the same; saved slots past the third are
        // dropped, and missing ones are emptied.
        MachineSlots saved = new MachineSlots(() -> {});
        saved.deserialize(in);
        for (int i = 0; i < slots.size(); i++)
            slots.setStack(i, i < saved.size() ? saved.stack(i).copy() : ItemStack.EMPTY);
        // A saved heat outside the working range is pulled back into it.
        temperature = Math.clamp(in.getIntOr("temperature", AMBIENT_C), AMBIENT_C, WORK_C);
        charge = in.getString("charge").orElse(null);
        chargeTicks = Math.max(0, in.getIntOr("charge_ticks", 0));
        tapped = Math.max(0, in.getLongOr("tapped", 0));
        deviceId = DeviceIds.load(in, deviceId);
    }
}
