/*
 * Holds a caster's Pacts as mutable records, plus a breach counter and any reparation owed in one
 * seal's first-wage items, and saves and loads them with Mojang codecs. Pact fields are changed in
 * place by whatever keeps the book, so the book and its Pacts are shared mutable state, not
 * values. Optional fields take defaults on decode (grace -1, breaches 0, owed 0, owed_seal empty),
 * so sparse data still loads. owed() joins owed and owedSeal into a Wage only when both are set
 * and the seal still resolves.
 */
package com.melnevex.magic.school.xenomancy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;

import org.jspecify.annotations.Nullable;

/**
 * A caster's Pacts, kept on them: each Pact's being, term, wage and taboo
 * state; the breaches so far and the reparation still owed.
 */
public final class PactBook {

    /** One Pact. Mutable: the book's keeper ticks it down. */
    public static final class Pact {
        public final UUID id;
        /** The seal's id. */
        public final String seal;
        public final String name;
        /**
         * Null when the Pact is tied to no Circle; saved as an optional field.
         */
        public final @Nullable GlobalPos circle;
        /** Ticks of the term left. */
        public int termLeft;
        /** Ticks until the next wage. */
        public int wageIn;
        /** Ticks of grace left on a missed wage; below zero when none is owed. */
        public int grace;
        /** Ticks the being has been missing. */
        public int away;
        /** Ticks the taboo has been broken. */
        public int taboo;
        /** The being, while it is about. */
        public @Nullable UUID being;

        public Pact(UUID id, String seal, String name, @Nullable GlobalPos circle, int termLeft, int wageIn, int grace) {
            this.id = id;
            this.seal = seal;
            this.name = name;
            this.circle = circle;
            this.termLeft = termLeft;
            this.wageIn = wageIn;
            this.grace = grace;
        }

        /** The seal, or null if it is no longer known. */
        public @Nullable Seal seal() {
            // Looked up on each call from the stored id, so a seal that no longer exists yields
            // null here rather than failing at load.
            return Seals.byId(seal);
        }

        /** Whether a wage is owed and in grace. */
        public boolean due() {
            // -1, the decode default, means no wage is owed; 0 still counts as due.
            return grace >= 0;
        }

        static final Codec<Pact> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(p -> p.id),
                Codec.STRING.fieldOf("seal").forGetter(p -> p.seal),
                Codec.STRING.fieldOf("name").forGetter(p -> p.name),
                GlobalPos.CODEC.optionalFieldOf("circle").forGetter(p -> Optional.ofNullable(p.circle)),
                Codec.INT.fieldOf("term_left").forGetter(p -> p.termLeft),
                Codec.INT.fieldOf("wage_in").forGetter(p -> p.wageIn),
                Codec.INT.optionalFieldOf("grace", -1).forGetter(p -> p.grace),
                UUIDUtil.CODEC.optionalFieldOf("being").forGetter(p -> Optional.ofNullable(p.being))
        ).apply(i, (id, seal, name, circle, termLeft, wageIn, grace, being) -> {
            // being is not a constructor argument, so it is set after construction.
            Pact p = new Pact(id, seal, name, circle.orElse(null), termLeft, wageIn, grace);
            p.being = being.orElse(null);
            return p;
        }));
    }

    public final List<Pact> pacts;
    public int breaches;
    /** The count of the owed seal's first wage still owed in reparation; 0 when none. */
    public int owed;
    /** The seal whose wage the reparation is paid in; empty when none. */
    public String owedSeal;

    public PactBook() {
        this(List.of(), 0, 0, "");
    }

    private PactBook(List<Pact> pacts, int breaches, int owed, String owedSeal) {
        // Copied into an ArrayList because the no-argument constructor passes List.of(), which
        // cannot be changed, and pacts must be changeable in place.
        this.pacts = new ArrayList<>(pacts);
        this.breaches = breaches;
        this.owed = owed;
        this.owedSeal = owedSeal;
    }

    /**
     * The encoder reads a copy of the list rather than the live list.
     */
    public static final Codec<PactBook> CODEC = RecordCodecBuilder.create(i -> i.group(
            Pact.CODEC.listOf().optionalFieldOf("pacts", List.of()).forGetter(b -> List.copyOf(b.pacts)),
            Codec.INT.optionalFieldOf("breaches", 0).forGetter(b -> b.breaches),
            Codec.INT.optionalFieldOf("owed", 0).forGetter(b -> b.owed),
            Codec.STRING.optionalFieldOf("owed_seal", "").forGetter(b -> b.owedSeal)
    ).apply(i, PactBook::new));

    /** Whether there is nothing worth keeping. */
    public boolean empty() {
        // owedSeal alone does not count: a book with no pacts, no breaches and owed 0 is empty
        // even when owedSeal is set.
        return pacts.isEmpty() && breaches == 0 && owed == 0;
    }

    /** The Pact whose being this is, or null. */
    public @Nullable Pact byBeing(UUID being) {
        // The non-null argument goes first in equals, so Pacts with no being present are skipped.
        for (Pact p : pacts) if (being.equals(p.being)) return p;
        return null;
    }

    /** The reparation owed, as a wage: the owed seal's first wage, counted as owed. */
    public Optional<Seal.Wage> owed() {
        Seal seal = Seals.byId(owedSeal);
        if (seal == null || owed <= 0) return Optional.empty();
        Seal.Wage first = seal.first();
        // Keeps the first wage's item test and label but swaps its count for owed: a first wage of
        // 3 with owed 5 gives a wage of 5.
        return Optional.of(new Seal.Wage(first.accepts(), owed, first.what()));
    }
}
