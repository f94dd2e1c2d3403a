// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;

/** A screen over a menu: a centred image of a given size with the menu's slots on it. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected @Nullable Slot hoveredSlot;

    /** True while a drag spreads the carried stack over several slots. */
    protected boolean isQuickCrafting;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = inventory.getDisplayName();
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
    }

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        this(menu, inventory, title, 176, 166);
    }

    @Override
    public T getMenu() {
        return menu;
    }

    public @Nullable Slot getHoveredSlot() {
        return hoveredSlot;
    }

    public int getLeftPos() {
        return leftPos;
    }

    public int getTopPos() {
        return topPos;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /**
     * Slots, labels and the hover state are drawn, but the carried stack never is, unlike
     * Minecraft, which draws it at the pointer each frame.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.pose().pushMatrix();
        g.pose().translate(leftPos, topPos);
        for (Slot slot : menu.slots) {
            if (slot.isActive()) extractSlot(g, slot, mouseX, mouseY);
        }
        hoveredSlot = slotAt(mouseX, mouseY);
        extractLabels(g, mouseX, mouseY);
        g.pose().popMatrix();
        extractTooltip(g, mouseX, mouseY);
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    protected void extractSlot(GuiGraphicsExtractor g, Slot slot, int mouseX, int mouseY) {
        g.item(slot.getItem(), slot.x, slot.y);
    }

    /** The stack on the pointer, drawn at the pointer. */
    protected void extractCarriedItem(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (!menu.getCarried().isEmpty()) g.item(menu.getCarried(), mouseX - 8, mouseY - 8);
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which shows the hovered slot's item tooltip
     * when nothing is carried.
     */
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    }

    /** Whether the point lies in the image-relative rectangle. */
    protected boolean isHovering(int x, int y, int w, int h, double mouseX, double mouseY) {
        double mx = mouseX - leftPos;
        double my = mouseY - topPos;
        return mx >= x - 1 && mx < x + w + 1 && my >= y - 1 && my < y + h + 1;
    }

    /** The active slot under the point, if any (the last one listed). */
    private @Nullable Slot slotAt(double mouseX, double mouseY) {
        // If active slots overlap, the last one listed wins here; Minecraft returns the first
        // match.
        Slot found = null;
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) found = slot;
        }
        return found;
    }

    protected boolean hasClickedOutside(double mx, double my, int xo, int yo) {
        return mx < xo || my < yo || mx >= xo + imageWidth || my >= yo + imageHeight;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only defers to Screen here, unlike Minecraft, where the inventory key closes the screen
        // and the hotbar and drop keys act on the hovered slot.
        return super.keyPressed(event);
    }

    /**
     * A click the screen's widgets do not take clicks the slot under the pointer with the left or right button (with
     * shift, a quick move), or, outside the window and off any slot, the carried stack is thrown.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        Slot slot = slotAt(event.x(), event.y());
        int slotId = slot != null ? slot.index : hasClickedOutside(event.x(), event.y(), leftPos, topPos) ? -999 : -1;
        // Middle clicks are dropped and doubleClick reaches only super, unlike Minecraft, where a
        // middle click clones in creative and a double click gathers like stacks.
        if (slotId == -1 || event.button() > 1) return false;
        slotClicked(slot, slotId, event.button(), slotId != -999 && event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
        return true;
    }

    /** Clicks a slot of the menu (or outside it, -999) through the client's game mode, which sends the click to the server. */
    protected void slotClicked(@Nullable Slot slot, int slotId, int button, ContainerInput input) {
        if (slot != null) slotId = slot.index;
        minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
    }

    protected void containerTick() {
    }

    @Override
    public void tick() {
        super.tick();
        containerTick();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        else super.onClose();
    }
}
