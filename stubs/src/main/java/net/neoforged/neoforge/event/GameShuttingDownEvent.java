// Stand-in for NeoForge's net.neoforged.neoforge.event.GameShuttingDownEvent
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** The game is closing; on the game bus. */
public class GameShuttingDownEvent extends Event {
}
