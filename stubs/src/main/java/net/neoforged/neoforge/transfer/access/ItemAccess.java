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

    /** Access to what a player holds in a hand; exchanges reach the player when the outermost transaction commits. */
    static ItemAccess forPlayerInteraction(Player player, InteractionHand hand) {
        // Inside a transaction: the hand's stack, then what exchanges gave beside it; empty: the player's hand as it is.
        java.util.concurrent.atomic.AtomicReference<java.util.List<ItemStack>> state =
                new java.util.concurrent.atomic.AtomicReference<>(java.util.List.of());
        java.util.function.Supplier<java.util.List<ItemStack>> now = () -> state.get().isEmpty()
                ? java.util.List.of(player.getItemInHand(hand)) : state.get();
        net.neoforged.neoforge.transfer.transaction.SnapshotJournal<java.util.List<ItemStack>> journal =
                new net.neoforged.neoforge.transfer.transaction.SnapshotJournal<>() {
            @Override protected java.util.List<ItemStack> createSnapshot() { return state.get(); }
            @Override protected void revertToSnapshot(java.util.List<ItemStack> snapshot) { state.set(snapshot); }
            @Override protected void onRootCommit(java.util.List<ItemStack> original) {
                java.util.List<ItemStack> done = now.get();
                state.set(java.util.List.of());
                player.setItemInHand(hand, done.getFirst());
                for (ItemStack made : done.subList(1, done.size())) {
                    if (!player.getInventory().add(made)) player.drop(made, false);
                }
            }
        };
        return new ItemAccess() {
            @Override public ItemResource getResource() { return ItemResource.of(now.get().getFirst()); }
            @Override public int getAmount() { return now.get().getFirst().getCount(); }
            @Override public int exchange(ItemResource with, int count, TransactionContext transaction) {
                ItemStack held = now.get().getFirst();
                if (count <= 0 || held.getCount() < count) return 0;
                journal.updateSnapshots(transaction);
                java.util.List<ItemStack> next = new java.util.ArrayList<>(now.get());
                ItemStack made = with.toStack(count);
                if (held.getCount() == count) next.set(0, made);
                else {
                    next.set(0, held.copyWithCount(held.getCount() - count));
                    next.add(made);
                }
                state.set(java.util.List.copyOf(next));
                return count;
            }
        };
    }
}
