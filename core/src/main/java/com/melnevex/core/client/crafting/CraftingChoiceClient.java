/*
 * Adds two small buttons below the crafting result slot of the crafting table and player inventory
 * screens, letting the player step through the recipes the server reports for the current grid.
 * When such a screen opens, a Controls object is built, its buttons are added, and a Refresh is
 * sent with the menu's container id. The server's Sync reply replaces the recipe list, revision
 * and selected index. A button press sends a Select and marks the controls pending until the next
 * Sync. Every frame before rendering, the buttons are placed again and their state is refreshed.
 */
package com.melnevex.core.client.crafting;

import com.melnevex.core.crafting.CraftingChoicePayloads;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "melnevex_core", dist = Dist.CLIENT)
public final class CraftingChoiceClient {
    /**
     * State for the most recently opened crafting screen; null after any other screen opens, so
     * render and Sync handling stop touching it.
     */
    private Controls controls;

    public CraftingChoiceClient(IEventBus modBus) {
        modBus.addListener(this::registerPayloads);
        NeoForge.EVENT_BUS.addListener(this::init);
        NeoForge.EVENT_BUS.addListener(this::render);
    }

    private void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(CraftingChoicePayloads.Sync.TYPE, (payload, context) -> {
            // Runs on the client main thread; a Sync for a screen that has since closed, or for
            // another container id, is dropped.
            context.enqueueWork(() -> {
                Controls current = controls;
                if (current != null && Minecraft.getInstance().gui.screen() == current.screen
                        && current.menu.containerId == payload.menuId()) {
                    current.recipes = payload.recipes();
                    current.revision = payload.revision();
                    current.selected = payload.selected();
                    // Clearing pending re-enables the buttons that choose disabled.
                    current.pending = false;
                    current.update();
                }
            });
        });
    }

    private void init(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof CraftingScreen) && !(event.getScreen() instanceof InventoryScreen)) {
            controls = null;
            return;
        }
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) event.getScreen();
        // Both accepted screen types are cast to a crafting menu here, which the result-slot
        // lookup in update relies on.
        Controls added = new Controls(screen, (AbstractCraftingMenu) screen.getMenu());
        controls = added;
        event.addListener(added.previous);
        event.addListener(added.next);
        added.update();
        // Until the Sync reply arrives, recipes is empty, so the buttons stay hidden.
        ClientPacketDistributor.sendToServer(new CraftingChoicePayloads.Refresh(added.menu.containerId));
    }

    private void render(ScreenEvent.Render.Pre event) {
        // Updating each frame follows leftPos changes and hides the buttons as soon as the result
        // slot empties.
        if (controls != null && event.getScreen() == controls.screen) {
            controls.update();
        }
    }

    private static final class Controls {
        final AbstractContainerScreen<?> screen;
        final AbstractCraftingMenu menu;
        final Button previous;
        final Button next;
        List<Identifier> recipes = List.of();
        int revision;
        int selected = -1;
        /**
         * Starts at -1 so the first visible update always builds tooltips.
         */
        int tooltipRevision = -1;
        boolean pending;

        Controls(AbstractContainerScreen<?> screen, AbstractCraftingMenu menu) {
            this.screen = screen;
            this.menu = menu;
            previous = Button.builder(Component.translatable("melnevex_core.crafting.previous_symbol"), b -> choose(-1))
                    .createNarration(s -> Component.translatable("melnevex_core.crafting.previous", selected + 1, recipes.size()))
                    .size(12, 12)
                    .build();
            next = Button.builder(Component.translatable("melnevex_core.crafting.next_symbol"), b -> choose(1))
                    .createNarration(s -> Component.translatable("melnevex_core.crafting.next", selected + 1, recipes.size()))
                    .size(12, 12)
                    .build();
        }

        void update() {
            Slot result = menu.getResultSlot();
            // With leftPos 100 and a result slot at x 124, the previous button sits at x 219 and
            // the next button at x 233, 14 pixels apart for 12-pixel buttons.
            int x = screen.getLeftPos() + result.x - 5;
            int y = screen.getTopPos() + result.y + 20;
            previous.setPosition(x, y);
            next.setPosition(x + 14, y);
            // The buttons show only for two or more recipes, a selected index inside the list and
            // an item in the result slot.
            boolean visible = recipes.size() > 1 && selected >= 0 && selected < recipes.size() && result.hasItem();
            previous.visible = next.visible = visible;
            previous.active = next.active = visible && !pending;
            // Tooltips are rebuilt once per revision instead of every frame.
            if (visible && tooltipRevision != revision) {
                previous.setTooltip(Tooltip.create(Component.translatable("melnevex_core.crafting.previous", selected + 1, recipes.size())));
                next.setTooltip(Tooltip.create(Component.translatable("melnevex_core.crafting.next", selected + 1, recipes.size())));
                tooltipRevision = revision;
            }
        }

        void choose(int direction) {
            if (pending || recipes.size() < 2 || selected < 0 || selected >= recipes.size()) {
                return;
            }
            // floorMod wraps both ways: with 3 recipes, selected 0 and direction -1 gives 2, and
            // selected 2 and direction 1 gives 0.
            int target = Math.floorMod(selected + direction, recipes.size());
            // Setting pending before sending makes a second click ignored until a Sync arrives,
            // and update disables the buttons at once.
            pending = true;
            update();
            // The Select carries the revision the choice was made against, along with the target
            // recipe's identifier.
            ClientPacketDistributor.sendToServer(new CraftingChoicePayloads.Select(menu.containerId, revision, recipes.get(target)));
        }
    }
}
