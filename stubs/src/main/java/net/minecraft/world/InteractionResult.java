// Stand-in for Minecraft's net.minecraft.world.InteractionResult
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The outcome of a use: success (whose side swings), fail, pass, or try the empty hand. */
public sealed interface InteractionResult
        permits InteractionResult.Success, InteractionResult.Fail, InteractionResult.Pass,
        InteractionResult.TryEmptyHandInteraction {
    /**
     * These three are equal here and carry no swing side, unlike Minecraft, where each names who
     * swings the hand: client, server or none.
     */
    Success SUCCESS = new Success(null, false);
    Success SUCCESS_SERVER = new Success(null, false);
    Success CONSUME = new Success(null, false);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() {
        return false;
    }

    record Success(@Nullable ItemStack heldItemTransformedTo, boolean wasItemInteraction) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }

        /** The same success, with the held item turned into {@code stack}. */
        public Success heldItemTransformedTo(ItemStack stack) {
            return new Success(stack, wasItemInteraction);
        }
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }

    record TryEmptyHandInteraction() implements InteractionResult {
    }
}
