/*
 * Holds one player's vein settings and encodes them for the network in field order. The wire
 * values are not clamped; VeinRules.plan clamps reach and width against the shape when it uses
 * them.
 */
package com.melnevex.core.vein;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A player's vein miner settings: on or off, the shape with its reach and width, and whether sneaking
 * takes just the one block.
 */
public record VeinSettings(boolean enabled, VeinShape shape, int reach, int width, boolean sneakSingle) {
    /** The settings of a player the server never heard from: off. */
    public static final VeinSettings OFF =
            new VeinSettings(false, VeinShape.SHAPELESS, VeinShape.SHAPELESS.defaultReach, 1, true);

    private static final VeinShape[] SHAPES = VeinShape.values();

    /**
     * floorMod wraps any incoming index onto a real shape instead of throwing. With six shapes, 7
     * decodes as TUNNEL and -1 decodes as UP.
     */
    private static final StreamCodec<ByteBuf, VeinShape> SHAPE_CODEC = ByteBufCodecs.VAR_INT.map(
            i -> SHAPES[Math.floorMod(i, SHAPES.length)], VeinShape::ordinal);

    /**
     * The field order here is the wire order, so reordering breaks compatibility with the other
     * side.
     */
    public static final StreamCodec<ByteBuf, VeinSettings> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, VeinSettings::enabled,
            SHAPE_CODEC, VeinSettings::shape,
            ByteBufCodecs.VAR_INT, VeinSettings::reach,
            ByteBufCodecs.VAR_INT, VeinSettings::width,
            ByteBufCodecs.BOOL, VeinSettings::sneakSingle,
            VeinSettings::new);
}
