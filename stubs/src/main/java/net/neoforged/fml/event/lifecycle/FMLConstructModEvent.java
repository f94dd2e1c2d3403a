// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLConstructModEvent
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on a mod's bus right after the mod is constructed. */
public class FMLConstructModEvent extends Event implements IModBusEvent {
    private final ModContainer container;

    public FMLConstructModEvent(ModContainer container) {
        this.container = container;
    }

    public ModContainer getContainer() {
        return container;
    }

    /** Work handed here runs right away: the stand-in loader has a single thread. */
    public void enqueueWork(Runnable work) {
        // NeoForge instead queues the work for the main thread and returns a CompletableFuture.
        work.run();
    }
}
