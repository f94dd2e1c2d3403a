/*
 * Pins the numeric and structural rules of spells, learning ranks, wand notches and the school
 * caps. The glyph registries are filled once, before any test runs, because every test reads
 * glyphs through their suppliers. The `problem` helper reduces a cast spell's validation result to
 * its id, or to null when the chain is valid.
 */
package com.melnevex.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.item.WandNotches;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.school.SchoolGlyphs;
import com.melnevex.magic.school.fire.FireGlyphs;
import com.melnevex.magic.school.mind.MindGlyphs;
import com.melnevex.magic.school.mind.MindRules;
import com.melnevex.magic.school.necromancy.Command;
import com.melnevex.magic.school.water.WaterGlyphs;
import com.melnevex.magic.school.xenomancy.Pacts;
import com.melnevex.magic.spell.Spell;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules magic's jobs rest on: how glyphs make a spell and what it costs, learning, and the schools' caps. */
class MagicRulesTest {

    /** The glyph registers attached to a mod bus and fired, as the start does. */
    @BeforeAll
    static void registerGlyphs() {
        // The three register calls attach their registers to this fresh bus. Posting
        // `NewRegistryEvent` and then one `RegisterEvent` per built-in registry fills them, which
        // is what lets the `.get()` calls in the tests resolve.
        IEventBus bus = BusBuilder.builder().build();
        Glyphs.register(bus);
        CommonGlyphs.register(bus);
        SchoolGlyphs.register(bus);
        bus.post(new NewRegistryEvent());
        for (var registry : BuiltInRegistries.all()) bus.post(new RegisterEvent(registry));
    }

    /**
     * The trigger is always `CAST`, so these checks are about the glyph chain alone. A null result
     * means the chain has no problem, which is why the valid case is checked with `assertNull`.
     */
    private static String problem(Glyph... glyphs) {
        Spell.Problem problem = Spell.of(Spell.Trigger.CAST, glyphs).problem();
        return problem == null ? null : problem.id();
    }

    @Test
    void aChainNeedsOneLeadingFormAnEffectAndAtMostTwoSchools() {
        Glyph bolt = CommonGlyphs.BOLT.get(), self = CommonGlyphs.SELF.get(), harm = CommonGlyphs.HARM.get();
        assertNull(problem(bolt, harm));
        assertEquals("empty", problem());
        assertEquals("no_form", problem(harm));
        assertEquals("no_effect", problem(bolt, CommonGlyphs.AMPLIFY.get()));
        assertEquals("two_forms", problem(bolt, harm, self));
        // A form followed by eight effects, nine glyphs in all, must report `full`.
        assertEquals("full", problem(bolt, harm, harm, harm, harm, harm, harm, harm, harm));
        // Three schools beyond the form report `schools`. With two schools the set is exactly
        // `FIRE` and `WATER`, so `BOLT` contributes no school.
        assertEquals("schools", problem(bolt, FireGlyphs.KINDLE.get(), WaterGlyphs.SOAK.get(), MindGlyphs.DREAD.get()));
        assertEquals(java.util.Set.of(School.FIRE, School.WATER),
                Spell.of(Spell.Trigger.CAST, bolt, FireGlyphs.KINDLE.get(), WaterGlyphs.SOAK.get()).schools());
    }

    @Test
    void augmentsMultiplyTheirEffectAndAddTheirOwnCost() {
        Spell plain = Spell.of(Spell.Trigger.CAST, CommonGlyphs.SELF.get(), CommonGlyphs.HEAL.get());
        Spell amplified = Spell.of(Spell.Trigger.CAST, CommonGlyphs.SELF.get(), CommonGlyphs.HEAL.get(), CommonGlyphs.AMPLIFY.get());
        Spell.Step step = amplified.steps().getFirst();
        // Worked through: `AMPLIFY` multiplies `HEAL`'s step power by 1.5. The step cost becomes
        // the plain step cost times 1.5 plus `AMPLIFY`'s own cost, and the base cost is the form
        // cost plus that step cost.
        assertEquals(1.5 * plain.steps().getFirst().power(), step.power(), 1e-9);
        assertEquals(plain.stepCost(plain.steps().getFirst()) * 1.5 + CommonGlyphs.AMPLIFY.get().cost(), amplified.stepCost(step), 1e-9);
        assertEquals(amplified.formCost() + amplified.stepCost(step), amplified.baseCost(), 1e-9);
        // Widen written after the form alters the form: it adds reach, not power.
        Spell widened = Spell.of(Spell.Trigger.CAST, CommonGlyphs.BURST.get(), CommonGlyphs.WIDEN.get(), CommonGlyphs.HARM.get());
        // `BURST` widened once has a reach of 2, and the arcana needed is exactly `WIDEN`'s own
        // requirement.
        assertEquals(2, widened.reach());
        assertEquals(CommonGlyphs.WIDEN.get().arcana(), widened.arcanaNeeded());
    }

