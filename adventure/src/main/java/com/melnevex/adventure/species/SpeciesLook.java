package com.melnevex.adventure.species;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What the client needs to see & know about a player's species:
 * @param species the species's persisted ID
 * @param coat the coat index
 */
public record SpeciesLook(String species, int coat) {

    /**
     * No species.
     */
    public static final SpeciesLook NONE = new SpeciesLook("", 0);

    /**
     * Missing fields decode to the same values as NONE: an empty species and coat 0.
     */
    public static final MapCodec<SpeciesLook> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING
                    .optionalFieldOf("species", "")
                    .forGetter(SpeciesLook::species),
            Codec.INT
                    .optionalFieldOf("coat", 0)
                    .forGetter(SpeciesLook::coat))
            .apply(i, SpeciesLook::new));

    public static final StreamCodec<ByteBuf, SpeciesLook> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SpeciesLook::species, ByteBufCodecs.VAR_INT, SpeciesLook::coat,
            SpeciesLook::new);

    /**
     * Wraps the coat into the species' range; unknown species get coat 0.
     */
    public SpeciesLook {
        Species kind = Species.byId(species);
        // The coat is clamped when the record is built, so decoded data and network data always
        // carry an in-range coat. An unknown id keeps its string but gets coat 0.
        coat = kind == null ? 0 : kind.normalizeCoat(coat);
    }

    /**
     * The species, or null if the id is unknown.
     */
    public Species speciesOrNull() {
        return Species.byId(species);
    }
}
