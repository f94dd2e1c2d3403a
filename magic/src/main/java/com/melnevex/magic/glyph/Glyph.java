/*
 * Ties one behaviour to the fixed numbers a glyph is built with, such as school, tier, cost,
 * arcana, colour and the ids it cancels. The only way to get one is through the Builder, which one
 * of the three typed factories opens. Kind is never stored; it always comes from the behaviour,
 * and the typed accessors throw on a mismatch. The glyph does not hold its own id: id, langKey,
 * undoes and toString all ask Glyphs.REGISTRY each time, so they give fallbacks until the glyph is
 * registered.
 */
package com.melnevex.magic.glyph;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * One rune of the spell language, as registered in {@link Glyphs#REGISTRY}: a
 * form, an effect or an augment, with its school, tier, cost, the arcana it
 * asks for and its colour.
 */
public final class Glyph {

    /** The three kinds of glyph. */
    public enum Kind {
        FORM, EFFECT, AUGMENT
    }

    private final GlyphBehaviour behaviour;
    private final School school;
    private final Tier tier;
    private final double cost;
    private final int arcana;
    private final int color;
    /**
     * Holds registry ids, not Glyph references, so a glyph can name one that is registered later.
     */
    private final List<Identifier> cancels;

    private Glyph(Builder b) {
        this.behaviour = b.behaviour;
        this.school = b.school;
        this.tier = b.tier;
        this.cost = b.cost;
        this.arcana = b.arcana;
        this.color = b.color;
        // The copy is unmodifiable, so cancels added to the Builder after build do not reach this
        // glyph.
        this.cancels = List.copyOf(b.cancels);
    }

    public static Builder effect(EffectBehaviour behaviour) {
        return new Builder(behaviour);
    }

    public static Builder form(FormBehaviour behaviour) {
        return new Builder(behaviour);
    }

    public static Builder augment(AugmentBehaviour behaviour) {
        return new Builder(behaviour);
    }

    public Kind kind() {
        // Each behaviour type fixes its own kind, so a glyph's kind cannot change after it is
        // built.
        return behaviour.kind();
    }

    public boolean isForm() {
        return kind() == Kind.FORM;
    }

    public boolean isEffect() {
        return kind() == Kind.EFFECT;
    }

    public boolean isAugment() {
        return kind() == Kind.AUGMENT;
    }

    /** Whether this is an augment of the form rather than of an effect. */
    public boolean augmentsForm() {
        // Gives false for forms and effects as well as for augments of an effect.
        return behaviour instanceof AugmentBehaviour a && a.onForm();
    }

    /** The effect behaviour; only for effect glyphs. */
    public EffectBehaviour effect() {
        // Callers should check isEffect first; a wrong kind throws rather than returning null.
        if (behaviour instanceof EffectBehaviour e) return e;
        throw new IllegalStateException("Not an effect glyph: " + id());
    }

    /** The form behaviour; only for form glyphs. */
    public FormBehaviour form() {
        if (behaviour instanceof FormBehaviour f) return f;
        throw new IllegalStateException("Not a form glyph: " + id());
    }

    /** The augment behaviour; only for augment glyphs. */
    public AugmentBehaviour augment() {
        if (behaviour instanceof AugmentBehaviour a) return a;
        throw new IllegalStateException("Not an augment glyph: " + id());
    }

    public School school() {
        return school;
    }

    public Tier tier() {
        return tier;
    }

    /** The tuft this glyph costs in a spell. */
    public double cost() {
        return cost;
    }

    /** The arcana a caster needs to use it. */
    public int arcana() {
        return arcana;
    }

    /** Its colour, ARGB. */
    public int color() {
        return color;
    }

    /** The glyph's registry id; null before it is registered. */
    public @Nullable Identifier id() {
        // The registry is looked up on every call, so before registration this gives null and
        // later gives the id.
        return Glyphs.REGISTRY.getKey(this);
    }

    public String langKey() {
        Identifier id = id();
        // A glyph at melnevex_magic:spark gives "glyph.melnevex_magic.spark", and one not yet
        // registered shares the unknown key.
        return id == null ? "glyph.melnevex_magic.unknown" : "glyph." + id.getNamespace() + "." + id.getPath();
    }

    /** Whether this glyph and {@code other} undo each other, so one spell cannot hold both. */
    public boolean undoes(Glyph other) {
        // A glyph never undoes itself, even if it lists its own id.
        if (other == this) return false;
        Identifier mine = id(), theirs = other.id();
        // Both directions are checked, so a cancel listed on either glyph is enough. If A lists
        // B's id and B lists nothing, A.undoes(B) and B.undoes(A) are both true. A side whose id
        // is still null is skipped.
        return theirs != null && cancels.contains(theirs) || mine != null && other.cancels.contains(mine);
    }

    @Override
    public String toString() {
        // Prints "glyph" until the glyph is registered.
        return Objects.toString(id(), "glyph");
    }

    /** Builds a glyph; school and tier default to the common tongue's first tier. */
    public static final class Builder {
        private final GlyphBehaviour behaviour;
        private School school = School.COMMON;
        private Tier tier = Tier.I;
        /**
         * Cost and arcana stay 0 unless they are set.
         */
        private double cost;
        private int arcana;
        /**
         * Opaque white unless color is called.
         */
        private int color = 0xFFFFFFFF;
        private final java.util.ArrayList<Identifier> cancels = new java.util.ArrayList<>();

        private Builder(GlyphBehaviour behaviour) {
            this.behaviour = behaviour;
        }

        public Builder school(School school) {
            this.school = school;
            return this;
        }

        public Builder tier(Tier tier) {
            this.tier = tier;
            return this;
        }

        public Builder cost(double cost) {
            this.cost = cost;
            return this;
        }

        public Builder arcana(int arcana) {
            this.arcana = arcana;
            return this;
        }

        public Builder color(int argb) {
            this.color = argb;
            return this;
        }

        /** Glyphs this one undoes: a spell may not carry both. */
        public Builder cancels(Identifier... ids) {
            // Repeated calls add to the list rather than replacing it, and a null id throws.
            this.cancels.addAll(List.of(ids));
            return this;
        }

        public Glyph build() {
            // The same Builder can build again, and each glyph takes its own copy of the cancels.
            return new Glyph(this);
        }
    }
}
