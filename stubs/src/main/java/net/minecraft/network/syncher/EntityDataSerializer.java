// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer
package net.minecraft.network.syncher;

/** How one kind of synced entity value travels; the stand-in keeps values in place. */
public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
