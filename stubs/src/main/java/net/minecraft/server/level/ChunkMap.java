// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap
package net.minecraft.server.level;

/** The server's chunk holders of one level. */
public class ChunkMap {
    protected final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The holder of a loaded chunk, or null when the chunk is not loaded. */
    public @org.jspecify.annotations.Nullable ChunkHolder getVisibleChunkIfPresent(long packed) {
        int x = net.minecraft.world.level.ChunkPos.getX(packed);
        int z = net.minecraft.world.level.ChunkPos.getZ(packed);
        net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunk(x, z, false);
        return chunk == null ? null : new ChunkHolder(chunk);
    }

    /** Whether chunk loading, saving or light work is still pending; the stand-in loads at once. */
    public boolean hasWork() {
        return false;
    }

    private @org.jspecify.annotations.Nullable DistanceManager distanceManager;

    /** How loaded each chunk of the level is. */
    public DistanceManager getDistanceManager() {
        if (distanceManager == null) distanceManager = new DistanceManager(level);
        return distanceManager;
    }

    /** The players, other than the entity itself, whose view reaches the entity's chunk. */
    public java.util.List<ServerPlayer> getPlayersWatching(net.minecraft.world.entity.Entity entity) {
        java.util.List<ServerPlayer> out = new java.util.ArrayList<>();
        net.minecraft.world.level.ChunkPos at = entity.chunkPosition();
        for (ServerPlayer player : level.players()) {
            if (player == entity) continue;
            if (player.getChunkTrackingView().contains(at.x(), at.z())) out.add(player);
        }
        return out;
    }

    /** Reads the chunk's saved data, if the level has any for it; the stand-in keeps no chunk files. */
    public java.util.concurrent.CompletableFuture<java.util.Optional<net.minecraft.nbt.CompoundTag>> read(
            net.minecraft.world.level.ChunkPos pos) {
        return java.util.concurrent.CompletableFuture.completedFuture(java.util.Optional.empty());
    }

    /** The chunk if it is ready to send to players, else null. */
    public net.minecraft.world.level.chunk.@org.jspecify.annotations.Nullable LevelChunk getChunkToSend(long packed) {
        return level.getChunkSource().getChunk(net.minecraft.world.level.ChunkPos.getX(packed),
                net.minecraft.world.level.ChunkPos.getZ(packed), false);
    }

    /** Whether the player's client is being sent the chunk. */
    public boolean isChunkTracked(ServerPlayer player, int chunkX, int chunkZ) {
        return player.getChunkTrackingView().contains(chunkX, chunkZ)
                && (player.connection == null || !player.connection.chunkSender.isPending(net.minecraft.world.level.ChunkPos.pack(chunkX, chunkZ)));
    }
}
