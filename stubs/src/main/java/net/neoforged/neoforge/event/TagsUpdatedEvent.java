// Stand-in for NeoForge's net.neoforged.neoforge.event.TagsUpdatedEvent
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Fired on the game bus when tags were (re)loaded, on the server or a client. */
public class TagsUpdatedEvent extends Event {
}
