package com.melnevex.core.client.help;

import com.melnevex.core.client.condition.ConditionsClient;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.team.TeamClient;
import com.melnevex.core.client.ui.UiIcon;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

/// Client wiring: the documentation entry of the radial menu, the menu key, and the team,
/// condition and dev-screenshot clients.
@Mod(value = "melnevex_core", dist = Dist.CLIENT)
public final class HelpClient {

    /**
     * Default key is GLFW key code 72 (H) on the keyboard; it only triggers in game, per its conflict context.
     */
    private static final KeyMapping MENU = new KeyMapping(
            "key.melnevex_core.menu",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            72,
            KeyMapping.Category.MISC);

    public HelpClient(final IEventBus modEvents, final ModContainer modContainer) {
        // Order 0 places documentation first among entries of the same order, then id breaks ties.
        RadialMenu.register(new RadialMenu.Entry(
                "melnevex_core:documentation",
                Component.translatable("radial.melnevex_core.documentation"),
                Component.translatable("radial.melnevex_core.documentation.desc"),
                0xFF3FD8B0,
                0,
                (g, cx, cy, tint) -> UiIcon.BOOK.drawScaled(g, cx, cy, 16, tint),
                parent -> Minecraft.getInstance().gui.setScreen(new DocumentationScreen(parent, "welcome"))));
        modEvents.addListener(HelpClient::registerKeys);
        TeamClient.init(modEvents);
        ConditionsClient.init(modEvents, modContainer);
        /// Dev screenshots: the screens below are only registered when capture is enabled.
        ScreenCapture.init();
        // Capture screens use a null parent, so closing them returns to no screen.
        if (ScreenCapture.ENABLED) {
            ScreenCapture.register("core_1_radial", p -> new MelneVexRadialScreen());
            ScreenCapture.register("core_2_guide", p -> new DocumentationScreen(null, "welcome").atPage(1));
            ScreenCapture.register("core_3_guide_steps", p -> new DocumentationScreen(null, "steam"));
        }
        NeoForge.EVENT_BUS.addListener(HelpClient::tick);
    }

    private static void registerKeys(final RegisterKeyMappingsEvent event) {
        event.register(MENU);
    }

    /// Opens the radial menu on a key press while in a world with no screen open.
    private static void tick(final ClientTickEvent.Post event) {
        // Draining every queued click keeps presses from piling up while a screen is open; those
        // presses are discarded.
        while (MENU.consumeClick()) {
            final var minecraft = Minecraft.getInstance();
            // Not opened over another screen or outside a world.
            if (minecraft.player != null && minecraft.gui.screen() == null) {
                minecraft.gui.setScreen(new MelneVexRadialScreen());
            }
        }
    }
}
