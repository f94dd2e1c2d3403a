// Stand-in for NeoForge's net.neoforged.fml.event.IModBusEvent
package net.neoforged.fml.event;

/** Marks events that are fired on a mod's own bus rather than the game bus. */
public interface IModBusEvent {
}
