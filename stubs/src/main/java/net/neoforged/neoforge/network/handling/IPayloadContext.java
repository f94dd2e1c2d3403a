// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

/** Where a received payload came from. */
public interface IPayloadContext {
    Player player();

    PacketFlow flow();

    /** Runs the work on the game thread; the stand-in handles payloads on it already. */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        // A throwing task throws right here, unlike NeoForge, where the returned future would
        // complete exceptionally.
        work.run();
        return CompletableFuture.completedFuture(null);
    }

    static IPayloadContext of(Player player, PacketFlow flow) {
        return new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public PacketFlow flow() { return flow; }
        };
    }
}
