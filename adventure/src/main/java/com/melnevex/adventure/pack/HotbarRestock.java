package com.melnevex.adventure.pack;

import com.melnevex.adventure.AdventureConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Refills the item in use: when the last of an item in the selected hotbar slot is used up, a
 * matching stack from the pack (the vanilla backpack first, then the deep store) moves into the
 * now-empty slot: throwing the last snowball or eating the last apple reaches into the bag
 * automatically.
 *
 * @see Pack#deep
 */
public final class HotbarRestock {

// State
    /**
     * Uses that may empty their slot, remembered until the end of the player's tick
     */
    private record Pending(int slot, ItemStack used) {}

    /**
     * Keyed by player, so at most one pending use per player: a later use in the same tick
     * replaces the earlier one. Cleared on logout so entries of absent players don't stay.
     */
    private static final java.util.Map<UUID, Pending> PENDING = new java.util.HashMap<>();


// Registration
    private HotbarRestock() {}

    static void register() {
        // remember the item and slot at use time: the stack itself is already shrunk/gone by the
        // time the emptied slot is observable
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem e) -> used(e.getEntity(), e.getHand()));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract e) -> used(e.getEntity(), e.getHand()));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> used(e.getEntity(), e.getHand()));
        // Eating and drinking finish after the hand stack has been consumed, so the event's own
        // item is noted instead of the main hand.
        NeoForge.EVENT_BUS.addListener((LivingEntityUseItemEvent.Finish e) ->
                finished(e.getEntity(), e.getHand(), e.getItem()));
        NeoForge.EVENT_BUS.addListener(HotbarRestock::onTick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> PENDING.remove(e.getEntity().getUUID()));
    }


// Events
    /**
     * A hand item was used: if it may end up emptying its slot, note the slot for this tick's check
     */
    public static void used(Player player, InteractionHand hand) {
        // only the hotbar's own item can empty the selected slot this way
        if (hand != InteractionHand.MAIN_HAND || !(player instanceof net.minecraft.server.level.ServerPlayer sp)) {
            return;
        }

        note(sp, sp.getMainHandItem());
    }

    /**
     * A long use (eating, drinking) finished with the main hand
     */
    private static void finished(LivingEntity entity, InteractionHand hand, ItemStack item) {
        if (hand != InteractionHand.MAIN_HAND || !(entity instanceof net.minecraft.server.level.ServerPlayer sp)) {
            return;
        }

        note(sp, item);
    }

    /**
     * Remember to check the selected slot at the end of this tick, unless the item never refills
     * (see {@link #refills}) or the player has infinite materials.
     */
    private static void note(net.minecraft.server.level.ServerPlayer player, ItemStack held) {
        if (!refills(held) || player.hasInfiniteMaterials()) {
            return;
        }

        // A one-count copy keeps the item and components for matching after the real stack is
        // shrunk or gone.
        PENDING.put(player.getUUID(), new Pending(player.getInventory().getSelectedSlot(), held.copyWithCount(1)));
    }

    /**
     * Which items are refilled: non-empty, not damageable, and stackable, consumable or a projectile.
     */
    static boolean refills(ItemStack stack) {
        if (stack.isEmpty() || stack.isDamageableItem()) {
            return false;
        }

        return stack.isStackable()
            || stack.has(DataComponents.CONSUMABLE)
            || stack.getItem() instanceof ProjectileItem;
    }

    /**
     * The end-of-tick check promised in {@link #note}, skipped while nothing is pending.
     */
    private static void onTick(PlayerTickEvent.Post event) {
        // The map check first keeps the per-player tick cheap while nobody used anything.
        if (PENDING.isEmpty() || !(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) {
            return;
        }

        tick(player);
    }

    /**
     * The end-of-tick check: takes the player's noted use, if any, and refills its slot.
     *
     * @return whether a stack was refilled
     */
    static boolean tick(net.minecraft.server.level.ServerPlayer player) {
        // Removed before the checks, so a noted use is tried once only, whether it refills or not.
        Pending pending = PENDING.remove(player.getUUID());
        return pending != null && refill(player, pending.slot(), pending.used());
    }

    /**
     * Fills the hotbar slot from the first matching stack found among the open pack cells: the
     * vanilla backpack first, then the deep store, matched by item and components.
     *
     * @return whether a stack was pulled
     */
    static boolean refill(net.minecraft.server.level.ServerPlayer player, int slot, ItemStack used) {
        if (!AdventureConfig.hotbarRestock() || !player.isAlive() || player.isSpectator()) {
            return false;
        }

        Inventory inv = player.getInventory();
        // only if the same slot is still selected and the use actually emptied it
        if (inv.getSelectedSlot() != slot || !inv.getItem(slot).isEmpty()) {
            return false;
        }

        List<ItemStack> deep = Pack.deep(player);
        int open = Pack.capacity(player);
        // The first 27 open cells are the main inventory; e.g. capacity 40 gives 27 vanilla cells
        // and 13 deep cells.
        int vanillaOpen = Math.min(open, PackLayout.FIRST_INVENTORY_SLOT * 3);
        // Clamped at 0 below 27 open cells and at the deep store's 300 cells above.
        int deepOpen = Math.clamp(open - PackLayout.FIRST_INVENTORY_SLOT * 3, 0, PackLayout.DEEP);
        for (int n = 0; n < vanillaOpen + deepOpen; n++) {
            // n runs over vanilla cells first, then deep cells, so the backpack is always
            // preferred.
            ItemStack candidate = n < vanillaOpen ? inv.getItem(PackLayout.FIRST_INVENTORY_SLOT + n) : deep.get(n - vanillaOpen);
            if (!candidate.isEmpty() && ItemStack.isSameItemSameComponents(candidate, used)) {
                if (n < vanillaOpen) {
                    inv.setItem(PackLayout.FIRST_INVENTORY_SLOT + n, ItemStack.EMPTY);
                } else {
                    deep.set(n - vanillaOpen, ItemStack.EMPTY);
                }
                // The whole matching stack moves over, whatever its count; the message reports
                // that count.
                inv.setItem(slot, candidate);
                player.sendOverlayMessage(Component.translatable(
                        "message.melnevex_adventure.hotbar_restock", candidate.getCount(), candidate.getHoverName()));
                return true;
            }
        }

        return false;
    }
}
