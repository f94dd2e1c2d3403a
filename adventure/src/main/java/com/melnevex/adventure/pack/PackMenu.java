/*
 * Builds the survival inventory menu: a 2×2 crafting grid, four armor slots, off-hand, a backpack
 * gear slot, 327 pack cells shown 45 at a time, the hotbar and a trash slot. The client
 * constructor backs the deep grid and gear with placeholder containers, while the server factory
 * uses live views of the player's carry. The order in which the constructor adds slots produces
 * the index constants, and quick-move, the recipe grid accessors and the trash lookup all rely on
 * them. The page field only decides which pack cells are active on the client. Crafting results
 * are computed on the server only and sent straight to the client.
 */
package com.melnevex.adventure.pack;

import com.melnevex.adventure.gear.BackpackItem;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearItem;
import com.melnevex.adventure.gear.GearMenu;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ArmorSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.RecipeBookType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * The survival inventory replacement: a 2×2 crafting grid, armor, off-hand and backpack slots,
 * and the pack grid shown in pages of 5 rows × 9.
 *
 * <h2>Slot index map</h2>
 * <table>
 *   <tr><td>0</td><td>2×2 craft result</td></tr>
 *   <tr><td>1–4</td><td>2×2 craft grid</td></tr>
 *   <tr><td>5–8</td><td>armor: head, chest, legs, feet</td></tr>
 *   <tr><td>9</td><td>off-hand</td></tr>
 *   <tr><td>10</td><td>carried backpack</td></tr>
 *   <tr><td>11–37</td><td>the 27 vanilla inventory slots</td></tr>
 *   <tr><td>38–337</td><td>deep inventory, 300 slots</td></tr>
 *   <tr><td>338–346</td><td>hotbar</td></tr>
 *   <tr><td>347</td><td>trash</td></tr>
 * </table>
 * Other menus that show the player's inventory get the deep grid appended (see {@link PackSlots}).
 */
public final class PackMenu extends AbstractCraftingMenu {
    public static final int WIDTH = 236, HEIGHT = 248;

    public static final int CRAFT_X = 126, CRAFT_Y = 41;
    public static final int RESULT_X = 194, RESULT_Y = 50;

    public static final int ARMOR_X = 11, ARMOR_Y = 33;

    public static final int SIDE_X = 99;
    public static final int BACKPACK_Y = 33, OFFHAND_Y = 87;

    /**
     * PAGE is 45 cells. With all 327 cells shown, that makes 8 pages, since 327 / 45 rounds up to
     * 8.
     */
    public static final int ROWS = 5, PAGE = ROWS * 9;
    public static final int MODEL_X0 = 30, MODEL_Y0 = 31;
    public static final int MODEL_X1 = 94, MODEL_Y1 = 105;
    public static final int GRID_X = 38, GRID_Y = 127;
    public static final int HOTBAR_Y = 223;
    public static final int TRASH_X = 208, TRASH_Y = 223;

    public static final int RESULT = 0, CRAFT_START = 1, ARMOR_START = 5, OFFHAND = 9, BACKPACK = 10;
    /**
     * This is an exclusive end: 11 + 27 + 300 = 338. It only holds while the constructor adds
     * exactly 327 pack cells right after the backpack slot.
     */
    public static final int PACK_START = 11, PACK_END = PACK_START + 27 + 300; // 338
    public static final int HOTBAR_START = PACK_END, HOTBAR_END = HOTBAR_START + 9;
    /**
     * The trash is the last slot. Quick-move ranges that end at TRASH stop just before it, so
     * quick-move never destroys items.
     */
    public static final int TRASH = HOTBAR_END; // 347

