// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ExtractBlockScreenEffectEvent
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Fired before a block overlay (fire, a block the camera is inside, water) is drawn over the
 * screen; cancelling it hides the overlay.
 */
public class ExtractBlockScreenEffectEvent extends Event implements ICancellableEvent {
    /** Which overlay is about to be drawn. */
    public enum OverlayType {
        FIRE,
        BLOCK,
        WATER
    }

    private final LocalPlayer player;
    private final OverlayType overlayType;

    /**
     * The block state and position are dropped here, so nothing can read them, unlike NeoForge's
     * event, which keeps both behind getters.
     */
    public ExtractBlockScreenEffectEvent(LocalPlayer player, OverlayType overlayType, BlockState blockState, BlockPos blockPos) {
        this.player = player;
        this.overlayType = overlayType;
    }

    public LocalPlayer getPlayer() {
        return player;
    }

    public OverlayType getOverlayType() {
        return overlayType;
    }
}
