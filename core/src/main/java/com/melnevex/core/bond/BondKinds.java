/*
 * Keeps a process-wide map from kind id to BondKind, seeded with the three core kinds when the
 * class loads; register and get are its only access.
 */
package com.melnevex.core.bond;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** The registered bond kinds; other mods add their own with {@link #register}. */
public final class BondKinds {

    /**
     * A concurrent map lets kinds be registered and looked up from different threads without extra
     * locking.
     */
    private static final Map<Identifier, BondKind> KINDS = new ConcurrentHashMap<>();

    /** A pet and its owner (vanilla taming). */
    public static final BondKind OWNER = register(new BondKind(id("owner"), Standing.ALLIED, false));
    /** A creature called into being by its master. */
    public static final BondKind SUMMON = register(new BondKind(id("summon"), Standing.ALLIED, true));
    /** A creature that serves a master it was not called by. */
    public static final BondKind SUBORDINATE = register(new BondKind(id("subordinate"), Standing.ALLIED, false));

    /** Registers a kind and hands it back; one with the same id replaces the earlier one. */
    public static BondKind register(BondKind kind) {
        // put overwrites without warning, so re-registering an id changes how every saved bond of
        // that kind is read, for instance by Bonds.isSummon.
        KINDS.put(kind.id(), kind);
        return kind;
    }

    public static Optional<BondKind> get(Identifier id) {
        // Empty for an id that was never registered; Bonds.isSummon then treats such a bond as not
        // a summon.
        return Optional.ofNullable(KINDS.get(id));
    }

    /** An id in the core namespace. */
    public static Identifier id(String path) {
        // Every core kind and the bond attachment id live in the melnevex_core namespace.
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    private BondKinds() {}
}
