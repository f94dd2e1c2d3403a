/*
 * A FOLD-origin summon with 12 health, 0.3 speed and 3 damage, whose melee hits also set the
 * target burning. Otherwise it behaves as a plain summon.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/** A small fire spirit from the Fold: it sets what it strikes alight. */
public class Emberkin extends SummonedCreature {

    public Emberkin(EntityType<? extends Emberkin> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return summonedAttributes(12.0, 0.3, 3.0);
    }

    @Override
    public Origin origin() {
        return Origin.FOLD;
    }

    /** Seconds a struck target burns. */
    public static final int BURN_SECONDS = 4;

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Fire is added only when the base attack reports a hit, so a failed strike burns nothing,
        // and the result is passed back unchanged.
        boolean hurt = super.doHurtTarget(level, target);
        if (hurt) {
            // Example: a landed hit sets the target alight for BURN_SECONDS, which is 4 seconds.
            target.igniteForSeconds(BURN_SECONDS);
        }
        return hurt;
    }
}
