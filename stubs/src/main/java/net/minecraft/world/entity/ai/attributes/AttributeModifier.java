// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

/** A named change to an attribute: added to the base, to a multiple of the base, or to the total. */
public record AttributeModifier(Identifier id, double amount, Operation operation) {

    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL
    }
}
