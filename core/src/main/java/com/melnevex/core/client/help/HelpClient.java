package com.melnevex.core.client.help;

import com.melnevex.core.client.condition.ConditionsClient;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.settings.SettingsScreen;
import com.melnevex.core.client.team.TeamClient;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiIcon;
import com.melnevex.core.client.units.UnitConfig;
import com.melnevex.core.units.UnitSet;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * Client wiring for the user-facing help system: registers the documentation guide and the settings
 * screen as entries on the {@link RadialMenu}, and binds the key that opens the menu.
 */
@Mod(value = "melnevex_core", dist = Dist.CLIENT)
public final class HelpClient {

    /** The menu key (H) — opens the radial menu while in game. */
    private static final KeyMapping MENU = new KeyMapping(
            "key.melnevex_core.menu", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, KeyMapping.Category.MISC);

    /**
     * Core's two sections use orders 0 and 1000, leaving room for other mods to slot between them.
     */
    public HelpClient(IEventBus modBus, ModContainer container) {
        RadialMenu.register(new RadialMenu.Entry(
                "melnevex_core:documentation",
                Component.translatable("radial.melnevex_core.documentation"),
                Component.translatable("radial.melnevex_core.documentation.desc"),
                0xFF3FD8B0, 0,
                (g, cx, cy, tint) -> UiIcon.BOOK.drawScaled(g, cx, cy, 16F, tint),
                parent -> Minecraft.getInstance().gui.setScreen(new DocumentationScreen(parent, "welcome"))));

        RadialMenu.register(new RadialMenu.Entry(
                "melnevex_core:settings",
                Component.translatable("radial.melnevex_core.settings"),
                Component.translatable("radial.melnevex_core.settings.desc"),
                0xFFB4C2CE, 1000,
                HelpClient::gear,
                parent -> Minecraft.getInstance().gui.setScreen(new SettingsScreen(parent))));

        // Registers the shared unit-system option.
        UnitConfig.register(modBus, container);

        modBus.addListener(HelpClient::registerKeys);
        // Initialising the team and conditions modules is done here because this is core's single
        // client entry point.
        TeamClient.init(modBus);
        ConditionsClient.init(modBus, container);
        ScreenCapture.init();

        // Screen captures are registered only when capture is enabled. The topic "steam" is not
        // core's own.
        if (ScreenCapture.ENABLED) {
            ScreenCapture.register("core_1_radial", parent -> new MelneVexRadialScreen());
            ScreenCapture.register("core_2_guide", parent -> new DocumentationScreen(null, "welcome").atPage(1));
            ScreenCapture.register("core_3_guide_steps", parent -> new DocumentationScreen(null, "steam"));
            ScreenCapture.register("core_6_settings", parent -> new SettingsScreen(null));

            // The settings screen previewed in other unit systems.
            ScreenCapture.register("core_7_settings_imperial", parent -> settingsIn(UnitSet.IMPERIAL));
            ScreenCapture.register("core_8_settings_correct", parent -> settingsIn(UnitSet.ABSURD));
        }

        // The tick listener goes on the game bus, while key registration goes on the mod bus.
        NeoForge.EVENT_BUS.addListener(HelpClient::tick);
    }

    /** The settings screen previewing {@code units}; closing it returns to metric if that preview is still active. */
    private static SettingsScreen settingsIn(UnitSet units) {
        UnitConfig.preview(units);
        return new SettingsScreen(null) {
            @Override
            public void removed() {
                // The unit preview is reset only if it is still active, so a unit system chosen on
                // this screen is kept.
                if (UnitConfig.current().equals(units)) UnitConfig.preview(UnitSet.METRIC);
            }
        };
    }

    /** The settings roundel's glyph: a ring with six teeth. */
    private static void gear(GuiGraphicsExtractor g, float cx, float cy, int tint) {
        Ui.ring(g, cx, cy, 2.5F, 5.5F, tint);
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3;
            // Six teeth set 60° apart, each 0.48 radians wide, sitting on the outer rim of the
            // ring.
            Ui.arc(g, cx, cy, 5.5F, 8.5F, a - 0.24, a + 0.24, tint);
        }
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(MENU);
    }

    /** Opens the radial menu on each press of the menu key while in a world with no screen open. */
    private static void tick(ClientTickEvent.Post event) {
        // Every pending press is consumed, even while a screen is open, so presses do not pile up
        // and open the menu later.
        while (MENU.consumeClick()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.gui.screen() == null) {
                mc.gui.setScreen(new MelneVexRadialScreen());
            }
        }
    }
}
