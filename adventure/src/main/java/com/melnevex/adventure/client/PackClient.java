/*
 * Client side of the pack. It intercepts the vanilla inventory screen and asks the server for the
 * pack instead. It overlays padlocks and an unlock tooltip on locked player slots in other
 * container screens. It also keeps the session's sort mode, shared with the container sort button,
 * and sends sort and quick-stack requests. register adds two game-bus listeners and the panel,
 * trash and container-sort helpers.
 */
package com.melnevex.adventure.client;

import com.melnevex.adventure.client.screen.PackScreen;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.pack.Pack;
import com.melnevex.adventure.pack.PackLayout;
import com.melnevex.adventure.pack.PackSort;
import com.melnevex.core.client.ui.Ui;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Adventure's client half of the pack: opening the pack in place of the vanilla
 * inventory screen, padlocks and a tooltip on locked inventory slots in other
 * container screens, and the sort mode.
 */
public final class PackClient {
    public static void register() {
        NeoForge.EVENT_BUS.addListener(PackClient::onOpening);
        NeoForge.EVENT_BUS.addListener(PackClient::onForeground);
        PackPanel.register();
        TrashClient.register();
        ContainerSortClient.register();
    }

    /**
     * Draws a padlock over every locked player inventory slot and, when one is
     * hovered, a tooltip telling what unlocks it.
     */
    private static void onForeground(ScreenEvent.Render.Foreground event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)
                || screen instanceof PackScreen) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // A capacity of 27 or more skips the whole overlay without looking at any slot.
        if (player == null || Pack.capacity(player) >= 27) return;

        GuiGraphicsExtractor g = event.getGuiGraphics();
        int mx = event.getMouseX();
        int my = event.getMouseY();
        Slot hovered = null;
        for (var slot : screen.getMenu().slots) {
            if (!slot.isActive() || !(slot.container instanceof Inventory inv)) continue;
            // Only active slots backed by this player's own Inventory are considered, and they are
            // checked by container slot index, not menu index.
            if (inv.player != player || !Pack.lockedInventorySlot(player, slot.getContainerSlot())) continue;
            int x = screen.getLeftPos() + slot.x;
            int y = screen.getTopPos() + slot.y;
            // A 78% dark wash covers the 16px slot, with a 9px padlock centred on it.
            g.fill(x, y, x + 16, y + 16, Ui.alpha(0xFF15130F, 0.78f));
            AdventureIcons.rpg(g, AdventureIcons.Rpg.LOCK, x + 8, y + 8, 9f, Ui.alpha(0xFFA0937D, 0.7f));
            // The hover box is 18px wide, reaching one pixel beyond each side of the slot. If
            // several locked slots overlap the cursor, the last one in menu order wins.
            if (mx >= x - 1 && my >= y - 1 && mx < x + 17 && my < y + 17) hovered = slot;
        }
        if (hovered == null) return;
        // No tooltip while the cursor carries a stack.
        if (!screen.getMenu().getCarried().isEmpty()) return;
        // Subtracting 9 skips the hotbar, so container slot 9 becomes pack index 0.
        int index = hovered.getContainerSlot() - 9;
        // A positive level shows the required level next to the player's current level; otherwise
        // the line says a backpack is needed.
        int level = PackLayout.levelToOpen(index, Pack.backpackSlots(player));
        List<Component> lines = List.of(
                Component.translatable("gui.melnevex_adventure.pack.locked"),
                level > 0
                        ? Component.translatable("gui.melnevex_adventure.pack.locked.level", level, Pack.level(player))
                        : Component.translatable("gui.melnevex_adventure.pack.locked.backpack"));
        g.setTooltipForNextFrame(Minecraft.getInstance().font,
                lines.stream().map(Component::getVisualOrderText).toList(), mx, my);
    }

    /**
     * A static mode lives for the whole client session and starts as TYPE on each launch.
     */
    private static PackSort.Mode sortMode = PackSort.Mode.TYPE;

    public static PackSort.Mode sortMode() {
        return sortMode;
    }

    public static void cycleSortMode() {
        sortMode = sortMode.next();
    }

    public static void sort() {
        ClientPacketDistributor.sendToServer(new AdventureNetwork.SortPack(sortMode.ordinal()));
    }

    public static void quickStack() {
        ClientPacketDistributor.sendToServer(new AdventureNetwork.QuickStack());
    }

    /** Asks the server for the pack instead of opening the vanilla inventory
     *  screen. Creative and spectator players keep the vanilla screen. */
    private static void onOpening(ScreenEvent.Opening event) {
        // The exact-class test lets InventoryScreen subclasses and closing (a null new screen)
        // pass untouched.
        if (event.getNewScreen() == null || event.getNewScreen().getClass() != InventoryScreen.class) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.hasInfiniteMaterials() || player.isSpectator()) return;
        // Cancelling stops the vanilla screen from ever appearing, so the client waits for the
        // server's reply.
        event.setCanceled(true);
        ClientPacketDistributor.sendToServer(new AdventureNetwork.OpenPack());
    }

    public static Component sortName(PackSort.Mode mode) {
        // The key is built from the lower-cased enum name; for example, TYPE gives
        // gui.melnevex_adventure.pack.sort.type.
        return Component.translatable("gui.melnevex_adventure.pack.sort." + mode.name().toLowerCase(Locale.ROOT));
    }

    private PackClient() {
    }
}
