/*
 * Turns presses of a client key binding into packets sent to the server. The constructor registers
 * the binding through the mod bus key-mapping event and adds a per-tick handler on the game bus.
 * On each client tick the handler drains the queued clicks and sends one payload per click while a
 * player exists and no screen is open.
 */
package com.melnevex.tech.implant.client;

import com.melnevex.tech.implant.NeuralLinkPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Client side of the trigger: the key press becomes a payload, and nothing else. */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class NeuralLinkClient {

    public static final KeyMapping KEY = new KeyMapping("key.melnevex_tech.neural_link", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J,
            KeyMapping.Category.MISC);

    public NeuralLinkClient(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(KEY));
        NeoForge.EVENT_BUS.addListener(NeuralLinkClient::tick);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The while loop empties the click queue every tick, so clicks made while there was no
        // player or a screen was open are dropped and never sent later.
        while (KEY.consumeClick()) {
            if (mc.player == null || mc.gui.screen() != null) {
                continue;
            }
            ClientPacketDistributor.sendToServer(NeuralLinkPayload.INSTANCE);
        }
    }
}
