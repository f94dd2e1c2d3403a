// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

/**
 * Fired on the game bus in each phase of using an item on a block: before the item's own
 * first-use hook, before the block's use, and before the item's use. Cancelling with a result
 * ends the use there with that result.
 */
public class UseItemOnBlockEvent extends Event implements ICancellableEvent {
    /** Where in the use the event fires. */
    public enum UsePhase {
        ITEM_BEFORE_BLOCK,
        BLOCK,
        ITEM_AFTER_BLOCK
    }

    private final UseOnContext context;
    private final UsePhase phase;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    public UseItemOnBlockEvent(UseOnContext context, UsePhase phase) {
        this.context = context;
        this.phase = phase;
    }

    public UsePhase getUsePhase() { return phase; }
    public UseOnContext getUseOnContext() { return context; }
    public Level getLevel() { return context.getLevel(); }
    public BlockPos getPos() { return context.getClickedPos(); }
    public Direction getFace() { return context.getClickedFace(); }
    public ItemStack getItemStack() { return context.getItemInHand(); }
    /**
     * Unlike NeoForge, this stub has no getHand().
     */
    public @Nullable Player getPlayer() { return context.getPlayer(); }

    /** Stops the use here; it ends with {@code result}. */
    public void cancelWithResult(InteractionResult result) {
        this.cancellationResult = result;
        setCanceled(true);
    }

    public InteractionResult getCancellationResult() { return cancellationResult; }
}
