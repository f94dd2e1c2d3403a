/*
 * Records whether pipeline registration has happened; the flag is volatile so a render thread sees
 * it as soon as another thread sets it.
 */
package com.melnevex.portals.client;

import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * The render pipelines doorway views draw with. The views composite with the vanilla blit
 * pipeline, so registering only records that the renderer was set up.
 */
public final class PortalPipelines {
    private static volatile boolean registered;

    private PortalPipelines() {}

    /**
     * Sets the flag and nothing else, since the event is never read; calling it again changes
     * nothing.
     */
    public static void register(RegisterRenderPipelinesEvent event) {
        registered = true;
    }

    public static boolean isRegistered() {
        return registered;
    }
}
