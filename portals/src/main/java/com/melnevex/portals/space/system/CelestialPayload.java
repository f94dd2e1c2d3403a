/*
 * Carries one system's snapshot to clients, together with its catalogue index and a stalled flag,
 * as a custom packet identified by TYPE.
 */
package com.melnevex.portals.space.system;

import com.melnevex.core.space.celestial.CelestialCodecs;
import com.melnevex.core.space.celestial.SystemSnapshot;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One typed snapshot of a celestial system's state. */
public record CelestialPayload(
        int systemIndex, SystemSnapshot snapshot, boolean stalled) implements CustomPacketPayload {
    public static final Type<CelestialPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("melnevex_portals", "celestial_state"));
    /**
     * The fields are written and read in this order: the index as a varint, the snapshot through
     * the same codec used for saved data, then the flag.
     */
    public static final StreamCodec<ByteBuf, CelestialPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CelestialPayload::systemIndex,
            ByteBufCodecs.fromCodec(CelestialCodecs.SNAPSHOT), CelestialPayload::snapshot,
            ByteBufCodecs.BOOL, CelestialPayload::stalled,
            CelestialPayload::new);

    @Override
    public Type<CelestialPayload> type() {
        return TYPE;
    }
}
