/*
 * Parses a chain of glyphs once, in the constructor, into a form, a list of Steps, and the form's
 * reach and fee. Cost, validity and description questions are then answered from those derived
 * fields. Both codecs carry only the glyph ids and the trigger, so every decoded spell rebuilds
 * its steps through the same constructor. problem() decides whether a spell can be cast, and
 * amount() defers to any registered Combo so that a paired step reads through its lead.
 */
package com.melnevex.magic.spell;

import com.melnevex.magic.glyph.AugmentBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.School;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A written spell: a chain of glyphs — a form first, then effects, each with
 * the augments written after it — and the trigger that fires it.
 *
 * <p>Augments written straight after the form, or that augment the form, alter
 * the form; any other augment alters the effect before it.
 */
public final class Spell {

    /** The most glyphs one chain holds. */
    public static final int MAX_GLYPHS = 8;
    /** The most schools one spell may draw on, the common tongue aside. */
    public static final int MAX_SCHOOLS = 2;

    /** What fires a spell. */
    public enum Trigger {
        /** Cast from a wand or scroll. */
        CAST,
        /** Fired when the weapon carrying it strikes. */
        ON_HIT,
        /** Fired when the wearer is hurt. */
        ON_HURT,
        /** Fired by worn gear every so often. */
        PULSE;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Unknown or missing ids fall back to CAST, which the persistent codec relies on.
         */
        static Trigger byId(String id) {
            for (Trigger t : values()) if (t.id().equals(id)) return t;
            return CAST;
        }
    }

    /**
     * One effect of the spell with its augments folded in.
     *
     * @param effect   the effect glyph
     * @param power    its power, the augments' multipliers applied
     * @param duration its duration, the augments' multipliers applied
     * @param augments the augments that altered it, in order
     */
    public record Step(Glyph effect, double power, double duration, List<Glyph> augments) {
        /**
         * Copied into an immutable list, so a step never shares a mutable list with the code that
         * built it.
         */
        public Step {
            augments = List.copyOf(augments);
        }
    }

