/*
 * A passive creature that only sets its stats, 8 health and 0.5 speed. Its behaviour comes from
 * PassiveCreature and its creature definition.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.PassiveCreature;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/** A slow, soft deep-water fish that drifts about and flees when struck. */
public class Blobfish extends PassiveCreature {

    public Blobfish(EntityType<? extends Blobfish> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return passiveAttributes(8.0, 0.5);
    }
}
