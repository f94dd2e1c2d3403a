/*
 * Drives CraftingChoices through a player's picks among recipes matching one grid. It checks that
 * the first match is the default, that a pick moves the choice and asks for a sync, and that an
 * unchanged grid keeps the revision. It also checks that a remembered preference comes back, that
 * picks made against an old revision or for a recipe not in the list are refused, and that an
 * empty list clears the choice.
 */
package com.melnevex.core.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.Test;

/** Picking among several recipes that match one grid: the first by default, a kept preference, and stale picks refused. */
class CraftingChoicesTest {
    private static RecipeHolder<CraftingRecipe> recipe(String path) {
        // The holder gets a null recipe because only its id is compared in these tests.
        return new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("test", path)), null);
    }

    private final RecipeHolder<CraftingRecipe> planks = recipe("planks");
    private final RecipeHolder<CraftingRecipe> sticks = recipe("sticks");
    private final RecipeHolder<CraftingRecipe> button = recipe("button");

    @Test
    void theFirstMatchIsTakenUntilAPickMovesTheChoiceAndAnUnchangedGridKeepsTheRevision() {
        CraftingChoices choices = new CraftingChoices();
        // With no preference, the first match in list order is chosen and the change asks for a
        // sync.
        assertEquals(planks, choices.update(List.of(planks, sticks), null));
        assertTrue(choices.needsSync());
        choices.markSynced();
        int revision = choices.revision();
        // The pick must quote the current revision to be accepted.
        assertTrue(choices.select(revision, sticks.id().identifier()));
        assertEquals(sticks, choices.update(List.of(planks, sticks), null));
        // selected is the index of the pick in the current list, here sticks at position 1.
        assertEquals(1, choices.selected());
        assertTrue(choices.needsSync());
        choices.markSynced();
        // The same list again keeps the revision, so no new sync is needed.
        choices.update(List.of(planks, sticks), null);
        assertFalse(choices.needsSync());
    }

    @Test
    void aPreferenceOutlivesAGridItNoLongerMatchesAndStalePicksAreRefused() {
        CraftingChoices choices = new CraftingChoices();
        // The second argument supplies sticks as the preference.
        choices.update(List.of(planks, sticks), sticks);
        // When the preferred recipe no longer matches, the only match is taken, but the preference
        // is kept.
        assertEquals(button, choices.update(List.of(button), null));
        // Once sticks matches again it is chosen over the first entry, planks.
        assertEquals(sticks, choices.update(List.of(planks, sticks, button), null));
        int old = choices.revision();
        choices.update(List.of(planks), null);
        // Changing the grid bumps the revision, so a pick made against the old one is refused.
        assertFalse(choices.select(old, planks.id().identifier()));
        // A recipe that is not in the current list cannot be picked, even with the current
        // revision.
        assertFalse(choices.select(choices.revision(), button.id().identifier()));
        // No matches gives null and a selected index of -1.
        assertNull(choices.update(List.of(), null));
        assertEquals(-1, choices.selected());
    }
}
