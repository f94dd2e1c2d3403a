/*
 * Holds one bond between a creature and its master, with the codec that saves it as the creature's
 * attachment.
 */
package com.melnevex.core.bond;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/**
 * A creature's bond to its master, saved with the creature.
 *
 * @param master     the master's UUID
 * @param masterName the master's name when bound, for when the master is not around
 * @param kind       the {@link BondKind} id
 */
public record Bond(UUID master, String masterName, Identifier kind) {

    /**
     * master and kind are required; a saved bond without master_name reads back with an empty name
     * instead of failing.
     */
    public static final Codec<Bond> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("master").forGetter(Bond::master),
            Codec.STRING.optionalFieldOf("master_name", "").forGetter(Bond::masterName),
            Identifier.CODEC.fieldOf("kind").forGetter(Bond::kind)
    ).apply(i, Bond::new));
}
