// Stand-in for NeoForge's net.neoforged.neoforge.client.event.AddClientReloadListenersEvent
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus to gather the client's resource reload listeners, by id. */
public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, ResourceManagerReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, ResourceManagerReloadListener listener) {
        listeners.put(id, listener);
    }

    private final Map<Identifier, java.util.List<Identifier>> dependencies = new LinkedHashMap<>();

    /** Runs {@code dependent} after {@code first} when resources reload. */
    public void addDependency(Identifier first, Identifier dependent) {
        // Only recorded here: listeners() still gives insertion order, while NeoForge sorts
        // listeners so each runs after its dependencies.
        dependencies.computeIfAbsent(dependent, d -> new java.util.ArrayList<>()).add(first);
    }

    /** The listeners gathered, in the order they were added. */
    public Map<Identifier, ResourceManagerReloadListener> listeners() {
        return listeners;
    }
}
