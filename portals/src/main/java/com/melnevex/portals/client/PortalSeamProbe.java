/*
 * Registers a named chat capture that shows the seamless-crossing tally, the renderer counters and
 * the remote-world state, so a screenshot carries that text beside the image.
 */
package com.melnevex.portals.client;

import com.melnevex.core.client.dev.ScreenCapture;

import net.minecraft.network.chat.Component;

import java.util.List;
import java.util.function.Supplier;

/**
 * A capture probe for doorway seams: with screen capture on, a chat shot lists what the client
 * holds for each doorway, so a seam in the picture can be matched to its cause.
 */
public final class PortalSeamProbe {
    private PortalSeamProbe() {}

    static void register() {
        // With screen capture off, nothing is registered.
        if (!ScreenCapture.ENABLED) return;
        // Each line is built by a supplier, so it reads the state at the moment the capture asks
        // for it, not at registration. trim drops the trailing newline that describe adds.
        List<Supplier<Component>> lines = List.of(
                () -> Component.literal(PortalSeamless.describe().trim()),
                () -> Component.literal(PortalRenderDiagnostics.summary()),
                () -> Component.literal(PortalClient.get() == null ? "no portal client"
                        : PortalClient.runtime().describeState()));
        ScreenCapture.registerChat("portal_seams", lines);
    }
}
