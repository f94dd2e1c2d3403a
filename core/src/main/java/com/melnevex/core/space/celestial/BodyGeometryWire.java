package com.melnevex.core.space.celestial;

import io.netty.buffer.ByteBuf;

import org.jspecify.annotations.Nullable;

/**
 * Wire form for optional body geometry. When the radius equals the chart radius,
 * only the mass is written.
 */
public final class BodyGeometryWire {
	private BodyGeometryWire() {}

	public static void encode(ByteBuf buffer, @Nullable BodyGeometry geometry, double chartRadius) {
		if (geometry == null) {
			buffer.writeByte(0);
			return;
		}

		// Exact equality decides whether the radius is omitted.
		boolean representedByChart = geometry.radiusMetres() == chartRadius;
		buffer.writeByte(representedByChart ? 1 : 2);
		buffer.writeDouble(geometry.massKg());
		if (!representedByChart) buffer.writeDouble(geometry.radiusMetres());
	}

	public static @Nullable BodyGeometry decode(ByteBuf buffer, double chartRadius) {
		// Tag 1 takes the radius from the caller's chart radius, so encode and decode must use the
		// same value.
		return switch (buffer.readUnsignedByte()) {
			case 0 -> null;
			case 1 -> new BodyGeometry(buffer.readDouble(), chartRadius);
			case 2 -> new BodyGeometry(buffer.readDouble(), buffer.readDouble());
			default -> throw new IllegalArgumentException("unknown saved body geometry tag");
		};
	}
}
