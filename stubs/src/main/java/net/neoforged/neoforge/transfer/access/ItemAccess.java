// Stand-in for NeoForge's net.neoforged.neoforge.transfer.access.ItemAccess
package net.neoforged.neoforge.transfer.access;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Where an item-held capability lives: a hand, a slot, a lone stack. Lets the capability swap the item. */
public interface ItemAccess {
    ItemResource getResource();

    int getAmount();

    /** Replaces {@code count} of the accessed items with {@code count} of {@code with}; returns how many were swapped. */
    int exchange(ItemResource with, int count, TransactionContext transaction);

    /** Asks the accessed item for a capability, with this access as its context. */
    default <T> @org.jspecify.annotations.Nullable T getCapability(
            net.neoforged.neoforge.capabilities.ItemCapability<T, ItemAccess> capability) {
        return capability.getCapability(getResource().toStack(getAmount()), this);
    }

    /** Access to a lone stack. */
    static ItemAccess forStack(ItemStack stack) {
        final ItemStack[] held = {stack};
        // An exchange is undone when its transaction is aborted.
        net.neoforged.neoforge.transfer.transaction.SnapshotJournal<ItemStack> journal =
                new net.neoforged.neoforge.transfer.transaction.SnapshotJournal<>() {
            @Override protected ItemStack createSnapshot() { return held[0]; }
            @Override protected void revertToSnapshot(ItemStack snapshot) { held[0] = snapshot; }
        };
        return new ItemAccess() {
            @Override public ItemResource getResource() { return ItemResource.of(held[0]); }
            @Override public int getAmount() { return held[0].getCount(); }
            @Override public int exchange(ItemResource with, int count, TransactionContext transaction) {
                if (count <= 0 || held[0].getCount() < count) return 0;
                journal.updateSnapshots(transaction);
                held[0] = with.toStack(held[0].getCount());
                return count;
            }
        };
    }

    /** Access to what a player holds in a hand. */
    static ItemAccess forPlayerInteraction(Player player, InteractionHand hand) {
        return new ItemAccess() {
            @Override public ItemResource getResource() { return ItemResource.of(player.getItemInHand(hand)); }
            @Override public int getAmount() { return player.getItemInHand(hand).getCount(); }
            @Override public int exchange(ItemResource with, int count, TransactionContext transaction) {
                ItemStack held = player.getItemInHand(hand);
                if (count <= 0 || held.getCount() < count) return 0;
                held.shrink(count);
                ItemStack made = with.toStack(count);
                if (held.isEmpty()) player.setItemInHand(hand, made);
                else if (!player.getInventory().add(made)) player.drop(made, false);
                return count;
            }
        };
    }
}
