// Stand-in for NeoForge's net.neoforged.neoforge.event.level.SleepFinishedTimeEvent
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Everyone slept: the clock is about to jump to morning; cancelling keeps the time. */
public class SleepFinishedTimeEvent extends Event implements ICancellableEvent {
    private final ServerLevel level;
    private long newTime;

    public SleepFinishedTimeEvent(ServerLevel level, long newTime) {
        this.level = level;
        this.newTime = newTime;
    }

    public ServerLevel getLevel() { return level; }
    public long getNewTime() { return newTime; }
    public void setTimeAddition(long newTime) { this.newTime = newTime; }
}
