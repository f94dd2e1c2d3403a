/*
 * Lists the resistance kinds. Each constant creates a DeferredHolder for the attribute id
 * melnevex_core:<lower-case name>_resistance, and CoreResist registers the attribute under that
 * holder's id. The codec reads and writes the lower-case name, so data files spell kinds as
 * thermal, hex and so on.
 */
package com.melnevex.core.resist;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The kinds of resistance. Each one is an attribute {@code melnevex_core:<id>_resistance} that
 * {@link CoreResist} registers and gives to every living entity.
 */
public enum ResistKind implements StringRepresentable {
    THERMAL,
    HEX,
    TOXIN,
    DISEASE,
    MIND,
    SHOCK,
    RADIATION;

    /**
     * fromEnum goes through getSerializedName, so the codec accepts the lower-case id rather than
     * the constant name.
     */
    public static final Codec<ResistKind> CODEC = StringRepresentable.fromEnum(ResistKind::values);

    private final DeferredHolder<Attribute, Attribute> attribute;

    /**
     * The holder is only an id reference until the attribute registry fires; asking it for its
     * value before then fails.
     */
    ResistKind() {
        this.attribute = DeferredHolder.create(Registries.ATTRIBUTE,
                Identifier.fromNamespaceAndPath("melnevex_core", name().toLowerCase(Locale.ROOT) + "_resistance"));
    }

    /** The lower-case name, as stored in data and used in translation keys. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The resistance attribute; its value is the holder's resistance points. */
    public Holder<Attribute> attribute() {
        return attribute;
    }

    /**
     * Package-private accessor with the concrete DeferredHolder type, which CoreResist needs for
     * getId().
     */
    DeferredHolder<Attribute, Attribute> holder() {
        return attribute;
    }

    @Override
    public String getSerializedName() {
        return id();
    }
}
