// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/** The client player joining, leaving or being replaced, on the game bus. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * The player is dropped here; NeoForge's event keeps it for getPlayer().
     */
    protected ClientPlayerNetworkEvent(@Nullable LocalPlayer player) {
    }


    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player) {
            super(player);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable LocalPlayer player) {
            super(player);
        }
    }

    /** The player was recreated (respawn or dimension change). */
    public static class Clone extends ClientPlayerNetworkEvent {
        public Clone(LocalPlayer oldPlayer, LocalPlayer newPlayer) {
            super(newPlayer);
        }


    }
}
