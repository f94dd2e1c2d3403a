// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** An entity is about to join a level; cancelling keeps it out. */
public class EntityJoinLevelEvent extends Event implements ICancellableEvent {
    /**
     * Held here because this stub extends Event, not EntityEvent as NeoForge's does, so
     * EntityEvent listeners never see it.
     */
    private final Entity entity;
    private final Level level;

    private final boolean loadedFromDisk;

    public EntityJoinLevelEvent(Entity entity, Level level) {
        this(entity, level, false);
    }

    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
        this.entity = entity;
        this.level = level;
        this.loadedFromDisk = loadedFromDisk;
    }

    /** Whether the entity comes back from a saved chunk rather than being new. */
    public boolean loadedFromDisk() {
        return loadedFromDisk;
    }

    public Entity getEntity() {
        return entity;
    }

    public Level getLevel() {
        return level;
    }
}
