package com.melnevex.magic.lore;

import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.MagicRules;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.eldritch.EldritchConditions;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Turns each cast into knowledge.
 * <p>
 * When a spell is cast each glyph spills its leans, damped by how well the caster already
 * grasps it. The resonances the sum fires spend the aspects they use, and whatever is left
 * beyond a magnitude of 1 kicks back at the caster as backlash. A lean the caster feels
 * kick back in its own direction is learned, and resonances fired for the first time are
 * found. New sentences and findings practise the spell's schools.
 *
 * <h2>Glyph knowledge follows use</h2>
 * Every cast exercises the glyphs in its sentence, so the caster's grasp of them grows —
 * faster for a sentence never cast before, after a backlash, or when a resonance is found.
 * Enough grasp reveals all of a glyph's leans.
 */
public final class Discovery {

    public static final double GRACE = 1.0;

    /** How much of a glyph's spill full grasp holds back: the spill is scaled by 1 − HELD·grasp. */
    public static final double HELD = 0.7;
    /** Fraction of the spill left when the cast is triggered quietly. */
    public static final double TRIGGERED = 0.5;

    /** Base grasp earned per cast, scaled by what is still ungrasped. */
    public static final float GAIN = 0.045F;
    /** Extra grasp when the caster felt backlash from the cast. */
    public static final float FELT = 0.02F;
    /** Extra grasp when the cast discovers a resonance. */
    public static final float FOUND = 0.1F;
    /** Multiplier on the base gain for a sentence not cast before. */
    public static final float NEW_SENTENCE = 3.0F;

    /** Grasp at which all of a glyph's leans become known. */
    public static final float KNOW_AT = 0.5F;

    /** Grasp every glyph of a sentence needs before a reading can hear a resonance. */
    public static final float HUM_AT = 0.3F;

    // Practice for each school of the spell: on a sentence's first cast, and on a discovery.
    public static final double NEW_SENTENCE_PRACTICE = 10.0;
    public static final double FINDING_PRACTICE = 25.0;

    /** Source id for nerve drained by backlash. */
    private static final Identifier BACKLASH = Identifier.fromNamespaceAndPath("melnevex_magic", "backlash");

    /**
     * The signed force each aspect spills from a cast: every glyph's leans, damped by the
     * caster's grasp of that glyph, and reduced further for a triggered cast.
     */
    public static double[] spill(LoreState lore, List<Aspects.Lean> leans, boolean triggered) {
        double[] out = new double[Aspect.COUNT];
        for (Aspects.Lean l : leans) {
            // Grasp 0 keeps the full lean, grasp 1 keeps 0.3 of it; a quiet cast halves that
            // again, so a lean of 2 at grasp 0.5 quietly spills 2 × 0.65 × 0.5 = 0.65.
            double held = 1 - HELD * lore.grasp(l.glyph()); // understanding decelerates words
            for (int i = 0; i < out.length; i++) {
                out[i] += l.values()[i] * held * (triggered ? TRIGGERED : 1);
            }
        }
        return out;
    }

    /** The part of each aspect's spill beyond a magnitude of 1, keeping its sign: what kicks back. */
    public static double[] kick(double[] spill) {
        double[] out = new double[spill.length];
        for (int i = 0; i < spill.length; i++) {
            // Magnitudes up to 1 fall within the grace and give 0. Example: −1.4 becomes −0.4, and
            // 0.8 becomes 0.
            out[i] = Math.signum(spill[i]) * Math.max(0, Math.abs(spill[i]) - 1);
        }
        return out;
    }

    /** The spill with every aspect used by a fired resonance drawn down to nothing. */
    public static double[] spent(double[] spill, List<Resonance> fired) {
        // Cloned so the caller's spill array is left unchanged.
        double[] out = spill.clone();
        for (Resonance r : fired) {
            for (Aspect a : Aspect.VALUES) {
                if (r.uses(a)) {
                    out[a.ordinal()] = 0;
                }
            }
        }
        return out;
    }

    /** The identity of a caster {@code sentence}: a hash of its glyph ids in order. */
    public static int sentence(Spell spell) {
        // Order matters: the same glyphs in another order hash differently. Distinct sentences can
        // share a hash and then count as already cast.
        return spell.glyphs().stream().map(g -> g.id().toString()).toList().hashCode();
    }