    /** Why a chain is not a castable spell. */
    public record Problem(String id, Component text) {
        static Problem of(String id, Object... args) {
            return new Problem(id, Component.translatable("spell.melnevex_magic.problem." + id, args));
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /**
     * Glyphs are saved as their registry id strings and looked up in Glyphs.REGISTRY on load.
     */
    private static final Codec<Glyph> GLYPH_CODEC = Codec.STRING.xmap(
            s -> Glyphs.REGISTRY.getValue(Identifier.parse(s)),
            g -> String.valueOf(g.id()));

    /**
     * Only the glyphs and the trigger are stored; a missing trigger field decodes as cast.
     */
    public static final Codec<Spell> CODEC = RecordCodecBuilder.create(i -> i.group(
            GLYPH_CODEC.listOf().fieldOf("glyphs").forGetter(Spell::glyphs),
            Codec.STRING.optionalFieldOf("trigger", "cast").forGetter(s -> s.trigger().id())
    ).apply(i, (glyphs, trigger) -> new Spell(glyphs, Trigger.byId(trigger))));

    public static final StreamCodec<ByteBuf, Spell> STREAM_CODEC = StreamCodec.of(
            (buf, spell) -> {
                // Wire layout: a trigger ordinal byte, a glyph count byte, then for each glyph a
                // short length followed by that many UTF-8 bytes of its id; the reader below
                // consumes them in the same order.
                buf.writeByte(spell.trigger.ordinal());
                buf.writeByte(spell.glyphs.size());
                for (Glyph g : spell.glyphs) {
                    byte[] id = String.valueOf(g.id()).getBytes(StandardCharsets.UTF_8);
                    buf.writeShort(id.length);
                    buf.writeBytes(id);
                }
            },
            buf -> {
                Trigger[] triggers = Trigger.values();
                // floorMod maps any byte, negative ones included, onto a real trigger: with four
                // triggers, a byte of -1 reads as PULSE.
                Trigger trigger = triggers[Math.floorMod(buf.readByte(), triggers.length)];
                // The count is capped at 32, four times MAX_GLYPHS, so an oversized chain still
                // decodes and problem() can report it as full.
                int n = Math.min(buf.readUnsignedByte(), MAX_GLYPHS * 4);
                List<Glyph> glyphs = new ArrayList<>();
                for (int k = 0; k < n; k++) {
                    byte[] id = new byte[buf.readUnsignedShort()];
                    buf.readBytes(id);
                    Identifier key = Identifier.tryParse(new String(id, StandardCharsets.UTF_8));
                    Glyph g = key == null ? null : Glyphs.REGISTRY.getValue(key);
                    // Ids that do not parse or are not registered are dropped, so the decoded
                    // spell can be shorter than the one that was written.
                    if (g != null) glyphs.add(g);
                }
                return new Spell(glyphs, trigger);
            });

    private final List<Glyph> glyphs;
    private final Trigger trigger;
    private final @Nullable Glyph form;
    private final List<Step> steps;
    private final int reach;
    private final double formCost;

    public Spell(List<Glyph> glyphs, Trigger trigger) {
        // Null glyphs are removed before anything else reads the list.
        this.glyphs = List.copyOf(glyphs.stream().filter(Objects::nonNull).toList());
        this.trigger = trigger;
        // Only a leading form counts; a form elsewhere in the chain is skipped by the loop below
        // and reported by problem() as two_forms.
        this.form = !this.glyphs.isEmpty() && this.glyphs.getFirst().isForm() ? this.glyphs.getFirst() : null;
        List<Step> steps = new ArrayList<>();
        int reach = 0;
        double formCost = form == null ? 0 : form.cost();
        Glyph effect = null;
        double power = 1, duration = 1;
        List<Glyph> augments = new ArrayList<>();
        for (Glyph g : this.glyphs) {
            // An effect closes the step in progress and starts a fresh one, with power and
            // duration back at 1 and an empty augment list.
            if (g.isEffect()) {
                if (effect != null) steps.add(new Step(effect, power, duration, augments));
                effect = g;
                power = 1;
                duration = 1;
                augments = new ArrayList<>();
            } else if (g.isAugment()) {
                AugmentBehaviour a = g.augment();
                if (a.onForm() || effect == null) {
                    // Form augments, and augments before the first effect, belong to the form.
                    reach += a.reach();
                    formCost += g.cost();
                } else {
                    // Augment multipliers compound: two augments with power 2 and 1.5 leave the
                    // step at power 3.
                    power *= a.power();
                    duration *= a.duration();
                    augments.add(g);
                }
            }
        }
        // The last effect has no later effect to close it, so it is flushed here.
        if (effect != null) steps.add(new Step(effect, power, duration, augments));
        this.steps = List.copyOf(steps);
        this.reach = reach;
        this.formCost = formCost;
    }

    /** A spell of these glyphs, in order. */
    public static Spell of(Trigger trigger, Glyph... glyphs) {
        return new Spell(List.of(glyphs), trigger);
    }

    public List<Glyph> glyphs() {
        return glyphs;
    }

    public Trigger trigger() {
        return trigger;
    }

    /** The form, or null when the chain does not open with one. */
    public @Nullable Glyph form() {
        return form;
    }

    /** The effects, each with its augments folded in. */
    public List<Step> steps() {
        return steps;
    }

    /** Reach the form's augments add. */
    public int reach() {
        return reach;
    }

    /** The form's fee: the form and its augments. */
    public double formCost() {
        return formCost;
    }

    /**
     * What a step costs: the effect's cost, times what the form asks to carry
     * it and each augment's multiplier, plus the augments' own costs.
     */
    public double stepCost(Step step) {
        // Worked example: effect cost 10, form factor 1.5, and one augment with multiplier 2 and
        // own cost 3 give 10 × 1.5 × 2 + 3 = 33.
        double cost = step.effect().cost() * (form == null ? 1.0 : form.form().costFactor(step.effect()));
        double flat = 0;
        for (Glyph a : step.augments()) {
            cost *= a.augment().cost();
            flat += a.cost();
        }
        return cost + flat;
    }

    /** The whole fee before any discount or place: the form's and every step's. */
    public double baseCost() {
        double sum = formCost;
        for (Step step : steps) sum += stepCost(step);
        return sum;
    }

    /** The schools the spell draws on, the common tongue left out, in chain order. */
    public Set<School> schools() {
        return schoolsOf(glyphs);
    }

    /** The schools these glyphs draw on, the common tongue left out, in order. */
    public static Set<School> schoolsOf(Collection<Glyph> glyphs) {
        Set<School> out = new LinkedHashSet<>();
        // A LinkedHashSet drops repeats and keeps the order in which schools first appear.
        for (Glyph g : glyphs) if (!g.school().common()) out.add(g.school());
        return out;
    }

    /** The arcana the spell asks for: its most demanding glyph's. */
    public int arcanaNeeded() {
        int most = 0;
        // An empty chain asks for 0.
        for (Glyph g : glyphs) most = Math.max(most, g.arcana());
        return most;
    }

    /** Whether {@code form} carries {@code effect}: the form takes it, and the effect travels on it. */
    public static boolean carries(Glyph form, Glyph effect) {
        return form.form().carries(effect) && effect.effect().travels(form);
    }

    /** The registered combo this spell makes, or null. */
    public @Nullable Combo combo() {
        return Combo.of(this);
    }

    /** Why this chain is not a castable spell, or null. */
    public @Nullable Problem problem() {
        // The checks run in a fixed order and the first failure is returned, so a nine-glyph chain
        // that opens with a form but has no effect reports no_effect rather than full.
        if (glyphs.isEmpty()) return Problem.of("empty");
        if (form == null) return Problem.of("no_form");
        if (steps.isEmpty()) return Problem.of("no_effect");
        if (glyphs.size() > MAX_GLYPHS) return Problem.of("full", MAX_GLYPHS);
        for (int k = 1; k < glyphs.size(); k++) {
            if (glyphs.get(k).isForm()) return Problem.of("two_forms");
        }
        for (Step step : steps) {
            if (!carries(form, step.effect())) return Problem.of("carries",
                    Component.translatable(form.langKey()), Component.translatable(step.effect().langKey()));
        }
        // Every ordered pair is tried, including a glyph against itself, so undoes needs to hold
        // in only one direction.
        for (Glyph a : glyphs) for (Glyph b : glyphs) {
            if (a.undoes(b)) return Problem.of("undoes",
                    Component.translatable(a.langKey()), Component.translatable(b.langKey()));
        }
        // Common-tongue glyphs never count toward the school limit, because schools() leaves them
        // out.
        if (schools().size() > MAX_SCHOOLS) return Problem.of("schools", MAX_SCHOOLS);
        return null;
    }

    /** Whether the spell can be cast as written. */
    public boolean valid() {
        return problem() == null;
    }

    /** A step's short words: its amount at {@code spellPower}. */
    public Component shortWords(Step step, double spellPower) {
        return Component.translatable(step.effect().langKey() + ".short", amount(step, spellPower));
    }

    /** The readout of one step's magnitude at {@code spellPower}. */
    private String amount(Step step, double spellPower) {
        // A combo half shows the pair's amount at its lead and nothing at the other half; the
        // combo is looked up again on every call.
        Combo combo = combo();
        if (combo != null && combo.consumes(step)) {
            return combo.leads(this, step) ? combo.behaviour().amount(this, step, step.power() * spellPower) : "";
        }
        // spellPower scales only the step's power; the duration passes through as written.
        return step.effect().effect().amount(step.power() * spellPower, step.duration());
    }

    /** The spell in sentences: the form's first (when there is one), then one per step. */
    public List<Component> describe(double spellPower) {
        List<Component> out = new ArrayList<>();
        if (form != null) out.add(Component.translatable(form.langKey() + ".does", form.form().words(this)));
        for (Step step : steps) {
            out.add(Component.translatable(step.effect().langKey() + ".does", amount(step, spellPower),
                    String.format(Locale.ROOT, "%.1f", step.duration())));
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the glyphs and the trigger, since every other field is
        // derived from them.
        return o instanceof Spell s && s.trigger == trigger && s.glyphs.equals(glyphs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(glyphs, trigger);
    }

    @Override
    public String toString() {
        return "Spell" + glyphs + "@" + trigger.id();
    }
}
