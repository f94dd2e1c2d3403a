package com.melnevex.adventure.spec.kit;

import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.spec.SpecConditions;
import com.melnevex.adventure.spec.SpecKit;
import com.melnevex.adventure.spec.SpecMath;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Vanguard kit. Passive Fury: direct hits add a stack (a parry adds
 * {@link #PARRY_FURY}), each hit taken from a living attacker sheds one; at the
 * tier's maximum, the next hit spends it all in a cleave that also strikes and
 * staggers foes in front. Technique Stand: nearby hostile mobs are held on the
 * player while damage taken is banked, and the banked force is released as a
 * burst around the player when Stand ends.
 */
public final class Vanguard implements SpecKit {
public static final Vanguard KIT = new Vanguard();

/// Lifetime of the Fury condition.
public static final int FURY_TICKS = 40;
/// How long a staggered foe is slowed and weakened.
static final int STAGGER_TICKS = 20;
/// Radius within which Stand holds hostile mobs.
public static final double HOLD_RADIUS = 12.0;
/// Cleave reach around the attacker.
public static final double CLEAVE_REACH = 3.0;
/// Burst radius around the vanguard at release.
public static final double BURST_RADIUS = 6.0;
/// How long Stand lasts.
public static final int STAND_TICKS = 120;
/// Fury granted by a successful parry.
static final int PARRY_FURY = 2;
/// The NBT key for banked Stand force, in the condition's own data.
static final String STORED = "stored";

/// The attack-speed modifier Fury stacks grant, keyed so it is applied once.
private static final Identifier FURY_SPEED =
	Identifier.fromNamespaceAndPath("melnevex_adventure", "spec/fury_speed");
/// Mobs currently held by Stand, keyed by mob UUID: level, holding player and deadline.
private static final Map<UUID, Held> HELD = new HashMap<>();

private record Held(ServerLevel level, UUID mob, UUID by, long until) {}

/// Set while the kit deals its own cleave and burst damage, so those hits do not
/// feed back into Fury.
private static boolean striking;

@Override
public void registerGame() {
	NeoForge.EVENT_BUS.addListener(Vanguard::onIncoming);
	NeoForge.EVENT_BUS.addListener(Vanguard::onDamagePre);
	NeoForge.EVENT_BUS.addListener(Vanguard::onDamage);
	NeoForge.EVENT_BUS.addListener(Vanguard::onTarget);
	NeoForge.EVENT_BUS.addListener(Vanguard::tick);
	// HELD keeps ServerLevel references, so it is emptied when the server stops so nothing leaks
	// into the next world.
	NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> HELD.clear());
}

@Override
public void onForget(ServerPlayer player) {
	Conditions.end(player, SpecConditions.FURY.getId(), EndReason.REMOVED);
	furyEnded(player);
	// The banked force is wiped before Stand ends, so the standEnded release finds zero and no
	// burst fires for a player who is forgetting the spec.
	Conditions.update(player, SpecConditions.LAST_STAND.getId(),
		c -> c.withData(new net.minecraft.nbt.CompoundTag()));
	Conditions.end(player, SpecConditions.LAST_STAND.getId(), EndReason.REMOVED);
	// Holds by this player are dropped at once rather than left to lapse in tick, so her mobs are
	// freed immediately.
	HELD.values().removeIf(h -> h.by().equals(player.getUUID()));
}

private static boolean vanguard(ServerPlayer player) {
	return SpeciesData.state(player).specOrNull() == Specialization.VANGUARD;
}

/** A vanguard's direct hit builds Fury; a hit taken from a living attacker sheds it.
    Damage dealt by the kit itself is ignored. */
private static void onDamage(LivingDamageEvent.Post event) {
	if (event.getInflictedDamage() <= 0.0F || striking) return;
	var hurt = event.getEntity();
	var attacker = event.getSource().getEntity();
	if (attacker instanceof ServerPlayer player
		&& event.getSource().getDirectEntity() == player
		&& hurt != player && vanguard(player))
	{
		landed(player, hurt, event.getInflictedDamage());
	}
	// Each blow taken from another living attacker costs one Fury stack.
	if (hurt instanceof ServerPlayer player
		&& attacker instanceof LivingEntity
		&& attacker != player
		&& vanguard(player))
	{
		struck(player);
	}
}

// --- Fury ---------------------------------------------------------------------

/** The current stack - the condition's stage IS the fury. */
public static int fury(ServerPlayer player) {
	return Conditions.get(player, SpecConditions.FURY.getId())
		.map(Condition::stage).orElse(0);
}

/**
 * A direct hit landed. Below the tier's maximum it adds one stack; at the
 * maximum the hit becomes a cleave instead and all Fury is spent.
 */
public static void landed(ServerPlayer player, LivingEntity target, float damage) {
	int tier = Specialization.VANGUARD.tier(RpgData.rpg(player));
	int stacks = fury(player);
	int max = SpecMath.furyMax(tier);
	// A full stack does not add another. This hit spends everything: the cleave runs first, then
	// the condition ends, which drops the speed modifier through furyEnded.
	if (stacks >= max) {
		cleave(player, target, damage);
		Conditions.end(player, SpecConditions.FURY.getId(), EndReason.REMOVED);
		return;
	}
	addFury(player, 1);
}

/**
 * The spent charge: the target is staggered, and every foe within
 * {@link #CLEAVE_REACH} in front of the player takes the same damage and is
 * staggered too. Only foes count (hostile mobs, or mobs targeting the player);
 * allies are never struck.
 */
static void cleave(ServerPlayer player, LivingEntity target, float damage) {
	var level = player.level();
	// The arc: flat direction she faces, reach CLEAVE_REACH
	Vec3 look = player.getLookAngle().multiply(1, 0, 1).normalize();
	var also = level.getEntitiesOfClass(LivingEntity.class,
		player.getBoundingBox().inflate(CLEAVE_REACH),
		e -> e != player && e != target && e.isAlive()
			&& foe(e, player)
			&& e.distanceToSqr(player) <= CLEAVE_REACH * CLEAVE_REACH
			&& e.position().subtract(player.position()).multiply(1, 0, 1)
				.normalize().dot(look) > 0.2);
	// Everyone in the arc is slowed, weakened and shoved back.
	stagger(player, target, 0.7);
	// The flag is set before any cleave damage and cleared in finally. Those hurtServer calls
	// re-enter onDamage, and without the guard every extra foe struck would add Fury, or trigger
	// another cleave. If a hit throws, the finally keeps the flag from sticking and muting all
	// later Fury.
	striking = true;
	try {
		for (var e : also) {
			e.hurtServer(level, player.damageSources().playerAttack(player), damage);
			stagger(player, e, 0.7);
		}
	} finally {
		striking = false;
	}
	level.playSound(null, target.getX(), target.getY(), target.getZ(),
		SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.6F);
	level.playSound(null, target.getX(), target.getY(), target.getZ(),
		SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 0.8F, 0.7F);
	Vec3 at = player.position().add(look.scale(1.5));
	level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, player.getY(0.6), at.z,
		3, 0.8, 0.1, 0.8, 0.0);
	level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6), target.getZ(),
		12, 0.3, 0.4, 0.3, 0.2);
}

