/*
 * Pairs a doorway id with the pool its view targets come from. Closing it frees every target in
 * the pool.
 */
package com.melnevex.portals.client;

import net.minecraft.resources.Identifier;

/** What one doorway needs on the client to draw its view: a pool of render targets. */
public final class PortalWorldResources<T> implements AutoCloseable {
    private final Identifier portal;
    private final PortalRenderTargetPool<T> targets;

    public PortalWorldResources(Identifier portal, PortalRenderTargetPool<T> targets) {
        this.portal = portal;
        this.targets = targets;
    }

    public Identifier portal() {
        return portal;
    }

    public PortalRenderTargetPool<T> targets() {
        return targets;
    }

    @Override
    public void close() {
        // Frees targets that are still in use too, so no view may keep drawing into them after
        // this.
        targets.close();
    }
}
