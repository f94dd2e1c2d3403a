package com.melnevex.portals.mixin.stream;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to {@code ChunkMap.entityMap}: which entities the server currently tracks. A rehomed
 * field shows up at boot.
 */
@Mixin(ChunkMap.class)
public interface StreamChunkMapAccess {
    /**
     * The value type is wildcarded because the tracked entry class is not accessible here.
     */
    @Accessor("entityMap")
    Int2ObjectMap<?> melnevex$entityMap();
}
