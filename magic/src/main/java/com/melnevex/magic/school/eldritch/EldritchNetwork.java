/*
 * Defines the one server-to-client payload the Eldritch school sends: a Glimpse readout made of
 * text lines and a tick count for holding them. The record's compact constructor cuts the lines to
 * 16, which matches the list limit in its stream codec. register declares the payload as
 * play-to-client under protocol version "1". send delivers a payload only to a player whose
 * connection has that channel.
 */
package com.melnevex.magic.school.eldritch;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The Eldritch school's payload: a Glimpse's readout, held on the client for a while. */
public final class EldritchNetwork {

    /** The lines of a readout, and the ticks to hold them. At most 16 lines go over the wire. */
    public record Readout(List<Component> lines, int ticks) implements CustomPacketPayload {
        /**
         * The payload's id; the client and the server must both register under this same id for
         * the codec to be found.
         */
        public static final CustomPacketPayload.Type<Readout> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melnevex_magic", "glimpse_readout"));
        /**
         * Decoding rejects lists longer than 16, so a sender must never go past that; the
         * constructor below enforces this.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Readout> STREAM_CODEC = StreamCodec.composite(
                ComponentSerialization.TRUSTED_STREAM_CODEC.apply(ByteBufCodecs.list(16)), Readout::lines,
                ByteBufCodecs.VAR_INT, Readout::ticks,
                Readout::new);

        /**
         * The lines are cut to the first 16 and copied into an immutable list, so an encoded
         * Readout always fits the codec's cap. List.copyOf throws on null elements, and a null
         * list throws as well.
         */
        public Readout {
            lines = List.copyOf(lines.subList(0, Math.min(16, lines.size())));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // Version "1": raise it whenever the readout's layout changes.
        PayloadRegistrar registrar = event.registrar("1");
        // Registered play-to-client only, so the server never expects this payload from a client.
        registrar.playToClient(Readout.TYPE, Readout.STREAM_CODEC);
    }

    /** Send a payload where the client can hear it. */
    static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Sends nothing when the player has no connection or their client has not declared this
        // payload's channel, so clients without this mod are left alone.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private EldritchNetwork() {
    }
}
