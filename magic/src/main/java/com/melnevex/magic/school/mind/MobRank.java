/*
 * Estimates a mob's level from its maximum health, and its standing by comparing that health with
 * the attribute's base value; bosses always count as champions.
 */
package com.melnevex.magic.school.mind;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.Tags;

/** How strong a mob stands, read off its body: its level, and whether it is an elite or a champion. */
public final class MobRank {

    /** Health per level. */
    public static final double HEALTH_PER_LEVEL = 4.0;

    /**
     * @param level    the mob's level, from its health
     * @param elite    its health is raised half again over its kind's
     * @param champion a boss, or raised threefold
     */
    public record Rank(int level, boolean elite, boolean champion) {
    }

    public static Rank of(LivingEntity mob) {
        double health = mob.getMaxHealth();
        // One level per 4 health, rounded, at least 1: 20 health gives level 5, and 30 gives 8,
        // since 7.5 rounds up.
        int level = (int) Math.max(1, Math.round(health / HEALTH_PER_LEVEL));
        AttributeInstance attr = mob.getAttribute(Attributes.MAX_HEALTH);
        // A mob without the attribute counts as unraised; a base below 1 is taken as 1, so the
        // ratio never divides by zero.
        double base = attr == null ? health : Math.max(1, attr.getBaseValue());
        double raised = health / base;
        boolean champion = mob.getType().is(Tags.EntityTypes.BOSSES) || raised >= 3.0;
        // Base 20 raised to 30 gives a ratio of 1.5, which is elite. A champion by ratio is always
        // elite too, while a tagged boss at its base health is a champion but not elite.
        return new Rank(level, raised >= 1.5, champion);
    }

    private MobRank() {
    }
}
