/*
 * Keeps a catalogue of example spells, built once on first use from registered glyph holders, and
 * serves lookups over it: by id, by exact glyph list, by school, and as a display name for any
 * spell. all() caches the immutable list in a volatile field and every other query goes through
 * it, so nothing here may be called before glyph registration has run. Catalogue order is the
 * order of the add calls in build, and it decides both the order of of() and which example
 * firstFor picks.
 */
package com.melnevex.magic.spell;

import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.air.AirGlyphs;
import com.melnevex.magic.school.earth.EarthGlyphs;
import com.melnevex.magic.school.eldritch.EldritchGlyphs;
import com.melnevex.magic.school.electric.ElectricGlyphs;
import com.melnevex.magic.school.fire.FireGlyphs;
import com.melnevex.magic.school.mind.MindGlyphs;
import com.melnevex.magic.school.necromancy.NecroGlyphs;
import com.melnevex.magic.school.oneiromancy.OneiroGlyphs;
import com.melnevex.magic.school.pestilence.PestilenceGlyphs;
import com.melnevex.magic.school.space.SpaceGlyphs;
import com.melnevex.magic.school.time.TimeGlyphs;
import com.melnevex.magic.school.voids.VoidGlyphs;
import com.melnevex.magic.school.water.WaterGlyphs;
import com.melnevex.magic.school.witchery.WitcheryGlyphs;
import com.melnevex.magic.school.xenomancy.XenoGlyphs;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/**
 * The bundled example spells: the worked examples on the desk and in the
 * Grimoire, the pre-written scrolls, and the names spells go by. Built
 * lazily, since the glyphs they are written in exist only once registered.
 */
public final class SpellExamples {

    /** One example: its id and its spell. */
    public record Example(String id, Spell spell) {
        /**
         * The key is built from the id: the id mend gives spell.melnevex_magic.example.mend.
         */
        public String langKey() {
            return "spell.melnevex_magic.example." + id;
        }

        /** The schools it teaches, the common tongue left out. */
        public Set<School> schools() {
            // Delegates to Spell.schools, so the common tongue is already left out and the order
            // follows the chain.
            return spell.schools();
        }
    }

    private static volatile @Nullable List<Example> all;

    /** Every example, in catalogue order. */
    public static List<Example> all() {
        // Read once into a local, so the null check and the return see the same value. Two threads
        // racing here may each build a list; whichever is written last is kept, and both hold the
        // same examples.
        List<Example> list = all;
        if (list == null) {
            list = build();
            all = list;
        }
        return list;
    }

