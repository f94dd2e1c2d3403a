package com.melnevex.adventure.pack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * When the tool in a hand breaks, puts a replacement from the hotbar, inventory or pack into the
 * emptied hand on the player's next tick: the same item if there is one, otherwise a tool of the
 * same class.
 */
public final class ToolSwap {

    /** Tool classes a substitute may share with the broken tool. */
    private static final List<TagKey<Item>> CLASSES = List.of(
            ItemTags.PICKAXES, ItemTags.AXES, ItemTags.SHOVELS,
            ItemTags.HOES, ItemTags.SWORDS, ItemTags.SPEARS);

    /**
     * At most one pending swap per player; a second break before the next tick replaces the first.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** The hand that lost its tool, and the tool it lost. */
    private record Pending(EquipmentSlot slot, ItemStack broken) {}

    private ToolSwap() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(ToolSwap::onTick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                PENDING.remove(e.getEntity().getUUID()));
    }

    /**
     * Records a broken tool; the swap itself waits for the player's next tick.
     */
    public static void broken(ServerPlayer player, ItemStack broken, EquipmentSlot slot) {
        // Only hand slots are replaced.
        if ((slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND) && !broken.isEmpty()) {
            // The broken stack is kept only to compare items and tags against candidates.
            PENDING.put(player.getUUID(), new Pending(slot, broken));
        }
    }

    private static void onTick(PlayerTickEvent.Post event) {
        // Cheap early exit on every player tick while nothing is pending.
        if (PENDING.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;

        // Removed up front so a swap is attempted once, whether or not a replacement is found.
        Pending pending = PENDING.remove(player.getUUID());
        // No swap if the hand already holds something by the next tick, for instance from the
        // player picking an item.
        if (pending == null || !player.isAlive() || !player.getItemBySlot(pending.slot()).isEmpty()) return;

        // Search order: hotbar, then the open vanilla rows, then the deep pack.
        List<ItemStack> deep = Pack.deep(player);
        Inventory inv = player.getInventory();
        int selected = inv.getSelectedSlot();
        int open = Pack.capacity(player);
        int vanillaOpen = Math.min(open, 27);
        int deepOpen = Math.clamp(open - 27, 0, 300);
        // Search index layout: 0..8 hotbar, then open vanilla rows, then the deep pack; e.g.
        // capacity 30 gives 9 + 27 + 3 = 39.
        int total = 9 + vanillaOpen + deepOpen;

        // First pass: the same item only; second pass: any tool of the same class.
        for (int pass = 0; pass < 2; pass++) for (int n = 0; n < total; n++) {
            // The selected hotbar slot is the emptied main hand itself.
            if (n < 9 && n == selected
                    && pending.slot() == EquipmentSlot.MAINHAND) continue;

            // Hotbar index n maps to slot n; the vanilla-row range maps to slots 9 onward; the
            // rest indexes the deep list.
            ItemStack candidate = n < 9 ? inv.getItem(n)
                    : n < 9 + vanillaOpen ? inv.getItem(9 + (n - 9))
                    : deep.get(n - 9 - vanillaOpen);
            if (!suits(candidate, pending.broken(), pass == 1)) continue;

            if (n < 9) {
                inv.setItem(n, ItemStack.EMPTY);
            } else if (n < 9 + vanillaOpen) {
                inv.setItem(9 + (n - 9), ItemStack.EMPTY);
            } else {
                deep.set(n - 9 - vanillaOpen, ItemStack.EMPTY);
            }
            // The candidate stack itself is moved, not copied, after its source slot was emptied.
            player.setItemSlot(pending.slot(), candidate);
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_adventure.tool_swap", candidate.getHoverName()));
            return;
        }
    }

    /** The same item always suits; with {@code sameClass}, a tool sharing one of the class tags
     *  suits too. Empty or broken stacks never do. */
    static boolean suits(ItemStack candidate, ItemStack broken, boolean sameClass) {
        // Broken candidates are skipped so a swap never hands over another tool at zero
        // durability.
        if (candidate.isEmpty() || candidate.isBroken()) return false;
        if (candidate.is(broken.getItem())) return true;

        if (!sameClass) return false;
        // A match requires both tools to carry the same class tag; sharing no tag means no
        // substitute.
        for (TagKey<Item> tag : CLASSES) if (broken.is(tag) && candidate.is(tag)) return true;
        return false;
    }
}
