// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

/** A player using a hand on something. */
public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final @Nullable Direction face;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, @Nullable Direction face) {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.face = face;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemStack getItemStack() {
        return getEntity().getItemInHand(hand);
    }

    public BlockPos getPos() {
        return pos;
    }

    public @Nullable Direction getFace() {
        return face;
    }

    public Level getLevel() {
        return getEntity().level();
    }

    /** Right-click with an item in the air; cancelling it stops the use, with the given result. */
    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        private net.minecraft.world.InteractionResult cancellationResult = net.minecraft.world.InteractionResult.PASS;

        public RightClickItem(Player player, InteractionHand hand) {
            super(player, hand, player.blockPosition(), null);
        }

        public net.minecraft.world.InteractionResult getCancellationResult() { return cancellationResult; }

        public void setCancellationResult(net.minecraft.world.InteractionResult result) { this.cancellationResult = result; }
    }

    /** Right-click on a block. */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, @Nullable Direction face) {
            super(player, hand, pos, face);
        }

        private net.minecraft.world.InteractionResult cancellationResult = net.minecraft.world.InteractionResult.PASS;

        /**
         * This stub stores the result but has no getter for it; NeoForge's RightClickBlock also
         * has getCancellationResult().
         */
        public void setCancellationResult(net.minecraft.world.InteractionResult result) { this.cancellationResult = result; }

        private net.minecraft.util.TriState useBlock = net.minecraft.util.TriState.DEFAULT;
        /**
         * useItem has only a getter here, so it always stays DEFAULT; NeoForge also has
         * setUseItem().
         */
        private net.minecraft.util.TriState useItem = net.minecraft.util.TriState.DEFAULT;

        /** Whether the block's own use runs: TRUE always, FALSE never, DEFAULT as vanilla decides. */
        public net.minecraft.util.TriState getUseBlock() { return useBlock; }

        public void setUseBlock(net.minecraft.util.TriState useBlock) { this.useBlock = useBlock; }

        /** Whether the held item's use runs: TRUE always, FALSE never, DEFAULT as vanilla decides. */
        public net.minecraft.util.TriState getUseItem() { return useItem; }

    }

    /** Right-click on an entity; cancelling it stops the vanilla interaction. */
    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final net.minecraft.world.entity.Entity target;
        private net.minecraft.world.InteractionResult cancellationResult = net.minecraft.world.InteractionResult.PASS;

        public EntityInteract(Player player, InteractionHand hand, net.minecraft.world.entity.Entity target) {
            super(player, hand, target.blockPosition(), null);
            this.target = target;
        }

        public net.minecraft.world.entity.Entity getTarget() { return target; }

        public net.minecraft.world.InteractionResult getCancellationResult() { return cancellationResult; }

        public void setCancellationResult(net.minecraft.world.InteractionResult result) { this.cancellationResult = result; }
    }

    /** A player hits a block. */
    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        /**
         * This stub takes no Action argument and has no getAction(), which NeoForge uses to tell a
         * start from an abort or a stop.
         */
        public LeftClickBlock(Player player, BlockPos pos, @Nullable Direction face) {
            super(player, InteractionHand.MAIN_HAND, pos, face);
        }
    }
}
