package com.melnevex.magic.cast;

import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.MagicAttributes;
import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * What a spell costs to cast — the one place the accounting is decided, read by
 * the cast and by every preview.
 *
 * <p>The first line is the form's fee, then one line per step. Each line's
 * handling charge is its cost less the arcana cut and, outside the common
 * school, the rank cut ({@link SoftLimit#rankDiscount}) on what remains. On top
 * of that stands the effect's own {@linkplain Quote quote} on the {@link Place}.
 *
 * <p>A per-target quote is a forecast, not a measure: {@link #estimated()} says
 * when a number is one.
 */
public record SpellPrice(List<SpellPrice.Line> lines, @Nullable Component refusal) {

	/**
	 * One step's accounting: the cost, the two discounts that lowered the charge,
	 * and the effect's own quote on the place.
	 *
	 * @param step  the step, or {@code null} for the form's fee
	 * @param base  the cost before any discount
	 */
	public record Line(Spell.@Nullable Step step, School school,
			double base, double arcanaCut, double rankCut, Quote quote) {

		/** The fee after both discounts, never below zero. */
		public double handling() {
			// When the cuts exceed the base, the fee clamps to zero and never goes negative.
			return Math.max(0, base - arcanaCut - rankCut);
		}

		/** The fee plus the part of the quote taken before the effect acts. */
		public double upFront() {
			// A combo's trailing half has Quote.NONE, so it adds its fee only.
			return handling() + quote.upFront();
		}

		/** The fee plus the quote's whole estimated work. */
		public double estimate() {
			return handling() + quote.work();
		}
	}

	public SpellPrice {
		// Defensive copy, so steps() sublists and callers cannot mutate the lines.
		lines = List.copyOf(lines);
	}

	/** Every line's fee after discounts, summed. */
	public double handling() {
		return lines.stream().mapToDouble(Line::handling).sum();
	}

	/** The exact number: fees and the charges that leave before the effect acts. */
	public double upFront() {
		return lines.stream().mapToDouble(Line::upFront).sum();
	}

	/** The total counting every quote's estimated work, per-target quotes included. */
	public double estimate() {
		return lines.stream().mapToDouble(Line::estimate).sum();
	}

	/** True when some step's number is a forecast rather than a measure. */
	public boolean estimated() {
		// One per-target line is enough to mark the whole price as a forecast.
		return lines.stream().anyMatch(l -> l.quote.kind() == Quote.Kind.PER_TARGET);
	}

	/** The things the quotes will spend, each listed once by its text. */
	public List<Component> leaves() {
		Set<String> seen = new LinkedHashSet<>();
		List<Component> out = new ArrayList<>();
		for (var l : lines) for (var c : l.quote.leaves())
			if (seen.add(c.getString())) out.add(c);
		return out;
	}

	/** The effect steps alone — every line after the form's fee. */
	public List<Line> steps() {
		// Relies on the form's fee always being the first line, which both of() overloads
		// guarantee.
		return lines.subList(1, lines.size());
	}

	/**
	 * Price a spell with no cost factor.
	 *
	 * <p>The discounts are passed in: {@code arcanaDiscount} the caster's arcana
	 * discount ({@link CasterProgress#discount}), {@code rank} the caster's rank
	 * in a school.
	 */
	public static SpellPrice of(Spell spell, Place place,
			double arcanaDiscount, ToIntFunction<School> rank, double spellPower) {
		return of(spell, place, arcanaDiscount, rank, spellPower, 1.0);
	}

	/**
	 * Price a spell at a cost factor — {@code costFactor} scales the fees and the
	 * quoted work (see {@link #costFactor(Player)}).
	 */
	public static SpellPrice of(Spell spell, Place place,
			double arcanaDiscount, ToIntFunction<School> rank, double spellPower, double costFactor) {
		// The factor scales the base fees and the quoted work; both cuts read
		// off the factored base.
		double f = costFactor(costFactor);
		// The discount is clamped to 0..1, so the arcana cut never exceeds the base.
		double a = Math.clamp(arcanaDiscount, 0.0, 1.0);
		var lines = new ArrayList<Line>();
		double form = spell.formCost() * f;
		lines.add(new Line(null, School.COMMON, form, form * a, 0, Quote.NONE));
		Component refusal = null;
		var combo = spell.combo();
		for (var step : spell.steps()) {
			var effect = step.effect();
			double base = spell.stepCost(step) * f;
			double arcanaCut = base * a;
			double rankCut = effect.school().common() ? 0
					: (base - arcanaCut) * SoftLimit.rankDiscount(rank.applyAsInt(effect.school()));
			// A combo consumes both its halves with one behaviour: the pair is
			// quoted once, at the lead; the other half prices at nothing.
			var quote = combo != null && combo.consumes(step)
					? (combo.leads(spell, step)
							? combo.behaviour().quote(place, spell, step, step.power() * spellPower)
							: Quote.NONE)
					: effect.effect().quote(place, spell, step, step.power() * spellPower);
			// Only work is scaled; the quote's multiplier is left alone. f is 1.0 on the
			// unfactored path, which skips the copy.
			if (f != 1.0 && quote.work() > 0)
				quote = new Quote(quote.kind(), quote.work() * f, quote.note(), quote.multiplier(),
						quote.cause(), quote.refusal(), quote.leaves());
			// The first quote that refuses the place answers for the whole cast.
			if (refusal == null && quote.refused())
				refusal = Component.translatable("spell.melnevex_magic.problem.place",
						Component.translatable(effect.langKey()), quote.refusal());
			lines.add(new Line(step, effect.school(), base, arcanaCut, rankCut, quote));
		}
		return new SpellPrice(lines, refusal);
	}

	/** The price for a player — arcana and rank read off the caster, the spell-cost trait applied. */
	public static SpellPrice of(Player player, Spell spell, Place place) {
		var book = Grimoire.of(player);
		return of(spell, place,
				CasterProgress.get().discount(player),
				book::rank, player.getAttributeValue(MagicAttributes.SPELL_POWER),
				costFactor(player));
	}

	/**
	 * The caster's {@link PlayerTraits#SPELL_COST spell_cost} trait as a cost
	 * multiplier (1.0 when unmarked), made sane by {@link #costFactor(double)}.
	 */
	public static double costFactor(Player player) {
		return costFactor(PlayerTraits.value(player, PlayerTraits.SPELL_COST, 1.0));
	}

	/** A factor read as a multiplier: NaN is the unmarked 1.0, anything else clamped to 0.05–10. */
	public static double costFactor(double factor) {
		// Example: 0 clamps to 0.05 and 50 to 10. NaN becomes 1.0, which Math.clamp would not
		// handle.
		return Double.isNaN(factor) ? 1.0 : Math.clamp(factor, 0.05, 10.0);
	}
}
