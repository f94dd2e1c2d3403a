// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor
package net.minecraft.network.syncher;

/** The key of one synced value of an entity class. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
