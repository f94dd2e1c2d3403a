package com.melnevex.portals.space.free;

import com.melnevex.portals.space.PlanetFrame;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * The bodies that have a world to walk on, and the levels those worlds stand in. Until a provider is installed,
 * no body has one.
 */
public final class SpaceWorlds {

    /**
     * Maps between bodies and their surface levels, and gives each body's surface frame.
     */
    public interface Provider {

        /**
         * Null for a level that is no body's surface.
         */
        @Nullable String bodyOf(ServerLevel level);

        @Nullable ServerLevel levelFor(MinecraftServer server, String bodyId);

        @Nullable PlanetFrame frameOf(MinecraftServer server, String bodyId);

        /** The square's x that its world was laid out to. */
        int referenceX(MinecraftServer server, String bodyId);
    }

    private static final Provider NONE = new Provider() {

        @Override
        public @Nullable String bodyOf(final ServerLevel level) {
            return null;
        }

        @Override
        public @Nullable ServerLevel levelFor(final MinecraftServer server, final String bodyId) {
            return null;
        }

        @Override
        public @Nullable PlanetFrame frameOf(final MinecraftServer server, final String bodyId) {
            return null;
        }

        @Override
        public int referenceX(final MinecraftServer server, final String bodyId) {
            return 0;
        }
    };

    /**
     * Volatile, so an install on one thread is seen by readers on others.
     */
    private static volatile Provider provider = NONE;

    private SpaceWorlds() {
    }

    public static void install(final Provider p) {
        provider = p;
    }

    public static Provider get() {
        return provider;
    }
}
