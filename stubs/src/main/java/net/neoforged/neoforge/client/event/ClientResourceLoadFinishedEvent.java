// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Client resources finished (re)loading; on the game bus. */
public class ClientResourceLoadFinishedEvent extends Event {
}
