package com.melnevex.core.client.condition;

import com.melnevex.core.condition.EffectOrigin;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * One active condition, resolved down to the strings and values a tooltip or chip shows, so render
 * code doesn't have to work them out.
 *
 * <p>{@link #endsAt} is an absolute game tick. Parts a condition doesn't have arrive as
 * {@link Optional#empty()}.
 */
public record ConditionView(
		String key,
		Identifier id,
		Component name,
		Polarity polarity,
		Family family,
		/** Accent colour for the chip's plate and stage notches. */
		int accent,
		/** One line saying what this does; empty when there is none. */
		Optional<Component> desc,
		/** What the condition does, one line each. */
		List<Component> does,
		/** 0-based current stage. */
		int stage,
		int stages,
		float severity,
		/** Present iff the condition has a single numeric magnitude. */
		Optional<Component> magnitude,
		/** What the next stage brings, when known. */
		Optional<Component> next,
		/** Absolute game tick the current phase ends, or {@code -1} when it has no definite end. */
		long endsAt,
		/** Total ticks of the current phase. */
		long total,
		/** The threshold that ends the condition, when it ends on one rather than on time. */
		Optional<Component> until,
		boolean ambient,
		Origin origin,
		/** Effect sources producing this one right now. */
		List<EffectOrigin> underneath,
		List<ConditionView.Cure> cures,
		boolean contagious,
		/** Whether the condition belongs on the HUD. */
		boolean onHud,
		boolean hurts,
		/** The live instance behind this view; absent for conditions without one. */
		Optional<MobEffectInstance> instance,
		/** The effect's own type, when the view stands for exactly one. */
		Optional<Holder<MobEffect>> effect,
		/** The sprite to draw for this condition, if it has one. */
		Optional<Identifier> sprite,
		Optional<Identifier> item,
		List<Component> advanced) {

	/** A cure source: whether it ends everything, and how much of it is carried. */
	public record Cure(Component text, boolean endsAll, int carried) {
	}

	/** Remaining ticks, or {@code -1} while there is no definite end. */
	public long remaining(long now) {
		// Past its end tick a phase reads 0 rather than negative, keeping -1 as the only no-end
		// value.
		return endsAt < 0 ? -1 : Math.max(0, endsAt - now);
	}

	/** Whether any cure is being carried. */
	public boolean carriesCure() {
		// Cures with no carried amount do not count.
		return cures.stream().anyMatch(c -> c.carried() > 0);
	}

	/** A meter exists only for a non-negative severity. */
	public boolean hasMeter() {
		// A negative severity marks the absence of a meter, so timer text falls back to the until
		// clause.
		return severity >= 0;
	}
}