/**
 * Slowness and weakness for {@link #STAGGER_TICKS}, and a knockback away from
 * the player.
 */
static void stagger(ServerPlayer player, LivingEntity target, double shove) {
	var origin = Origin.player(player, target);
	Conditions.addEffect(target, new MobEffectInstance(MobEffects.SLOWNESS, STAGGER_TICKS, 3), origin);
	Conditions.addEffect(target, new MobEffectInstance(MobEffects.WEAKNESS, STAGGER_TICKS, 1), origin);
	target.knockback(shove,
		player.getX() - target.getX(), player.getZ() - target.getZ(),
		player.damageSources().playerAttack(player), 0.0F);
}

/** Not allied, and either hostile by nature or a mob targeting the player. */
static boolean foe(LivingEntity e, ServerPlayer player) {
	if (Allegiance.allied(e, player)) return false;
	return e instanceof net.minecraft.world.entity.monster.Enemy
		|| (e instanceof Mob mob && mob.getTarget() == player);
}

/**
 * Taking a hit sheds one Fury stack; losing the last stack ends the condition.
 */
public static void struck(ServerPlayer player) {
	int stacks = fury(player);
	if (stacks <= 0) return;
	// Ending the condition instead of setting stage 0 keeps a zero-stage Fury from lingering. Zero
	// stacks is therefore always "no condition".
	if (stacks == 1) {
		Conditions.end(player, SpecConditions.FURY.getId(), EndReason.REMOVED);
		return;
	}
	int tier = Specialization.VANGUARD.tier(RpgData.rpg(player));
	// Keep the condition's stage and displayed magnitude in step with the new count.
	Conditions.update(player, SpecConditions.FURY.getId(),
		c -> c.withStage(stacks - 1).withMagnitude(magnitude(stacks - 1)));
	speed(player, stacks - 1, tier);
}

