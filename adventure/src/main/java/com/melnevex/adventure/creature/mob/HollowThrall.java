/*
 * A GRAVE-origin summon with 24 health, 0.22 speed and 4 damage, plus 4 armour and 0.4 knockback
 * resistance. The resistance cuts knockback by that fraction. It leaves in smoke like the other
 * raised dead.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A raised husk of a thrall: slow and tough, it soaks up blows for its caster. */
public class HollowThrall extends SummonedCreature {

    public HollowThrall(EntityType<? extends HollowThrall> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return summonedAttributes(24.0, 0.22, 4.0).add(Attributes.ARMOR, 4.0).add(Attributes.KNOCKBACK_RESISTANCE, 0.4);
    }

    @Override
    public Origin origin() {
        return Origin.GRAVE;
    }
}
