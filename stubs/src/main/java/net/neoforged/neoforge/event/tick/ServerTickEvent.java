// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.ServerTickEvent
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Fired before (Pre) and after (Post) each server tick. */
public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }


    public static class Pre extends ServerTickEvent {
        public Pre(MinecraftServer server) {
            super(server);
        }

    }

    public static class Post extends ServerTickEvent {
        public Post(MinecraftServer server) {
            super(server);
        }

        /**
         * The haveTime supplier is ignored in this stub; NeoForge's event keeps it for hasTime.
         */
        public Post(java.util.function.BooleanSupplier haveTime, MinecraftServer server) {
            super(server);
        }
    }
}
