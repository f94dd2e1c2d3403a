// Stand-in for Minecraft's net.minecraft.world.level.entity.PersistentEntitySectionManager
package net.minecraft.world.level.entity;

/** A server level's entities, kept by section and saved with their chunks. */
public class PersistentEntitySectionManager<T> {
}
