// Stand-in for NeoForge's net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent
package net.neoforged.neoforge.client.network.event;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Fired on each mod bus on a client to attach client-side handlers to payload types. */
public class RegisterClientPayloadHandlersEvent extends Event implements IModBusEvent {
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        PayloadRegistrar.Channel<T> channel = (PayloadRegistrar.Channel<T>) PayloadRegistrar.CHANNELS.get(type.id());
        if (channel == null) throw new IllegalStateException("Payload " + type.id() + " is not registered");
        channel.clientHandler = handler;
    }
}
