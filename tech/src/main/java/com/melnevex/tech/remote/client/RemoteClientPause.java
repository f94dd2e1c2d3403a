package com.melnevex.tech.remote.client;

import com.melnevex.tech.remote.RemotePort;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPauseChangeEvent;

/**
 * Keeps the game from pausing when the window loses focus while someone is remotely linked to
 * this server and keeping it awake.
 */
@EventBusSubscriber(modid = "melnevex_tech", value = Dist.CLIENT)
public final class RemoteClientPause {
    private RemoteClientPause() {}

    @SubscribeEvent
    static void pausing(ClientPauseChangeEvent.Pre event) {
        // Acts only on a pause that is about to happen while the window is unfocused; a pause the
        // player asked for with the window active is never cancelled.
        if (!event.isPaused() || Minecraft.getInstance().isWindowActive()) {
            return;
        }
        // Cancels the pause only while a remote link is keeping the server awake.
        if (RemotePort.keepsAwake()) {
            event.setCanceled(true);
        }
    }
}
