/*
 * A GRAVE-origin summon, so it leaves in smoke with a skeleton's death sound. It has 14 health,
 * 0.36 speed and 3 damage, and the rest comes from SummonedCreature.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/** A raised hound of bone: quick on its feet, it runs down what its caster points at. */
public class BoneHound extends SummonedCreature {

    public BoneHound(EntityType<? extends BoneHound> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return summonedAttributes(14.0, 0.36, 3.0);
    }

    @Override
    public Origin origin() {
        return Origin.GRAVE;
    }
}
