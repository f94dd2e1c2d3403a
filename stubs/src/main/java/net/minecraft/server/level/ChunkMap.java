// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap
package net.minecraft.server.level;

/** The server's chunk holders of one level. */
public class ChunkMap {
    protected final ServerLevel level;

    private final ThreadedLevelLightEngine lightEngine;

    /** The chunk map of a level, with its light engine over the chunks the getter gives; light work runs as it is scheduled. */
    public ChunkMap(ServerLevel level, net.minecraft.world.level.chunk.LightChunkGetter chunkGetter) {
        this.level = level;
        this.lightEngine = new ThreadedLevelLightEngine(chunkGetter, this, level.dimensionType().hasSkyLight(),
                new net.minecraft.util.thread.ConsecutiveExecutor(Runnable::run), new ChunkTaskDispatcher());
    }

    /** The level's light engine. */
    ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** The holder of a loaded chunk, or null when the chunk is not loaded. */
    public @org.jspecify.annotations.Nullable ChunkHolder getVisibleChunkIfPresent(long packed) {
        int x = net.minecraft.world.level.ChunkPos.getX(packed);
        int z = net.minecraft.world.level.ChunkPos.getZ(packed);
        net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunk(x, z, false);
        // A new holder is made on every call, unlike Minecraft, which returns the one holder it
        // keeps for the chunk; state held by a holder, such as pending block changes, does not
        // last from one call to the next.
        return chunk == null ? null : new ChunkHolder(chunk);
    }

    /** The queue level of a packed chunk position, read when the supplier is asked: the chunk's current level. */
    protected java.util.function.IntSupplier getChunkQueueLevel(long chunkPos) {
        return () -> getDistanceManager().getChunkLevel(chunkPos, false);
    }

    /** The entities of the level being tracked for players, by entity id. */
    private final it.unimi.dsi.fastutil.ints.Int2ObjectMap<TrackedEntity> entityMap =
            new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();

    /**
     * Tracks every entity of the level: new ones are taken up, removed ones dropped, and each tracked
     * entity's watchers brought up to date before its changes go out.
     */
    public void tick() {
        java.util.Set<Integer> present = new java.util.HashSet<>();
        for (net.minecraft.world.entity.Entity entity : level.entities()) {
            if (entity.isRemoved()) continue;
            present.add(entity.getId());
            // trackDelta is always true here; Minecraft takes it from the entity type.
            entityMap.computeIfAbsent(entity.getId(), id -> new TrackedEntity(entity,
                    entity.getType().clientTrackingRange() * 16, entity.getType().updateInterval(), true));
        }
        entityMap.values().removeIf(tracked -> {
            if (present.contains(tracked.entity.getId())) return false;
            tracked.sendToTrackingPlayers(new net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket(tracked.entity.getId()));
            return true;
        });
        updateChunkTracking();
        for (TrackedEntity tracked : entityMap.values()) {
            for (ServerPlayer player : level.players()) tracked.updatePlayer(player);
            tracked.serverEntity.sendChanges();
        }
    }

    /** The chunks each player in the level has been sent, by player. */
    private final java.util.Map<ServerPlayer, it.unimi.dsi.fastutil.longs.LongSet> sentChunks = new java.util.HashMap<>();

    /**
     * Follows each player's view: the loaded chunks that came into it are sent (with their light), those left
     * behind forgotten, each announced on the game bus; a player gone from the level drops all of its chunks.
     */
    private void updateChunkTracking() {
        java.util.List<ServerPlayer> players = level.players();
        for (var it = sentChunks.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (players.contains(entry.getKey())) continue;
            it.remove();
            for (long chunk : entry.getValue()) unwatch(entry.getKey(), chunk);
        }
        for (ServerPlayer player : players) {
            level.getChunkSource().move(player);
            ChunkTrackingView view = player.getChunkTrackingView();
            it.unimi.dsi.fastutil.longs.LongSet sent = sentChunks.computeIfAbsent(player, p -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet());
            for (long chunk : sent.toLongArray()) {
                if (view.contains(net.minecraft.world.level.ChunkPos.getX(chunk), net.minecraft.world.level.ChunkPos.getZ(chunk))) continue;
                sent.remove(chunk);
                if (player.connection != null) player.connection.send(new net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket(
                        net.minecraft.world.level.ChunkPos.unpack(chunk)));
                unwatch(player, chunk);
            }
            view.forEach(pos -> {
                net.minecraft.world.level.chunk.LevelChunk chunk = getChunkToSend(pos.pack());
                if (chunk != null && sent.add(pos.pack())) {
                    // Every chunk in view goes out at once, with no batching or rate limit, unlike
                    // Minecraft, which queues chunks through the player's chunk sender.
                    if (player.connection != null) player.connection.send(new net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket(
                            chunk, level.getLightEngine(), null, null));
                    net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkWatchEvent.Sent(player, pos, level));
                }
            });
        }
    }

    private void unwatch(ServerPlayer player, long chunk) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkWatchEvent.UnWatch(
                player, net.minecraft.world.level.ChunkPos.unpack(chunk), level));
    }

    /** One tracked entity and the players who see it. */
    class TrackedEntity implements ServerEntity.Synchronizer {
        final ServerEntity serverEntity;
        private final net.minecraft.world.entity.Entity entity;
        private final int range;
        final java.util.Set<ServerPlayer> seenBy = new java.util.HashSet<>();

        TrackedEntity(net.minecraft.world.entity.Entity entity, int range, int updateInterval, boolean trackDelta) {
            this.entity = entity;
            this.range = range;
            this.serverEntity = new ServerEntity(level, entity, updateInterval, trackDelta, this);
        }

        @Override
        public void sendToTrackingPlayers(net.minecraft.network.protocol.Packet<? super net.minecraft.network.protocol.game.ClientGamePacketListener> packet) {
            for (ServerPlayer player : seenBy) if (player.connection != null) player.connection.send(packet);
        }

        @Override
        public void sendToTrackingPlayersFiltered(net.minecraft.network.protocol.Packet<? super net.minecraft.network.protocol.game.ClientGamePacketListener> packet,
                java.util.function.Predicate<ServerPlayer> filter) {
            for (ServerPlayer player : seenBy) if (player.connection != null && filter.test(player)) player.connection.send(packet);
        }

        /** How far, in blocks, players see the entity. */
        private int getEffectiveRange() {
            // The range is fixed for each entity here; Minecraft also takes the largest range
            // among the entity's passengers.
            return range;
        }

        /** Starts or stops showing the entity to the player, by the player's distance and view. */
        void updatePlayer(ServerPlayer player) {
            if (player == entity) return;
            double dx = player.getX() - entity.getX();
            double dz = player.getZ() - entity.getZ();
            int r = getEffectiveRange();
            net.minecraft.world.level.ChunkPos at = entity.chunkPosition();
            // Only distance and the player's view decide here; Minecraft also asks whether the
            // entity shows itself to this player and whether the chunk has actually reached the
            // client.
            boolean seen = dx * dx + dz * dz <= (double) r * r && player.getChunkTrackingView().contains(at.x(), at.z());
            if (seen) {
                if (seenBy.add(player) && player.connection != null) serverEntity.sendPairingData(player, player.connection::send);
            } else if (seenBy.remove(player) && player.connection != null) {
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket(entity.getId()));
            }
        }
    }

    /** Whether the player is among the entity's watchers. */
    public boolean isTrackedBy(net.minecraft.world.entity.Entity entity, ServerPlayer player) {
        TrackedEntity tracked = entityMap.get(entity.getId());
        return tracked != null && tracked.seenBy.contains(player);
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
