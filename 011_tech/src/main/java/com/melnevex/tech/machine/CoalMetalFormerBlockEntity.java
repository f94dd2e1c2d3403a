/*
 * Runs a coal-burning forming machine on the server tick. Each tick, tick checks for valid input
 * and output room, burns one fuel item when none is left, and advances progress through
 * FormingCycle. When a cycle completes it turns recipe.inputCount input items into the recipe
 * result. Inventory, recipe, progress, fuel and the six port modes are saved to NBT and sent whole
 * to clients in the update tag, while an open menu reads them live through data. Automation
 * reaches slots through getSlotsForFace and the face checks, which turn a world side into a
 * machine face using the block's FACING and then look up that face's PortMode.
 */
package com.melnevex.tech.machine;

import com.melnevex.core.machine.MachineFace;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.MelneVexTech;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Coal-fuelled forming machine with input, fuel and output slots.
 * Each of the six machine faces has a configurable PortMode, saved on the block
 * entity and mirrored to the menu through container data.
 */
public final class CoalMetalFormerBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    public static final int INPUT = 0;
    public static final int FUEL = 1;
    public static final int OUTPUT = 2;
    /**
     * Twelve values: recipe, progress, fuel remaining, fuel total and facing at 0 to 4, the six
     * port modes at 5 to 10, and status at 11.
     */
    public static final int DATA_COUNT = 12;

    /**
     * Input and fuel are both insertable here, so an INPUT face offers both slots to automation
     * and canPlaceItem decides which stack may go into which.
     */
    private static final int[] INPUT_SLOTS = {INPUT, FUEL};
    private static final int[] OUTPUT_SLOTS = {OUTPUT};
    private static final int[] ALL_SLOTS = {INPUT, FUEL, OUTPUT};
    private static final int[] NO_SLOTS = {};

    private final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    /**
     * Indexed by MachineFace ordinal; these six modes are what a new machine starts with and the
     * fallback for any port key missing on load.
     */
    private final PortMode[] ports = {PortMode.OFF, PortMode.BOTH, PortMode.INPUT, PortMode.OUTPUT, PortMode.INPUT, PortMode.OUTPUT};
    private FormingRecipe recipe = FormingRecipe.IRON_PLATE;
    private int progress;
    private int fuelRemaining;
    /**
     * Size of the last fuel item burned, kept for the menu's fuel gauge while fuelRemaining counts
     * down from it.
     */
    private int fuelTotal;

    private static final SoundEvent FORMING_CLANK =
            SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("melnevex_tech", "coal_metal_former_clank"));

    /**
     * Computes each value at the moment it is read, so the menu always sees current fields; ids
     * outside 0 to 11 read as 0.
     */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int id) {
            return switch (id) {
                case 0 -> recipe.ordinal();
                case 1 -> progress;
                case 2 -> fuelRemaining;
                case 3 -> fuelTotal;
                case 4 -> getBlockState().getValue(CoalMetalFormerBlock.FACING).ordinal();
                case 11 -> status();
                default -> id >= 5 && id < 5 + ports.length ? ports[id - 5].ordinal() : 0;
            };
        }

        // Writes are dropped; menu actions change state only through clickMenuButton calling
        // selectRecipe and setPort.
        @Override
        public void set(int id, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public CoalMetalFormerBlockEntity(BlockPos pos, BlockState blockState) {
        super(MelneVexTech.FORMER_ENTITY.get(), pos, blockState);
    }

    /**
     * Burn time in ticks: a coal block gives 16000, coal or charcoal 1600, anything else 0, which
     * marks the stack as non-fuel for placement, status and tick.
     */
    public static int fuelTicks(ItemStack stack) {
        if (stack.is(Items.COAL_BLOCK)) return 160 * 100;
        if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) return 16 * 100;
        return 0;
    }

    /**
     * Out-of-range ids are ignored, and progress resets only when the recipe really changes, so
     * choosing the current recipe again keeps partial work.
     */
    public void selectRecipe(int id) {
        if (id < 0 || id >= FormingRecipe.values().length) return;
        FormingRecipe selected = FormingRecipe.values()[id];
        if (recipe != selected) {
            recipe = selected;
            progress = 0;
            setChanged();
        }
    }

    public void setPort(int faceIndex, int modeIndex) {
        if (faceIndex < 0 || faceIndex >= ports.length || modeIndex < 0 || modeIndex >= PortMode.values().length) return;
        ports[faceIndex] = PortMode.values()[modeIndex];
        setChanged();
        // Capabilities are invalidated so cached item handlers fetch the new per-face slots again,
        // and the block update sends the new port layout to clients through getUpdatePacket.
        if (level != null) {
            level.invalidateCapabilities(worldPosition);
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Depends on the ports array order matching MachineFace ordinals, the same order used for
     * saving and for data ids 5 to 10.
     */
    public PortMode port(MachineFace face) {
        return ports[face.ordinal()];
    }

    private boolean hasInput() {
        return recipe.accepts(items.get(INPUT)) && items.get(INPUT).getCount() >= recipe.inputCount;
    }

    private boolean hasRoom() {
        ItemStack result = recipe.result();
        ItemStack existing = items.get(OUTPUT);
        return FormingCycle.hasOutputRoom(existing.getCount(), result.getCount(), getMaxStackSize(result), ItemStack.isSameItemSameComponents(existing, result));
    }

    /**
     * Checks run in this order: 0 no valid input, 2 output cannot take the result, 1 nothing
     * burning and no fuel in the fuel slot, 3 able to run. Input comes first, so an empty input
     * with a full output still reports 0.
     */
    private int status() {
        if (!hasInput()) return 0;
        if (!hasRoom()) return 2;
        if (fuelRemaining <= 0 && fuelTicks(items.get(FUEL)) == 0) return 1;
        return 3;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CoalMetalFormerBlockEntity blockEntity) {
        boolean dirty = false;
        // Taken once, before any fuel is burned or the output changes, and used for the whole
        // tick.
        boolean canPress = blockEntity.hasInput() && blockEntity.hasRoom();

        // Progress is lost only when the input runs out; a full output leaves it as is, so a
        // blocked machine resumes where it stopped.
        if (!blockEntity.hasInput() && blockEntity.progress != 0) {
            blockEntity.progress = 0;
            dirty = true;
        }

        // A new fuel item is burned only when the previous one is spent and a press can run, so an
        // idle machine keeps its fuel. Example: a coal block sets both fuelTotal and fuelRemaining
        // to 16000.
        if (canPress && blockEntity.fuelRemaining == 0) {
            int fuelValue = fuelTicks(blockEntity.items.get(FUEL));
            if (fuelValue > 0) {
                blockEntity.items.get(FUEL).shrink(1);
                blockEntity.fuelTotal = fuelValue;
                blockEntity.fuelRemaining = fuelValue;
                dirty = true;
            }
        }

        // FormingCycle yields the next progress and fuel values plus whether a cycle completed and
        // whether the machine runs this tick.
        FormingCycle.Step cycle = FormingCycle.advance(blockEntity.progress, blockEntity.recipe.ticks, blockEntity.fuelRemaining, canPress);
        blockEntity.progress = cycle.progress();
        blockEntity.fuelRemaining = cycle.fuelRemaining();

        if (cycle.completed()) {
            ItemStack result = blockEntity.recipe.result();
            blockEntity.items.get(INPUT).shrink(blockEntity.recipe.inputCount);
            // An empty output takes the result stack directly; otherwise hasRoom has already
            // matched the item and checked space, so only the count grows.
            if (blockEntity.items.get(OUTPUT).isEmpty()) {
                blockEntity.items.set(OUTPUT, result);
            } else {
                blockEntity.items.get(OUTPUT).grow(result.getCount());
            }
            dirty = true;
        }

        // The block state is rewritten only when running differs from LIT, avoiding a block update
        // every tick.
        if (state.getValue(CoalMetalFormerBlock.LIT) != cycle.running()) {
            level.setBlockAndUpdate(pos, state.setValue(CoalMetalFormerBlock.LIT, cycle.running()));
            dirty = true;
        }
        // On every 20th tick the game time modulo 60 is 0, 20 or 40, so the pitch is 0.88, about
        // 0.947 or about 1.013.
        if (cycle.running() && level.getGameTime() % 20L == 0L) {
            float pitch = 0.88F + (level.getGameTime() % 60L) / 300.0F; // cycles through three pitches over 60 ticks
            level.playSound(null, pos, FORMING_CLANK, SoundSource.BLOCKS, 0.3F, pitch); // rhythmic press: every 1.0s
        }

        // While running, the entity is also marked changed once a second so progress and fuel
        // countdown are saved even on ticks with no other change.
        if (dirty || (cycle.running() && level.getGameTime() % 20L == 0L)) {
            blockEntity.setChanged();
        }
    }

    /**
     * A null side gets BOTH and so all three slots; any other side is turned into a face relative
     * to the block's front.
     */
    private PortMode mode(Direction side) {
        if (side == null) return PortMode.BOTH;
        Direction front = getBlockState().getValue(CoalMetalFormerBlock.FACING);
        return ports[MachineFace.fromWorld(side, front).ordinal()];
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
        // The output slot never accepts placement; input validity follows the current recipe, so a
        // stack allowed before a recipe change may be refused after it.
        if (slot == INPUT) return recipe.accepts(stack);
        if (slot == FUEL) return fuelTicks(stack) > 0;
        return false;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return mode(side).allowsInput && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Only the output slot can be pulled through a face, even on a BOTH face, so automation
        // cannot drain input or fuel.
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
        // The given stack object is stored first and then trimmed in place, so its count may drop
        // to the slot limit.
        items.set(slot, stack);
        stack.setCount(Math.min(stack.getCount(), getMaxStackSize(stack)));
        setChanged();
    }

    @Override
    public void clearContent() {
        // Progress resets with the items, but fuelRemaining and fuelTotal are kept.
        items.clear();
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
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new CoalMetalFormerMenu(containerId, playerInventory, this, data);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        // The recipe is stored by key and each port as a mode ordinal under a key built from the
        // lower-case face name.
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
        // Clearing first leaves any slot absent from the saved list empty instead of keeping an
        // old stack.
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        recipe = FormingRecipe.fromKey(input.getStringOr("recipe", "iron_plate"));
        // Loaded numbers are clamped: progress to 0 through the loaded recipe's ticks minus 1,
        // fuelTotal to 0 through 16000, the largest fuelTicks value, and fuelRemaining to 0
        // through fuelTotal. Example: saved progress 500 with a 100-tick recipe loads as 99.
        progress = Math.clamp(input.getIntOr("progress", 0), 0, recipe.ticks - 1);
        fuelTotal = Math.clamp(input.getIntOr("fuel_total", 0), 0, 160 * 100);
        fuelRemaining = Math.clamp(input.getIntOr("fuel_remaining", 0), 0, fuelTotal);
        for (MachineFace face : MachineFace.values()) {
            // A missing port key keeps that port's current mode.
            ports[face.ordinal()] = PortMode.fromId(input.getIntOr("port_" + face.name().toLowerCase(Locale.ROOT), ports[face.ordinal()].ordinal()));
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Clients receive the full saved state from getUpdateTag, items included, whenever a block
        // update is sent.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }
}
