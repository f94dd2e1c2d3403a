/*
 * Registers four time-school effect glyphs and supplies the tick math and the refusal helper they
 * share. Quicken and Recall check in prepare whether a target's current time debt plus what the
 * cast would add passes the ceiling, and refuse through refuse when it does. Lag and Stasis make
 * no debt check. Seconds become ticks at 20 per second, scaled by step duration and by power
 * floored at 1. Recall and Stasis return their work as a Prepared.then action instead of acting
 * inside prepare.
 */
package com.melnevex.magic.school.time;

import com.melnevex.magic.cast.Aim;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Time school glyphs: {@code Quicken}, {@code Lag}, {@code Recall} and {@code Stasis}.
 *
 * <p>
 * {@code Quicken} and {@code Recall} lay time debt; a cast that would push anyone's debt past the ceiling is refused.
 */
public final class TimeGlyphs {

	public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");
	/** Seconds of {@code Quicken} per unit of duration, before power scales it. */
	public static final double QUICKEN_SECONDS = 8.0;
	/** Seconds of {@code Lag} per unit of duration, before power scales it. */
	public static final double LAG_SECONDS = 4.0;
	/** Time debt {@code Recall} lays on the caster. */
	public static final double RECALL_DEBT_SECONDS = 3.0;
	/** Debt beyond which debt-laying casts are refused. */
	public static final double DEBT_CEILING_SECONDS = 60.0;

