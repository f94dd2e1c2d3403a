// Stand-in for NeoForge's net.neoforged.neoforge.event.level.LevelEvent
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Fired as a level loads, saves and unloads. */
public abstract class LevelEvent extends Event {
    /**
     * The level is held as a Level here; NeoForge's getLevel() returns a LevelAccessor.
     */
    private final Level level;

    protected LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Load extends LevelEvent {
        public Load(Level level) {
            super(level);
        }
    }

    public static class Unload extends LevelEvent {
        public Unload(Level level) {
            super(level);
        }
    }

    public static class Save extends LevelEvent {
        public Save(Level level) {
            super(level);
        }
    }
}
