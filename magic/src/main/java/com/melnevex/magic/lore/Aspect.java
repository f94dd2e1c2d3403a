package com.melnevex.magic.lore;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The six aspects an effect glyph can lean on, each with a plus and a minus side.
 */
public enum Aspect {
    HEAT,
    MOTION,
    LIFE,
    TEMPO,
    FORM,
    SPIRIT;

    /**
     * Cached once, since values() returns a fresh array on every call.
     */
    public static final Aspect[] VALUES = values();
    public static final int COUNT = VALUES.length;

    /** A stable lowercase id. */
    public String id() {
        // Root locale keeps ids stable under any default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The translation key for one <em>side</em> of this aspect — {@code plus} for values of zero
     * or more, {@code minus} for less.
     */
    public String sideKey(double value) {
        // Zero counts as the plus side, so an aspect the spell doesn't touch still picks a key.
        return "aspect.melnevex_magic." + id() + (value >= 0 ? ".plus" : ".minus");
    }

    /**
     * The {@code .kick} twin of {@link #sideKey}, chosen by the sign of {@code value} the same way.
     */
    public String kickKey(double value) {
        return "aspect.melnevex_magic." + id() + (value >= 0 ? ".kick.plus" : ".kick.minus");
    }

    /** The aspect with the given id, or {@code null} when there is none. */
    public static @Nullable Aspect byId(String id) {
        // A linear scan over six values; an unknown id returns null, not an exception.
        for (Aspect a : VALUES) if (a.id().equals(id)) return a;
        return null;
    }
}
