// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.LevelTickEvent
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Fired around each level's tick. */
public abstract class LevelTickEvent extends Event {
    /**
     * Unlike NeoForge's event, the stub does not carry whether the server has tick time left.
     */
    private final Level level;

    protected LevelTickEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Pre extends LevelTickEvent {
        public Pre(Level level) {
            super(level);
        }
    }

    public static class Post extends LevelTickEvent {
        public Post(Level level) {
            super(level);
        }
    }
}
