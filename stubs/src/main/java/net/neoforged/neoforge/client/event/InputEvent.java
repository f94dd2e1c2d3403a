// Stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.joml.Vector2i;

/** Raw input, on the game bus. */
public abstract class InputEvent extends Event {
    /** The mouse wheel turned while no screen is open; cancelling keeps it from the hotbar. */
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;
        private final Vector2i accumulatedScroll;

        /**
         * The horizontal delta, the button states and the mouse position are dropped here, while
         * NeoForge's event returns them.
         */
        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY, Vector2i accumulatedScroll,
                                   boolean leftDown, boolean middleDown, boolean rightDown, double mouseX, double mouseY) {
            this.scrollDeltaY = scrollDeltaY;
            this.accumulatedScroll = accumulatedScroll;
        }

        public double getScrollDeltaY() {
            return scrollDeltaY;
        }

        /** Whole notches turned, horizontally. */
        public int getAccumulatedScrollX() {
            return accumulatedScroll.x;
        }

        /** Whole notches turned, vertically. */
        public int getAccumulatedScrollY() {
            return accumulatedScroll.y;
        }
    }

    /** A use, attack or pick-block key was pressed with the game in view; cancelling stops the vanilla action. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final net.minecraft.world.InteractionHand hand;
        private boolean swingHand = true;

        /**
         * Unlike NeoForge's event, this stub drops the key mapping and has neither isPickBlock nor
         * shouldSwingHand.
         */
        public InteractionKeyMappingTriggered(int button, net.minecraft.client.KeyMapping keyMapping,
                                              net.minecraft.world.InteractionHand hand) {
            this.button = button;
            this.hand = hand;
        }

        /** Button 0 attacks, 1 uses an item, 2 picks a block. */
        public boolean isAttack() {
            return button == 0;
        }

        public boolean isUseItem() {
            return button == 1;
        }

        public net.minecraft.world.InteractionHand getHand() {
            return hand;
        }

        /** Whether the hand swings when the event is cancelled. */
        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }
    }
}
