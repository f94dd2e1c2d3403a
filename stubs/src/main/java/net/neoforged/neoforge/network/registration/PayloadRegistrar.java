// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers a mod's payload types with their codecs and server-side handlers. */
public class PayloadRegistrar {
    /** Every registered payload type, by id. */
    public static final Map<Identifier, Channel<?>> CHANNELS = new LinkedHashMap<>();

    /**
     * The version is ignored in this stub, unlike NeoForge, which compares it with the other
     * side's when a client connects.
     */
    public PayloadRegistrar(String version) {
    }

    /** Payloads registered from here on may be missing on the other side without refusing the connection. */
    public PayloadRegistrar optional() {
        // Returns this registrar unchanged, so nothing becomes optional in this stub, unlike
        // NeoForge, which returns a new registrar whose payloads are marked optional.
        return this;
    }

    /** One payload type: its codec, where it may travel, and the handler on each side. */
    public static final class Channel<T extends CustomPacketPayload> {
        private final StreamCodec<? super RegistryFriendlyByteBuf, T> codec;
        public final boolean toClient;
        public final boolean toServer;
        public IPayloadHandler<T> serverHandler;
        public IPayloadHandler<T> clientHandler;

        Channel(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, boolean toClient, boolean toServer) {
            this.codec = codec;
            this.toClient = toClient;
            this.toServer = toServer;
        }

        /** Writes the payload with its codec and reads it back, as sending it over a connection does. */
        @SuppressWarnings("unchecked")
        public T transmit(CustomPacketPayload payload) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            codec.encode(buf, (T) payload);
            return codec.decode(buf);
        }

        public void deliver(CustomPacketPayload payload, IPayloadHandler<T> handler, IPayloadContext context) {
            T received = transmit(payload);
            if (handler != null) handler.handle(received, context);
        }
    }

    private <T extends CustomPacketPayload> Channel<T> add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, boolean toClient, boolean toServer) {
        Channel<T> channel = new Channel<>(codec, toClient, toServer);
        if (CHANNELS.putIfAbsent(type.id(), channel) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        return channel;
    }

    /** A payload sent to clients while they connect, before play. */
    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(type, codec, true, false).clientHandler = handler;
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        add(type, codec, true, false);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(type, codec, true, false).clientHandler = handler;
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(type, codec, false, true).serverHandler = handler;
        return this;
    }

    /** A payload sent both ways, handled by {@code serverHandler} on the server and {@code clientHandler} on clients. */
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler) {
        Channel<T> channel = add(type, codec, true, true);
        channel.serverHandler = serverHandler;
        channel.clientHandler = clientHandler;
        return this;
    }
}
