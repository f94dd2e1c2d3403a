package com.melnevex.magic.cast;

import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.MagicAttributes;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.lore.Discovery;
import com.melnevex.magic.progress.Access;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** Runs a written spell: the checks, the price, the payment, then each step's effect. */
public final class SpellCaster {

	/**
	 * A mod's word on spellcasting: it may refuse a spell before anything is paid,
	 * and it hears every cast that went through.
	 */
	public interface Hook {

		/**
		 * Withhold the spell: a component to show the caster turns the cast down;
		 * null lets it go on.
		 */
		default @Nullable Component refuse(ServerPlayer caster, Spell spell) {
			return null;
		}

		/** Called after {@code caster} cast {@code spell}. */
		default void cast(ServerPlayer caster, Spell spell) {
		}
	}

	/** Every hook registered — a list, so one hook never replaces another. */
	private static final List<Hook> HOOKS = new CopyOnWriteArrayList<>();

	/** Register {@code hook}; it is never removed. */
	public static void hook(Hook hook) {
		HOOKS.add(hook);
	}

	private SpellCaster() {
	}

	/** The upfront cost of casting a spell where the player stands. */
	public static float cost(ServerPlayer player, Spell spell) {
		return (float) price(player, spell, Place.of(player.level(), player)).upFront();
	}

	/**
	 * The full accounting {@link #cast(ServerPlayer, Spell, LivingEntity, boolean)}
	 * will charge. Its {@link SpellPrice#upFront() upFront} is what the cast tries to take.
	 */
	public static SpellPrice price(ServerPlayer player, Spell spell, Place place) {
		return SpellPrice.of(player, spell, place);
	}

