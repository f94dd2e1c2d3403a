// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderTooltipEvent
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A tooltip about to be drawn, on the game bus. */
public abstract class RenderTooltipEvent extends Event {
    protected final ItemStack itemStack;
    protected final GuiGraphicsExtractor graphics;
    protected int x;
    protected int y;
    protected Font font;
    protected final List<ClientTooltipComponent> components;

    protected RenderTooltipEvent(ItemStack itemStack, GuiGraphicsExtractor graphics, int x, int y, Font font,
                                 List<ClientTooltipComponent> components) {
        this.itemStack = itemStack;
        this.graphics = graphics;
        this.x = x;
        this.y = y;
        this.font = font;
        this.components = components;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public GuiGraphicsExtractor getGraphics() {
        return graphics;
    }

    public List<ClientTooltipComponent> getComponents() {
        return components;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Font getFont() {
        return font;
    }

    /** Before drawing: the position may be moved or the tooltip cancelled. */
    public static class Pre extends RenderTooltipEvent implements ICancellableEvent {
        private final ClientTooltipPositioner positioner;

        public Pre(ItemStack itemStack, GuiGraphicsExtractor graphics, int x, int y, Font font,
                   List<ClientTooltipComponent> components, ClientTooltipPositioner positioner) {
            super(itemStack, graphics, x, y, font, components);
            this.positioner = positioner;
        }

        public ClientTooltipPositioner getTooltipPositioner() {
            return positioner;
        }

        /**
         * Unlike NeoForge's Pre, which also has setFont, this stub can only move the tooltip.
         */
        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }
    }
}
