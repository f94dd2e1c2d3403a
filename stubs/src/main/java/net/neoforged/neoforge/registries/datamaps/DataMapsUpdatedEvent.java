// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.DataMapsUpdatedEvent
package net.neoforged.neoforge.registries.datamaps;

import net.neoforged.bus.api.Event;

/** Data maps were (re)loaded or synced; on the game bus. */
public class DataMapsUpdatedEvent extends Event {
}