    private static List<Example> build() {
        // The examples are not run through Spell.problem here; each chain is kept exactly as
        // written.
        List<Example> out = new ArrayList<>();
        Spell.Trigger cast = Spell.Trigger.CAST;
        // The common tongue.
        add(out, "firebolt", cast, CommonGlyphs.BOLT, FireGlyphs.KINDLE, CommonGlyphs.HARM);
        add(out, "mend", cast, CommonGlyphs.SELF, CommonGlyphs.HEAL);
        add(out, "miners_light", cast, CommonGlyphs.BOLT, CommonGlyphs.LIGHT);
        add(out, "thorns", Spell.Trigger.ON_HURT, CommonGlyphs.TOUCH, CommonGlyphs.HARM);
        add(out, "vigil", cast, CommonGlyphs.SELF, CommonGlyphs.SHIELD, CommonGlyphs.EXTEND);
        // Fire.
        add(out, "frost_nova", cast, CommonGlyphs.BURST, FireGlyphs.FREEZE);
        add(out, "hearthfire", cast, CommonGlyphs.SELF, FireGlyphs.SMELT);
        add(out, "thaw", cast, CommonGlyphs.BOLT, FireGlyphs.WARM);
        // Water.
        add(out, "water_whip", cast, CommonGlyphs.BOLT, WaterGlyphs.SURGE);
        add(out, "drench", cast, CommonGlyphs.BOLT, WaterGlyphs.SOAK);
        add(out, "riptide", cast, CommonGlyphs.TOUCH, WaterGlyphs.DRAW);
        // Earth.
        add(out, "pitfall", cast, CommonGlyphs.TOUCH, EarthGlyphs.SETTLE);
        add(out, "delve", cast, CommonGlyphs.SELF, EarthGlyphs.SENSE);
        add(out, "rampart", cast, CommonGlyphs.TOUCH, EarthGlyphs.HEAVE);
        add(out, "verdant_burst", cast, CommonGlyphs.BURST, WitcheryGlyphs.GROW);
        // Air.
        add(out, "updraft", cast, CommonGlyphs.SELF, AirGlyphs.GUST);
        add(out, "steal_breath", cast, CommonGlyphs.BOLT, AirGlyphs.DRAFT);
        add(out, "divers_bubble", cast, CommonGlyphs.SELF, AirGlyphs.BUBBLE);
        // Electric.
        add(out, "jump_start", cast, CommonGlyphs.BOLT, ElectricGlyphs.CHARGE);
        // The wards: a Shield carried with a partner, cast as one.
        add(out, "heat_ward", cast, CommonGlyphs.SELF, CommonGlyphs.SHIELD, FireGlyphs.FREEZE);
        add(out, "pressure_ward", cast, CommonGlyphs.SELF, CommonGlyphs.SHIELD, AirGlyphs.BREATHE);
        add(out, "lee", cast, CommonGlyphs.BURST, CommonGlyphs.SHIELD, AirGlyphs.GUST);
        // Space.
        add(out, "blink", cast, CommonGlyphs.BOLT, SpaceGlyphs.BLINK);
        add(out, "featherfall", cast, CommonGlyphs.SELF, SpaceGlyphs.WEIGHTLESS);
        add(out, "trade_places", cast, CommonGlyphs.BOLT, SpaceGlyphs.SWAP);
        // Time.
        add(out, "haste", cast, CommonGlyphs.SELF, TimeGlyphs.QUICKEN);
        add(out, "slow", cast, CommonGlyphs.BOLT, TimeGlyphs.LAG);
        add(out, "hold_still", cast, CommonGlyphs.BOLT, TimeGlyphs.STASIS);
        add(out, "rewind", cast, CommonGlyphs.SELF, TimeGlyphs.RECALL);
        // Void.
        add(out, "veil", cast, CommonGlyphs.SELF, VoidGlyphs.VEIL);
        add(out, "silence", cast, CommonGlyphs.BOLT, VoidGlyphs.SUPPRESS);
        add(out, "stow", cast, CommonGlyphs.SELF, VoidGlyphs.HOLD);
        // Mind.
        add(out, "steady", cast, CommonGlyphs.SELF, MindGlyphs.SOOTHE);
        add(out, "rally", cast, CommonGlyphs.BURST, MindGlyphs.RALLY);
        add(out, "fright", cast, CommonGlyphs.BOLT, MindGlyphs.DREAD);
        add(out, "beguile", cast, CommonGlyphs.BOLT, MindGlyphs.BEGUILE);
        add(out, "unnerve", cast, CommonGlyphs.BOLT, MindGlyphs.UNNERVE);
        add(out, "command", cast, CommonGlyphs.BOLT, MindGlyphs.COMMAND);
        // Oneiromancy.
        add(out, "whisper", cast, OneiroGlyphs.THREAD, OneiroGlyphs.SEND);
        add(out, "lull", cast, CommonGlyphs.BOLT, OneiroGlyphs.LULL);
        add(out, "night_light", cast, CommonGlyphs.SELF, OneiroGlyphs.WARD);
        // Eldritch.
        add(out, "glimpse", cast, CommonGlyphs.SELF, EldritchGlyphs.GLIMPSE);
        add(out, "unfold", cast, CommonGlyphs.BOLT, EldritchGlyphs.UNFOLD);
        add(out, "commune", cast, CommonGlyphs.SELF, EldritchGlyphs.COMMUNE);
        // Pestilence.
        add(out, "sicken", cast, CommonGlyphs.BOLT, PestilenceGlyphs.SICKEN);
        add(out, "share_a_culture", cast, CommonGlyphs.TOUCH, PestilenceGlyphs.CULTURE);
        add(out, "phage", cast, CommonGlyphs.SELF, PestilenceGlyphs.PHAGE);
        // Necromancy.
        add(out, "ask_the_dead", cast, CommonGlyphs.BOLT, NecroGlyphs.ASK_THE_DEAD);
        add(out, "raise", cast, CommonGlyphs.BOLT, NecroGlyphs.RAISE);
        add(out, "deathmark", cast, CommonGlyphs.BOLT, NecroGlyphs.DRAIN);
        add(out, "rupture", cast, CommonGlyphs.BOLT, NecroGlyphs.RUPTURE);
        // Xenomancy.
        add(out, "call_servitor", cast, CommonGlyphs.BOLT, XenoGlyphs.CALL);
        add(out, "bound_tool", cast, CommonGlyphs.SELF, XenoGlyphs.BIND);
        add(out, "banish", cast, CommonGlyphs.BOLT, XenoGlyphs.BANISH);
        // Witchery.
        add(out, "hex", cast, CommonGlyphs.BOLT, WitcheryGlyphs.HEX);
        add(out, "unravel", cast, CommonGlyphs.SELF, WitcheryGlyphs.UNRAVEL);
        // An immutable copy, so callers of all() cannot change the cached catalogue.
        return List.copyOf(out);
    }