/**
 * Gain up to {@code n} fury - the one way a stack comes into being. Capped at her
 * tier's max and applied only when the count rises, so re-filling at the cap is a
 * no-op rather than re-stamping the boost or replaying the sound.
 */
static void addFury(ServerPlayer player, int n) {
	int tier = Specialization.VANGUARD.tier(RpgData.rpg(player));
	int stacks = fury(player);
	int max = SpecMath.furyMax(tier);
	int next = Math.min(max, stacks + n);
	// At the cap, next equals stacks, so nothing changes. The condition is not re-applied, so its
	// lifetime is not refreshed and the full-charge sound does not replay.
	if (next <= stacks) return; // already at her cap - charge once, no replay
	setFury(player, next, tier);
	// The sound plays only on the step that reaches max. A parry that jumps from max-1 past the
	// cap is clamped to max and still sounds once.
	if (next == max) {
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
			SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.8F, 0.6F);
	}
}

/** Put the stacks on the condition and let the boost follow the count. */
private static void setFury(ServerPlayer player, int stacks, int tier) {
	var origin = Origin.ability(SpecConditions.FURY.getId(),
		Component.translatable(Specialization.VANGUARD.langKey() + ".passive"), player);
	long now = player.level().getGameTime();
	Condition c = Conditions.create(SpecConditions.FURY.get(), stacks, FURY_TICKS, origin, now)
		.withMagnitude(magnitude(stacks));
	Conditions.apply(player, c);
	speed(player, stacks, tier);
}

/** Fury's displayed magnitude: five percent per stack. */
private static Component magnitude(int stacks) {
	return Component.translatable("condition.melnevex_adventure.fury.magnitude", 5 * stacks);
}

