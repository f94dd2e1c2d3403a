package com.melnevex.tech.nuclear;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

/**
 * Nuclear fallout is about to contaminate a chunk. Cancel the event to prevent it.
 */
public final class FalloutEvent extends Event implements ICancellableEvent {
    /**
     * All fields are fixed at construction; listeners can only cancel the event.
     */
    private final ServerLevel level;
    private final ChunkPos chunk;
    private final BlockPos reactor;
    private final @Nullable UUID owner;

    public FalloutEvent(
            ServerLevel level, ChunkPos chunk, BlockPos reactor, @Nullable UUID owner) {
        this.level = level;
        this.chunk = chunk;
        this.reactor = reactor;
        // A null owner is stored as given.
        this.owner = owner;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The chunk about to be contaminated. */
    public ChunkPos getChunk() {
        return chunk;
    }

    /** The position given for the reactor the fallout came from. */
    public BlockPos getReactor() {
        return reactor;
    }

    /** The owner, or {@code null} when none is known. */
    public @Nullable UUID getOwner() {
        return owner;
    }
}
