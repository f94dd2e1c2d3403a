package com.melnevex.tech.machine.ore;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierTable;

import java.util.Locale;

import net.minecraft.world.item.crafting.RecipeType;

/**
 * The three ore-line machines, described closely enough that the
 * {@linkplain OreMachineBlockEntity block entity} runs any of them with the
 * same code.
 *
 * <p>What the block entity must know about them fits here: which recipe
 * they read, whether they have a by-product slot, and their first tier.
 * The speeds and draws per tier stay in the
 * {@linkplain OreMachineTier tables}; here stands only what is true of the
 * whole machine across its tiers.
 */
public enum OreMachine {
	/** Mills raw ore at 1.5 times, from Tier 1. */
	HAMMER_MILL(Tier.T1, 8.0, 42.85714285714286, 1.5),

	/** Crushes raw ore at twice, from Tier 3. */
	CRUSHER(Tier.T3, 18.0, 120.0, 2.0),

	/** Washes crushed ore and frees by-products, from Tier 4. */
	ORE_WASHER(Tier.T4, 40.0, 140.0, 2.0);

	/** The first tier the machine comes in. */
	private final Tier first;

	/** The speed at the first tier, before the table's own climb. */
	private final double perMinuteAtFirst;

	/** The draw at the first tier, before the table's own climb. */
	private final double wattsAtFirst;

	/** Outputs per input. */
	private final double yield;

	/**
	 * The first-tier speed and draw are the figures the tier table climbs from.
	 */
	OreMachine(final Tier first, final double perMinuteAtFirst, final double wattsAtFirst, final double yield) {
		this.first = first;
		this.perMinuteAtFirst = perMinuteAtFirst;
		this.wattsAtFirst = wattsAtFirst;
		this.yield = yield;
	}

	/** The lower-case name, such as "hammer_mill". */
	public String id() {
		// Locale.ROOT keeps the name the same whatever the default locale.
		return name().toLowerCase(Locale.ROOT);
	}

	/** The first tier the machine comes in. */
	public Tier first() {
		return first;
	}

	/** Speed at the first tier, before the table's climb. */
	double perMinuteAtFirst() {
		return perMinuteAtFirst;
	}

	/** Draw at the first tier, before the table's climb. */
	double wattsAtFirst() {
		return wattsAtFirst;
	}

	/** Outputs per input. */
	public double yield() {
		return yield;
	}

	/** Whether the machine has a by-product slot; only the washer does. */
	public boolean byproducts() {
		// byproducts and takesCrushed now pick the same machine, but they stand for different
		// rules and may part.
		return this == ORE_WASHER;
	}

	/** The washer crushes nothing itself: its input is crushed ore. */
	public boolean takesCrushed() {
		return this == ORE_WASHER;
	}

	/** The recipe type the machine reads. */
	public RecipeType<OreRecipe> recipeType() {
		// The exhaustive switch makes a new constant fail to compile until it gets a recipe type.
		return switch (this) {
			case HAMMER_MILL -> OreContent.HAMMER_MILL_RECIPE.get();
			case CRUSHER -> OreContent.CRUSHER_RECIPE.get();
			case ORE_WASHER -> OreContent.ORE_WASHER_RECIPE.get();
		};
	}

	/** The tier table the speed and the upkeep read. */
	public TierTable<OreMachineTier> table() {
		return OreMachineTier.table(this);
	}
}