    /** Server-side aftermath of a cast: backlash, learning, resonance effects and practice. */
    public static void afterCast(ServerPlayer caster, Spell spell, Targets targets, boolean quiet, double spellPower) {
        // Returns before reading or writing lore, so creative and spectator casts leave no trace
        // and give no practice.
        if (caster.isCreative() || caster.isSpectator()) {
            return; // no lessons outside the rules
        }

        LoreState lore = Lore.of(caster);
        List<Aspects.Lean> leans = Aspects.leans(spell);
        double[] sum = Aspects.sum(spell);
        List<Resonance> fired = Resonances.matching(sum, leans);

        // Fired resonances zero their aspects before the kick is taken, so only leftover force
        // past magnitude 1 recoils. Example: spill HEAT 1.6 with no resonance on HEAT gives kick
        // 0.6; a resonance using HEAT gives 0.
        double[] kick = kick(spent(spill(lore, leans, quiet), fired));
        boolean felt = false;
        if (MagicRules.backlash(caster)) {
            for (Aspect a : Aspect.VALUES) {
                double k = kick[a.ordinal()];
                if (k != 0) {
                    felt = true;
                    Backlash.kick(caster, a, k);
                }
            }
        }
        boolean touched = EldritchConditions.has(caster, EldritchConditions.STAR_TOUCHED);

        // ── the dossier ────────────────────────────────────────────────────────
        Set<String> learnedNow = new LinkedHashSet<>();
        LoreState next = lore;
        for (Aspects.Lean l : leans) {
            for (Aspect a : Aspect.VALUES) {
                if (l.on(a) == 0) continue;
                // A lean is learned only when the leftover kick on that aspect points the same way
                // as that glyph's lean; a glyph leaning against the recoil learns nothing from it.
                // Star-touched casters learn every lean they use.
                boolean feltHere = felt && kick[a.ordinal()] != 0 && Math.signum(kick[a.ordinal()]) == Math.signum(l.on(a));
                // Checked against next, not lore, so a glyph appearing twice in the sentence is
                // recorded once.
                if ((feltHere || touched) && !next.knows(l.glyph(), a)) {
                    next = next.withLearned(l.glyph(), a);
                    learnedNow.add(LoreState.key(l.glyph(), a));
                }
            }
        }

        // ── the ley ────────────────────────────────────────────────────────────
        List<Resonance> found = new ArrayList<>();
        for (Resonance r : fired) {
            if (!next.found(r.id())) {
                next = next.withFinding(r.id());
                found.add(r);
            }
        }

        // ── the glyphs: each is exercised by this sentence ─────────────────────
        int hash = sentence(spell);
        // Freshness is read before the sentence is recorded; swapping these two lines would make
        // every cast look repeated.
        boolean fresh = !next.cast(hash);
        next = next.withSentence(hash);
        Set<Glyph> effects = new LinkedHashSet<>();
        for (Aspects.Lean l : leans) effects.add(l.glyph());
        for (Glyph g : effects) {
            float have = next.grasp(g);
            // The base gain shrinks as grasp nears 1, while the backlash and finding bonuses are
            // flat. Example: grasp 0.2 on a fresh sentence gives 0.045 × 3 × 0.8 = 0.108, plus 0.1
            // if a resonance was found, reaching 0.408.
            float gain = GAIN * (fresh ? NEW_SENTENCE : 1) * (1 - have)
                    + (felt ? FELT : 0) + (found.isEmpty() ? 0 : FOUND);
            // Capped at 1 here, and withGrasp clamps as well.
            float now = Math.min(1, have + gain);
            next = next.withGrasp(g, now);
            if (now >= KNOW_AT) { // enough grasp reveals all of the glyph's leans
                int[] base = Aspects.of(g);
                for (Aspect a : Aspect.VALUES) {
                    if (base[a.ordinal()] != 0 && !next.knows(g, a)) {
                        next = next.withLearned(g, a);
                        learnedNow.add(LoreState.key(g, a));
                    }
                }
            }
        }
        // Lore is stored before resonance effects run, so learning is kept even if an effect
        // throws.
        Lore.set(caster, next);

        // ── the power ──────────────────────────────────────────────────────────
        if (!fired.isEmpty()) {
            // Effects center on the first target entity when there is one, otherwise on the target
            // point.
            Vec3 at = targets.entities().isEmpty() ? targets.point()
                    : targets.entities().getFirst().position();
            Resonances.Hit hit = new Resonances.Hit(caster, caster.level(), List.copyOf(targets.entities()), at, spellPower);
            for (Resonance r : fired) {
                r.effect().go(hit);
            }
        }

        // ── the trade ──────────────────────────────────────────────────────────
        // Practice for the first cast of this sentence, none for repeating it; and practice
        // for every cast that finds a resonance.
        if (fresh) {
            for (School s : spell.schools()) {
                Progression.practise(caster, s, NEW_SENTENCE_PRACTICE);
            }
        }
        if (!found.isEmpty()) {
            for (School s : spell.schools()) Progression.practise(caster, s, FINDING_PRACTICE);
        }

        // Gets the post-spend kick, so the message names only recoil that was actually applied.
        tell(caster, spell, kick, felt, learnedNow, found, quiet);
    }

