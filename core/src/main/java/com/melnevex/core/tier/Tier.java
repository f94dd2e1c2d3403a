package com.melnevex.core.tier;

import java.util.Optional;

/**
 * The MelneVex progression tiers, each tied to a translatable age word.
 */
public enum Tier {

    /**
     * Declaration order is the progression order; number(), isAbove() and the TierStyle table all
     * index by ordinal, so reordering constants changes every one of them.
     */
    T1("hearth"),
    T2("steam"),
    T3("valve"),
    T4("steel"),
    T5("atomic"),
    T6("alloy"),
    T7("pressure"),
    T8("superconduct"),
    T9("field"),
    T10("world");

    /** Total number of tiers (10). */
    public static final int COUNT = 10;

    /** Locale key segment for this tier's age word, e.g. {@code steam}. */
    private final String age;

    Tier(String age) {
        this.age = age;
    }

    /** 1-based tier number, 1..10. */
    public int number() {
        return ordinal() + 1;
    }

    /** Identifier-safe lowercase age id, e.g. {@code steam}. */
    public String ageId() {
        return age;
    }

    /** This tier's colour style. */
    public TierStyle style() {
        return TierStyle.of(this);
    }

    /** The tier for a 1-based number, or empty if out of 1..10. */
    public static Optional<Tier> of(int number) {
        // Rejects 0, negatives and 11 and up, so next() on T10 and previous() on T1 return empty
        // rather than throwing.
        return number < 1 || number > COUNT ? Optional.empty() : Optional.of(values()[number - 1]);
    }

    /** The tier for a 1-based number clamped into 1..10 (saturates at ends). */
    public static Tier clamp(int number) {
        // Saturates instead of failing: 0 or -3 give T1, 42 gives T10. Math.clamp needs Java 21.
        return values()[Math.clamp(number, 1, COUNT) - 1];
    }

    /** The next tier up, if any. */
    public Optional<Tier> next() {
        return of(number() + 1);
    }

    /** The previous tier down, if any. */
    public Optional<Tier> previous() {
        return of(number() - 1);
    }

    /** Whether this tier sits strictly above {@code other} in the progression. */
    public boolean isAbove(Tier other) {
        // Strict comparison, so a tier is never above itself.
        return this.ordinal() > other.ordinal();
    }

    /** Translation key for the age word — {@code tier.melnevex_core.age.steam}. */
    public String ageKey() {
        // The age word becomes the key suffix, so renaming one breaks existing locale entries.
        return "tier.melnevex_core.age." + age;
    }

    /** The translatable age word. */
    public net.minecraft.network.chat.MutableComponent age() {
        return net.minecraft.network.chat.Component.translatable(ageKey());
    }

    /** Full label (number and age word) in the tier's light trim colour. */
    public net.minecraft.network.chat.MutableComponent label() {
        return net.minecraft.network.chat.Component
                .translatable("tier.melnevex_core.label", number(), age())
                .withColor(style().trimLight());
    }

    /** Short form carrying only the tier number. */
    public net.minecraft.network.chat.MutableComponent shortLabel() {
        return net.minecraft.network.chat.Component.translatable("tier.melnevex_core.short", number());
    }

    /** A stable lowercase id, e.g. {@code t4}. */
    public String id() {
        // Derived from the constant name, so renaming a constant changes this id.
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