    /**
     * The varargs have a generic type; the annotation is allowed because the method is private and
     * static and only reads the array.
     */
    @SafeVarargs
    private static void add(List<Example> out, String id, Spell.Trigger trigger,
            DeferredHolder<Glyph, Glyph>... glyphs) {
        List<Glyph> list = new ArrayList<>();
        // get() on each holder resolves the registered glyph, which is why build must wait until
        // registration is done.
        for (Supplier<Glyph> g : glyphs) list.add(g.get());
        out.add(new Example(id, new Spell(list, trigger)));
    }

    /** The example with this id, or null. */
    public static @Nullable Example byId(String id) {
        // A linear search; if ids repeat, the first match wins.
        for (Example e : all()) if (e.id().equals(id)) return e;
        return null;
    }

    /** The example written in exactly these glyphs, or null. */
    public static @Nullable Example matching(List<Glyph> glyphs) {
        // Compares glyph lists only, so a spell written like an example but with another trigger
        // still matches it.
        for (Example e : all()) if (e.spell().glyphs().equals(glyphs)) return e;
        return null;
    }

    /** The examples that teach {@code school}, in catalogue order. */
    public static List<Example> of(School school) {
        // Filters the whole catalogue on every call; the returned list is unmodifiable.
        return all().stream().filter(e -> e.schools().contains(school)).toList();
    }

    /** The first example of {@code school}: the one a newcomer is shown first. Null when it has none. */
    public static @Nullable Example firstFor(School school) {
        List<Example> mine = of(school);
        // A school with no example yields null.
        return mine.isEmpty() ? null : mine.getFirst();
    }

    /**
     * What a spell is called: an example's name when it is written as one,
     * else its glyphs named in order.
     */
    public static Component nameOf(Spell spell) {
        // An exact glyph match takes that example's translated name, whatever the spell's trigger.
        Example e = matching(spell.glyphs());
        if (e != null) return Component.translatable(e.langKey());
        MutableComponent out = Component.empty();
        boolean first = true;
        for (Glyph g : spell.glyphs()) {
            // Augments are left out of the fallback name, so a chain of form, augment, effect
            // reads as the form's name and the effect's name joined by a comma.
            if (g.isAugment()) continue;
            // The separator goes before every name except the first.
            if (!first) out.append(Component.literal(", "));
            out.append(Component.translatable(g.langKey()));
            first = false;
        }
        // A chain with no glyphs, or only augments, gives an empty component.
        return out;
    }

    private SpellExamples() {
    }
}
