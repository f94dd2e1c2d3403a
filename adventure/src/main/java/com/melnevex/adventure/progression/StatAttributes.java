/*
 * modifiers totals, for each stat, the bonus of its bought ranks plus its level growth, keyed by
 * the attribute and operation that key picks; apply hands that map to Modifiers.set under the
 * group name "stats".
 */
package com.melnevex.adventure.progression;

import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.adventure.rpg.Modifiers;
import com.melnevex.core.resist.ResistKind;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Which attribute each stat raises, and the modifier block a profile is worth: bought ranks plus
 * level growth, set as the "stats" group of {@link Modifiers}.
 */
public final class StatAttributes {

    /** The resistance kind a resistance stat raises, or null for the other stats. */
    public static ResistKind resistKind(AdventureStat stat) {
        if (!stat.resistance()) {
            return null;
        }
        String name = stat.name();
        // Strips the _RESISTANCE suffix and looks up the rest by name, so TOXIN_RESISTANCE maps to
        // ResistKind.TOXIN; every resistance stat needs a ResistKind constant of that name, or
        // valueOf throws IllegalArgumentException.
        return ResistKind.valueOf(name.substring(0, name.length() - "_RESISTANCE".length()));
    }

    /** The attribute and operation a stat's bonus is applied with. */
    public static Modifiers.Key key(AdventureStat stat) {
        ResistKind kind = resistKind(stat);
        if (kind != null) {
            // Every resistance adds a flat value to its kind's attribute.
            return new Modifiers.Key(kind.attribute(), Operation.ADD_VALUE);
        }
        return switch (stat) {
            case VITALITY -> add(Attributes.MAX_HEALTH);
            case DEFENSE -> add(Attributes.ARMOR);
            case TOUGHNESS -> add(Attributes.ARMOR_TOUGHNESS);
            case MIGHT -> add(Attributes.ATTACK_DAMAGE);
            // Speed and break speed grow as a share of their base.
            case AGILITY -> new Modifiers.Key(Attributes.MOVEMENT_SPEED, Operation.ADD_MULTIPLIED_BASE);
            case INDUSTRY -> new Modifiers.Key(Attributes.BLOCK_BREAK_SPEED, Operation.ADD_MULTIPLIED_BASE);
            case FOCUS -> add(AdventureAttributes.MAX_TUFT);
            case PRECISION -> add(AdventureAttributes.CRIT_CHANCE);
            case FORTUNE -> add(Attributes.LUCK);
            // Reached only by a non-resistance stat that has no case above.
            default -> throw new IllegalStateException("no attribute for " + stat);
        };
    }

    private static Modifiers.Key add(Holder<Attribute> attribute) {
        return new Modifiers.Key(attribute, Operation.ADD_VALUE);
    }

    /** The whole block a profile gives: every stat's bought and grown ranks. */
    public static Map<Modifiers.Key, Double> modifiers(AdventureProfile profile) {
        Map<Modifiers.Key, Double> mods = new HashMap<>();
        int level = profile.level();
        for (AdventureStat stat : AdventureStat.VALUES) {
            double amount = stat.bonus(profile.rank(stat)) + LevelGrowth.bonus(stat, level);
            // Zero amounts are left out, so a level-0 profile with no ranks gives an empty map.
            if (amount != 0.0) {
                // merge adds amounts that share a key instead of overwriting them.
                mods.merge(key(stat), amount, Double::sum);
            }
        }
        return mods;
    }

    /** Sets the entity's "stats" group to what the profile is worth; a raise of max health heals. */
    public static void apply(LivingEntity entity, AdventureProfile profile) {
        Modifiers.set(entity, "stats", modifiers(profile), true);
    }

    private StatAttributes() {
    }
}
