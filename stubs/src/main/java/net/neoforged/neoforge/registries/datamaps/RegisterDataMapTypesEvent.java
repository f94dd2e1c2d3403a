// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent
package net.neoforged.neoforge.registries.datamaps;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on each mod bus to collect the data map types to load. */
public class RegisterDataMapTypesEvent extends Event implements IModBusEvent {
    private final List<DataMapType<?, ?>> types = new ArrayList<>();

    public <R, T> void register(DataMapType<R, T> type) {
        types.add(type);
    }

    /** The types registered so far. */
    public List<DataMapType<?, ?>> types() {
        return List.copyOf(types);
    }
}
