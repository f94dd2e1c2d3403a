package com.melnevex.core.crafting;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jspecify.annotations.Nullable;

/**
 * The set of recipes the crafting grid currently matches and which of them the player wants.
 *
 * <p>Held on each {@link net.minecraft.world.inventory.ResultContainer}. {@link #update} and
 * {@link #select} mutate a snapshot, {@link #needsSync} decides whether the choices need sending,
 * and {@link #markSynced} records that they were.
 */
public final class CraftingChoices {

	private List<RecipeHolder<CraftingRecipe>> matches = List.of();
	private List<Identifier> recipes = List.of();
	private @Nullable Identifier preferred;
	private @Nullable RecipeHolder<CraftingRecipe> current;
	private int selected = -1;
	private int revision;
	/**
	 * Starts at -1 while revision starts at 0, so the first check always asks for a send.
	 */
	private int sentRevision = -1;

	/**
	 * Recomputes the selected recipe from the fresh {@code matching} set.
	 *
	 * <p>A {@code hint} that is among the matches becomes the new preference; without a hint the
	 * standing preference is kept, falling back to the first match when it no longer applies.
	 *
	 * @return the recipe to craft, or {@code null} when nothing matches.
	 */
	public @Nullable RecipeHolder<CraftingRecipe> update(
		List<RecipeHolder<CraftingRecipe>> matching,
		@Nullable RecipeHolder<CraftingRecipe> hint
	) {
		List<Identifier> ids = matching.stream().map(r -> r.id().identifier()).toList();
		@Nullable Identifier wanted = hint == null ? this.preferred : hint.id().identifier();
		int index = wanted == null ? -1 : ids.indexOf(wanted);
		// Only an explicit hint that matches replaces the preference; a standing preference that
		// stops matching is kept for when it matches again.
		if (hint != null && index >= 0) this.preferred = wanted;
		// With no usable preference the first match is taken; on no matches the index stays -1 and
		// current becomes null.
		if (index < 0 && !matching.isEmpty()) index = 0;
		// The revision moves only when the id list or the chosen index changes, so an unchanged
		// grid causes no resend and a client's pending selection stays valid.
		if (!ids.equals(this.recipes) || index != this.selected) this.revision++;
		this.matches = List.copyOf(matching);
		this.recipes = ids;
		this.selected = index;
		this.current = index < 0 ? null : this.matches.get(index);
		return this.current;
	}

	/** Makes {@code recipe} the preference if the revision is current and the recipe matches; returns whether it did. */
	public boolean select(int expectedRevision, Identifier recipe) {
		// A selection made against an older list is refused, since the recipe it names may have
		// moved or gone.
		if (expectedRevision != this.revision || !this.recipes.contains(recipe)) return false;
		this.preferred = recipe;
		return true;
	}

	/** All recipes the grid matches, in the same order as {@link #update update}'s list. */
	public List<Identifier> recipes() {
		return this.recipes;
	}

	/** The active recipe index into {@link #recipes()}, or {@code -1} if empty. */
	public int selected() {
		return this.selected;
	}

	/** Version of {@link #recipes()} and the selection; a stale value is rejected by {@link #select}. */
	public int revision() {
		return this.revision;
	}

	/** The recipe chosen by the last {@link #update}, or {@code null} when nothing matches. */
	public @Nullable RecipeHolder<CraftingRecipe> current() {
		return this.current;
	}

	/**
	 * True when the revision changed since the last markSynced.
	 */
	public boolean needsSync() {
		return this.sentRevision != this.revision;
	}

	public void markSynced() {
		this.sentRevision = this.revision;
	}
}