    /**
     * Both arrays run head to feet, which matches menu slots 5–8 and the inventory indices 39 down
     * to 36.
     */
    private static final EquipmentSlot[] ARMOR =
            { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
    private static final Identifier[] ARMOR_ICONS = {
            InventoryMenu.EMPTY_ARMOR_SLOT_HELMET, InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
            InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS, InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS };

    private final Player owner;
    /**
     * This is client-side view state and is not synced. It stays within 0..pages()-1 only when it
     * is set through setPage.
     */
    private int page;

    /** Client side: the deep leg is a synced placeholder until the server fills it in. */
    public PackMenu(final int id, final Inventory inv) {
        // The gear placeholder has 13 slots so that index 12, which the backpack slot reads,
        // exists.
        this(id, inv, new SimpleContainer(300), new SimpleContainer(13));
    }

    /** Server side: a live view over the carry. */
    public static PackMenu server(final int id, final Inventory inv, final ServerPlayer player) {
        return new PackMenu(id, inv, new Deep(player), GearMenu.worn(player));
    }

    private PackMenu(final int id, final Inventory inv, final Container deep, final Container gear) {
        super(GearContent.PACK_MENU.get(), id, 2, 2);
        owner = inv.player;

        // The result slot must be added first so it gets index 0 (RESULT), followed by grid slots
        // 1–4.
        addResultSlot(owner, RESULT_X, RESULT_Y);
        addCraftingGridSlots(CRAFT_X, CRAFT_Y);

        for (int i = 0; i < 4; i++) {
            // 39 - i maps i = 0 (head) to inventory slot 39 and i = 3 (feet) to slot 36.
            addSlot(new ArmorSlot(inv, owner, ARMOR[i], 39 - i, ARMOR_X, ARMOR_Y + i * 18, ARMOR_ICONS[i]));
        }

        // Inventory index 40 is the off-hand. The override reports the equip change to the player
        // before storing the new stack.
        addSlot(new Slot(inv, 40, SIDE_X, OFFHAND_Y) {
            @Override
            public void setByPlayer(final ItemStack n, final ItemStack old) {
                owner.onEquipItem(EquipmentSlot.OFFHAND, old, n);
                super.setByPlayer(n, old);
            }

            @Override
            public Identifier getNoItemIcon() {
                return InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD;
            }
        });

        // This slot reads gear index 12 and only accepts the backpack kind.
        addSlot(new GearMenu.GearSlot(gear, 12, SIDE_X, BACKPACK_Y, GearItem.Kind.BACKPACK));

        // The first 27 cells are the vanilla inventory slots 9–35, the rest the deep grid; all of
        // them are laid out in pages of 5×9 at the same spots.
        for (int i = 0; i < 27 + 300; i++) {
            // Every page reuses the same 45 positions. For example, i = 50 gives cell 5, so x = 38
            // + 5·18 = 128 and y = 127, on page 50 / 45 = 1. The isActive check is what keeps the
            // other pages' cells hidden.
            final int cell = i % PAGE;
            final int x = GRID_X + cell % 9 * 18;
            final int y = GRID_Y + cell / 9 * 18;
            // packIndex runs from 0 to 326 with no gaps: i = 26 is inventory slot 35, and i = 27
            // is deep slot 0.
            addSlot(i < 27
                    ? new PackSlot(inv, 9 + i, x, y, i)
                    : new PackSlot(deep, i - 27, x, y, i));
        }

        for (int i = 0; i < 9; i++) {
            // The hotbar is inventory slots 0–8, placed at menu slots 338–346.
            addSlot(new Slot(inv, i, GRID_X + i * 18, HOTBAR_Y));
        }

        final var trash = new PackSlots.TrashSlot(owner, TRASH_X, TRASH_Y);
        // Setting shown makes the trash active on the client as well.
        trash.shown = true;
        addSlot(trash);
    }

    /** One pack cell; on the client it is shown only on the viewer's current page. */
    public final class PackSlot extends Slot {
        public final int packIndex;

        PackSlot(final Container container, final int slot, final int x, final int y, final int packIndex) {
            super(container, slot, x, y);
            this.packIndex = packIndex;
        }

        /** The cell lies within the owner's pack capacity. */
        public boolean open() {
            // For example, with a capacity of 27, every deep cell (packIndex 27 and up) refuses
            // placement and highlighting.
            return packIndex < Pack.capacity(owner);
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return open();
        }

        @Override
        public boolean isHighlightable() {
            return open();
        }

        @Override
        public boolean isActive() {
            // Server side every cell is active; the client shows only the current page's cells
            // within the shown part of the pack.
            return !owner.level().isClientSide()
                    || packIndex / PAGE == page && packIndex < PackLayout.shown(Pack.capacity(owner));
        }
    }

    // --- scrolling -------------------------------------------------------------------------

    public int page() {
        return page;
    }

    public int pages() {
        // This is a ceiling division with a floor of 1, so setPage always has a valid range. For
        // example, shown = 60 gives (60 + 44) / 45 = 2 pages.
        return Math.max(1, (PackLayout.shown(Pack.capacity(owner)) + PAGE - 1) / PAGE);
    }

    public void setPage(final int page) {
        this.page = Math.clamp(page, 0, pages() - 1);
    }

    // --- crafting against the 2×2 grid -----------------------------------------------------

    @Override
    public void slotsChanged(final Container container) {
        // On the client this does nothing; only the server looks up recipes.
        if (!(owner.level() instanceof ServerLevel level) || !(owner instanceof ServerPlayer player)) {
            return;
        }

        final CraftingInput input = craftSlots.asCraftInput();
        ItemStack result = ItemStack.EMPTY;
        final var recipe = level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
        // A result is offered only if the recipe may be used by this player and the assembled item
        // is enabled in the level.
        if (recipe.isPresent() && resultSlots.setRecipeUsed(player, recipe.get())) {
            final ItemStack made = recipe.get().value().assemble(input);
            if (made.isItemEnabled(level.enabledFeatures())) {
                result = made;
            }
        }

        resultSlots.setItem(0, result);
        // Updating the remote copy and sending the slot directly stops the next broadcastChanges
        // from sending it a second time. The fresh state id keeps the client in step.
        setRemoteSlot(0, result);
        player.connection.send(new ClientboundContainerSetSlotPacket(
                containerId, incrementStateId(), 0, result));
    }

    @Override
    public void removed(final Player player) {
        super.removed(player);
        // The result is discarded. On the server, the grid items are handed back to the player
        // rather than being lost.
        resultSlots.clearContent();
        if (!player.level().isClientSide()) {
            clearContainer(player, craftSlots);
        }
    }

    @Override
    public boolean stillValid(final Player player) {
        // The menu stays open for as long as the player is alive; no position or container checks
        // apply.
        return player.isAlive();
    }

    // --- what quick-move may use -----------------------------------------------------------

    @Override
    public boolean canTakeItemForPickAll(final ItemStack carried, final Slot target) {
        // Keeps double-click collection from pulling items out of the crafting result.
        return target.container != resultSlots && super.canTakeItemForPickAll(carried, target);
    }

    @Override
    public Slot getResultSlot() {
        return slots.get(RESULT);
    }

    @Override
    public List<Slot> getInputGridSlots() {
        // subList(1, 5) covers exactly the four grid slots.
        return slots.subList(CRAFT_START, ARMOR_START);
    }

    @Override
    public RecipeBookType getRecipeBookType() {
        return RecipeBookType.CRAFTING;
    }

    public Player owner() {
        return owner;
    }

    // --- quick move ------------------------------------------------------------------------

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        final Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        final ItemStack stack = slot.getItem();
        final ItemStack copy = stack.copy();
        final EquipmentSlot equip = player.getEquipmentSlotForItem(copy);

        // With vanilla's armor indices (feet 0 to head 3), head gives 5 + 3 - 3 = 5 and feet gives
        // 8. The value is only read in the armor branch, after the type check passes.
        final int armor = ARMOR_START + 3 - equip.getIndex(); // the armor slots run head, chest, legs, feet

        if (index == RESULT) {
            // Crafted items fill the pack and hotbar from the end backwards (slots 346 down to
            // 11).
            if (!moveItemStackTo(stack, PACK_START, TRASH, true)) {
                return ItemStack.EMPTY;
            }
            slot.onQuickCraft(stack, copy);
        } else if (index < PACK_START) {
            // Everything out of crafting, armor, off-hand or the backpack slot goes to the pack,
            // then the hotbar.
            if (!moveItemStackTo(stack, PACK_START, TRASH, false)) {
                return ItemStack.EMPTY;
            }
        } else if (equip.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && !slots.get(armor).hasItem()) {
            if (!moveItemStackTo(stack, armor, armor + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (equip == EquipmentSlot.OFFHAND && !slots.get(OFFHAND).hasItem()) {
            if (!moveItemStackTo(stack, OFFHAND, OFFHAND + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.getItem() instanceof BackpackItem && !slots.get(BACKPACK).hasItem()) {
            if (!moveItemStackTo(stack, BACKPACK, BACKPACK + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < HOTBAR_START) {
            if (!moveItemStackTo(stack, HOTBAR_START, HOTBAR_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, PACK_START, PACK_END, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY, copy);
        } else {
            slot.setChanged();
        }
        // Returning EMPTY when nothing moved ends the caller's repeated quick-move loop.
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }

        slot.onTake(player, stack);
        if (index == RESULT) {
            // Whatever is left of a partly moved crafted stack is dropped by the player.
            player.drop(stack, false, Prediction.PREDICTED);
        }
        return copy;
    }

    /** The deep grid as a container; the vanilla inventory slots are not part of it. */
    public static final class Deep implements Container {
        private final ServerPlayer player;

        public Deep(final ServerPlayer player) {
            this.player = player;
        }

        private List<ItemStack> slots() {
            // Pack.deep is looked up again on every call; the list is never cached here.
            return Pack.deep(player);
        }

        @Override
        public int getContainerSize() {
            // The size is always 300, whatever the capacity; capacity limits are enforced by the
            // slots.
            return 300;
        }

        @Override
        public boolean isEmpty() {
            return slots().stream().allMatch(ItemStack::isEmpty);
        }

        @Override
        public ItemStack getItem(final int slot) {
            return slots().get(slot);
        }

        @Override
        public ItemStack removeItem(final int slot, final int count) {
            final ItemStack s = slots().get(slot);
            // split takes count items out of the stored stack itself and returns them.
            return s.isEmpty() ? ItemStack.EMPTY : s.split(count);
        }

        @Override
        public ItemStack removeItemNoUpdate(final int slot) {
            final ItemStack s = slots().get(slot);
            // The old stack is returned as it was, and the cell becomes EMPTY.
            slots().set(slot, ItemStack.EMPTY);
            return s;
        }

        @Override
        public void setItem(final int slot, final ItemStack stack) {
            slots().set(slot, stack);
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(final Player viewer) {
            // Only the carry's own player may use it, and only while alive.
            return viewer == player && player.isAlive();
        }

        @Override
        public void clearContent() {
            for (int i = 0; i < 300; i++) {
                slots().set(i, ItemStack.EMPTY);
            }
        }
    }
}
