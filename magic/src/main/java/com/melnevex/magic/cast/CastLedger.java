package com.melnevex.magic.cast;

import com.melnevex.core.magic.Tuft;
import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.magic.glyph.School;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Keeps score of one cast: what each school was charged, and whether anything
 * wound the cast down.
 *
 * <p>{@link SpellPrice} works out what charging <i>would</i> be; the ledger is what
 * was charged — the planned upfront fees plus everything the glyphs charged in
 * passing. The tuft itself leaves through {@link #take}: the well first, then
 * blood.
 */
public final class CastLedger {
	/** Tuft one health point of blood stands in for — a charge the well cannot cover bleeds the caster for it. */
	public static final double TUFT_PER_HEALTH = 10.0;

	/** The caster the prices are raised on — null where nobody pays. */
	private final @Nullable ServerPlayer payer;
	/** {@link SpellPrice#costFactor(Player)} of {@link #payer} (1 when {@link #payer} is null), fixed for the cast. */
	private final double costFactor;
	/**
	 * Totals per school; merge sums repeated charges to the same school.
	 */
	private final EnumMap<School, Double> spent = new EnumMap<>(School.class);
	private @Nullable Component stopped;

	public CastLedger(@Nullable ServerPlayer payer) {
		this.payer = payer;
		this.costFactor = payer == null ? 1 : SpellPrice.costFactor(payer);
	}

	/** Record a charge that already left the caster (the plan's own fees, or anything keeping its own books). */
	public void charged(School school, double tuft) {
		// Zero and negative charges are dropped, so a school appears only once something was
		// charged.
		if (tuft > 0) spent.merge(school, tuft, Double::sum);
	}

	/**
	 * Charge a glyph's own toll during the cast, raised by the payer's cost factor,
	 * and record it beside the plan's fees. Without a payer nothing is taken, but
	 * the toll is still recorded.
	 *
	 * @return false (charging nothing) when the payer cannot stand it
	 */
	public boolean pay(School school, double tuft) {
		// Tolls at or under 1.0E-6 count as free: nothing is taken and nothing recorded.
		if (tuft <= 1.0E-6) return true;
		double dues = tuft * costFactor;
		// The raised dues are what is recorded, so the ledger shows what actually left the caster,
		// not the glyph's nominal toll.
		if (payer != null && !take(payer, dues)) return false;
		charged(school, dues);
		return true;
	}

	/** Whether the payer could stand a toll of {@code tuft}, raised by the cost factor; always true without a payer. */
	public boolean canPay(double tuft) {
		return payer == null || afford(payer, tuft * costFactor);
	}

	/**
	 * The hit points blood sets down for a {@code tuft}-cost touch when the well holds
	 * {@code have} — the shortfall at {@link #TUFT_PER_HEALTH} to the point, floored at
	 * zero so a charge the well covers bleeds nothing.
	 */
	public static double bloodFor(double tuft, double have) {
		// Negative well values count as empty. Example: tuft 35 with 15 in the well leaves 20
		// short, which is 2.0 health.
		return Math.max(0.0, tuft - Math.max(0.0, have)) / TUFT_PER_HEALTH;
	}

	/**
	 * Whether a caster can stand a {@code tuft}-cost touch outright — from the well
	 * (with a small tolerance), or from the well plus enough blood to stand it and
	 * keep at least one health point.
	 */
	public static boolean affordable(double tuft, double have, double health, boolean blood) {
		// The 1.0E-3 slack lets a float-rounded well that is a hair short still pay from the well
		// alone.
		if (have + 1.0E-3 >= tuft) return true;
		// The caster must keep at least one health point after bleeding. With 3 health and 20
		// short (2.0 blood), 1.0 remains, so the touch is allowed.
		return blood && health - bloodFor(tuft, have) >= 1.0;
	}

	/** Whether {@code player} could stand a {@code tuft}-cost touch — see {@link #affordable}. */
	public static boolean afford(Player player, double tuft) {
		return affordable(tuft, Tuft.get(player), player.getHealth(),
				PlayerTraits.has(player, PlayerTraits.BLOOD_CASTING));
	}

	/**
	 * Charge the tuft itself: the well first, then — for a caster marked to bleed for
	 * it — blood, draining the well to pay.
	 *
	 * @return false (charging nothing) when the caster can stand neither
	 */
	public static boolean take(ServerPlayer player, double tuft) {
		// The well is tried first. Only if it cannot cover the whole charge does the blood path
		// run.
		if (Tuft.spend(player, (float) tuft)) return true;
		if (!afford(player, tuft)) return false;
		// The blood is worked out before the well is zeroed, because bloodFor reads the current
		// well.
		double blood = bloodFor(tuft, Tuft.get(player));
		Tuft.set(player, 0);
		// The floor at 1 keeps float rounding from killing the caster after afford approved the
		// charge.
		player.setHealth((float) Math.max(1, player.getHealth() - blood));
		return true;
	}

	/** Records why the cast wound down; the first reason stands. */
	public void stop(Component why) {
		// Later reasons are ignored, so the message names the first glyph that stopped the cast.
		if (stopped == null) stopped = why;
	}

	public @Nullable Component stopped() {
		return stopped;
	}

	public Map<School, Double> spent() {
		return Collections.unmodifiableMap(spent);
	}

	public double total() {
		double t = 0;
		for (double v : spent.values()) t += v;
		return t;
	}
}
