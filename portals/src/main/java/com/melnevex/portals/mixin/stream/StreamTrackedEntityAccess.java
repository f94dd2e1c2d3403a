package com.melnevex.portals.mixin.stream;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to {@code TrackedEntity.serverEntity} and {@code entity} of a tracking entry.
 * Rehomed fields show up at boot.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public interface StreamTrackedEntityAccess {
    /**
     * Both getters read the fields of the tracking entry; nothing is written through them.
     */
    @Accessor("serverEntity")
    ServerEntity melnevex$serverEntity();

    @Accessor("entity")
    Entity melnevex$entity();
}
