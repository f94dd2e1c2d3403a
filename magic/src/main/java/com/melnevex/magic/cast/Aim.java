package com.melnevex.magic.cast;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.spell.Spell;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gamerules.GameRule;

import org.jspecify.annotations.Nullable;

/**
 * Who a cast can reach: whether a glyph cast by someone would land on a given
 * entity.
 *
 * <p>Area shapes find everyone in reach; each glyph then asks here whether it
 * would actually land. A harmless effect reaches anyone, allies included; a
 * harmful one only those the caster may target.
 */
public final class Aim {

	/** Whether {@code effect}, cast by {@code caster}, would land on {@code target}. */
	public static boolean reaches(Entity caster, Glyph effect, Entity target) {
		// The caster always reaches itself, before any harm or debt check, so a self-cast harmful
		// glyph still lands on the caster.
		if (target == caster) return true;
		Glyph e = effect;
		// A harmful effect is judged before the debt rule, so a harmful debt-laying effect never
		// gets the ally exception.
		if (e.effect().harmful()) return mayTarget(caster, target, e.effect().pvpRule());
		// An effect that lays a debt on a player reaches allies, and otherwise
		// only players the caster may target.
		if (e.effect().laysDebt() && target instanceof Player)
			return Allegiance.allied(caster, target) || mayTarget(caster, target, e.effect().pvpRule());
		return true; // harmless effects reach anyone, followers included
	}

	/**
	 * Whether casting {@code spell} by {@code caster} would land on {@code target}
	 * — true when any glyph reaches.
	 */
	public static boolean aims(Entity caster, Spell spell, Entity target) {
		// Self is reached even by a spell with no steps, which would otherwise return false.
		if (target == caster) return true;
		for (Spell.Step s : spell.steps()) if (reaches(caster, s.effect(), target)) return true;
		return false;
	}

	/**
	 * May {@code caster} harm {@code target}? — never an ally, otherwise the
	 * entity rule of {@link Allegiance#harm}.
	 */
	public static boolean mayTarget(Entity caster, Entity target, @Nullable GameRule<Boolean> rule) {
		if (target == caster) return true;
		// Allies are refused before the harm rule is consulted, whatever that rule would allow.
		return !Allegiance.allied(caster, target) && Allegiance.harm(caster, target, rule).allowed();
	}

	/** May {@code caster} cast a harmful effect at {@code target}? */
	public static boolean mayHarm(LivingEntity caster, LivingEntity target) {
		// A null rule passes no game rule to the harm check.
		return mayTarget(caster, target, null);
	}

	private Aim() {
	}
}
