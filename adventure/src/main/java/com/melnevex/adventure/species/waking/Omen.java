package com.melnevex.adventure.species.waking;

import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.adventure.species.Bonus;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.trait.PlayerTraits;

import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForgeMod;

/**
 * The player's omen: a color and a list of attribute bonuses, evaluated by
 * {@link OmenRules}.
 */
public enum Omen {

	/**
	 * The top byte is 0xFF in every color, so each is fully opaque ARGB.
	 */
	WITNESSED(0xFFF4C96B, List.of(
			Bonus.add(ResistKind.MIND::attribute, 15)
	)),
	STORM_BORN(0xFF8FB7FF, List.of(
			Bonus.add(ResistKind.SHOCK::attribute, 25)
	)),
	FIRE_BORN(0xFFE8603C, List.of(
			Bonus.add(ResistKind.THERMAL::attribute, 15)
	)),
	/**
	 * Empty bonus lists are immutable and grant nothing; the omen still carries its color and id.
	 */
	MOON_BORN(0xFFD8DCEF, List.of()),
	MOONLESS(0xFF5A5A78, List.of()),
	DEEP_BORN(0xFF9FC0DE, List.of()),
	HIGH_BORN(0xFFE8E0D0, List.of(
			Bonus.add(() -> Attributes.SAFE_FALL_DISTANCE, 3),
			Bonus.add(() -> PlayerTraits.THIN_AIR, 0.3)
	)),
	SEA_BORN(0xFF4FB7D8, List.of(
			Bonus.add(() -> Attributes.OXYGEN_BONUS, 2),
			Bonus.add(() -> NeoForgeMod.SWIM_SPEED, 0.10)
	)),
	BLOOD_BORN(0xFFB0303C, List.of(
			Bonus.add(() -> AdventureAttributes.LIFESTEAL, 0.03)
	)),
	DAWN_BORN(0xFFF2B96B, List.of()),
	HEARTH_BORN(0xFFD9824B, List.of(
			Bonus.add(() -> Attributes.MAX_HEALTH, 2)
	)),
	UNMARKED(0xFFA7A29A, List.of());

	/**
	 * values() returns a fresh array on each call. This cached copy is shared and mutable, so
	 * callers must not write to it.
	 */
	public static final Omen[] VALUES = values();

	private final int color;
	private final List<Bonus> bonuses;

	Omen(int color, List<Bonus> bonuses) {
		this.color = color;
		this.bonuses = bonuses;
	}

	/** Lowercase id derived from the constant name. */
	public String id() {
		// Ids and language keys come from the constant names, so renaming a constant changes its
		// stored id and breaks lookups of saved values.
		return name().toLowerCase(Locale.ROOT);
	}

	public int color() {
		return color;
	}

	public List<Bonus> bonuses() {
		return bonuses;
	}

	public String langKey() {
		return "omen.melnevex_adventure." + id();
	}

	/** The omen with the given id, or null for an unknown one. */
	public static Omen byId(String id) {
		// Linear scan over the enum. A null or unmatched id returns null, so callers must handle a
		// missing omen.
		for (Omen o : VALUES)
			if (o.id().equals(id)) return o;
		return null;
	}

	/** Evaluates the player's omen via {@link OmenRules}. */
	public static Omen evaluate(ServerPlayer player) {
		return OmenRules.evaluate(player);
	}
}