/** From tier 1, each Fury stack adds 5% attack speed; otherwise the modifier is removed. */
private static void speed(LivingEntity holder, int stacks, int tier) {
	var speed = holder.getAttribute(Attributes.ATTACK_SPEED);
	// Entities without an attack-speed attribute are skipped.
	if (speed == null) return;
	if (tier >= 1 && stacks > 0) {
		// ADD_MULTIPLIED_BASE with 0.05 per stack: 4 stacks give +20% of base attack speed. A
		// fixed modifier id means update replaces the old value instead of stacking another copy.
		speed.addOrUpdateTransientModifier(new AttributeModifier(FURY_SPEED,
			0.05 * stacks,
			AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
	} else {
		speed.removeModifier(FURY_SPEED);
	}
}

/**
 * Fury is gone: drop its attack-speed modifier.
 */
public static void furyEnded(LivingEntity holder) {
	speed(holder, 0, 0);
}

/**
 * A parried blow is cancelled outright, grants {@link #PARRY_FURY} Fury and
 * staggers a living attacker.
 */
private static void onIncoming(LivingIncomingDamageEvent event) {
	if (!(event.getEntity() instanceof ServerPlayer player)) return;
	if (!vanguard(player)) return;
	if (!parries(player, event.getSource())) return;

	// Cancelling at the incoming stage stops the hit before the damage events, so a parried blow
	// neither sheds Fury nor gets banked by Stand.
	event.setCanceled(true);
	var level = player.level();
	// Only a living direct attacker is staggered; projectiles are not.
	if (event.getSource().getDirectEntity() instanceof LivingEntity attacker
		&& attacker != player) {
		stagger(player, attacker, 0.9);
	}
	addFury(player, PARRY_FURY);
	level.playSound(null, player.getX(), player.getY(), player.getZ(),
		SoundEvents.SHIELD_BLOCK.value(), SoundSource.PLAYERS, 1.0F, 1.5F);
	level.playSound(null, player.getX(), player.getY(), player.getZ(),
		SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.4F, 1.9F);
	Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(0.8));
	level.sendParticles(ParticleTypes.CRIT, at.x, at.y - 0.3, at.z, 10, 0.2, 0.2, 0.2, 0.3);
	player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.vanguard.parry"));
}

/** A parry: a blocking item raised within the parry window, against damage that
    shields can stop, coming from in front of the player or from point-blank. */
public static boolean parries(ServerPlayer player, net.minecraft.world.damagesource.DamageSource source) {
	if (!player.isUsingItem() || source.is(DamageTypeTags.BYPASSES_SHIELD)) return false;
	var using = player.getUseItem();
	boolean deliberate = using.has(DataComponents.BLOCKS_ATTACKS)
		&& SpecMath.parries(player.getTicksUsingItem());
	if (!deliberate) return false;

	var from = source.getSourcePosition();
	// Damage with no source position, such as falls or status damage, can never be parried.
	if (from == null) return false;
	var to = from.subtract(player.position()).multiply(1, 0, 1);
	// A source almost on top of the player has no usable direction, so point-blank counts as in
	// front. Otherwise anything in the forward half-plane (dot > 0) is parried.
	return to.lengthSqr() < 1.0E-4
		|| to.normalize().dot(player.getLookAngle().multiply(1, 0, 1).normalize())
			> 0.0;
}

// --- Stand ----------------------------------------------------------------------

/**
 * While Stand runs, pressing again is free: it ends Stand early.
 */
@Override
public boolean freePress(ServerPlayer player, int tier) {
	return Conditions.has(player, SpecConditions.LAST_STAND.getId());
}

@Override
public boolean technique(ServerPlayer player, SpeciesKit.Phase phase, int tier) {
	if (phase != SpeciesKit.Phase.PRESS) return false;

	// A second press ends Stand, which releases what was stored
	if (Conditions.has(player, SpecConditions.LAST_STAND.getId())) {
		Conditions.end(player, SpecConditions.LAST_STAND.getId(), EndReason.REMOVED);
		return false;
	}
	// Every hostile, non-allied mob within HOLD_RADIUS is held on the player
	var level = player.level();
	var near = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(HOLD_RADIUS),
		m -> m.isAlive() && m instanceof net.minecraft.world.entity.monster.Enemy
			&& m.distanceToSqr(player) <= HOLD_RADIUS * HOLD_RADIUS
			&& !Allegiance.allied(m, player));
	long until = level.getGameTime() + STAND_TICKS;
	for (var mob : near) {
		HELD.put(mob.getUUID(), new Held(level, mob.getUUID(), player.getUUID(), until));
		draw(mob, player);
		level.sendParticles(ParticleTypes.ANGRY_VILLAGER,
			mob.getX(), mob.getEyeY() + 0.4, mob.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
	}

	// The condition carries the banked force in its data, starting at zero.
	var origin = Origin.ability(SpecConditions.LAST_STAND.getId(),
		Component.translatable(Specialization.VANGUARD.langKey() + ".technique"), player);
	Condition stand = Conditions.create(SpecConditions.LAST_STAND.get(), 1, STAND_TICKS, origin, level.getGameTime())
		.withData(stored(0.0F)).withMagnitude(storedText(0.0F));
	// If the condition cannot be applied, the mobs stay in HELD but lapse by deadline in tick. No
	// sound, timer or message is sent.
	if (Conditions.apply(player, stand).isEmpty()) return false;

	level.playSound(null, player.getX(), player.getY(), player.getZ(),
		SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(5), SoundSource.PLAYERS, 1.2F, 1.0F);

	// This timer is cleared again in standEnded, whatever the reason Stand ends.
	SpeciesData.update(player, s -> s.withData(
		t -> t.putLong("technique_active_until", until)));
	player.sendOverlayMessage(near.isEmpty()
		? Component.translatable("message.melnevex_adventure.vanguard.stand")
		: Component.translatable("message.melnevex_adventure.vanguard.held", near.size()));
	return true;
}

/** A one-key condition data tag - the banked force, re-written each absorbed hit. */
private static net.minecraft.nbt.CompoundTag stored(float amount) {
	var t = new net.minecraft.nbt.CompoundTag();
	t.putFloat(STORED, amount);
	return t;
}

/** Stand's displayed magnitude - the banked force, rounded. */
private static Component storedText(float amount) {
	return Component.translatable("condition.melnevex_adventure.last_stand.magnitude",
		String.format(java.util.Locale.ROOT, "%.0f", amount));
}

/** The force currently banked behind the stand, or -1 when none runs. */
public static float stored(LivingEntity holder) {
	return Conditions.get(holder, SpecConditions.LAST_STAND.getId())
		.map(c -> c.data().getFloatOr(STORED, 0.0F)).orElse(-1.0F);
}

/**
 * While Stand runs, incoming damage is banked and replaced by what the stand
 * lets through.
 */
private static void onDamagePre(LivingDamageEvent.Pre event) {
	if (!(event.getEntity() instanceof ServerPlayer player)) return;
	// stored returns -1 when no Stand runs, so a negative value means Stand is not active. The
	// negated comparison also lets NaN damage pass through untouched.
	if (!(event.getNewDamage() > 0.0F) || stored(player) < 0.0F) return;
	event.setNewDamage(absorb(player, event.getNewDamage()));
}

/**
 * Bank a blow taken during Stand and return the damage the player still takes.
 */
public static float absorb(ServerPlayer player, float hit) {
	// The clamp guards against the -1 "no stand" value if absorb is called without a running
	// Stand.
	float next = SpecMath.stand(Math.max(0.0F, stored(player)), hit);
	// Store the new total in the condition's data and mirror it in the magnitude.
	Conditions.update(player, SpecConditions.LAST_STAND.getId(),
		c -> c.withData(stored(next)).withMagnitude(storedText(next)));
	// What she takes is computed from the raw hit and current health, independent of the banked
	// total.
	return SpecMath.standTaken(hit, player.getHealth());
}

/**
 * Stand ended: release the held mobs, clear the technique timer, and, unless
 * the player died, burst with whatever force was banked.
 */
public static void standEnded(LivingEntity holder, Condition stand, EndReason reason) {
	HELD.values().removeIf(h -> h.by().equals(holder.getUUID()));
	if (holder instanceof ServerPlayer player) {
		SpeciesData.update(player,
			s -> s.withData(t -> t.remove("technique_active_until")));
	}
	float amount = stand.data().getFloatOr(STORED, 0.0F);
	// Nothing bursts on death, for a non-player holder, or with nothing banked. The held mobs and
	// timer are cleared in every case.
	if (holder instanceof ServerPlayer player
		&& holder.isAlive() && reason != EndReason.DIED && amount > 0.0F) {
		burst(player, amount);
	}
}

/**
 * The banked force strikes every foe within {@link #BURST_RADIUS} for the full
 * amount and knocks them back. From tier 2 the player heals half of the damage
 * actually dealt, capped at the banked amount. Guarded so the burst does not
 * feed back into Fury.
 */
static void burst(ServerPlayer player, float amount) {
	var level = player.level();
	var foes = level.getEntitiesOfClass(LivingEntity.class,
		player.getBoundingBox().inflate(BURST_RADIUS),
		e -> e != player && e.isAlive()
			&& foe(e, player)
			&& e.distanceToSqr(player) <= BURST_RADIUS * BURST_RADIUS);

	// Sum the health actually lost by the foes.
	float dealt = 0.0F;
	// Same re-entry guard as the cleave. Burst damage must neither build Fury nor start a cleave
	// from inside the release.
	striking = true;
	try {
		for (var e : foes) {
			// Health is read before and after each hit, so armour, resistance and cancelled hits
			// count only what the foe really lost. The clamp at zero keeps a foe that healed in
			// between from reducing the total.
			float before = e.getHealth();
			e.hurtServer(level, player.damageSources().playerAttack(player), amount);
			dealt += Math.max(0.0F, before - e.getHealth());
			e.knockback(1.2, player.getX() - e.getX(), player.getZ() - e.getZ(),
				player.damageSources().playerAttack(player), 0.0F);
		}
	} finally {
		striking = false;
	}
	if (Specialization.VANGUARD.tier(RpgData.rpg(player)) >= 2 && dealt > 0.0F) {
		// Healing is half of the smaller of banked force and damage dealt. With 20 banked, 3 foes
		// and 15 health actually lost, she heals min(20, 15) * 0.5 = 7.5.
		player.heal(Math.min(amount, dealt) * 0.5F);
	}
	level.playSound(null, player.getX(), player.getY(), player.getZ(),
		SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 1.2F, 0.7F);
	level.playSound(null, player.getX(), player.getY(), player.getZ(),
		SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.5F, 1.4F);
	level.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY(0.5), player.getZ(),
		4, 1.5, 0.3, 1.5, 0.0);
	level.sendParticles(ParticleTypes.CRIT, player.getX(), player.getY(0.5), player.getZ(),
		40, 2.5, 0.4, 2.5, 0.4);
	player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.vanguard.burst",
		String.format(java.util.Locale.ROOT, "%.0f", amount), foes.size()));
}

