package com.melnevex.magic.cast;

import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.magic.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side cast discipline: a rest per spell after each cast, and a settle
 * gap after a hand change that holds every spell alike.
 */
public final class SpellCooldowns {

	/** Ticks a single spell must rest between casts. */
	public static final int COOLDOWN_TICKS = 10;

	/** Ticks a hand change holds every spell. */
	public static final int SETTLE_TICKS = 8;

	/** Game time a caster may next cast a given spell — by {@link #key(Spell)}. */
	private static final Map<UUID, Map<String, Long>> READY = new HashMap<>();

	/** Game time until which a caster's hand is still settling after a switch. */
	private static final Map<UUID, Long> SETTLED = new HashMap<>();

	private SpellCooldowns() {
	}

	/** The key cast timings are kept against: the spell's glyph ids in order, then its trigger. */
	public static String key(Spell spell) {
		// Glyph order and trigger are both part of the key, so the same glyphs reordered or bound
		// to another trigger rest separately.
		return spell.glyphs().stream()
				.map(g -> g.id().toString())
				.collect(Collectors.joining(","))
				+ "|" + spell.trigger().id();
	}

	/**
	 * Ticks still holding {@code caster}'s next cast of {@code spell}, for
	 * whichever window is longer — the rest a cast earned, or a hand's settling.
	 * Zero when the caster may cast.
	 */
	public static long wait(ServerPlayer caster, Spell spell) {
		long now = caster.level().getGameTime();
		long rest = READY.getOrDefault(caster.getUUID(), Map.of())
				.getOrDefault(key(spell), Long.MIN_VALUE);
		long settle = SETTLED.getOrDefault(caster.getUUID(), Long.MIN_VALUE);
		// The later of the two windows wins. Example: at tick 100, a rest until 110 and a settle
		// until 108 give a wait of 10.
		long until = Math.max(rest, settle);
		return until <= now ? 0 : until - now;
	}

	/** Stamps {@link #COOLDOWN_TICKS} against the spell a cast just finished, from now. */
	public static void cast(ServerPlayer caster, Spell spell) {
		// The value stored is an absolute game time, not a countdown. wait subtracts the current
		// time from it.
		READY.computeIfAbsent(caster.getUUID(), id -> new HashMap<>())
				.put(key(spell), caster.level().getGameTime() + COOLDOWN_TICKS);
	}

	/**
	 * A hand change just landed: stamps {@link #SETTLE_TICKS} and returns their
	 * length — zero when the caster's {@code quick_switch} trait strikes the
	 * settle cost out.
	 */
	public static int switched(ServerPlayer caster) {
		// Quick switchers stamp nothing, so an earlier settle window still stands until it lapses.
		if (PlayerTraits.has(caster, PlayerTraits.QUICK_SWITCH)) return 0;
		SETTLED.put(caster.getUUID(), caster.level().getGameTime() + SETTLE_TICKS);
		return SETTLE_TICKS;
	}

	/** A leaver's windows leave with them. */
	public static void forget(java.util.UUID caster) {
		READY.remove(caster);
		SETTLED.remove(caster);
	}

	/** Clears every window. */
	public static void reset() {
		READY.clear();
		SETTLED.clear();
	}
}
