/*
 * Moves a vanilla clientbound game packet meant for a remote world to the client inside custom
 * payloads. The server encodes the packet with encodeVanilla and splits the bytes with fragment
 * into pieces of at most FRAGMENT_BYTES under one message id. The client joins the pieces with
 * RemotePacketAssembler and reads the packet back with decodeVanilla. Each fragment also carries
 * the revision. Both ends must bind the game protocol with matching registries and connection
 * type, or the bytes will not decode to the same packet.
 */
package com.melnevex.portals.net;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.connection.ConnectionType;

/**
 * Server → client: one fragment of a vanilla game packet meant for a remote world the client
 * holds. A packet is split into fragments sharing a message id; the client joins them again with a
 * {@link RemotePacketAssembler} and plays the packet into that world.
 */
public record RemoteWorldPacketPayload(ResourceKey<Level> dimension, int revision, long messageId, int index, int count,
	byte[] bytes) implements CustomPacketPayload {
	/** Bytes carried by one fragment. */
	public static final int FRAGMENT_BYTES = 512 * 1024;
	/** The most fragments one packet may take. */
	public static final int MAX_FRAGMENTS = 64;

	public static final Type<RemoteWorldPacketPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "remote_world_packet"));

	/**
	 * byteArray(FRAGMENT_BYTES) refuses a longer fragment while decoding. The compact constructor
	 * then checks index and count, so a malformed fragment fails during decoding and never reaches
	 * the assembler.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RemoteWorldPacketPayload> STREAM_CODEC = StreamCodec.composite(
		NetCodecs.DIMENSION, RemoteWorldPacketPayload::dimension,
		ByteBufCodecs.VAR_INT, RemoteWorldPacketPayload::revision,
		ByteBufCodecs.VAR_LONG, RemoteWorldPacketPayload::messageId,
		ByteBufCodecs.VAR_INT, RemoteWorldPacketPayload::index,
		ByteBufCodecs.VAR_INT, RemoteWorldPacketPayload::count,
		ByteBufCodecs.byteArray(FRAGMENT_BYTES), RemoteWorldPacketPayload::bytes,
		RemoteWorldPacketPayload::new);

	/**
	 * Every fragment keeps 1 <= count <= MAX_FRAGMENTS and 0 <= index < count. The assembler
	 * relies on this when it indexes its parts array with index.
	 */
	public RemoteWorldPacketPayload {
		if (count < 1 || count > MAX_FRAGMENTS || index < 0 || index >= count) {
			throw new IllegalArgumentException("fragment " + index + " of " + count);
		}
	}

	/** A vanilla clientbound game packet in the bytes the game protocol writes for it. */
	public static byte[] encodeVanilla(Packet<? super ClientGamePacketListener> packet, RegistryAccess registries,
		ConnectionType connectionType) {
		// An unpooled heap buffer, released in finally whether encoding succeeds or throws.
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries, connectionType);
		try {
			// Binds the vanilla clientbound game protocol to these registries, so the output is
			// the packet id followed by the packet body, as the game's connection codec writes
			// them.
			StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> codec = GameProtocols.CLIENTBOUND_TEMPLATE
				.bind(RegistryFriendlyByteBuf.decorator(registries, connectionType)).codec();
			codec.encode(buffer, packet);
			// Copies out only the readable bytes; the buffer's backing array may be larger.
			byte[] out = new byte[buffer.readableBytes()];
			buffer.readBytes(out);
			return out;
		} finally {
			buffer.release();
		}
	}

	/** The vanilla clientbound game packet {@link #encodeVanilla} wrote into {@code bytes}. */
	public static Packet<? super ClientGamePacketListener> decodeVanilla(byte[] bytes, RegistryAccess registries,
		ConnectionType connectionType) {
		// Wraps the caller's array without copying it; release in finally frees only the wrapper.
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registries, connectionType);
		try {
			StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> codec = GameProtocols.CLIENTBOUND_TEMPLATE
				.bind(RegistryFriendlyByteBuf.decorator(registries, connectionType)).codec();
			Packet<? super ClientGamePacketListener> packet = codec.decode(buffer);
			// Leftover bytes mean the encoding and decoding sides disagree, so the packet is
			// refused rather than returned partly read.
			if (buffer.readableBytes() > 0) {
				throw new IllegalArgumentException(buffer.readableBytes() + " bytes left after a remote packet");
			}
			return packet;
		} finally {
			buffer.release();
		}
	}

	/** The fragments carrying {@code bytes}, in order. */
	public static List<RemoteWorldPacketPayload> fragment(ResourceKey<Level> dimension, int revision, long messageId,
		byte[] bytes) {
		// Ceiling division, with at least one fragment even for empty input. Example: 1,200,000
		// bytes gives (1,200,000 + 524,287) / 524,288 = 3 fragments, and 0 bytes gives one empty
		// fragment.
		int count = Math.max(1, (bytes.length + FRAGMENT_BYTES - 1) / FRAGMENT_BYTES);
		// The largest packet that fits is MAX_FRAGMENTS × FRAGMENT_BYTES = 33,554,432 bytes;
		// anything bigger throws here instead of being sent.
		if (count > MAX_FRAGMENTS) {
			throw new IllegalArgumentException("a remote packet of " + bytes.length + " bytes is too large");
		}
		List<RemoteWorldPacketPayload> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Example for 1,200,000 bytes: fragment 0 covers 0 to 524,288, fragment 1 covers
			// 524,288 to 1,048,576, and fragment 2 takes the remaining 151,424 bytes.
			int from = i * FRAGMENT_BYTES;
			out.add(new RemoteWorldPacketPayload(dimension, revision, messageId, i, count,
				Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + FRAGMENT_BYTES))));
		}
		return out;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
