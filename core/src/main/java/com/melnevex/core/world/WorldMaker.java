/*
 * Defines a service for making worlds and the doorways into them. One implementation installs
 * itself through install, and callers look it up with get, which returns empty until something is
 * installed. Each operation reports its outcome as a Result: a value or a problem text.
 */
package com.melnevex.core.world;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Makes new worlds and doorways into them. A mod that can build worlds installs itself once; other mods
 * (machines, commands) reach it through {@link #get()} without depending on that mod.
 */
public interface WorldMaker {

    /** What to build: a name, the size in chunks across, terrain and climate ids, sea share in percent, seed. */
    record Request(String name, int size, String terrain, String climate, int ocean, long seed) {
    }

    /** A made world as listed: its id, size in chunks, terrain, climate, sea share and arrival point. */
    record World(Identifier id, int size, String terrain, String climate, int ocean, BlockPos arrival) {
    }

    /** The two ends of an opened doorway and the world it leads to. */
    record Doorway(Identifier here, Identifier there, Identifier world) {
    }

    /** A value, or the problem that kept it from being made. */
    record Result<T>(Optional<T> value, String problem) {
        public static <T> Result<T> ok(T value) {
            // A success carries an empty problem text.
            return new Result<>(Optional.of(value), "");
        }

        public static <T> Result<T> fail(String problem) {
            return new Result<>(Optional.empty(), problem);
        }

        public boolean ok() {
            // Success is judged only by whether a value is present, not by the problem text.
            return value.isPresent();
        }
    }

    /**
     * Takes the server explicitly, so the maker needs no stored reference to it.
     */
    Result<World> create(MinecraftServer server, Request request);

    /** A map of the world the request would make, {@code pixels} across, as packed RGB colours. */
    Result<int[]> preview(MinecraftServer server, Request request, int pixels);

    Optional<World> describe(MinecraftServer server, Identifier id);

    List<World> worlds(MinecraftServer server);

    List<String> terrains();

    List<String> climates();

    /**
     * farFrame may be null. Success yields both doorway ends and the world, and the here id is
     * what closeDoorway later takes.
     */
    Result<Doorway> openDoorway(ServerLevel level, BlockPos bottomCenter, Direction facing, int width, int height,
                                Identifier worldId, @Nullable BlockState farFrame);

    void closeDoorway(MinecraftServer server, Identifier here);

    /** The installed maker, when a mod that builds worlds is present. */
    static Optional<WorldMaker> get() {
        // Empty means no maker has installed itself yet, so callers must handle the absence.
        return Optional.ofNullable(Holder.INSTALLED.get());
    }

    static void install(WorldMaker maker) {
        // A later install replaces an earlier one; nothing stops a second call.
        Holder.INSTALLED.set(maker);
    }

    final class Holder {
        /**
         * An atomic reference makes a maker installed on one thread visible to a get on another.
         */
        private static final AtomicReference<@Nullable WorldMaker> INSTALLED = new AtomicReference<>();

        private Holder() {
        }
    }
}
