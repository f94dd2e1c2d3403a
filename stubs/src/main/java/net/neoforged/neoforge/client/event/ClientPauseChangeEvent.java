// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPauseChangeEvent
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Fired on the game bus when the single-player game is about to pause or resume, and after. */
public abstract class ClientPauseChangeEvent extends Event {
    private final boolean paused;

    protected ClientPauseChangeEvent(boolean paused) {
        this.paused = paused;
    }

    /** Whether the game is (about to be) paused. */
    public boolean isPaused() {
        return paused;
    }

    /** Before the change; cancelling keeps the game as it was. */
    public static class Pre extends ClientPauseChangeEvent implements ICancellableEvent {
        public Pre(boolean paused) {
            super(paused);
        }
    }

}
