/*
 * A GRAVE-origin summon with 8 health, 0.3 speed and 2 damage that leaves in smoke. A FLYING_SPEED
 * of 0.6 is added to the summon attributes; whether it is used depends on the movement its
 * creature definition gives it.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A raised carrion bird that circles over its caster and dives at what threatens it. */
public class CarrionWing extends SummonedCreature {

    public CarrionWing(EntityType<? extends CarrionWing> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return summonedAttributes(8.0, 0.3, 2.0).add(Attributes.FLYING_SPEED, 0.6);
    }

    @Override
    public Origin origin() {
        return Origin.GRAVE;
    }
}
