/*
 * Carries a reached bit mask and a list of notices from server to client, encoded as a var-int
 * followed by the notices through Notice.STREAM_CODEC.
 */
package com.melnevex.tech.tier;

import java.util.List;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client: the player's reached mask, and the firsts to toast now. */
public record TierFirstsPayload(int reached, List<FirstsLedger.Notice> notices) implements CustomPacketPayload {
    public static final Type<TierFirstsPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "tier_firsts"));

    /**
     * ByteBufCodecs.list(64) limits the notice list to 64 entries.
     */
    public static final StreamCodec<ByteBuf, TierFirstsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TierFirstsPayload::reached,
            FirstsLedger.Notice.STREAM_CODEC.apply(ByteBufCodecs.list(64)), TierFirstsPayload::notices,
            TierFirstsPayload::new);

    public TierFirstsPayload {
        // Copied to an unmodifiable list, so the payload cannot change after it is built.
        notices = List.copyOf(notices);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
