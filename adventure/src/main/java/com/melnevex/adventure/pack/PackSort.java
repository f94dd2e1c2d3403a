package com.melnevex.adventure.pack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side sorting of the open pack cells: the main inventory rows and the deep grid. Cells
 * beyond the capacity are never read or written.
 */
public final class PackSort {
    /** Sort keys, cycled with {@link #next()}. */
    public enum Mode {
        TYPE, NAME, COUNT, MOD;

        public static Mode of(final int ordinal) {
            final Mode[] all = values();
            // Out-of-range ordinals from outside clamp to the first or last mode rather than
            // throwing.
            return all[Math.clamp(ordinal, 0, all.length - 1)];
        }

        public Mode next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    private PackSort() {
    }

    /**
     * Gathers every open cell, merges same-item stacks into full stacks, orders them by
     * {@code mode} and refills the open cells from the top. Closed cells are untouched.
     */
    public static void sort(final ServerPlayer player, final Mode mode) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }

        final int open = Pack.capacity(player);
        // A capacity of 30 opens all 27 main cells and 3 deep cells; below 27, only part of the
        // main rows is touched.
        final int vanilla = Math.min(open, 27);
        final int deepOpen = Math.clamp(open - 27, 0, 300);

        final Inventory inv = player.getInventory();
        final List<ItemStack> deep = Pack.deep(player);

        // Gather every open cell, in order.
        final List<ItemStack> taken = new ArrayList<>();
        for (int i = 0; i < vanilla; i++) {
            taken.add(inv.getItem(9 + i));
        }
        for (int i = 0; i < deepOpen; i++) {
            taken.add(deep.get(i));
        }

        // order works on copies, so the stacks in the cells are not changed before the write-back.
        final List<ItemStack> sorted = order(taken, mode);

        // Write back packed from the top; the tail of each region is cleared.
        for (int i = 0; i < vanilla; i++) {
            // Sorted stacks fill the main rows first, then continue into the deep grid at index
            // vanilla + i.
            inv.setItem(9 + i, i < sorted.size() ? sorted.get(i) : ItemStack.EMPTY);
        }
        for (int i = 0; i < deepOpen; i++) {
            final int at = vanilla + i;
            deep.set(i, at < sorted.size() ? sorted.get(at) : ItemStack.EMPTY);
        }
        // Sends the rewritten cells to the client of whatever menu is open.
        player.containerMenu.broadcastChanges();
    }

    /**
     * Pure ordering over a list: copies the stacks, merges same items into full stacks, drops
     * empties, then sorts by {@code mode}.
     */
    public static List<ItemStack> order(final List<ItemStack> stacks, final Mode mode) {
        final List<ItemStack> merged = new ArrayList<>();
        for (final ItemStack source : stacks) {
            if (source.isEmpty()) {
                continue;
            }
            final ItemStack rest = source.copy();
            // Unstackable items such as tools are never merged, so each keeps its own entry.
            if (rest.isStackable()) {
                for (final ItemStack into : merged) {
                    if (rest.isEmpty()) {
                        break;
                    }
                    // Only identical item and components merge; with a 64 limit, stacks of 40 and
                    // 40 become 64 and 16.
                    if (!ItemStack.isSameItemSameComponents(into, rest)) {
                        continue;
                    }
                    final int move = Math.min(into.getMaxStackSize() - into.getCount(), rest.getCount());
                    // A full stack is skipped so a later partial one can still take the rest.
                    if (move <= 0) {
                        continue;
                    }
                    into.grow(move);
                    rest.shrink(move);
                }
            }
            if (!rest.isEmpty()) {
                merged.add(rest);
            }
        }
        merged.sort(comparator(mode));
        return merged;
    }

    /** 0 = tools/weapons, 1 = armour, 2 = food, 3 = blocks, 4 = other. */
    static int category(final ItemStack stack) {
        // Skulls can be equipped but are not sorted as armor.
        if (stack.has(DataComponents.EQUIPPABLE) && !stack.is(ItemTags.SKULLS)) {
            return 1;
        }
        // Armor is checked first, so damageable armor lands in 1 and not 0.
        if (stack.has(DataComponents.TOOL) || stack.has(DataComponents.WEAPON) || stack.isDamageableItem()) {
            return 0;
        }
        if (stack.has(DataComponents.FOOD)) {
            return 2;
        }
        if (stack.getItem() instanceof BlockItem) {
            return 3;
        }
        return 4;
    }

    private static String id(final ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static String namespace(final ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace();
    }

    private static String name(final ItemStack stack) {
        // Lowercasing with the root locale gives the same order whatever the system language is.
        return stack.getHoverName().getString().toLowerCase(Locale.ROOT);
    }

    /** id, then larger stacks first, then less damaged first — the per-mode tie-breaker. */
    private static final Comparator<ItemStack> TIE = Comparator.comparing(PackSort::id)
            .thenComparing(Comparator.comparingInt(ItemStack::getCount).reversed())
            .thenComparingInt(ItemStack::getDamageValue);

    static Comparator<ItemStack> comparator(final Mode mode) {
        return switch (mode) {
            case TYPE -> Comparator.comparingInt(PackSort::category).thenComparing(PackSort::name).thenComparing(TIE);
            case NAME -> Comparator.comparing(PackSort::name).thenComparing(TIE);
            case COUNT ->
                    Comparator.comparingInt(ItemStack::getCount).reversed().thenComparingInt(PackSort::category).thenComparing(PackSort::name).thenComparing(TIE);
            case MOD ->
                    Comparator.comparing(PackSort::namespace).thenComparingInt(PackSort::category).thenComparing(PackSort::name).thenComparing(TIE);
        };
    }
}
