/*
 * Exercises Skill's level curve and RpgState's codec and update rules. One test checks that
 * totalForLevel is the running sum of costOfLevel and that levelFor inverts it exactly at each
 * threshold. Another round-trips a state through JSON and also reads a hand-built object with
 * unknown entries. The last checks that XP is clamped and that a negative gain changes nothing.
 */
package com.melnevex.adventure.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

/** The skill curve and the saved RPG state the skill, gear and race jobs rest on. */
class RpgRulesTest {

    @Test
    void theClosedFormTotalIsTheSumOfLevelCostsAndLevelsCapAtFifty() {
        long sum = 0;
        for (int level = 1; level <= Skill.MAX_LEVEL; level++) {
            sum += Skill.costOfLevel(level);
            // The running sum over levels 1 to n must match the closed form at every level up to
            // MAX_LEVEL.
            assertEquals(sum, Skill.totalForLevel(level));
            assertEquals(level, Skill.levelFor(Skill.totalForLevel(level)));
            // One XP short of a threshold must still read as the previous level, so the thresholds
            // are exact boundaries.
            assertEquals(level - 1, Skill.levelFor(Skill.totalForLevel(level) - 1));
        }
        // Even Long.MAX_VALUE maps to MAX_LEVEL and never beyond it.
        assertEquals(Skill.MAX_LEVEL, Skill.levelFor(Long.MAX_VALUE));
        assertEquals(1.0f, Skill.progress(Skill.totalForLevel(Skill.MAX_LEVEL)));
        // Half the cost of level one is expected to read as a progress of 0.5.
        assertEquals(0.5f, Skill.progress(Skill.costOfLevel(1) / 2));
    }

    @Test
    void theSavedStateKeepsSkillsRaceAndCooldownAndSkipsWhatItDoesNotKnow() {
        RpgState state = RpgState.NEW.plusSkill(Skill.MINING, 500).withRace(Race.ELF).withAbilityReadyAt(1234L);
        var saved = RpgState.MAP_CODEC.codec().encodeStart(JsonOps.INSTANCE, state).getOrThrow();
        // Decoding what was encoded must give back a state equal to the original, skills, race and
        // cooldown included.
        assertEquals(state, RpgState.MAP_CODEC.codec().parse(JsonOps.INSTANCE, saved).getOrThrow());

        // A new player saves nothing; an unknown skill and an unknown race read as absent.
        assertEquals(new JsonObject(), RpgState.MAP_CODEC.codec().encodeStart(JsonOps.INSTANCE, RpgState.NEW).getOrThrow());
        JsonObject old = new JsonObject();
        JsonObject skills = new JsonObject();
        skills.addProperty("juggling", 99L);
        skills.addProperty("mining", 44L);
        old.add("skills", skills);
        old.addProperty("race", "gnome");
        // The unknown skill and race must not make the parse fail; only they are dropped.
        RpgState read = RpgState.MAP_CODEC.codec().parse(JsonOps.INSTANCE, old).getOrThrow();
        // The known mining entry of 44 is kept and is expected to still be level 1.
        assertEquals(1, read.level(Skill.MINING));
        assertNull(read.raceOrNull());
    }

    @Test
    void xpIsCappedAtTheLevelFiftyTotalAndNegativeGainsAddNothing() {
        RpgState state = RpgState.NEW.withRace(Race.DWARF).plusSkill(Skill.COMBAT, Long.MAX_VALUE / 2);
        // Adding half of Long.MAX_VALUE is expected to stop at the level-fifty total.
        assertEquals(Skill.totalForLevel(Skill.MAX_LEVEL), state.xp(Skill.COMBAT));
        assertEquals(Race.DWARF, state.raceOrNull());
        // A negative gain must return a state equal to the one it was applied to.
        assertEquals(state, state.plusSkill(Skill.COMBAT, -10));
    }
}
