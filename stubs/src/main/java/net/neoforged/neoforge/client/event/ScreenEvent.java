// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ScreenEvent
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

/** Events around a screen's life, drawing and input, fired on the game bus. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** Around a screen's init; listeners may add widgets. */
    public abstract static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;

        protected Init(Screen screen, Consumer<GuiEventListener> add) {
            super(screen);
            this.add = add;
        }

        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        public static class Post extends Init {
            public Post(Screen screen, Consumer<GuiEventListener> add) {
                super(screen, add);
            }
        }
    }

    /** A screen about to open; cancelling keeps the current one. */
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        /**
         * NeoForge's Opening has setNewScreen to swap in another screen, while this stub can only
         * read it.
         */
        private @Nullable Screen newScreen;

        public Opening(@Nullable Screen current, Screen newScreen) {
            super(current);
            this.newScreen = newScreen;
        }

        public @Nullable Screen getNewScreen() {
            return newScreen;
        }

    }

    public static class Closing extends ScreenEvent {
        public Closing(Screen screen) {
            super(screen);
        }
    }

    /** A frame of the screen. */
    public abstract static class Render extends ScreenEvent {
        private final GuiGraphicsExtractor graphics;
        private final int mouseX;
        private final int mouseY;
        private final float partialTick;

        protected Render(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.graphics = graphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.partialTick = partialTick;
        }

        public GuiGraphicsExtractor getGuiGraphics() {
            return graphics;
        }

        public int getMouseX() {
            return mouseX;
        }

        public int getMouseY() {
            return mouseY;
        }

        public float getPartialTick() {
            return partialTick;
        }

        public static class Pre extends Render implements ICancellableEvent {
            public Pre(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                super(screen, graphics, mouseX, mouseY, partialTick);
            }
        }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                super(screen, graphics, mouseX, mouseY, partialTick);
            }
        }

        /** After the background, before the widgets. */
        public static class Background extends Render {
            public Background(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                super(screen, graphics, mouseX, mouseY, partialTick);
            }
        }

        /** After a container screen's labels, in its translated space. */
        public static class Foreground extends Render {
            public Foreground(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                super(screen, graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /** A mouse event over a screen, at gui coordinates. */
    public abstract static class MouseInput extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;

        protected MouseInput(Screen screen, double mouseX, double mouseY) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getMouseX() {
            return mouseX;
        }

        public double getMouseY() {
            return mouseY;
        }
    }

    public abstract static class MouseButtonPressed extends MouseInput {
        private final MouseButtonEvent event;
        private final boolean doubleClick;

        protected MouseButtonPressed(Screen screen, MouseButtonEvent event, boolean doubleClick) {
            super(screen, event.x(), event.y());
            this.event = event;
            this.doubleClick = doubleClick;
        }

        public MouseButtonEvent getMouseButtonEvent() {
            return event;
        }

        public int getButton() {
            return event.button();
        }

        public boolean isDoubleClick() {
            return doubleClick;
        }

        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            public Pre(Screen screen, MouseButtonEvent event, boolean doubleClick) {
                super(screen, event, doubleClick);
            }
        }

        public static class Post extends MouseButtonPressed {
            /**
             * The handled flag is stored with no getter here, while NeoForge's Post reports
             * whether the click was handled.
             */
            private final boolean handled;

            public Post(Screen screen, MouseButtonEvent event, boolean doubleClick, boolean handled) {
                super(screen, event, doubleClick);
                this.handled = handled;
            }

        }
    }

    public abstract static class MouseButtonReleased extends MouseInput {
        private final MouseButtonEvent event;

        protected MouseButtonReleased(Screen screen, MouseButtonEvent event) {
            super(screen, event.x(), event.y());
            this.event = event;
        }

        public MouseButtonEvent getMouseButtonEvent() {
            return event;
        }

        public int getButton() {
            return event.button();
        }

        public static class Pre extends MouseButtonReleased implements ICancellableEvent {
            public Pre(Screen screen, MouseButtonEvent event) {
                super(screen, event);
            }
        }

        public static class Post extends MouseButtonReleased {
            /**
             * As with the press, the flag has no getter here, unlike NeoForge's Post.
             */
            private final boolean handled;

            public Post(Screen screen, MouseButtonEvent event, boolean handled) {
                super(screen, event);
                this.handled = handled;
            }

        }
    }

    public abstract static class MouseDragged extends MouseInput {
        private final MouseButtonEvent event;
        private final double dragX;
        private final double dragY;

        protected MouseDragged(Screen screen, MouseButtonEvent event, double dragX, double dragY) {
            super(screen, event.x(), event.y());
            this.event = event;
            this.dragX = dragX;
            this.dragY = dragY;
        }

        public MouseButtonEvent getMouseButtonEvent() {
            return event;
        }

        public int getMouseButton() {
            return event.button();
        }

        public double getDragX() {
            return dragX;
        }

        public double getDragY() {
            return dragY;
        }

        public static class Pre extends MouseDragged implements ICancellableEvent {
            public Pre(Screen screen, MouseButtonEvent event, double dragX, double dragY) {
                super(screen, event, dragX, dragY);
            }
        }

        public static class Post extends MouseDragged {
            public Post(Screen screen, MouseButtonEvent event, double dragX, double dragY) {
                super(screen, event, dragX, dragY);
            }
        }
    }

    public abstract static class MouseScrolled extends MouseInput {
        private final double scrollDeltaX;
        private final double scrollDeltaY;

        protected MouseScrolled(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
            super(screen, mouseX, mouseY);
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaX() {
            return scrollDeltaX;
        }

        public double getScrollDeltaY() {
            return scrollDeltaY;
        }

        public static class Pre extends MouseScrolled implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
                super(screen, mouseX, mouseY, scrollDeltaX, scrollDeltaY);
            }
        }

        public static class Post extends MouseScrolled {
            public Post(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
                super(screen, mouseX, mouseY, scrollDeltaX, scrollDeltaY);
            }
        }
    }

    public abstract static class KeyInput extends ScreenEvent {
        private final KeyEvent event;

        protected KeyInput(Screen screen, KeyEvent event) {
            super(screen);
            this.event = event;
        }

        public KeyEvent getKeyEvent() {
            return event;
        }

    }

    public abstract static class KeyPressed extends KeyInput {
        protected KeyPressed(Screen screen, KeyEvent event) {
            super(screen, event);
        }

        public static class Pre extends KeyPressed implements ICancellableEvent {
            public Pre(Screen screen, KeyEvent event) {
                super(screen, event);
            }
        }

    }
}
