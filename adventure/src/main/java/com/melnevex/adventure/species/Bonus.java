package com.melnevex.adventure.species;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * One attribute adjustment, held by {@link Species} and specializations alike.
 *
 * <p>The attribute is a supplier, resolved only when it is read.
 *
 * <p>The amount is a percentage or a flat figure depending on the operation.
 */
public record Bonus(Supplier<? extends Holder<Attribute>> attribute, double amount,
                    AttributeModifier.Operation operation) {

    /** A flat amount: a point of damage is 1. */
    public static Bonus add(Supplier<? extends Holder<Attribute>> attribute, double amount) {
        // Shown by amount() as a signed plain number, such as "-2".
        return new Bonus(attribute, amount, AttributeModifier.Operation.ADD_VALUE);
    }

    /** A fraction of the thing's own base: {@code 0.1} is ten percent. */
    public static Bonus percent(Supplier<? extends Holder<Attribute>> attribute, double amount) {
        // Shown by amount() times 100 with a percent sign, so 0.1 reads "+10%".
        return new Bonus(attribute, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }
}