	public static final DeferredHolder<Glyph, Glyph> QUICKEN = GLYPHS.register("quicken", () -> Glyph.effect(new EffectBehaviour() {
		@Override
		public EffectBehaviour.Prepared prepare(CastContext ctx, Targets targets) {
			// With no quicken step in the spell, add is 0 and the reach test is skipped, so every
			// listed target is checked against the ceiling as it stands.
			Spell.Step step = stepOf(ctx.spell(), id("quicken"));
			int add = step == null ? 0 : quickenTicks(step, step.power() * ctx.spellPower());
			// Example: with a ceiling of 1200 ticks, a target owing 1100 ticks plus add 160
			// (duration 1, power 1) totals 1260, so the whole cast is refused at that target.
			for (LivingEntity e : targets.entities())
				if ((step == null || Aim.reaches(ctx.caster(), step.effect(), e)) && TimeContent.owed(e) + add > ceilingTicks())
					return TimeGlyphs.refuse(ctx, e);
			return EffectBehaviour.Prepared.GO;
		}

		@Override
		public boolean laysDebt() {
			return true;
		}

		@Override
		public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
			// The duration comes from the power passed to this call, which is not recomputed from
			// ctx.spellPower() here.
			ctx.condition(target, TimeContent.QUICKENED.get(), 1, quickenTicks(step, power));
			ctx.level().sendParticles(ParticleTypes.WAX_OFF, target.getX(), target.getY(0.5), target.getZ(), 6, 0.3, 0.4, 0.3, 0.1);
		}

		@Override
		public String amount(double power, double duration) {
			// Power below 1 never shortens the shown time: duration 1.5 at power 0.5 shows 8 × 1.5
			// × 1 = 12 seconds.
			return CommonGlyphs.whole(QUICKEN_SECONDS * duration * Math.max(1, power));
		}

		@Override
		public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
			// share is always 30.
			int share = (int) Math.round(30.0);
			return Quote.none().leaves(Say.leaves("quickened", share), Say.condition(TimeContent.TIME_DEBT));
		}
	}).school(School.TIME).tier(Tier.I).cost(3).arcana(2).color(0xFFF0D8A0).cancels(id("lag")).build());

	public static final DeferredHolder<Glyph, Glyph> LAG = GLYPHS.register("lag", () -> Glyph.effect(new EffectBehaviour() {
		@Override
		public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
			if (target == ctx.caster()) return; // The caster is never lagged by its own spell
			int ticks = lagTicks(step, power);
			// Bosses are lagged for half as long.
			if (target.typeHolder().is(Tags.EntityTypes.BOSSES)) ticks /= 2;
			ctx.condition(target, TimeContent.LAGGED.get(), 1, ticks);
			ctx.level().sendParticles(ParticleTypes.WAX_ON, target.getX(), target.getY(0.5), target.getZ(), 6, 0.3, 0.4, 0.3, 0.02);
		}

		@Override
		public String amount(double power, double duration) {
			return CommonGlyphs.whole(LAG_SECONDS * duration * Math.max(1, power));
		}

		@Override
		public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
			return Quote.none().leaves(Say.condition(TimeContent.LAGGED), Say.leaves("catches_up"));
		}

		@Override
		public boolean harmful() {
			return true;
		}
	}).school(School.TIME).tier(Tier.I).cost(7).arcana(3).color(0xFFB89A62).cancels(id("quicken")).build());

	public static final DeferredHolder<Glyph, Glyph> RECALL = GLYPHS.register("recall", () -> Glyph.effect(new EffectBehaviour() {
		@Override
		public EffectBehaviour.Prepared prepare(CastContext ctx, Targets targets) {
			// Recall only does anything when the caster is a server player who is among the
			// targets; any other cast goes ahead untouched.
			if (!(ctx.caster() instanceof ServerPlayer player) || !targets.entities().contains(player)) return EffectBehaviour.Prepared.GO;
			// The debt check comes before looking for a moment to return to.
			if (TimeContent.owed(player) + debtTicks() > ceilingTicks()) return TimeGlyphs.refuse(ctx, player);
			Recall.Moment back = Recall.back(player);
			// Without a moment that fits, the cast is refused and the player told why.
			if (back == null || !Recall.fits(player, back)) {
				// The key ends in recall_none when there is no moment, and in recall_taken when a
				// moment exists but does not fit.
				if (!ctx.quiet()) player.sendOverlayMessage(Component.translatable("message.melnevex_magic.stopped." + (back == null ? "recall_none" : "recall_taken")));
				return EffectBehaviour.Prepared.REFUSE;
			}
			// The player is moved first, then charged the fixed debt.
			return EffectBehaviour.Prepared.then(() -> {
				Recall.go(player, back);
				ctx.condition(player, TimeContent.TIME_DEBT.get(), 1, debtTicks());
			});
		}

		@Override
		public String amount(double power, double duration) {
			return CommonGlyphs.whole(RECALL_DEBT_SECONDS);
		}

		@Override
		public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
			return Quote.none().leaves(Say.leaves("afterimage"), Say.leaves("time_debt", CommonGlyphs.whole(RECALL_DEBT_SECONDS)));
		}
	}).school(School.TIME).tier(Tier.II).cost(15).arcana(8).color(0xFFE2C48C).build());

	public static final DeferredHolder<Glyph, Glyph> STASIS = GLYPHS.register("stasis", () -> Glyph.effect(new EffectBehaviour() {
		@Override
		public EffectBehaviour.Prepared prepare(CastContext ctx, Targets targets) {
			if (!(ctx.caster() instanceof ServerPlayer player)) return EffectBehaviour.Prepared.GO;
			Spell.Step step = stepOf(ctx.spell(), id("stasis"));
			// A spell without a stasis step is treated as having duration 1.0.
			int ticks = Stasis.ticks(step == null ? 1.0 : step.duration());
			// An area cast widens with reach, so reach 2 gives radius 5; any other cast uses 2.
			double radius = targets.area() ? 3 + ctx.spell().reach() : 2.0;
			return EffectBehaviour.Prepared.then(() -> Stasis.begin(player, targets.point(), radius, ticks));
		}

		@Override
		public String amount(double power, double duration) {
			// Ticks are divided by 20 to show seconds.
			return CommonGlyphs.whole(Stasis.ticks(duration) / 20.0);
		}

		@Override
		public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
			// step is used without a null check here, so a quote needs a real step.
			double seconds = Stasis.ticks(step.duration()) / 20.0;
			// The per-target figure is four times the seconds, so 5 seconds gives 20.
			return Quote.perTarget(4.0 * seconds,
					Say.work("stasis", CommonGlyphs.whole(4.0), CommonGlyphs.whole(seconds)))
					.leaves(Say.condition(TimeContent.STILLED), Say.leaves("banked"));
		}
	}).school(School.TIME).tier(Tier.III).cost(12).arcana(12).color(0xFFFFE6B0).build());

	/**
	 * The holders above only resolve once this has been called with the mod bus.
	 */
	public static void register(IEventBus modBus) {
		GLYPHS.register(modBus);
	}

	public static int quickenTicks(Spell.Step step, double power) {
		// Example: duration 1 at power 2.5 gives 8 × 20 × 1 × 2.5 = 400 ticks; power 0.4 is raised
		// to 1, giving 160.
		return (int) Math.round(QUICKEN_SECONDS * 20 * step.duration() * Math.max(1, power));
	}

	public static int lagTicks(Spell.Step step, double power) {
		// Duration 1 at power 1 gives 4 × 20 = 80 ticks.
		return (int) Math.round(LAG_SECONDS * 20 * step.duration() * Math.max(1, power));
	}

	public static int debtTicks() {
		// 3 seconds × 20 = 60 ticks.
		return (int) Math.round(RECALL_DEBT_SECONDS * 20);
	}

	public static long ceilingTicks() {
		// 60 × 20 = 1200 ticks, returned as a long so that adding an int debt cannot overflow the
		// comparison.
		return Math.round(DEBT_CEILING_SECONDS * 20);
	}

	/// The first step of the spell that runs the given effect, or null if none does.
	static Spell.@Nullable Step stepOf(Spell spell, Identifier effect) {
		// Steps are scanned in spell order, so a repeated effect yields its earliest step.
		for (Spell.Step s : spell.steps()) if (s.effect().id().equals(effect)) return s;
		return null;
	}

	/// Refuses the cast over time debt, telling the casting player (unless quiet) whose debt and how much.
	static EffectBehaviour.Prepared refuse(CastContext ctx, LivingEntity who) {
		ServerPlayer player = ctx.player();
		// Only a casting player is told, and the owed amount is the target's ticks divided by 20,
		// printed without decimals.
		if (player != null && !ctx.quiet())
			player.sendOverlayMessage(Component.translatable("message.melnevex_magic.stopped.time_ceiling",
					who.getDisplayName(), String.format(Locale.ROOT, "%.0f", TimeContent.owed(who) / 20.0),
					CommonGlyphs.whole(DEBT_CEILING_SECONDS)));
		return EffectBehaviour.Prepared.REFUSE;
	}

	private static Identifier id(String path) {
		// Every glyph id here lives in the melnevex_magic namespace, the same one GLYPHS registers
		// under.
		return Identifier.fromNamespaceAndPath("melnevex_magic", path);
	}

	private TimeGlyphs() {
	}
}
