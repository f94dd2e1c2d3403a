package com.melnevex.adventure.rpg;

import com.melnevex.adventure.gear.GearEffects;
import com.melnevex.adventure.gear.GearItem;
import com.melnevex.adventure.species.SpeciesStats;
import com.melnevex.core.resist.CoreResist;
import com.melnevex.core.resist.ResistKind;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Composes every stat Adventure gives a player, under its own modifier group,
 * so a source that stops applying is taken back on its own. Gear's attribute
 * and effect bonuses are Gear's to apply; what is left here is the resistance
 * bonus straight off what was worn.
 *
 * A full (re)apply is a recompute, not a delta: every group is cleared and set
 * afresh, and the gear resistances are what {@link #gearResistances} computes
 * from the worn stacks.
 */
public final class RpgStats {
    /**
     * Each name is a modifier group cleared on a full apply; a group missing here keeps stale
     * bonuses across a recompute.
     */
    private static final String[] GROUPS =
            {"race", "species", "spec", "skill", "gear", "gear_resist"};

    /** Last applied gear-resistance block, per player: an unchanged recompute is not set again. */
    private static final Map<ServerPlayer, Map<Modifiers.Key, Double>> GEAR_RESIST = new WeakHashMap<>();

    /** Clear and re-apply all Adventure stats, preserving health. Respawn tops up to max. */
    public static void applyAll(ServerPlayer player, boolean respawn) {
        // Health is read before any clear, since removing max-health modifiers can lower it and
        // the old value would be lost.
        float health = player.getHealth();
        for (String g : GROUPS) Modifiers.clearSaved(player, g);
        // Dropped so the gear-resistance block below is always set again after its group was just
        // cleared; otherwise an unchanged block would be skipped and stay cleared.
        GEAR_RESIST.remove(player);
        SpeciesStats.apply(player);
        // No heal on gain during a full apply: health is set explicitly afterwards.
        applySkills(player, false);
        GearEffects.apply(player);
        applyGearResistances(player);
        // Skipped for a dead player; a living one keeps its health capped at the new max, e.g. 18
        // of an old 24 stays 18 when max falls to 20, becomes 20 on respawn.
        if (player.isAlive()) player.setHealth(respawn ? player.getMaxHealth() : Math.min(health, player.getMaxHealth()));
    }

    /** The XP-milestone block: every bonus a skill level is worth. */
    public static void applySkills(ServerPlayer player) {
        applySkills(player, true);
    }

    /**
     * Milestones stack: Foraging 50 and Farming 50 together merge to 6.0 added max health under
     * one key.
     */
    private static void applySkills(ServerPlayer player, boolean healGain) {
        RpgState rpg = RpgData.rpg(player);
        Map<Modifiers.Key, Double> mods = new HashMap<>();
        if (rpg.level(Skill.COMBAT) >= 25) mods.merge(new Modifiers.Key(AdventureAttributes.LIFESTEAL, Operation.ADD_VALUE), 0.05, Double::sum);
        if (rpg.level(Skill.COMBAT) >= 50) mods.merge(new Modifiers.Key(AdventureAttributes.CRIT_CHANCE, Operation.ADD_VALUE), 0.10, Double::sum);
        if (rpg.level(Skill.MINING) >= 25) mods.merge(new Modifiers.Key(Attributes.BLOCK_BREAK_SPEED, Operation.ADD_MULTIPLIED_BASE), 0.20, Double::sum);
        if (rpg.level(Skill.FORAGING) >= 50) mods.merge(new Modifiers.Key(Attributes.MAX_HEALTH, Operation.ADD_VALUE), 2.0, Double::sum);
        if (rpg.level(Skill.FARMING) >= 50) mods.merge(new Modifiers.Key(Attributes.MAX_HEALTH, Operation.ADD_VALUE), 4.0, Double::sum);
        if (rpg.level(Skill.ARCANA) >= 10) mods.merge(new Modifiers.Key(AdventureAttributes.MAX_TUFT, Operation.ADD_VALUE), 10.0, Double::sum);
        if (rpg.level(Skill.ARCANA) >= 25) mods.merge(new Modifiers.Key(AdventureAttributes.TUFT_REGEN, Operation.ADD_VALUE), 0.5, Double::sum);
        if (rpg.level(Skill.ARCANA) >= 50) mods.merge(new Modifiers.Key(AdventureAttributes.SPELL_POWER, Operation.ADD_MULTIPLIED_BASE), 0.2, Double::sum);
        // Replaces the whole skill group, so a level that no longer qualifies loses its bonus
        // here.
        Modifiers.set(player, "skill", mods, healGain);
        // Species stats are reapplied after skills, with the same heal rule.
        SpeciesStats.apply(player, healGain);
    }

    /**
     * Resistances off what is worn, computed and set as one block; nothing is
     * set when the block equals the one last applied to this player.
     */
    public static void applyGearResistances(ServerPlayer player) {
        Map<Modifiers.Key, Double> mods = gearResistances(RpgData.gear(player));
        // Map equality compares keys and summed values, so a reordered but identical set of gear
        // sets nothing.
        if (mods.equals(GEAR_RESIST.get(player))) return;
        Modifiers.set(player, "gear_resist", mods);
        GEAR_RESIST.put(player, mods);
    }

    /**
     * The resistance modifiers a set of stacks gives, summed over all of them.
     */
    public static Map<Modifiers.Key, Double> gearResistances(Iterable<ItemStack> gear) {
        Map<Modifiers.Key, Double> mods = new HashMap<>();
        // gear that counts once adds its resistances once, however many copies are worn
        Set<Item> aspected = new HashSet<>();
        for (ItemStack stack : gear) {
            if (stack.isEmpty()) continue;
            Map<ResistKind, Double> resist = stack.typeHolder().getData(CoreResist.RESISTANCES);
            if (resist == null) continue;
            // Only the second and later copies of a counts-once item are skipped; the first still
            // passes the set add and is counted.
            if (stack.getItem() instanceof GearItem gi && gi.countsOnce() && !aspected.add(gi)) continue;
            // Each resistance kind sums across stacks, e.g. two different items giving 0.1 and 0.2
            // to one kind add 0.3.
            resist.forEach((kind, v) -> mods.merge(new Modifiers.Key(kind.attribute(), Operation.ADD_VALUE), v, Double::sum));
        }
        return mods;
    }

    private RpgStats() {}
}
