/*
 * Defines the school's network payloads as records, each with a stream codec and a fixed type id,
 * and registers them when the mod bus fires the payload registration event. Three payloads go from
 * server to client: dream cues, the dream's end, and the list of reachable minds. Two go from
 * client to server: HoldThread and CloseMind, whose handlers pass the request to Threads. The send
 * helper delivers a payload only to players whose connection accepts its channel.
 */
package com.melnevex.magic.school.oneiromancy;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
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

/** Oneiromancy's network payloads. */
public final class OneiroNetwork {
    private OneiroNetwork() {
    }

    /**
     * Every payload type lives under the melnevex_magic namespace, so WhisperMinds is sent as
     * melnevex_magic:whisper_minds.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    /**
     * One entry of the mind list. The codec writes id, name, blocks and teammate in that order and
     * reads them back in the same order, so a new field must go into both the record and the
     * composite at matching positions.
     */
    public record Mind(UUID id, String name, int blocks, boolean teammate) {
        public static final StreamCodec<ByteBuf, Mind> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Mind::id,
                ByteBufCodecs.STRING_UTF8, Mind::name,
                ByteBufCodecs.VAR_INT, Mind::blocks,
                ByteBufCodecs.BOOL, Mind::teammate,
                Mind::new);
    }

    /** The list of reachable minds sent to the client, with the sending cost and the player's own state. */
    public record WhisperMinds(List<Mind> minds, float cost, boolean closed, Optional<UUID> held)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WhisperMinds> TYPE =
                new CustomPacketPayload.Type<>(id("whisper_minds"));
        /**
         * The list codec is capped at 64 entries, so a list longer than 64 minds fails to encode
         * or decode. The held value is written as a presence flag followed by the UUID when there
         * is one.
         */
        public static final StreamCodec<ByteBuf, WhisperMinds> STREAM_CODEC = StreamCodec.composite(
                Mind.STREAM_CODEC.apply(ByteBufCodecs.list(64)), WhisperMinds::minds,
                ByteBufCodecs.FLOAT, WhisperMinds::cost,
                ByteBufCodecs.BOOL, WhisperMinds::closed,
                ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), WhisperMinds::held,
                WhisperMinds::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client asks to hold a thread to the given mind. */
    public record HoldThread(UUID mind) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<HoldThread> TYPE =
                new CustomPacketPayload.Type<>(id("hold_thread"));
        public static final StreamCodec<ByteBuf, HoldThread> STREAM_CODEC =
                StreamCodec.composite(UUIDUtil.STREAM_CODEC, HoldThread::mind, HoldThread::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CloseMind(boolean closed) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CloseMind> TYPE =
                new CustomPacketPayload.Type<>(id("close_mind"));
        public static final StreamCodec<ByteBuf, CloseMind> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, CloseMind::closed, CloseMind::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A dream cue shown to a dreamer. */
    public record DreamCue(Component text, int kind, int state) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DreamCue> TYPE =
                new CustomPacketPayload.Type<>(id("dream_cue"));
        /**
         * Unlike the other payloads, the text Component needs registry access to serialise, so
         * this codec works on RegistryFriendlyByteBuf.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DreamCue> STREAM_CODEC = StreamCodec.composite(
                ComponentSerialization.TRUSTED_STREAM_CODEC, DreamCue::text,
                ByteBufCodecs.VAR_INT, DreamCue::kind,
                ByteBufCodecs.VAR_INT, DreamCue::state,
                DreamCue::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The dream is over, with the wake cause. */
    public record DreamEnd(int wake) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DreamEnd> TYPE =
                new CustomPacketPayload.Type<>(id("dream_end"));
        public static final StreamCodec<ByteBuf, DreamEnd> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, DreamEnd::wake, DreamEnd::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same version string, "1", for these payloads to
        // match. A change to any codec's layout leaves older peers unable to read them.
        PayloadRegistrar registrar = event.registrar("1");
        // The three client-bound payloads are registered here without a handler, so this
        // registration only lets this side encode them.
        registrar.playToClient(DreamCue.TYPE, DreamCue.STREAM_CODEC);
        registrar.playToClient(DreamEnd.TYPE, DreamEnd.STREAM_CODEC);
        registrar.playToClient(WhisperMinds.TYPE, WhisperMinds.STREAM_CODEC);
        registrar.playToServer(HoldThread.TYPE, HoldThread.STREAM_CODEC,
                (payload, context) -> {
                    // The handler runs on the network thread. It returns early when the sender is
                    // not a ServerPlayer, and enqueueWork runs the Threads call later on the
                    // server's main thread.
                    if (!(context.player() instanceof ServerPlayer player)) return;
                    context.enqueueWork(() -> Threads.hold(player, payload.mind()));
                });
        registrar.playToServer(CloseMind.TYPE, CloseMind.STREAM_CODEC,
                (payload, context) -> {
                    if (!(context.player() instanceof ServerPlayer player)) return;
                    context.enqueueWork(() -> Threads.closeMind(player, payload.closed()));
                });
    }

    /**
     * The payload is dropped without notice when the player has no connection yet or the client
     * did not announce this payload's channel. A client without the mod is therefore never sent a
     * packet it cannot read.
     */
    static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection != null && player.connection.hasChannel(payload))
            PacketDistributor.sendToPlayer(player, payload);
    }
}