	/**
	 * Casts {@code spell} as {@code player}.
	 *
	 * @param forced a target handed to the form, or {@code null}
	 * @param quiet  true sends the caster no message when the cast is refused
	 * @return true when the spell was cast
	 */
	public static boolean cast(ServerPlayer player, Spell spell, @Nullable LivingEntity forced, boolean quiet) {
		var form = spell.form();
		if (!spell.valid() || form == null) return false;
		// An overwhelmed caster cannot cast at all.
		if (Nerve.overwhelmed(player)) {
			if (!quiet) player.sendOverlayMessage(Component.translatable("message.melnevex_magic.spell.overwhelmed"));
			return false;
		}
		// The caster's level must reach the spell's arcana requirement.
		var progress = CasterProgress.get();
		if (progress.level(player) < spell.arcanaNeeded()) {
			if (!quiet) player.sendOverlayMessage(Component.translatable(
					"message.melnevex_magic.spell.arcana", spell.arcanaNeeded()));
			return false;
		}
		// Every glyph must be castable by this caster.
		for (var glyph : spell.glyphs()) {
			var innate = Access.whyNotCast(player, glyph);
			if (innate != null) {
				if (!quiet) player.sendOverlayMessage(innate);
				return false;
			}
		}
		// Then the registered hooks may refuse.
		for (var hook : HOOKS) {
			var why = hook.refuse(player, spell);
			if (why != null) {
				if (!quiet) player.sendOverlayMessage(why);
				return false;
			}
		}

		var level = player.level();
		// One place read feeds every quote.
		var place = Place.of(level, player);
		var price = price(player, spell, place);
		// A quote that refuses the place stops the cast before anything is charged.
		if (price.refusal() != null) {
			if (!quiet) player.sendOverlayMessage(price.refusal());
			return false;
		}
		// The whole upfront price must be affordable — from the well, or with blood
		// for a caster who may bleed for it.
		float upFront = (float) price.upFront();
		if (!CastLedger.afford(player, upFront)) {
			if (!quiet) tuftMessage(player, upFront);
			return false;
		}
		// The ledger records everything charged during this cast.
		var ledger = new CastLedger(player);

		// The ledger is created before the effects run so that glyph tolls charged during the
		// steps land in the same books as the upfront fees.
		var ctx = new CastContext(player, level, spell, forced, quiet,
				player.getAttributeValue(MagicAttributes.SPELL_POWER), place, ledger);

		// Gather targets once, up front.
		var targets = form.form().find(ctx);

		// Let each distinct effect prepare; any refusal stops the cast before
		// payment. What a preparation hands back runs after that effect's step.
		var prepared = new IdentityHashMap<Glyph, @Nullable Runnable>();
		for (var step : spell.steps()) {
			// Keyed by identity, so a glyph used in several steps prepares once, and its follow-up
			// runs once.
			if (prepared.containsKey(step.effect())) continue;
			var ready = step.effect().effect().prepare(ctx, targets);
			// A failed preparation returns before payment, so nothing has been charged or shown.
			if (!ready.go()) return false;
			prepared.put(step.effect(), ready.after());
		}
		// Only now does anything leave the caster.
		if (!CastLedger.take(player, upFront)) {
			if (!quiet) tuftMessage(player, upFront);
			return false;
		}
		// Line upFront, not handling, is recorded, so the quote's upfront share counts too. The
		// form-fee line is included.
		for (var line : price.lines()) ledger.charged(line.school(), line.upFront());

		// The form shows in the first step's colour, white when there are no steps.
		int openColour = spell.steps().isEmpty() ? 0xFFFFFF
				: spell.steps().getFirst().effect().color() & 0xFFFFFF;
		// The mask drops any alpha bits from the glyph colour.
		form.form().show(ctx, targets, openColour);

		// Each step's power carries the caster's spell power and the place's multiplier.
		var steps = spell.steps();
		var lines = price.steps();
		var combo = spell.combo();
		for (int i = 0; i < steps.size(); i++) {
			var step = steps.get(i);
			// Valid only while price.steps() lines up one-to-one with spell.steps(). SpellPrice.of
			// builds one line per step, in the same order.
			double placeFactor = lines.get(i).quote().multiplier();
			if (combo != null && combo.consumes(step)) {
				// The lead casts the combo for both halves; the other half
				// does nothing on its own.
				if (combo.leads(spell, step))
					combo.behaviour().cast(ctx, targets, step, step.power() * ctx.spellPower() * placeFactor);
			} else {
				apply(ctx, step, placeFactor, targets);
			}
			// remove, not get, so the follow-up fires after the first step of that glyph and never
			// again.
			var then = prepared.remove(step.effect());
			if (then != null) then.run(); // runs once, after the effect's first step
		}

		// Book the spend, then progression and discovery.
		progress.spent(player, (float) ledger.total());
		Progression.afterCast(player, spell, ledger);
		Discovery.afterCast(player, spell, targets, quiet, ctx.spellPower());

		// Other players the spell found progress from being hit by it.
		for (var hit : targets.entities()) {
			// The caster is excluded even when the form found them.
			if (hit instanceof ServerPlayer other && other != player) Progression.hitBy(other, spell);
		}

		// Tell the caster why the cast wound down, if a glyph gave a reason.
		if (!quiet && ledger.stopped() != null) player.sendOverlayMessage(ledger.stopped());

		level.playSound(null, player.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.5f, 1.4f);
		// Hooks hear only casts that completed. Every refusal above returns before this point.
		for (var hook : HOOKS) hook.cast(player, spell);
		return true;
	}

	/** One message for every way the tuft runs out — the drained and the hollow say the same. */
	private static void tuftMessage(ServerPlayer player, float cost) {
		player.sendOverlayMessage(Component.translatable(
				"message.melnevex_magic.spell.tuft", Say.n(cost), String.format(Locale.ROOT, "%.0f", Tuft.get(player))));
	}

	private static void apply(CastContext ctx, Spell.Step step, double placeFactor, Targets targets) {
		EffectBehaviour effect = step.effect().effect();
		// Uses the same product the combo branch passes to combo casts.
		double power = step.power() * ctx.spellPower() * placeFactor;
		// Only entities this step would land on are affected (`Aim`).
		for (var entity : targets.entities()) {
			// Aim filters per step, so one target set can hold both allies and foes.
			if (!Aim.reaches(ctx.caster(), step.effect(), entity)) continue;
			effect.onEntity(ctx, step, power, entity);
			// A puff of the effect's colour on every entity it reached.
			ctx.level().sendParticles(CastVisuals.dust(step.effect().color()),
					entity.getX(), entity.getY(0.6), entity.getZ(), 10, 0.3, 0.4, 0.3, 0.0);
		}
		// Block work is capped by the effect's budget; only blocks the caster may
		// edit and the effect actually changed count against it.
		int budget = effect.blockBudget(step, power);
		for (var pos : targets.blocks()) {
			if (budget <= 0) break;
			// Only blocks that were both editable and actually changed spend the budget. A zero or
			// negative budget touches no blocks.
			if (ctx.mayEdit(pos) && effect.onBlock(ctx, step, power, targets, pos)) budget--;
		}
	}
}