    @Test
    void aWrittenSpellSurvivesTheWireAndTheSave() {
        Spell spell = Spell.of(Spell.Trigger.ON_HURT, CommonGlyphs.TOUCH.get(), FireGlyphs.KINDLE.get(), CommonGlyphs.AMPLIFY.get());
        io.netty.buffer.ByteBuf buf = io.netty.buffer.Unpooled.buffer();
        // Round trips through the network codec on a raw Netty buffer and through the JSON codec.
        // Both checks rely on `Spell` equality.
        Spell.STREAM_CODEC.encode(buf, spell);
        assertEquals(spell, Spell.STREAM_CODEC.decode(buf));
        var json = Spell.CODEC.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, spell).getOrThrow();
        assertEquals(spell, Spell.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json).getOrThrow());
        // A spell saved before triggers existed reads as cast.
        json.getAsJsonObject().remove("trigger");
        assertEquals(Spell.Trigger.CAST, Spell.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json).getOrThrow().trigger());
    }

    @Test
    void ranksNeedMorePointsEachStepAndBroadGrimoiresLearnSlower() {
        // `threshold(1)` is 0 and `threshold(4)` is 1000, and thresholds stop growing past `TOP`.
        // Points halfway between `threshold(2)` and `threshold(3)` give progress 0.5 at rank 2,
        // and progress at `TOP` is 1.0 even with zero points.
        assertEquals(0.0, SoftLimit.threshold(1));
        assertEquals(1000.0, SoftLimit.threshold(4), 1e-9);
        assertEquals(SoftLimit.threshold(SoftLimit.TOP), SoftLimit.threshold(SoftLimit.TOP + 5));
        assertEquals(0.5, SoftLimit.progress((SoftLimit.threshold(2) + SoftLimit.threshold(3)) / 2, 2), 1e-9);
        assertEquals(1.0, SoftLimit.progress(0, SoftLimit.TOP));
        // `rankDiscount(9)` is 0.4. Weight is zero at 3 and equals 6 at 6.
        assertEquals(0.4, SoftLimit.rankDiscount(9), 1e-9);
        assertEquals(0.0, SoftLimit.weight(3));
        assertEquals(6.0, SoftLimit.weight(6));
        SoftLimit.Rules rules = SoftLimit.Rules.DEFAULT;
        // With the default rules, breadth at 35 is 13 and pace for (10, 6.0) is 10/16. Rules built
        // as (10, false) give a pace of 1.0 for the same input.
        assertEquals(13, rules.breadth(35));
        assertEquals(10.0 / 16.0, rules.pace(10, 6.0), 1e-9);
        assertEquals(1.0, new SoftLimit.Rules(10, false).pace(10, 6.0));
    }

    @Test
    void wandNotchesOpenWithArcanaBetweenThreeAndEight() {
        // Negative arcana falls back to `BASE`, 47 with a bonus of 1 opens 8 notches, and 80
        // reaches `MAX`.
        assertEquals(WandNotches.BASE, WandNotches.usable(-5, 0));
        assertEquals(8, WandNotches.usable(47, 1));
        assertEquals(WandNotches.MAX, WandNotches.usable(80, 0));
    }

    @Test
    void mindSpellsDiminishAndAreCappedByArcana() {
        // Diminishing goes 1, 0.5, 0 for repeats 0, 1, 2. Ticks at factor 0 come out as 1, not 0,
        // and 100 ticks at 1.5 give 150.
        assertEquals(1.0, MindRules.diminishing(0));
        assertEquals(0.5, MindRules.diminishing(1));
        assertEquals(0.0, MindRules.diminishing(2));
        assertEquals(1, MindRules.ticks(100, 0));
        assertEquals(150, MindRules.ticks(100, 1.5));
        // The level cap is 30 at factor 1.0 and 15 at 0.1. Level 25 is within a cap of 30 and 26
        // is not. The charm cap is 2 at 25 and stops at `MOST_CHARMS`.
        assertEquals(30, MindRules.levelCap(40, 1.0));
        assertEquals(15, MindRules.levelCap(40, 0.1));
        assertTrue(MindRules.withinCap(25, true, 30));
        assertFalse(MindRules.withinCap(26, true, 30));
        assertEquals(2, MindRules.charmCap(25));
        assertEquals(MindRules.MOST_CHARMS, MindRules.charmCap(1000));
    }

    @Test
    void commandAndPactsGrowWithArcanaAndBreachesCostMore() {
        // Command capacity is 3 at 0 and 5 at 29, and is capped at `MOST`. The pact limit steps up
        // at 25 and at 50. Reparation is 1, then 2, then jumps to 10 at the third breach.
        assertEquals(3, Command.capacityAt(0));
        assertEquals(5, Command.capacityAt(29));
        assertEquals(Command.MOST, Command.capacityAt(500));
        assertEquals(1, Pacts.limitAt(24));
        assertEquals(2, Pacts.limitAt(25));
        assertEquals(3, Pacts.limitAt(50));
        assertEquals(1, Pacts.reparationTimes(1));
        assertEquals(2, Pacts.reparationTimes(2));
        assertEquals(10, Pacts.reparationTimes(3));
    }

    @Test
    void schoolsAreFoundByIdAndTheCommonTongueIsNoSchool() {
        // `byId` round-trips an id and returns null for an unknown one. `SCHOOLS` excludes
        // `COMMON`, and the size check shows it holds every other value.
        assertEquals(School.NECROMANCY, School.byId(School.NECROMANCY.id()));
        assertNull(School.byId("alchemy"));
        assertFalse(School.SCHOOLS.contains(School.COMMON));
        assertEquals(School.values().length - 1, School.SCHOOLS.size());
    }
}
