package com.melnevex.adventure.pack;

import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProfile;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Adventure Pack body: the vanilla main inventory, opened cell by cell up to {@link #capacity},
 * plus the Deep Pack ({@link #deep}), both addressable as one continuous grid by {@link #item}.
 * <p>
 * Deep Pack contents drop with the owner on death unless {@code keepInventory} is on.
 * </p>
 *
 * @see PackData
 * @see PackMenu
 */
public final class Pack {
// Registration
    /**
     * Registers the runtime event listeners (the grid sweep, death drops, the tool swap and the
     * hotbar restock); the attachments they use are registered separately (see
     * {@link PackData#register}).
     */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(Pack::onTick);
        NeoForge.EVENT_BUS.addListener(Pack::onDrops);
        ToolSwap.register();
        HotbarRestock.register();
    }


// Menu
    /**
     * Opens the pack menu on the server.
     */
    public static void open(ServerPlayer player) {
        player.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (id, inv, p) -> PackMenu.server(id, inv, player),
                Component.translatable("gui.melnevex_adventure.pack")));
    }


// Capacity
    /**
     * The player's Adventure level (0 without a profile): each level opens
     * {@link PackLayout#SLOTS_PER_LEVEL} more pack cells.
     */
    public static int level(Player player) {
        return AdventureData.peek(player).map(AdventureProfile::level).orElse(0);
    }

    /**
     * The backpack size the player has (0 = none).
     */
    public static int backpackSlots(Player player) {
        return player.getExistingData(PackData.BACKPACK).orElse(0);
    }

    /**
     * The number of open pack cells: what the player's Adventure level and backpack grant (see
     * {@link PackLayout#capacity}). Players with infinite materials get at least the whole vanilla
     * main inventory.
     */
    public static int capacity(Player player) {
        int open = PackLayout.capacity(level(player), backpackSlots(player));
        // Infinite materials lift the count to at least 27, the whole main inventory, but never
        // lower a larger grant.
        return player.hasInfiniteMaterials() ? java.lang.Math.max(open, PackLayout.MAX_BACKPACK) : open;
    }

    /**
     * Whether vanilla inventory slot {@code slot} is locked: a main-inventory slot
     * ({@code 9..35}) beyond {@link #capacity(Player)}.
     */
    public static boolean lockedInventorySlot(Player player, int slot) {
        // Hotbar slots 0..8 and anything from 36 up are never locked.
        return slot >= PackLayout.FIRST_INVENTORY_SLOT && slot < PackLayout.FIRST_INVENTORY_SLOT + PackLayout.SHARED
            && (slot - PackLayout.FIRST_INVENTORY_SLOT) >= capacity(player);
    }

    /**
     * The number of usable vanilla inventory slots: the hotbar plus the open main-inventory cells.
     */
    public static int openInventorySlots(Player player) {
        return PackLayout.FIRST_INVENTORY_SLOT + Math.min(PackLayout.SHARED, capacity(player));
    }

    /**
     * The 300-stack deep store.
     */
    public static List<ItemStack> deep(Player player) {
        return player.getData(PackData.DEEP);
    }

    /**
     * The item on the pack-local grid ({@code 0..26} the vanilla main inventory, {@code 27..326}
     * the deep store).
     */
    public static ItemStack item(Player player, int index) {
        // Indices from 27 up address the deep store at index - 27; an index past 326 is not
        // range-checked here.
        return index < PackLayout.SHARED
            ? player.getInventory().getItem(PackLayout.FIRST_INVENTORY_SLOT + index)
            : deep(player).get(index - PackLayout.SHARED);
    }

    /**
     * Whether a backpack shrunk to {@code slots} slots would hide no item: true iff every grid
     * cell the new size no longer opens ({@code capacity(level, slots)..capacity(player)}) is empty.
     */
    public static boolean canShrinkTo(Player player, int slots) {
        int now = capacity(player);
        int after = PackLayout.capacity(level(player), slots);
        // the same floor as capacity: shrinks within the guaranteed 27 then hide nothing
        if (player.hasInfiniteMaterials()) {
            // Applied to both sizes alike, so an infinite-materials player is never told a shrink
            // within 27 cells hides items.
            after = java.lang.Math.max(after, PackLayout.MAX_BACKPACK);
        }
        // When the new size is not smaller the loop runs zero times and the shrink is allowed.
        for (int i = after; i < now; i++) {
            if (!item(player, i).isEmpty()) {
                return false;
            }
        }

        return true;
    }


// Deep Pack
    /**
     * Stows the stack into the open Deep Pack cells: tops up existing stacks of this item first,
     * then fills empty cells with the rest, mutating the stack. Whatever fits nowhere stays in the
     * stack.
     */
    public static void stowDeep(Player player, ItemStack stack) {
        topUpDeep(player, stack);
        // whatever did not top up goes into empty open cells
        int open = java.lang.Math.min(PackLayout.DEEP, capacity(player) - PackLayout.FIRST_INVENTORY_SLOT * 3);
        List<ItemStack> deep = deep(player);
        for (int i = 0; i < open && !stack.isEmpty(); i++) {
            if (deep.get(i).isEmpty()) {
                // Each empty cell takes at most one max-size stack, e.g. 100 of a 64-stack item
                // fills one cell with 64 and the next with 36.
                deep.set(i, stack.split(stack.getMaxStackSize()));
            }
        }
    }

    /**
     * The partial half of {@link #stowDeep}: tops up the open Deep Pack cells' existing stacks of
     * this item from the stack, filling no empty cells.
     */
    public static void topUpDeep(Player player, ItemStack stack) {
        int open = java.lang.Math.min(PackLayout.DEEP, capacity(player) - PackLayout.FIRST_INVENTORY_SLOT * 3);
        if (!stack.isEmpty() && open > 0) {
            List<ItemStack> deep = deep(player);
            for (int i = 0; i < open && !stack.isEmpty(); i++) {
                ItemStack s = deep.get(i);
                // Non-stackable and different items are skipped; only existing partial stacks
                // grow.
                if (s.isEmpty() || !s.isStackable() || !ItemStack.isSameItemSameComponents(s, stack)) {
                    continue;
                }

                int move = java.lang.Math.min(s.getMaxStackSize() - s.getCount(), stack.getCount());
                if (move > 0) {
                    s.grow(move);
                    stack.shrink(move);
                }
            }
        }
    }


// Maintenance
    /**
     * Empties every pack cell beyond the current capacity: locked main-inventory cells and closed
     * Deep Pack cells. Their items go back into the inventory; what does not fit is dropped, with
     * an overlay message telling how many stacks.
     */
    public static void sweep(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }

        int open = capacity(player);
        Inventory inv = player.getInventory();
        List<ItemStack> loose = new java.util.ArrayList<>();

        // locked cells of the vanilla main inventory
        for (int i = java.lang.Math.min(open, PackLayout.SHARED); i < PackLayout.SHARED; i++) {
            ItemStack s = inv.getItem(PackLayout.FIRST_INVENTORY_SLOT + i);
            if (!s.isEmpty()) {
                loose.add(s);
                inv.setItem(PackLayout.FIRST_INVENTORY_SLOT + i, ItemStack.EMPTY);
            }
        }

        List<ItemStack> deep = deep(player);
        // closed Deep Pack cells
        for (int i = java.lang.Math.max(0, open - PackLayout.SHARED); i < PackLayout.DEEP; i++) {
            if (!deep.get(i).isEmpty()) {
                loose.add(deep.get(i));
                deep.set(i, ItemStack.EMPTY);
            }
        }

        // back into the inventory where possible, dropped otherwise
        int dropped = 0;
        for (ItemStack s : loose) {
            // inv.add shrinks the stack by what it stores; any remainder is dropped on the ground
            // and counted.
            inv.add(s);
            if (!s.isEmpty()) {
                player.drop(s, false, net.minecraft.util.Prediction.SERVER_ONLY);
                dropped++;
            }
        }
        if (dropped > 0) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.pack.dropped", dropped));
        }
    }

    /**
     * The maintenance sweep: server-only, every 20 ticks per player (staggered so players don't all
     * sweep on the same tick).
     */
    private static void onTick(PlayerTickEvent.Post event) {
        // The id offset spreads players across the 20-tick cycle; each sweeps once per 20 ticks.
        if (event.getEntity() instanceof ServerPlayer player && (player.tickCount + player.getId()) % 20 == 10) {
            sweep(player);
        }
    }

    /**
     * The Deep Pack drops with its owner: every non-empty deep cell becomes an item entity with the
     * default pickup delay, added to the death drops. With the {@code keepInventory} game rule on
     * the deep store stays untouched.
     */
    private static void onDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && player.level() instanceof ServerLevel level) {
            // Returning here leaves the deep store intact; with the rule off it is emptied into
            // the drops, so the copy on death carries over empty cells.
            if (level.getGameRules().get(GameRules.KEEP_INVENTORY)) {
                return;
            }

            List<ItemStack> deep = deep(player);
            for (int i = 0; i < deep.size(); i++) {
                if (!deep.get(i).isEmpty()) {
                    // The drop takes the cell's own stack and the cell is then cleared, so the
                    // item exists once only.
                    net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(level, player.getX(), player.getY(), player.getZ(), deep.get(i));
                    drop.setDefaultPickUpDelay();
                    event.getDrops().add(drop);
                    deep.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    private Pack() {
    }
}
