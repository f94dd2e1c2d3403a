// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ExplosionEvent
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Fired before an explosion goes off (cancellable) and once it has. */
public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    public static class Start extends ExplosionEvent implements ICancellableEvent {
        public Start(Level level, Explosion explosion) {
            super(level, explosion);
        }
    }

    public static class Detonate extends ExplosionEvent {
        /**
         * This stub carries no affected blocks or entities, which NeoForge's Detonate exposes for
         * listeners to change.
         */
        public Detonate(Level level, Explosion explosion) {
            super(level, explosion);
        }
    }
}
