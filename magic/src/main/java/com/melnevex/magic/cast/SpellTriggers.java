package com.melnevex.magic.cast;

import com.melnevex.core.magic.WornItems;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Fires spells bound to gear by their trigger, through {@link SpellCaster#cast}:
 * <ul>
 *   <li>{@link Spell.Trigger#ON_HIT} from the main hand, when its holder lands a
 *       melee blow or an arrow;</li>
 *   <li>{@link Spell.Trigger#ON_HURT} from worn items, when their wearer is hurt
 *       by a living attacker, at most once per {@link #ON_HURT_COOLDOWN};</li>
 *   <li>{@link Spell.Trigger#PULSE} from worn items, every 100 ticks.</li>
 * </ul>
 * Triggered casts are quiet, and a triggered cast never sets off another.
 */
public final class SpellTriggers {
	public static void register() {
		NeoForge.EVENT_BUS.addListener(SpellTriggers::onDamageLanded);
		NeoForge.EVENT_BUS.addListener(SpellTriggers::onPlayerTick);
		// A leaver's cooldowns and casting latch leave with them.
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
			READY_AT.remove(e.getEntity().getUUID());
			CASTING.remove(e.getEntity().getUUID());
		});
		// The cooldowns and latches belong to the server session, so a fresh
		// boot starts clean.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
			READY_AT.clear();
			CASTING.clear();
		});
	}

	/** Every 100 ticks, fires the player's worn {@link Spell.Trigger#PULSE} spells. */
	private static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer caster)) return;
		// tickCount is per player, so pulses are staggered by each player's own tick count, not
		// aligned across the server.
		if (caster.tickCount % 100 == 0) {
			for (var stack : worn(caster)) {
				var spell = stack.get(MagicContent.SPELL.get());
				if (spell != null && spell.trigger() == Spell.Trigger.PULSE)
					trigger(caster, spell, null);
			}
		}
	}

	/**
	 * Answers a blow once it has landed with damage: the striker's held
	 * {@link Spell.Trigger#ON_HIT} spell and the victim's worn
	 * {@link Spell.Trigger#ON_HURT} spells.
	 */
	private static void onDamageLanded(LivingDamageEvent.Post event) {
		var source = event.getSource();
		var victim = event.getEntity();
		if (victim.level().isClientSide()) return;
		// Written as a negation so a NaN inflicted amount still passes the check.
		if (!(event.getInflictedDamage() <= 0)) {
			// Striking: the held spell fires at the victim of a melee blow or an arrow.
			if (source.getEntity() instanceof ServerPlayer caster && victim != caster) {
				// Only arrows count as shots. Other projectiles are excluded by the AbstractArrow
				// check below.
				boolean arrow = source.getDirectEntity() instanceof Projectile;
				var striking = caster.getMainHandItem().get(MagicContent.SPELL.get());
				if (striking != null && striking.trigger() == Spell.Trigger.ON_HIT) {
					boolean melee = source.is(DamageTypes.PLAYER_ATTACK);
					boolean shot = arrow && source.getDirectEntity() instanceof AbstractArrow;
					if (melee || shot) trigger(caster, striking, victim);
				}
			}
			// Taking: each worn ON_HURT spell answers the attacker, once per cooldown.
			if (victim instanceof ServerPlayer caster && source.getEntity() instanceof LivingEntity attacker
					&& attacker != caster) {
				long now = caster.level().getGameTime();
				for (var stack : worn(caster)) {
					var spell = stack.get(MagicContent.SPELL.get());
					if (spell == null || spell.trigger() != Spell.Trigger.ON_HURT
							|| CASTING.contains(caster.getUUID())) continue;
					var latches = READY_AT.computeIfAbsent(caster.getUUID(), k -> new HashMap<>());
					// Keyed by the spell value, so two worn items holding equal spells share one
					// cooldown.
					long ready = latches.getOrDefault(spell, Long.MIN_VALUE);
					if (now < ready) continue;
					// The stamp is set before the cast, so it stands even when the quiet cast is
					// refused.
					latches.put(spell, now + ON_HURT_COOLDOWN);
					trigger(caster, spell, attacker);
				}
			}
		}
	}

	/** The items a trigger scans: everything {@code WornItems} reports, plus the armour slots. */
	static List<ItemStack> worn(ServerPlayer caster) {
		// Armour may also be reported by WornItems, so one item can be scanned twice.
		var worn = new ArrayList<>(WornItems.get().worn(caster));
		for (var slot : EquipmentSlot.values()) if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR)
			worn.add(caster.getItemBySlot(slot));
		return worn;
	}

	/** Ticks a worn ON_HURT spell waits before it can fire again. */
	public static final int ON_HURT_COOLDOWN = 10;

	/** Players mid-trigger — a triggered cast must not set off another. */
	private static final Set<UUID> CASTING = new HashSet<>();

	private static void trigger(ServerPlayer caster, Spell spell, @Nullable LivingEntity forced) {
		// add returns false while a cast is in progress, which drops nested triggers for this
		// player.
		if (!CASTING.add(caster.getUUID())) return;
		try {
			// A trigger fires quiet: a refusal sends the wearer no message.
			SpellCaster.cast(caster, spell, forced, true);
		} finally {
			// finally clears the latch even if the cast throws, so the player is not locked out of
			// triggers.
			CASTING.remove(caster.getUUID());
		}
	}

	/** caster → spell → game time it may fire again; cleared for a leaver and when the server stops. */
	private static final Map<UUID, Map<Spell, Long>> READY_AT = new ConcurrentHashMap<>();

	private SpellTriggers() {
	}
}
