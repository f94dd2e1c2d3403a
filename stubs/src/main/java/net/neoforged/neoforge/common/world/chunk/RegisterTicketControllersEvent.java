// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus: mods register the ticket controllers they force chunks with. */
public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final List<TicketController> controllers = new ArrayList<>();

    public void register(TicketController controller) {
        if (controllers.stream().anyMatch(c -> c.id().equals(controller.id())))
            throw new IllegalArgumentException("Duplicate ticket controller " + controller.id());
        controllers.add(controller);
    }

    public List<TicketController> controllers() {
        return controllers;
    }
}