    private static void tell(ServerPlayer caster, Spell spell, double[] kick, boolean felt,
                             Set<String> learnedNow, List<Resonance> found, boolean quiet) {
        // A quiet cast still takes backlash but shows no overlay. worst is non-null here because
        // felt is set only after a non-zero kick.
        if (felt && !quiet) {
            // name the strongest kick
            Aspect worst = null;
            for (Aspect a : Aspect.VALUES) {
                if (kick[a.ordinal()] != 0 && (worst == null || Math.abs(kick[a.ordinal()]) > Math.abs(kick[worst.ordinal()]))) {
                    worst = a;
                }
            }
            caster.sendOverlayMessage(Component.translatable("message.melnevex_magic.backlash",
                            list(kick), Component.translatable(worst.kickKey(kick[worst.ordinal()]))).withStyle(ChatFormatting.GOLD));
        }

        if (!learnedNow.isEmpty()) {
            List<Component> parts = new ArrayList<>();
            Map<Glyph, List<Aspect>> byGlyph = new LinkedHashMap<>();
            // Walks the spell's leans again so learned glyphs are listed in sentence order, and
            // each aspect once per glyph.
            for (Aspects.Lean l : Aspects.leans(spell)) {
                for (Aspect a : Aspect.VALUES) {
                    if (learnedNow.contains(LoreState.key(l.glyph(), a))) {
                        List<Aspect> list = byGlyph.computeIfAbsent(l.glyph(), g -> new ArrayList<>());
                        if (!list.contains(a)) list.add(a);
                    }
                }
            }
            byGlyph.forEach((g, aspects) -> {
                int[] base = Aspects.of(g);
                MutableComponent leansLine = Component.empty();
                for (int i = 0; i < aspects.size(); i++) {
                    if (i > 0) leansLine.append(", ");
                    leansLine.append(lean(aspects.get(i), base[aspects.get(i).ordinal()]));
                }
                parts.add(Component.translatable("message.melnevex_magic.lean", Component.translatable(g.langKey()), leansLine));
            });
            MutableComponent line = Component.translatable("message.melnevex_magic.learned");
            for (int i = 0; i < parts.size(); i++) {
                line.append(i == 0 ? " " : "; ").append(parts.get(i));
            }
            caster.sendSystemMessage(line.withStyle(ChatFormatting.AQUA));
        }

        for (Resonance r : found) {
            caster.sendSystemMessage(Component.translatable("message.melnevex_magic.finding",
                            Component.translatable(r.langKey()), Component.translatable(r.langKey() + ".does"), pattern(r))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            caster.level().playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 1, 1.2F);
            caster.level().playSound(null, caster.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.6F, 1.6F);
        }
    }

    /** Backlash on the caster, chosen by the aspect and the sign of its kick. */
    static final class Backlash {
        private Backlash() {}

        static void kick(ServerPlayer p, Aspect aspect, double k) {
            double size = Math.abs(k);
            // Shared duration at 40 ticks per unit of kick; some cases use their own scale.
            // Example: kick 0.5 gives 20 ticks.
            int ticks = (int) Math.round(size * 40);
            switch (aspect) {
                case HEAT -> {
                    if (k > 0) p.setRemainingFireTicks(Math.max(p.getRemainingFireTicks(), (int) Math.round(size * 30)));
                    else { // the cold bites through: freeze further toward the freezing point, then slow
                        // Frozen ticks never rise past 60 above the freeze threshold, however
                        // large the kick.
                        p.setTicksFrozen(Math.min(p.getTicksRequiredToFreeze() + 60,
                                                  p.getTicksFrozen() + (int) Math.round(size * 60)));
                        self(p, new MobEffectInstance(MobEffects.SLOWNESS, ticks, 0));
                    }
                }
                case MOTION -> {
                    Vec3 look = p.getLookAngle(); // pushed along the look direction, backwards for a positive kick
                    double s = 0.5 * size * (k > 0 ? -1 : 1);
                    p.push(look.x * s, 0.1, look.z * s);
                    // Sent by hand so the player's client sees the push right away.
                    if (p.connection != null) p.connection.send(new ClientboundSetEntityMotionPacket(p));
                }
                case LIFE -> {
                    if (k > 0) p.causeFoodExhaustion((float) (size * 6));   // the body burned its fat for the spark
                    else {
                        // Damage stops at 2 health. At 2 health or less dmg is zero or negative
                        // and no hurt is applied.
                        float dmg = (float) Math.min(size * 1.5, p.getHealth() - 2); // never to death
                        if (dmg > 0) p.hurtServer(p.level(), p.damageSources().magic(), dmg);
                    }
                }
                case TEMPO -> self(p, new MobEffectInstance(k > 0 ? MobEffects.NAUSEA : MobEffects.SLOWNESS,
                        (int) Math.round(size * 60), k > 0 ? 0 : 1));        // time lurches, or it goes slow
                case FORM -> self(p, new MobEffectInstance(k > 0 ? MobEffects.MINING_FATIGUE : MobEffects.WEAKNESS,
                        (int) Math.round(size * 60), 0));                    // fray, or stiffen and weaken
                case SPIRIT -> {
                    if (k > 0) self(p, new MobEffectInstance(MobEffects.DARKNESS, ticks, 0));        // the veil pressing in
                    else Nerve.drain(p, (float) (size * 6), BACKLASH,
                            Component.translatable("message.melnevex_magic.backlash.nerve"),
                            Origin.ability(BACKLASH, Component.translatable("message.melnevex_magic.backlash.nerve"), p));
                }
            }
        }

