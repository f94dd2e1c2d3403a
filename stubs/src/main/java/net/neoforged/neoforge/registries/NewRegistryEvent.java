// Stand-in for NeoForge's net.neoforged.neoforge.registries.NewRegistryEvent
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on each mod bus before registration, for mods to add their own registries. */
public class NewRegistryEvent extends Event implements IModBusEvent {
    private final List<Registry<?>> registries = new ArrayList<>();

    public <T> void register(Registry<T> registry) {
        registries.add(registry);
    }

    /** The registries added. */
    public List<Registry<?>> registries() {
        return List.copyOf(registries);
    }
}
