package com.melnevex.portals.client.space.view;

import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.view.SpaceViewPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 Client end of the space view switch: decides whether chunk sections are drawn, from free
 spaces and from the server's {@link SpaceViewPayload}.
 */
public final class SpaceViewClient {
    /** Client switch, turned off with the system property {@code melnevex.spaceview.client=false}. */
    public static final boolean ENABLED = !"false".equals(System.getProperty("melnevex.spaceview.client"));

    /** The server's off announcement, bound to the level that was current when it arrived. */
    private static boolean off;

    /**
     * Identity of the level that was current when off arrived; off only counts while mc.level is
     * this same object.
     */
    private static @Nullable ClientLevel offLevel;

    private SpaceViewClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterClientPayloadHandlersEvent event) ->
                event.register(SpaceViewPayload.TYPE, (SpaceViewPayload payload, IPayloadContext context) ->
                        context.enqueueWork(() -> receive(payload.off()))));

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        // Logging out forgets the server's announcement so it does not carry over to the next
        // connection.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            off = false;
            offLevel = null;
        });
    }

    /**
     Chunks are off for the current level when it is a free space, or when the server
     announced off while this level was current.
     */
    public static boolean chunksOff() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && (FreeSpace.is(mc.level) || off && mc.level == offLevel);
    }

    /**
     Whether sections should be skipped: the switch is on and chunks are off.
     */
    public static boolean skipSections() {
        return ENABLED && chunksOff();
    }

    private static void receive(boolean nowOff) {
        Minecraft mc = Minecraft.getInstance();
        // Sampled before the fields change so changed() can react only to a real transition.
        boolean was = skipSections();
        off = nowOff;
        // Binding to the current level means a later level switch ends the off state, both in
        // chunksOff and in tick.
        offLevel = nowOff ? mc.level : null;
        changed(mc, was);
    }

    private static void tick() {
        // Clears a stale announcement once the client has moved to another level, so it cannot
        // reapply if that level object ever returns.
        if (off && Minecraft.getInstance().level != offLevel) {
            off = false;
            offLevel = null;
        }
    }

    private static void changed(Minecraft mc, boolean was) {
        boolean now = skipSections();
        if (now == was) {
            return;
        }
        if (now) {
            // Turning skipping on drops the sections already listed as visible; turning it off
            // invalidates the occlusion graph so they are found again.
            mc.levelRenderer.clearVisibleSections();
        } else {
            mc.levelRenderer.sectionOcclusionGraph().invalidate();
        }
    }
}
