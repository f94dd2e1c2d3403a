// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Client-only setup, after the common setup. */
public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /** Work handed here runs right away: the stand-in loader has a single thread. */
    public void enqueueWork(Runnable work) {
        // NeoForge instead queues the work for the main thread and returns a CompletableFuture.
        work.run();
    }
}
