/*
 * A FOLD-origin summon, so it leaves through reverse-portal particles with a teleport sound. It
 * has 60 health, 0.2 speed and 9 damage, plus 8 armour and a knockback resistance of 1.0, so blows
 * do not push it back.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A hulking warden of brimstone from the Fold: slow, heavy, and hard to move. */
public class Brimwarden extends SummonedCreature {

    public Brimwarden(EntityType<? extends Brimwarden> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return summonedAttributes(60.0, 0.2, 9.0).add(Attributes.ARMOR, 8.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    public Origin origin() {
        return Origin.FOLD;
    }
}
