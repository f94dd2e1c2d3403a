// Stand-in for Minecraft's net.minecraft.world.level.entity.PersistentEntitySectionManager
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;

/** A server level's entities, kept by section and saved with their chunks. */
public class PersistentEntitySectionManager<T> {
    private final List<T> entities = new ArrayList<>();


}
