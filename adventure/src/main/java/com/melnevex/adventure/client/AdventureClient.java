/*
 * Client-only entry point for the Adventure mod, run once when the mod loads on the client. The
 * constructor wires everything up front. It registers a config screen factory and the
 * documentation pages, then adds mod-bus listeners for HUD layers, key mappings, menu screens and
 * network payloads. It registers the remaining client subsystems and adds game-bus tick listeners.
 * It ends with three radial-menu entries. Menu screens and payload handlers are only bound later,
 * when the mod bus fires their registration events.
 */
package com.melnevex.adventure.client;

import com.melnevex.adventure.client.creature.CreatureClient;
import com.melnevex.adventure.client.dev.AdventureCaptureShots;
import com.melnevex.adventure.client.hud.LevelUpBanner;
import com.melnevex.adventure.client.hud.MobBarsHud;
import com.melnevex.adventure.client.hud.SkillHud;
import com.melnevex.adventure.client.hud.VitalsHud;
import com.melnevex.adventure.client.hud.XpFeed;
import com.melnevex.adventure.client.screen.CharacterScreen;
import com.melnevex.adventure.client.screen.GearScreen;
import com.melnevex.adventure.client.screen.PackScreen;
import com.melnevex.adventure.client.screen.SkillsScreen;
import com.melnevex.adventure.client.spec.CallingClient;
import com.melnevex.adventure.client.species.FxDispatch;
import com.melnevex.adventure.client.species.SpeciesLookClient;
import com.melnevex.adventure.client.species.WakingClient;
import com.melnevex.adventure.client.species.fx.SpeciesFx;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.RadialMenu;
import com.melnevex.core.client.ui.UiIcon;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "melnevex_adventure", dist = Dist.CLIENT)
public final class AdventureClient {
    public AdventureClient(ModContainer container, IEventBus modBus) {
        // The config entry reuses NeoForge's generic ConfigurationScreen rather than a custom
        // screen.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        AdventureDocumentation.register();
        modBus.addListener(VitalsHud::register);
        modBus.addListener(MobBarsHud::register);
        modBus.addListener(XpFeed::register);
        modBus.addListener(LevelUpBanner::register);
        modBus.addListener(AdventureKeys::register);
        modBus.addListener(AdventureClient::screens);
        modBus.addListener(AdventureClient::payloads);
        CreatureClient.register(modBus);
        SkillHud.register(modBus);
        WakingClient.register(modBus);
        SpeciesLookClient.register(modBus);
        SpeciesFx.register(modBus);
        CallingClient.register(modBus);
        // ClientTickEvent fires on the game bus, not the mod bus, so these two tick handlers are
        // added to NeoForge.EVENT_BUS.
        NeoForge.EVENT_BUS.addListener(LevelUpBanner::tick);
        NeoForge.EVENT_BUS.addListener(AdventureKeys::tick);
        PackClient.register();
        PetCollarClient.register();
        // Capture shots are registered only when ScreenCapture.ENABLED is set.
        if (ScreenCapture.ENABLED) {
            AdventureCaptureShots.registerAll();
        }
        // Each entry gives an id, title, description, ARGB colour, an int, an icon drawer and an
        // action. The action receives the wheel as the parent screen, and the character and skills
        // screens are built directly on the client with that parent.
        RadialMenu.register(new RadialMenu.Entry("melnevex_adventure:character",
                Component.translatable("radial.melnevex_adventure.character"),
                Component.translatable("radial.melnevex_adventure.character.desc"), 0xFFFFB319, 10,
                (g, cx, cy, tint) -> UiIcon.PERSON.drawScaled(g, cx, cy, 16.0F, tint),
                parent -> Minecraft.getInstance().gui.setScreen(new CharacterScreen(parent))));
        RadialMenu.register(new RadialMenu.Entry("melnevex_adventure:skills",
                Component.translatable("radial.melnevex_adventure.skills"),
                Component.translatable("radial.melnevex_adventure.skills.desc"), 0xFF9BE34A, 11,
                (g, cx, cy, tint) -> AdventureIcons.rpg(g, AdventureIcons.Rpg.COMBAT, cx, cy, 16.0F, tint),
                parent -> Minecraft.getInstance().gui.setScreen(new SkillsScreen(parent))));
        RadialMenu.register(new RadialMenu.Entry("melnevex_adventure:gear",
                Component.translatable("radial.melnevex_adventure.gear"),
                Component.translatable("radial.melnevex_adventure.gear.desc"), 0xFFFFB319, 12,
                (g, cx, cy, tint) -> AdventureIcons.rpg(g, AdventureIcons.Rpg.RING, cx, cy, 16.0F, tint),
                /* The gear menu is opened by the server; close the wheel first. */
                parent -> {
                    Minecraft.getInstance().gui.setScreen(null);
                    // The request carries no data and opens no screen on the client side.
                    ClientPacketDistributor.sendToServer(new AdventureNetwork.OpenGear());
                }));
    }

    /**
     * Maps the two gear menu types to client screen classes, so a menu of either type opens as
     * GearScreen or PackScreen. The registry holders must already be bound when this event fires.
     */
    private static void screens(RegisterMenuScreensEvent event) {
        event.register(GearContent.GEAR_MENU.get(),
                (menu, inventory, title) -> new GearScreen(menu, inventory, title));
        event.register(GearContent.PACK_MENU.get(),
                (menu, inventory, title) -> new PackScreen(menu, inventory, title));
    }

    /**
     * Every handler passes its work to enqueueWork rather than calling the HUD or screen code
     * directly on the network thread. This way each of the seven payloads is handled on the main
     * client thread.
     */
    private static void payloads(RegisterClientPayloadHandlersEvent event) {
        event.register(AdventureNetwork.XpGain.TYPE, (payload, context) -> context.enqueueWork(() -> XpFeed.xp(payload)));
        event.register(AdventureNetwork.SkillUp.TYPE, (payload, context) -> context.enqueueWork(() -> XpFeed.skill(payload)));
        event.register(AdventureNetwork.OpenWaking.TYPE, (payload, context) -> context.enqueueWork(() -> WakingClient.open(payload)));
        event.register(AdventureNetwork.OmenPreview.TYPE, (payload, context) -> context.enqueueWork(() -> WakingClient.omen(payload)));
        event.register(AdventureNetwork.WakingTitle.TYPE, (payload, context) -> context.enqueueWork(() -> WakingClient.title(payload)));
        event.register(AdventureNetwork.OpenCalling.TYPE, (payload, context) -> context.enqueueWork(() -> CallingClient.open(payload)));
        event.register(AdventureNetwork.KitFx.TYPE, (payload, context) -> context.enqueueWork(() -> FxDispatch.handle(payload)));
    }
}
