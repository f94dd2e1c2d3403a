/*
 * Wraps the player's VeinSettings as one custom payload, with a type id and a stream codec built
 * on VeinSettings' own.
 */
package com.melnevex.core.vein;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The vein miner's payloads: the player's settings, sent as one object.
 */
public final class VeinPayloads {

    private VeinPayloads() {
    }

    public record Settings(VeinSettings settings) implements CustomPacketPayload {

        public static final Type<Settings> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("melnevex_core", "vein_settings"));

        /**
         * Encoding unwraps the settings and writes them with VeinSettings.STREAM_CODEC; decoding
         * reads them back and wraps them in a new Settings.
         */
        public static final StreamCodec<ByteBuf, Settings> STREAM_CODEC =
                VeinSettings.STREAM_CODEC.map(Settings::new, Settings::settings);

        @Override
        public Type<Settings> type() {
            return TYPE;
        }
    }
}