private static void draw(Mob mob, ServerPlayer player) {
	// Checked first so an unchanged target does not fire a fresh target-change event each pull.
	if (mob.getTarget() != player) mob.setTarget(player);
	var brain = mob.getBrain();
	// Only brain-driven mobs with the ATTACK_TARGET memory registered get it set. Setting an
	// unregistered memory is avoided.
	if (brain.checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) {
		brain.setMemory(MemoryModuleType.ATTACK_TARGET, player);
	}
}

/** The grip: inside the window, a held foe CANNOT take another target. */
private static void onTarget(LivingChangeTargetEvent event) {
	if (HELD.isEmpty()) return;
	var held = HELD.get(event.getEntity().getUUID());
	// Expired holds are ignored here but removed only by tick, so an expired entry may sit in HELD
	// for up to five ticks.
	if (held == null || held.level().getGameTime() >= held.until()) return;
	ServerPlayer by = held.level().getServer().getPlayerList().getPlayer(held.by());
	// Creative or spectator holders, and those in another level, do not force the target. Tick,
	// however, still redraws for creative players.
	if (by == null || !by.isAlive() || by.isCreative() || by.isSpectator()
		|| by.level() != held.level()) return;
	if (event.getNewAboutToBeSetTarget() != by) event.setNewAboutToBeSetTarget(by);
}

/** Every five ticks, held mobs are pointed back at their player while the hold
    lasts. */
private static void tick(ServerTickEvent.Post event) {
	// The hold is refreshed only every fifth server tick. Between refreshes onTarget blocks
	// retargeting.
	if (HELD.isEmpty() || event.getServer().getTickCount() % 5 != 0) return;
	// A hold lapses once expired, or when its player or mob is gone, dead or
	// in another level.
	var done = new java.util.ArrayList<UUID>();
	for (var h : HELD.values()) {
		ServerPlayer by = event.getServer().getPlayerList().getPlayer(h.by());
		if (h.level().getGameTime() >= h.until()
			|| by == null || !by.isAlive() || by.level() != h.level()
			|| !(h.level().getEntity(h.mob()) instanceof Mob mob) || !mob.isAlive()) {
			done.add(h.mob());
			continue;
		}
		draw(mob, by);
	}
	done.forEach(HELD::remove);
}

private Vanguard() {}
}
