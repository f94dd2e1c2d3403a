// Stand-in for NeoForge's net.neoforged.neoforge.event.level.SleepFinishedTimeEvent
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Everyone slept: the clock is about to jump to morning; cancelling keeps the time. */
public class SleepFinishedTimeEvent extends Event implements ICancellableEvent {
}
