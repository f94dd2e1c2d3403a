/*
 * Sends surface profiles as var-int ordinals, and environment profiles as a one-byte tag plus an
 * optional payload. Decode reads the tag first: 0 gives the legacy Terran constant, 1 a vacuum
 * rebuilt from a following double temperature, and 2 the codec-backed custom form. Encode chooses
 * the same tags, so both sides must keep this numbering.
 */
package com.melnevex.core.environment;

import com.melnevex.core.space.celestial.CelestialCodecs;
import com.melnevex.core.space.celestial.SurfaceProfile;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Wire forms for {@link EnvironmentProfile}.
 *
 * <p>Plain Earth travels as a single byte and vacuum as a byte plus its
 * temperature; every other environment uses the self-describing custom form.
 */
public final class EnvironmentProfileWire {
    private EnvironmentProfileWire() {}

    /**
     * Ordinals follow the declaration order of SurfaceProfile, so reordering its constants changes
     * what every index means on the wire.
     */
    public static final StreamCodec<ByteBuf, SurfaceProfile> PROFILE =
            ByteBufCodecs.VAR_INT.map(index -> {
                SurfaceProfile[] values = SurfaceProfile.values();
                // An index outside the enum's range throws IllegalArgumentException instead of
                // indexing out of bounds.
                if (index < 0 || index >= values.length) {
                    throw new IllegalArgumentException("unknown surface profile");
                }
                return values[index];
            }, Enum::ordinal);

    private static final StreamCodec<ByteBuf, EnvironmentProfile> CUSTOM =
            ByteBufCodecs.fromCodec(CelestialCodecs.ENVIRONMENT);

    public static final StreamCodec<ByteBuf, EnvironmentProfile> ENVIRONMENT =
            new StreamCodec<>() {
                @Override
                public EnvironmentProfile decode(ByteBuf buffer) {
                    return switch (buffer.readUnsignedByte()) {
                        case 0 -> EnvironmentProfile.LEGACY_TERRAN;
                        case 1 -> EnvironmentProfile.vacuum(buffer.readDouble());
                        case 2 -> CUSTOM.decode(buffer);
                        default -> throw new IllegalArgumentException("unknown physical environment");
                    };
                }

                @Override
                public void encode(ByteBuf buffer, EnvironmentProfile value) {
                    if (value.equals(EnvironmentProfile.LEGACY_TERRAN)) {
                        buffer.writeByte(0);
                    } else if (value.equals(EnvironmentProfile.vacuum(value.temperatureK()))) {
                        buffer.writeByte(1);
                        buffer.writeDouble(value.temperatureK());
                    } else {
                        buffer.writeByte(2);
                        CUSTOM.encode(buffer, value);
                    }
                }
            };
}
