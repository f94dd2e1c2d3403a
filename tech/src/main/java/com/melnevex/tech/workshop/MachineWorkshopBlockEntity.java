/*
 * Holds a 15-slot grid as a Container that menus edit, and derives the crafted result from it on
 * demand. Every mutation goes through setChanged, which bumps revision. result() looks the recipe
 * up again only when revision has moved since its last lookup, and menus compare revision to know
 * when to refresh. Recipe lookup needs a ServerLevel, so on the client the result is always empty
 * and craft always returns false. Contents are saved and loaded with the entity and dropped into
 * the world when it is removed.
 */
package com.melnevex.tech.workshop;

import com.melnevex.tech.MelneVexTech;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The Machine Workshop's 5×3 grid. The result is looked up among the workshop recipes whenever the
 * grid changed; each change moves {@link #revision()} so open menus know to refresh.
 */
public final class MachineWorkshopBlockEntity extends BlockEntity implements Container, MenuProvider {

    public static final int WIDTH = 5;
    public static final int HEIGHT = 3;
    /**
     * 5 × 3 = 15 slots, laid out row by row for CraftingInput.
     */
    public static final int SIZE = WIDTH * HEIGHT;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Starts at 0 and only ever goes up, once per change.
     */
    private int revision;
    /**
     * -1 cannot equal the starting revision of 0, so the first result() call always does a lookup.
     */
    private int resultRevision = -1;
    /**
     * The output cached for resultRevision. It is never handed out directly, only as copies.
     */
    private ItemStack result = ItemStack.EMPTY;

    public MachineWorkshopBlockEntity(BlockPos pos, BlockState state) {
        super(MelneVexTech.WORKSHOP_ENTITY.get(), pos, state);
    }

    /** Moves on every change of the grid. */
    public int revision() {
        return revision;
    }

    /** What the grid makes right now, or empty when it matches no workshop recipe. */
    public ItemStack result() {
        if (resultRevision != revision) {
            resultRevision = revision;
            // The stamp is written before the lookup. assemble builds the output from the grid as
            // it is now, and with no match the cache holds EMPTY.
            result = recipe().map(holder -> holder.value().assemble(input())).orElse(ItemStack.EMPTY);
        }
        // A copy, so callers cannot change the cached stack.
        return result.copy();
    }

    /** Uses up one of every filled cell for the current result; false when nothing matches. */
    public boolean craft() {
        // The recipe is looked up again instead of using the cached result, so craft acts on the
        // grid as it is at this moment.
        if (recipe().isEmpty()) {
            return false;
        }
        // Takes one item from every non-empty cell. A cell holding 3 drops to 2, and one holding 1
        // becomes empty.
        for (int i = 0; i < SIZE; i++) {
            ItemStack cell = items.get(i);
            if (!cell.isEmpty()) {
                cell.shrink(1);
                if (cell.isEmpty()) {
                    // The zero-count stack is replaced by the EMPTY constant.
                    items.set(i, ItemStack.EMPTY);
                }
            }
        }
        // Moves revision, so the next result() call looks up again for the reduced grid.
        setChanged();
        return true;
    }

    private CraftingInput input() {
        return CraftingInput.of(WIDTH, HEIGHT, items);
    }

    private Optional<RecipeHolder<MachineWorkshopRecipe>> recipe() {
        if (!(level instanceof ServerLevel server)) {
            return Optional.empty();
        }
        return server.recipeAccess().getRecipeFor(MelneVexTech.WORKSHOP_RECIPE_TYPE.get(), input(), server);
    }

    @Override
    public void setChanged() {
        // Every Container write below ends here, so revision moves with each change before the
        // entity is marked dirty.
        revision++;
        super.setChanged();
    }

    // --- Container ---

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        // Revision moves only if something was actually taken.
        if (!taken.isEmpty()) {
            setChanged();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack taken = ContainerHelper.takeItem(items, slot);
        // Revision moves even when the slot was already empty.
        setChanged();
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The oversized stack is trimmed after storing it. The list holds the same object, so the
        // trim shows in the slot.
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        // NonNullList.clear refills every slot with EMPTY, keeping all 15 slots.
        items.clear();
        setChanged();
    }

    // --- Menu ---

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melnevex_tech.machine_workshop");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new MachineWorkshopMenu(id, inventory, this);
    }

    // --- Lifecycle ---

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // With no level there is no world to drop into, so dropping is skipped.
        if (level != null) {
            Containers.dropContents(level, pos, this);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Cleared first, so slots absent from the saved data end up empty instead of keeping old
        // stacks.
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        // Bumps revision without calling setChanged, so the cached result is dropped without
        // marking the entity dirty during load.
        revision++;
    }
}
