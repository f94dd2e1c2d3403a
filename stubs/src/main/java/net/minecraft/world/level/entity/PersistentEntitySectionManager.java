// Stand-in for Minecraft's net.minecraft.world.level.entity.PersistentEntitySectionManager
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;

/** A server level's entities, kept by section and saved with their chunks. */
public class PersistentEntitySectionManager<T> {
    private final List<T> entities = new ArrayList<>();

    /** Adds a new entity; false when it is there already. */
    public boolean addNewEntity(T entity) {
        if (entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    public int count() {
        return entities.size();
    }
}
