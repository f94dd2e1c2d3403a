/*
 * Turns items in the input slot into recipe results, burning coal, charcoal or coal blocks from
 * the fuel slot. Unlinked, the static tick runs workTick once per overdrive factor each game tick,
 * then updates the LIT state, sound and sparks. Once a FactoryLink is bound, tick returns at once:
 * makeNode builds a Former node from the local state, sync pushes slots into that node and copies
 * its state back, and show applies lit flag, sound and sparks. setChanged triggers sync while
 * bound, and sided access follows six per-face port modes read relative to FACING.
 */
package com.melnevex.tech.machine;

import com.melnevex.core.machine.MachineFace;
import com.melnevex.core.machine.Overdrive;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.sim.Action;
import com.melnevex.tech.sim.Catalog;
import com.melnevex.tech.sim.Former;
import com.melnevex.tech.sim.FormerRecipe;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Site;
import com.melnevex.tech.sim.world.FactoryLink;
import com.melnevex.tech.sim.world.FactoryView;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Coal-fired former: input, fuel and output slots, run locally or through a factory link.
 */
public final class CoalMetalFormerBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider, FactoryView, Overdrive {
    public static final int INPUT = 0;
    public static final int FUEL = 1;
    public static final int OUTPUT = 2;
    /**
     * Indices 0 to 4 carry recipe, progress, fuel remaining, fuel total and facing, 5 to 10 the
     * six port modes, and 11 the status code.
     */
    public static final int DATA_COUNT = 12;

    /**
     * Fuel sits among the input slots so input faces can feed it too; canPlaceItem still decides
     * what each slot takes.
     */
    private static final int[] INPUT_SLOTS = {INPUT, FUEL};

    private static final int[] OUTPUT_SLOTS = {OUTPUT};
    private static final int[] ALL_SLOTS = {INPUT, FUEL, OUTPUT};
    private static final int[] NO_SLOTS = {};

