// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity
package net.minecraft.world.entity;

import org.jspecify.annotations.Nullable;

/** An entity that may belong to another: a tamed pet. */
public interface OwnableEntity {
    @Nullable LivingEntity getOwner();

    /** Who owns it, by reference, or null when nobody does. */
    @Nullable EntityReference<LivingEntity> getOwnerReference();
}
