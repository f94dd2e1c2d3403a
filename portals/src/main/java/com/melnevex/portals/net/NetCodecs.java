/*
 * Holds stream codecs that several payloads reuse, so a field type such as a dimension key has the
 * same wire form in every payload.
 */
package com.melnevex.portals.net;

import com.melnevex.portals.portal.Vec3d;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Wire codecs the portal payloads share. */
final class NetCodecs {
	/** Three raw doubles. */
	static final StreamCodec<ByteBuf, Vec3d> VEC3D =
		StreamCodec.composite(ByteBufCodecs.DOUBLE, Vec3d::x, ByteBufCodecs.DOUBLE, Vec3d::y, ByteBufCodecs.DOUBLE, Vec3d::z, Vec3d::new);

	/**
	 * Writes a dimension key as its identifier inside the dimension registry. The reader rebuilds
	 * a key in that same registry.
	 */
	static final StreamCodec<ByteBuf, ResourceKey<Level>> DIMENSION = ResourceKey.streamCodec(Registries.DIMENSION);

	static final StreamCodec<ByteBuf, long[]> LONGS = ByteBufCodecs.LONG_ARRAY;

	private NetCodecs() {
	}
}
