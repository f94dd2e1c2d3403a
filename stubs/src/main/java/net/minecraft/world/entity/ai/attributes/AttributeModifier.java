// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

/** A named change to an attribute: added to the base, to a multiple of the base, or to the total. */
public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /** The saved form: id, amount and operation. */
    public static final com.mojang.serialization.Codec<AttributeModifier> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    Identifier.CODEC.fieldOf("id").forGetter(AttributeModifier::id),
                    com.mojang.serialization.Codec.DOUBLE.fieldOf("amount").forGetter(AttributeModifier::amount),
                    com.mojang.serialization.Codec.STRING.xmap(Operation::valueOf, Operation::name).fieldOf("operation")
                            .forGetter(AttributeModifier::operation)
            ).apply(i, AttributeModifier::new));

    /**
     * This stub's codec saves an operation by its upper-case constant name, while Minecraft's uses
     * lower-case ids such as add_value.
     */
    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL
    }
}
