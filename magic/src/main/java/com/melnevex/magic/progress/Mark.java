/*
 * Fixes three marks to the ranks they open, 1, 4 and 7, and derives each one's id and translation
 * key from its constant name.
 */
package com.melnevex.magic.progress;

import java.util.Locale;

/** The marks a school is earned by; each opens the rank it stands at. */
public enum Mark {
    MET(1),
    PRACTISED(4),
    ATTUNED(7);

    private final int rank;

    Mark(int rank) {
        this.rank = rank;
    }

    /** The rank this mark opens. */
    public int rank() {
        return rank;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "mark.melnevex_magic." + id();
    }
}
