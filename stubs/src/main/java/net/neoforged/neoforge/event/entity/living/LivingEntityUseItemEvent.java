// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Fired around an entity using an item (eating, drinking, drawing a bow). */
public abstract class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;

    /**
     * duration is ignored here; NeoForge keeps it for getDuration and setDuration.
     */
    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item, int duration) {
        super(entity);
        this.item = item;
    }

    public ItemStack getItem() { return item; }



    /** Use begins. */
    public static class Start extends LivingEntityUseItemEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Start(LivingEntity entity, ItemStack item, int duration) {
            super(entity, item, duration);
        }
    }

    /** Use finished: the item has been eaten or drunk; {@link #getResultStack} is what is left in hand. */
    public static class Finish extends LivingEntityUseItemEvent {
        /**
         * This stub has no setResultStack, so listeners cannot swap the stack as in NeoForge.
         */
        private ItemStack result;

        public Finish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
            super(entity, item, duration);
            this.result = result;
        }

        public ItemStack getResultStack() { return result; }

    }

    /** The hand the item is used from; the main hand when the entity no longer says. */
    public net.minecraft.world.InteractionHand getHand() {
        net.minecraft.world.InteractionHand hand = getEntity().getUsedItemHand();
        return hand != null ? hand : net.minecraft.world.InteractionHand.MAIN_HAND;
    }
}