        /** Applied with the caster as its own source. */
        private static void self(ServerPlayer p, MobEffectInstance effect) {
            p.addEffect(effect, p);
        }
    }

    public static MutableComponent lean(Aspect a, double value) {
        return Component.translatable(a.sideKey(value)).append(" " + number(Math.abs(value)));
    }

    public static MutableComponent list(double[] values) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (Aspect a : Aspect.VALUES) {
            double v = values[a.ordinal()];
            // Values under 0.05 in magnitude are left out, since they would print as 0.
            if (Math.abs(v) < 0.05) {
                continue;
            }
            if (!first) out.append(", ");
            out.append(lean(a, v));
            first = false;
        }
        return out;
    }

    public static MutableComponent pattern(Resonance r) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (Aspect a : Aspect.VALUES) {
            int need = r.pattern()[a.ordinal()];
            if (need == 0) continue;
            if (!first) out.append(", ");
            out.append(Component.translatable("resonance.melnevex_magic.at_least", lean(a, need)));
            first = false;
        }
        return out;
    }

    static String number(double v) {
        // Near-whole values print without a decimal, others with one, in ROOT locale for a steady
        // separator. Example: 1.97 prints "2" and 1.4 prints "1.4".
        return Math.abs(v - Math.rint(v)) < 0.05 ? Long.toString(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
    }

    // ── reading a sentence without casting it ────────────────────────────────

    /**
     * What a caster can tell of a spell without casting it: the kick of the leans they know,
     * whether any lean is still unknown, the found resonances it fires, whether an unfound
     * one hums, and whether one is faintly near.
     */
    public record Reading(double[] kick, boolean unknown, List<Resonance> named, boolean hums, boolean faint) {}

    public static Reading read(LoreState lore, Spell spell) {
        List<Aspects.Lean> leans = Aspects.leans(spell);
        double[] sum = Aspects.sum(spell);
        List<Resonance> fired = Resonances.matching(sum, leans);

        boolean unknown = false;
        // A resonance can be heard only when there are leans and every glyph's grasp reaches
        // HUM_AT.
        boolean hear = !leans.isEmpty();
        List<Aspects.Lean> known = new ArrayList<>();
        for (Aspects.Lean l : leans) {
            double[] v = new double[Aspect.COUNT];
            for (Aspect a : Aspect.VALUES) {
                if (l.on(a) == 0) continue;
                // Unknown leans count as zero here, so the shown kick can be smaller than a real
                // cast's.
                if (lore.knows(l.glyph(), a)) v[a.ordinal()] = l.on(a);
                else unknown = true;
            }
            // The spill uses the caster's grasp of each glyph, just as a real cast does, but for
            // an unquiet cast.
            known.add(new Aspects.Lean(l.glyph(), v));
            if (lore.grasp(l.glyph()) < HUM_AT) hear = false;
        }

        // Only resonances already found count as spending their aspects; an unfound one can
        // only be heard as a hum.
        double[] kick = kick(spent(spill(lore, known, false), fired.stream().filter(r -> lore.found(r.id())).toList()));
        List<Resonance> named = fired.stream().filter(r -> lore.found(r.id())).toList();
        boolean hums = hear && fired.stream().anyMatch(r -> !lore.found(r.id()));
        // A faint hint shows only when nothing fires that the caster could name or hear.
        boolean faint = hear && !hums && named.isEmpty() && !Resonances.near(sum, leans).isEmpty();
        return new Reading(kick, unknown, named, hums, faint);
    }

    private Discovery() {}
}
