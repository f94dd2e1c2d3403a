// Stand-in for NeoForge's net.neoforged.neoforge.client.event.AddSectionGeometryEvent
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Fired when a section is about to be meshed: mods may add renderers that draw extra geometry into it. */
public class AddSectionGeometryEvent extends Event {
    /** Extra geometry drawn into one section's mesh; the stand-in draws nothing. */
    public interface AdditionalSectionRenderer {
    }
}