    private final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);

    /**
     * Six entries indexed by MachineFace ordinal, holding the default mode of each face until a
     * player or saved data changes it.
     */
    private final PortMode[] ports = {PortMode.OFF, PortMode.BOTH, PortMode.INPUT, PortMode.OUTPUT, PortMode.INPUT, PortMode.OUTPUT};

    private FormingRecipe recipe = FormingRecipe.IRON_PLATE;

    private int progress;

    /**
     * Work ticks left in the current burn; each running work tick takes one.
     */
    private int fuelRemaining;

    /**
     * Length of the last burn started, kept beside fuelRemaining so both can be shown; loading
     * clamps it to 0..16000.
     */
    private int fuelTotal;

    private final FactoryLink link = new FactoryLink(this);

    private final FactoryLink.Mirror mirror = FactoryLink.of(items);

    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> recipe.ordinal();
                case 1 -> progress;
                case 2 -> fuelRemaining;
                case 3 -> fuelTotal;
                case 4 -> getBlockState().getValue(CoalMetalFormerBlock.FACING).ordinal();
                case DATA_COUNT - 1 -> status();
                // Indices 5 to 10 map to ports[0] to ports[5]; index 11 is caught above by the
                // status case, and anything else reads 0.
                default -> index >= 5 && index < 5 + ports.length ? ports[index - 5].ordinal() : 0;
            };
        }

        // Writes from the client are ignored; recipe and ports change only through selectRecipe
        // and setPort.
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public CoalMetalFormerBlockEntity(BlockPos blockPos, BlockState blockState) {
        super((BlockEntityType<?>) (Object) MelneVexTech.FORMER_ENTITY.get(), blockPos, blockState);
    }

    /**
     * Burn length in work ticks; 0 marks an item as not fuel, which canPlaceItem and status rely
     * on.
     */
    public static int fuelTicks(ItemStack stack) {
        if (stack.is(Items.COAL_BLOCK)) return 16000;
        if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) return 1600;
        return 0;
    }

    /**
     * A linked machine passes the recipe choice to its link; an unlinked one applies
     * it locally and restarts progress.
     */
    public void selectRecipe(int ordinal) {
        // Out-of-range ordinals are dropped silently.
        if (ordinal < 0 || ordinal >= FormingRecipe.values().length) return;

        FormingRecipe next = FormingRecipe.values()[ordinal];

        if (link.bound()) {
            // While bound, the choice goes to the link as an action and the local recipe field is
            // set later by sync from the node.
            link.act(new Action.SetRecipe(worldPosition.asLong(), next.key));
            sync();
            setChanged();
            return;
        }

        // Choosing the recipe already set keeps its progress; only a real change resets it.
        if (recipe != next) {
            recipe = next;
            progress = 0;
            setChanged();
        }
    }

    public void setPort(int face, int mode) {
        // An invalid face or mode leaves the ports untouched.
        if (face < 0 || face >= ports.length || mode < 0 || mode >= PortMode.values().length) return;
        ports[face] = PortMode.values()[mode];
        setChanged();
        if (level != null) {
            // Invalidating capabilities makes neighbours query the new sided slots, and the block
            // update sends the new port state to clients.
            level.invalidateCapabilities(worldPosition);
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public PortMode port(MachineFace face) {
        return ports[face.ordinal()];
    }

    private boolean hasInput() {
        // At least one full batch of accepted items must be present.
        return recipe.accepts(items.get(INPUT)) && items.get(INPUT).getCount() >= recipe.inputCount;
    }

    private boolean hasRoom() {
        ItemStack result = recipe.result();
        ItemStack out = items.get(OUTPUT);
        // Room means the output is empty or holds the same item, and one more result still fits;
        // with result count 2, capacity 64 and 63 present, 63 is above 62, so there is no room.
        return FormingCycle.hasOutputRoom(out.getCount(), result.getCount(), getMaxStackSize(result), ItemStack.isSameItemSameComponents(out, result));
    }

    /**
     * 0: no usable input, 1: no fuel, 2: output full, 3: running.
     */
    private int status() {
        // Checks run in order, so a machine without input reports 0 even when it is also out of
        // fuel; 1 needs both the current burn spent and nothing burnable in the fuel slot.
        if (!hasInput()) return 0;
        if (!hasRoom()) return 2;
        if (fuelRemaining <= 0 && fuelTicks(items.get(FUEL)) == 0) return 1;
        return 3;
    }

    /**
     * Local simulation for an unlinked machine.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, CoalMetalFormerBlockEntity machine) {
        // A linked machine is driven through its link instead.
        if (machine.link.bound()) {
            return;
        }

        boolean changed = false;
        boolean running = false;

        // Overdrive runs several work ticks per game tick.
        for (int i = machine.overdrive.factor(level.getGameTime()); i > 0; i--) {
            int worked = machine.workTick();

            // Bit 1 flags a change worth saving and bit 2 a tick that did work, matching CHANGED
            // and RUNNING.
            changed |= (worked & 1) != 0;

            running |= (worked & 2) != 0;
        }

        // LIT follows whether any work tick this game tick made progress.
        if (state.getValue(CoalMetalFormerBlock.LIT) != running) {
            level.setBlockAndUpdate(pos, state.setValue(CoalMetalFormerBlock.LIT, running));
            changed = true;
        }

        // Pitch drifts with the game time.
        if (running && level.getGameTime() % 20L == 0L) {
            // Sound only plays when the time is a multiple of 20, so time mod 60 is 0, 20 or 40,
            // giving pitches of about 0.88, 0.947 and 1.013.
            float pitch = 0.88F + (level.getGameTime() % 60L) / 300.0F;

            level.playSound(null, pos, FORMING_CLANK, SoundSource.BLOCKS, 0.3F, pitch);
        }

        if (running && level instanceof ServerLevel server) {
            machine.overdrive.sparks(server, pos, level.getGameTime());
        }

        // Progress and fuel change on every running tick, but without another change they are only
        // marked dirty once every 20 ticks.
        if (changed || running && level.getGameTime() % 20L == 0L) {
            machine.setChanged();
        }
    }

    /**
     * Runs one production step and returns the CHANGED and RUNNING bits for tick to combine.
     */
    private int workTick() {
        int out = 0;
        boolean validInput = hasInput();
        boolean canProcess = validInput && hasRoom();

        // Losing valid input throws away partial progress.
        if (!validInput && progress != 0) {
            progress = 0;
            out |= 1;
        }

        // A new fuel item is burned only when work can proceed and the last burn is used up, so
        // fuel is never spent on a blocked machine.
        if (canProcess && fuelRemaining == 0) {
            int ticks = fuelTicks(items.get(FUEL));

            if (ticks > 0) {
                items.get(FUEL).shrink(1);
                fuelTotal = ticks;
                fuelRemaining = ticks;
                out |= 1;
            }
        }

        // Without input, room or fuel nothing moves and the burn pauses; otherwise progress rises
        // by one, fuel drops by one, and reaching recipe.ticks completes the cycle and resets
        // progress to 0.
        FormingCycle.Step step = FormingCycle.advance(progress, recipe.ticks, fuelRemaining, canProcess);

        progress = step.progress();
        fuelRemaining = step.fuelRemaining();

        if (step.completed()) {
            ItemStack result = recipe.result();
            ItemStack out2 = items.get(OUTPUT);
            // A completed cycle yields the smallest of 8, the whole batches in the input and the
            // batches that fit in the output; with 20 inputs at 2 each and 14 batches of room, it
            // makes 8. Completion needs canProcess, so at least one batch fits.
            int sets = FormingCycle.batches(items.get(INPUT).getCount() / recipe.inputCount, FormingCycle.roomBatches(out2.getCount(), result.getCount(), getMaxStackSize(result), ItemStack.isSameItemSameComponents(out2, result)));

            // Input is consumed for every batch produced, not just one.
            items.get(INPUT).shrink(recipe.inputCount * sets);

            // An empty output gets a fresh stack; otherwise the existing one grows in place, since
            // hasRoom already ensured it is the same item.
            if (out2.isEmpty()) {
                items.set(OUTPUT, result.copyWithCount(result.getCount() * sets));
            } else {
                out2.grow(result.getCount() * sets);
            }
            out |= 1;
        }

        return step.running() ? out | 2 : out;
    }

    private final OverdriveClock overdrive = new OverdriveClock();

    /**
     * Works only on the server; returns false when the clock refuses the boost, such as a factor
     * below 2 or one that neither beats the active factor nor extends its end.
     */
    public boolean overdrive(ServerPlayer by, int factor, int ticks) {
        if (!(level instanceof ServerLevel) || isRemoved()) {
            return false;
        }

        long now = level.getGameTime();

        if (!overdrive.start(now, factor, ticks)) {
            return false;
        }

        Site site = link.site();
        if (link.bound() && site != null) {
            // The node runs on the site's clock, so the end is sent as site time plus the ticks
            // left locally.
            link.act(new Action.Overdrive(worldPosition.asLong(), overdrive.factor(now), site.now() + overdrive.left(now)));
            sync();
        }
        return true;
    }

    public int overdriveLeft() {
        return level == null ? 0 : overdrive.left(level.getGameTime());
    }

    /**
     * The effective speed factor, 1 when no overdrive is active.
     */
    public int overdriveFactor() {
        return level == null ? 1 : overdrive.factor(level.getGameTime());
    }

    @Override
    public BlockEntity blockEntity() {
        return this;
    }

    @Override
    public FactoryLink factoryLink() {
        return link;
    }

    @Override
    public boolean shows(Node node) {
        return node instanceof Former;
    }

    /**
     * A node standing for this machine, built from its recipe, progress, fuel and slots.
     */
    @Override
    public Node makeNode(long id, ItemKeys keys, Catalog catalog) {
        // Every local recipe key must exist in the catalog, or building the node fails with an
        // exception.
        FormerRecipe modelRecipe = catalog.formerRecipe(recipe.key);

        if (modelRecipe == null) {
            throw new IllegalStateException("the model knows no former recipe " + recipe.key);
        }

        // Progress is clamped below recipe.ticks so the node never starts at or past completion;
        // slots are copied by index, skipping empty stacks and items without a key.
        Former node = new Former(id, modelRecipe).progress(Math.clamp(progress, 0, recipe.ticks - 1)).burning(fuelRemaining, fuelTotal);

        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            String item = stack.isEmpty() ? null : keys.key(stack);

            if (item != null) {
                node.with(i, item, stack.getCount());
            }
        }

        return node;
    }

    /**
     * Pushes the slots to the linked node and copies the node's state back.
     */
    @Override
    public void sync() {
        if (!link.bound()) {
            return;
        }

        Former node = link.node(Former.class);

        // Local slot edits go to the node before its state is read back; lastChanged collects any
        // change until show clears it.
        link.push(node, mirror);

        lastChanged |= link.pull(node, mirror);

        // Recipe, progress and fuel are taken from the node, so the local values lead only while
        // unlinked.
        FormingRecipe shown = FormingRecipe.fromKey(node.recipe().key());

        lastChanged |= shown != recipe;

        recipe = shown;

        progress = node.progress();

        fuelRemaining = node.fuelRemaining();
        fuelTotal = node.fuelTotal();
    }

    private boolean lastChanged;

    /**
     * Applies the linked state to the world: lit flag, sound and sparks.
     */
    @Override
    public void show() {
        if (!(level instanceof ServerLevel) || isRemoved()) {
            return;
        }

        // Running is derived from status here, not from a work tick, so a linked machine counts as
        // running whenever input, room and fuel are available.
        boolean running = status() == 3;
        BlockState state = getBlockState();
        boolean changed = lastChanged;

        // Clearing the flag means changes pulled in by sync lead to one save.
        lastChanged = false;

        // The property check keeps a block state without LIT from failing here.
        if (state.hasProperty(CoalMetalFormerBlock.LIT) && state.getValue(CoalMetalFormerBlock.LIT) != running) {
            level.setBlockAndUpdate(worldPosition, state.setValue(CoalMetalFormerBlock.LIT, running));

            changed = true;
        }

        boolean cue = running && level.getGameTime() % 20L == 0L;

        if (cue) {
            float pitch = 0.88F + (level.getGameTime() % 60L) / 300.0F;

            level.playSound(null, worldPosition, FORMING_CLANK, SoundSource.BLOCKS, 0.3F, pitch);
        }

        if (running) {
            overdrive.sparks((ServerLevel) level, worldPosition, level.getGameTime());
        }

        if (changed || cue) {
            setChanged();
        }
    }

    // Lifecycle events are forwarded to the link.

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

    @Override
    public void setChanged() {
        super.setChanged();

        // Sync is skipped while the link is pulling, so writes made during a pull start no further
        // sync.
        if (link.bound() && !link.pulling()) {
            sync();
        }
    }

    private PortMode mode(Direction side) {
        // Access without a side, as from the menu, sees all slots.
        if (side == null) return PortMode.BOTH;
        Direction facing = getBlockState().getValue(CoalMetalFormerBlock.FACING);
        // The world side is turned into a face relative to FACING before reading its port mode.
        return ports[MachineFace.fromWorld(side, facing).ordinal()];
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return switch (mode(side)) {
            case OFF -> NO_SLOTS;
            case INPUT -> INPUT_SLOTS;
            case OUTPUT -> OUTPUT_SLOTS;
            case BOTH -> ALL_SLOTS;
        };
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // The output slot never accepts placed items; input takes what the recipe accepts, fuel
        // only burnable items.
        return slot == INPUT ? recipe.accepts(stack) : slot == FUEL && fuelTicks(stack) > 0;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return mode(side).allowsInput && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Only the output slot can be extracted, and only through a face whose mode allows output.
        return mode(side).allowsOutput && slot == OUTPUT;
    }

    @Override
    public int getContainerSize() {
        return items.size();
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
        ItemStack removed = ContainerHelper.removeItem(items, slot, count);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack taken = ContainerHelper.takeItem(items, slot);
        // This path skips setChanged, yet a bound machine still syncs so the node does not keep
        // the taken stack.
        if (link.bound()) {
            sync();
        }
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The count is clamped after storing, on the same stack object, so the stored stack is
        // limited too.
        stack.setCount(Math.min(stack.getCount(), getMaxStackSize(stack)));
        setChanged();
    }

    @Override
    public void clearContent() {
        items.clear();
        // Clearing resets progress but keeps any fuel still burning.
        progress = 0;
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melnevex_tech.coal_metal_former");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CoalMetalFormerMenu(id, inventory, this, data);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);

        if (link.bound()) {
            // Syncing first makes the saved values match the node.
            sync();
        }
        ContainerHelper.saveAllItems(output, items);
        output.putString("recipe", recipe.key);
        output.putInt("progress", progress);
        output.putInt("fuel_remaining", fuelRemaining);
        output.putInt("fuel_total", fuelTotal);
        for (MachineFace face : MachineFace.values()) {
            output.putInt("port_" + face.name().toLowerCase(Locale.ROOT), ports[face.ordinal()].ordinal());
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        // A missing recipe key falls back to iron_plate, and each loaded number is clamped:
        // progress below the recipe length, total fuel to the 16000 of a coal block, remaining
        // fuel to the total.
        recipe = FormingRecipe.fromKey(input.getStringOr("recipe", "iron_plate"));
        progress = Math.clamp(input.getIntOr("progress", 0), 0, recipe.ticks - 1);
        fuelTotal = Math.clamp(input.getIntOr("fuel_total", 0), 0, 16000);
        fuelRemaining = Math.clamp(input.getIntOr("fuel_remaining", 0), 0, fuelTotal);

        for (MachineFace face : MachineFace.values()) {
            // A missing port key keeps the face's current mode.
            ports[face.ordinal()] = PortMode.fromId(input.getIntOr("port_" + face.name().toLowerCase(Locale.ROOT), ports[face.ordinal()].ordinal()));
        }

        // The link is told only after every field has been restored.
        link.reloaded();
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full saved state, so menus and rendering see recipe, progress and ports.
        return saveWithoutMetadata(registries);
    }

    // Flag bits of the value returned by workTick.
    private static final int CHANGED = 1;

    private static final int RUNNING = 2;

    private static final SoundEvent FORMING_CLANK = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("melnevex_tech", "coal_metal_former_clank"));
}
