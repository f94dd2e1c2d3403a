// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Fired when a player touches an item lying in the world. */
public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;

    /**
     * The item argument is dropped in this stub, which has no getItemEntity(); NeoForge keeps the
     * entity and returns it.
     */
    protected ItemEntityPickupEvent(Player player, ItemEntity item) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    /** Before the pickup: listeners may forbid it, or allow it while the item's pickup delay runs. */
    public static class Pre extends ItemEntityPickupEvent {
        private net.minecraft.util.TriState canPickup = net.minecraft.util.TriState.DEFAULT;

        public Pre(Player player, ItemEntity item) {
            super(player, item);
        }

        public net.minecraft.util.TriState canPickup() { return canPickup; }

        public void setCanPickup(net.minecraft.util.TriState canPickup) { this.canPickup = canPickup; }
    }

    /** After the pickup: what the item held before, and what is left on the ground. */
    public static class Post extends ItemEntityPickupEvent {
        private final ItemStack originalStack;

        public Post(Player player, ItemEntity item, ItemStack originalStack) {
            super(player, item);
            this.originalStack = originalStack;
        }

        /** A copy of the stack as it was before the pickup. */
        public ItemStack getOriginalStack() {
            return originalStack;
        }

    }
}
