// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * This stub extends Event directly, so it has no enqueueWork; NeoForge's event inherits
 * enqueueWork from ParallelDispatchEvent to run work on the main thread.
 */
public class FMLCommonSetupEvent extends Event implements IModBusEvent {
}
