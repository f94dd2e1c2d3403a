package com.melnevex.core.flight;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class FlightPayloads {
	private FlightPayloads() {}

	/**
	 * Every payload id shares the melnevex_core namespace, so each path must stay distinct across
	 * the three payloads.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_core", path);
	}

    // The selected flight speed multiplier.

	public record Choose(int multiplier) implements CustomPacketPayload {
		public static final Type<Choose> TYPE = new Type<>(id("flight_choose"));
		/**
		 * A VAR_INT uses fewer bytes for small values; the multiplier is sent as picked, and any
		 * snapping to a step happens in FlightSpeed, not here.
		 */
		public static final StreamCodec<ByteBuf, Choose> STREAM_CODEC =
			StreamCodec.composite(ByteBufCodecs.VAR_INT, Choose::multiplier, Choose::new);
		@Override
		public Type<Choose> type() {
			return TYPE;
		}
	}

    // The flight speed limit in blocks per tick; a non-positive value means no modified flight.

	public record Limit(float blocksPerTick) implements CustomPacketPayload {
		public static final Type<Limit> TYPE = new Type<>(id("flight_limit"));
		/**
		 * The float is sent unchecked, so the receiver must treat NaN, infinite or non-positive
		 * values as no modified flight.
		 */
		public static final StreamCodec<ByteBuf, Limit> STREAM_CODEC =
			StreamCodec.composite(ByteBufCodecs.FLOAT, Limit::blocksPerTick, Limit::new);
		@Override
		public Type<Limit> type() {
			return TYPE;
		}
	}

    // The multiplier cap together with a landing percentage.

	public record Cap(float multiplier, byte landingPercent) implements CustomPacketPayload {
		public static final Type<Cap> TYPE = new Type<>(id("flight_cap"));
		/**
		 * Field order in the composite is the wire order: the float first, then one signed byte.
		 * Swapping them breaks older peers.
		 */
		public static final StreamCodec<ByteBuf, Cap> STREAM_CODEC =
			StreamCodec.composite(
				ByteBufCodecs.FLOAT, Cap::multiplier,
				ByteBufCodecs.BYTE, Cap::landingPercent,
				Cap::new);
		@Override
		public Type<Cap> type() {
			return TYPE;
		}
	}
}
