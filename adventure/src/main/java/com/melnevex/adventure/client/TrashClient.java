package com.melnevex.adventure.client;

import com.melnevex.adventure.pack.PackSlots;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of the Trash slot: Ctrl+Shift+right-click on a slot moves its stack into the
 * menu's trash slot.
 *
 * <p>The chord is armed on press and carried out on release, and only if the cursor is still
 * over the same slot.</p>
 */
public final class TrashClient {
    /** Index of the slot armed by the chord press, or -1. */
    private static int pressed = -1;

    /**
     * Both the press and the release listener must be registered, or an armed chord would never
     * fire.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(TrashClient::onPressed);
        NeoForge.EVENT_BUS.addListener(TrashClient::onReleased);
    }

    public static Component name() {
        return Component.translatable("gui.melnevex_adventure.pack.trash");
    }

    public static Component help() {
        return Component.translatable("gui.melnevex_adventure.pack.trash.help");
    }

    /** A hand-drawn 9x11 bin icon centred on ({@code cx}, {@code cy}). */
    public static void glyph(final GuiGraphicsExtractor g, final int cx, final int cy, final int color) {
        // The 9x11 box spans cx-4..cx+4 and cy-5..cy+5, so the centre pixel is (cx, cy).
        final int x = cx - 4;
        final int y = cy - 5;
        // Handle and lid.
        g.fill(x + 3, y, x + 6, y + 1, color);
        g.fill(x, y + 1, x + 9, y + 2, color);
        // Walls and floor of the can.
        g.fill(x + 1, y + 3, x + 2, y + 10, color);
        g.fill(x + 7, y + 3, x + 8, y + 10, color);
        g.fill(x + 1, y + 9, x + 8, y + 10, color);
        // Two inner stripes.
        g.fill(x + 3, y + 4, x + 4, y + 8, color);
        g.fill(x + 5, y + 4, x + 6, y + 8, color);
    }

    private static boolean chord(final MouseButtonEvent event) {
        // Button 1 is the right mouse button; both Shift and Ctrl must be held.
        return event.button() == 1 && event.hasShiftDown() && event.hasControlDown();
    }

    /** Arms the chord on the hovered slot and cancels the press; the release does the work. */
    private static void onPressed(final ScreenEvent.MouseButtonPressed.Pre event) {
        // Cleared on every press, so a press anywhere else disarms an earlier chord.
        pressed = -1;
        if (!(event.getScreen() instanceof final AbstractContainerScreen<?> screen)
                || !chord(event.getMouseButtonEvent())) {
            return;
        }
        final PackSlots.TrashSlot trash = PackSlots.trash(screen.getMenu());
        final Slot hovered = screen.getHoveredSlot();
        // Menus without a trash slot are left alone, and the trash slot cannot be trashed into
        // itself.
        if (trash == null || hovered == null || hovered == trash) {
            return;
        }
        pressed = hovered.index;
        // Cancelled so the normal right-click does not split the stack under the cursor.
        event.setCanceled(true);
    }

    private static void onReleased(final ScreenEvent.MouseButtonReleased.Pre event) {
        // Read before clearing; a release of any other button leaves the chord armed.
        final int index = pressed;
        // Only a right-button release completes the chord, so only that one is cancelled.
        if (index < 0 || event.getMouseButtonEvent().button() != 1) {
            return;
        }
        pressed = -1;
        event.setCanceled(true);

        if (!(event.getScreen() instanceof final AbstractContainerScreen<?> screen)) {
            return;
        }
        final AbstractContainerMenu menu = screen.getMenu();
        final PackSlots.TrashSlot trash = PackSlots.trash(menu);
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer player = mc.player;
        // The cursor must still be over the slot that was pressed.
        if (trash == null || player == null || mc.gameMode == null || index >= menu.slots.size()
                || screen.getHoveredSlot() != menu.slots.get(index)) {
            return;
        }
        final Slot slot = menu.slots.get(index);
        // A full cursor would turn the first click into a swap, and crafting result slots are
        // skipped.
        if (!menu.getCarried().isEmpty() || !slot.hasItem() || !slot.mayPickup(player) || slot instanceof ResultSlot) {
            return;
        }
        // Pick the stack up with an empty cursor, then drop it into the trash slot.
        mc.gameMode.handleContainerInput(menu.containerId, slot.index, 0, ContainerInput.PICKUP, player);
        mc.gameMode.handleContainerInput(menu.containerId, trash.index, 0, ContainerInput.PICKUP, player);
    }

    public static int tint() {
        return 0xFFA0937D;
    }

    private TrashClient() {
    }
}
