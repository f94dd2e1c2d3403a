/*
 * Lists the six specializations, each tied to one governing skill, a technique cooldown in seconds
 * that SpecTechniques reads, an ARGB display color, and a kit fetched through a supplier. Ids are
 * the lowercase constant names, and they feed both byId lookups and translation keys. Tier is the
 * milestone count that Skill gives for the player's level in the governing skill.
 */
package com.melnevex.adventure.spec;

import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.kit.Arcanist;
import com.melnevex.adventure.spec.kit.Delver;
import com.melnevex.adventure.spec.kit.Engineer;
import com.melnevex.adventure.spec.kit.Pathfinder;
import com.melnevex.adventure.spec.kit.Ranger;
import com.melnevex.adventure.spec.kit.Vanguard;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * The specializations — one per governing skill. Spec "tiers" reuse the RPG's
 * {@link Skill#milestones(int)} on that skill's level.
 */
public enum Specialization {

    /**
     * Colors carry a full 0xFF alpha byte ahead of RGB. Each kit sits behind a lambda, so its KIT
     * field is read only when kit() is called, not when the enum is initialized.
     */
    DELVER(0xFFD9A55A, 45, Skill.MINING, () -> Delver.KIT),
    VANGUARD(0xFFEC3A52, 40, Skill.COMBAT, () -> Vanguard.KIT),
    RANGER(0xFF4FD8A2, 20, Skill.ARCHERY, () -> Ranger.KIT),
    ARCANIST(0xFFAA8CFF, 45, Skill.ARCANA, () -> Arcanist.KIT),
    ENGINEER(0xFFD9824B, 60, Skill.ENGINEERING, () -> Engineer.KIT),
    PATHFINDER(0xFF6FB7E8, 300, Skill.EXPLORING, () -> Pathfinder.KIT);

    /**
     * Cached once, since values() builds a new array on every call.
     */
    public static final Specialization[] VALUES = values();

    /**
     * The level a Calling is taken at.
     */
    public static final int CALLING_LEVEL = 10;

    /**
     * Ticks before a specialization may be retrained — twenty minutes.
     */
    public static final long RETRAIN_TICKS = 24_000L;

    private final int color;
    private final int cooldownSeconds;
    private final Skill skill;
    private final Supplier<SpecKit> kit;

    Specialization(int color, int cooldownSeconds, Skill skill, Supplier<SpecKit> kit) {
        this.color = color;
        this.cooldownSeconds = cooldownSeconds;
        this.skill = skill;
        this.kit = kit;
    }

    /**
     * ENGINEER gives "engineer", so langKey yields "spec.melnevex_adventure.engineer".
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int color() {
        return color;
    }

    public int cooldownSeconds() {
        return cooldownSeconds;
    }

    public Skill skill() {
        return skill;
    }

    public SpecKit kit() {
        return kit.get();
    }

    public String langKey() {
        return "spec.melnevex_adventure." + id();
    }

    public int tier(RpgState rpg) {
        return Skill.milestones(rpg.level(skill));
    }

    /**
     * Scans all six constants and matches the id exactly, case included, so "Engineer" finds
     * nothing. An unknown id returns null rather than throwing as valueOf would.
     */
    public static Specialization byId(String id) {
        for (Specialization s : VALUES) {
            if (s.id().equals(id)) {
                return s;
            }
        }
        return null;
    }
}
