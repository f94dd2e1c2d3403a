/*
 * Client entry point for the Vein Miner. The constructor registers the config, two unbound keys, a
 * HUD layer above the crosshair, a radial-wheel entry, the docs page, and tick, render and
 * connection listeners. Each client tick drains the key presses, sends the settings to the server
 * if they changed, then updates the preview. told holds the last settings sent and is reset on
 * login and logout, so each new connection receives them once. toggle() flips the flag, plays a
 * click and shows the new state as an overlay line.
 */
package com.melnevex.core.client.vein;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.client.help.RadialMenu;
import com.melnevex.core.vein.VeinPayloads;
import com.melnevex.core.vein.VeinSettings;
import com.melnevex.core.vein.VeinShape;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

@Mod(value = "melnevex_core", dist = Dist.CLIENT)
public final class VeinMinerClient {
    /**
     * This id names the wheel entry registered below.
     */
    public static final String RADIAL_ID = "melnevex_core:vein_miner";
    static final KeyMapping TOGGLE = new KeyMapping("key.melnevex_core.vein_miner",
            KeyConflictContext.IN_GAME, InputConstants.UNKNOWN, KeyMapping.Category.GAMEPLAY);
    static final KeyMapping SHAPES = new KeyMapping("key.melnevex_core.vein_shapes",
            KeyConflictContext.IN_GAME, InputConstants.UNKNOWN, KeyMapping.Category.GAMEPLAY);
    /**
     * Null means nothing has been sent this session, so the next tell() always sends.
     */
    private static @Nullable VeinSettings told; // last settings pushed to the server this session

    public VeinMinerClient(IEventBus bus, ModContainer container) {
        VeinConfig.register(container);
        // Two in-game keys, unbound by default: the toggle and the shapes screen.
        bus.addListener((RegisterKeyMappingsEvent event) -> {
            event.register(TOGGLE);
            event.register(SHAPES);
        });
        // The HUD count, drawn just above the crosshair layer.
        bus.addListener((RegisterGuiLayersEvent event) -> event.registerAbove(
                VanillaGuiLayers.CROSSHAIR, Identifier.fromNamespaceAndPath("melnevex_core", "vein_miner"),
                VeinHud::draw));
        // Wheel entry: a click toggles the miner, the tail opens the shapes screen.
        RadialMenu.register(new RadialMenu.Entry(RADIAL_ID,
                Component.translatable("melnevex_core.vein.title"), VeinMinerClient::describe,
                0xFFFF6B2C, 20, VeinArt::pickaxe, parent -> {
                    Minecraft.getInstance().gui.setScreen(null); // close the wheel before toggling
                    toggle();
                }, () -> VeinConfig.enabled() ? new RadialMenu.Badge(
                        Component.translatable("melnevex_core.vein.badge").getString(), 0xFF9BE34A) : null,
                parent -> Minecraft.getInstance().gui.setScreen(new VeinScreen(parent))));
        Documentation.register("melnevex_core", "vein_miner");
        NeoForge.EVENT_BUS.addListener(VeinMinerClient::tick);
        NeoForge.EVENT_BUS.addListener(VeinPreview::draw); // the vein outline
        // Clearing on login makes the first tick on a new server send the settings, even if they
        // match the last server's.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> told = null);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            told = null;
            // Dropping the preview keeps an outline from one world from showing in the next.
            VeinPreview.clear();
        });

        // Each capture builds a parentless shapes screen set to one shape.
        if (ScreenCapture.ENABLED) {
            ScreenCapture.register("core_9_vein", p -> new VeinScreen(null).showing(VeinShape.SHAPELESS));
            ScreenCapture.register("core_9b_vein_tunnel", p -> new VeinScreen(null).showing(VeinShape.TUNNEL));
            ScreenCapture.register("core_9c_vein_stairs", p -> new VeinScreen(null).showing(VeinShape.STAIRS_DOWN));
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The keys only act in game with no screen open.
        while (TOGGLE.consumeClick()) if (mc.player != null && mc.gui.screen() == null) toggle();
        while (SHAPES.consumeClick())
            if (mc.player != null && mc.gui.screen() == null) mc.gui.setScreen(new VeinScreen(null));
        tell(mc);
        VeinPreview.tick(mc);
    }

    // Sends the settings to the server whenever they change, if the server has the channel.
    private static void tell(Minecraft mc) {
        ClientPacketListener connection = mc.getConnection();
        // When the server lacks the channel, told stays unchanged, so sending starts on the first
        // tick the channel is present.
        if (mc.player == null || connection == null || !connection.hasChannel(VeinPayloads.Settings.TYPE)) return;
        VeinSettings now = VeinConfig.current();
        // Only a change is sent. Toggling on and off within one tick leaves the settings equal to
        // told, so nothing goes out.
        if (now.equals(told)) return;
        ClientPacketDistributor.sendToServer(new VeinPayloads.Settings(now));
        // told is updated only after the send.
        told = now;
    }

    static void toggle() {
        boolean on = !VeinConfig.enabled();
        VeinConfig.setEnabled(on); // saves at once
        Minecraft mc = Minecraft.getInstance();
        // The button click, higher for on, lower for off.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(),
                on ? 1.45f : 0.75f, 0.5f));
        // The summary is read after the change, so the overlay shows the settings just saved.
        if (mc.player != null)
            mc.player.sendOverlayMessage(on
                    ? Component.translatable("melnevex_core.vein.now_on", summary(VeinConfig.current()))
                    : Component.translatable("melnevex_core.vein.now_off"));
    }

    /**
     * The description shown for the wheel entry, built anew on each call from the live config.
     */
    private static Component describe() {
        return VeinConfig.enabled()
                ? Component.translatable("melnevex_core.vein.radial.on", summary(VeinConfig.current()))
                : Component.translatable("melnevex_core.vein.radial.off");
    }

    // The settings as one short phrase, for the overlay line and the wheel's description.
    static Component summary(VeinSettings s) {
        Component name = VeinScreen.name(s.shape());
        // NONE shows only the name, COUNT adds the block count, and DISTANCE adds the reach, with
        // a width label when the shape has widths. A tunnel of width 3 and reach 8 yields the
        // name, "3 × 3" and 8.
        return switch (s.shape().reach) {
            case NONE -> name;
            case COUNT -> Component.translatable("melnevex_core.vein.summary.count", name, s.reach());
            case DISTANCE -> s.shape().widths
                    ? Component.translatable("melnevex_core.vein.summary.width", name,
                            widthLabel(s.shape(), s.width()), s.reach())
                    : Component.translatable("melnevex_core.vein.summary.distance", name, s.reach());
        };
    }

    // A narrow tunnel is one wide and two tall; every other narrow shape is one by one.
    static String widthLabel(VeinShape shape, int width) {
        // Any width other than 3 gets a narrow label. A stored 2 on a tunnel reads "1 × 2".
        return width == 3 ? "3 × 3" : shape == VeinShape.TUNNEL ? "1 × 2" : "1 × 1";
    }
}
