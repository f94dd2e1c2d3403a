/*
 * Gives the Red Panda its kit. On the mod bus it registers the Overheated condition kind, the
 * chirp sound and its game tests. On the game bus it handles right-clicks with bamboo and a player
 * tick that turns a leaf speed bonus on or off. A condition provider reports Overheated from the
 * air temperature at eye level. The press of the skill cows nearby mobs. onForget takes away the
 * leaf bonus and the Overheated condition.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.environment.Environment;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Red Panda kit.
 *
 * Eats bamboo straight from the hand while hungry, walks faster on leaves, and overheats in hot
 * air, which slows it. Its skill, a rearing stand, weakens and knocks back every hostile or
 * hunting mob within 8 blocks and gives the Red Panda Resistance I for six seconds.
 */
public final class RedPanda implements SpeciesKit {

	/**
	 * This is the single instance, since the constructor is private.
	 */
	public static final RedPanda KIT = new RedPanda();

	/**
	 * The tick handler and onForget both pass this id to KinB.toggle, so the leaf bonus is added
	 * and removed as one modifier.
	 */
	private static final Identifier LEAF_SPEED = KinA.id("red_panda_leaves");

	/** Ticks between bites of bamboo. */
	private static final int EAT_COOLDOWN = 10;

	/**
	 * Both registers use the melnevex_adventure namespace, and their entries resolve only after
	 * registerMod has attached them to the mod bus.
	 */
	private static final DeferredRegister<ConditionKind> KINDS = DeferredRegister.create(
			ConditionKinds.KEY, "melnevex_adventure");
	private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(
			Registries.SOUND_EVENT, "melnevex_adventure");

	public static final DeferredHolder<SoundEvent, SoundEvent> CHIRP =
			SOUNDS.register("species.red_panda.chirp",
					() -> SoundEvent.createVariableRangeEvent(KinB.id("species.red_panda.chirp")));

	/** Overheated: a bane that slows the Red Panda while the air around it is too hot. */
	public static final DeferredHolder<ConditionKind, ConditionKind> OVERHEATED =
			KINDS.register("overheated", () -> ConditionKind.builder(Polarity.BANE, Family.ENVIRONMENT)
					.accent(0xFFE07A4A)
					.item(KinA.mc("magma_cream"))
					.modifier(Attributes.MOVEMENT_SPEED, "panting",
							AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> -0.1)
					.cure(Component.translatable("condition.melnevex_adventure.overheated.cure"))
					.build());

	private RedPanda() {}

	@Override
	public void registerMod(IEventBus modBus) {
		KINDS.register(modBus);
		SOUNDS.register(modBus);
		// The Red Panda's game tests are installed together with its registries.
		RedPandaGameTests.install(modBus);
	}

	@Override
	public void registerGame() {
		NeoForge.EVENT_BUS.addListener(RedPanda::onUseItem);
		NeoForge.EVENT_BUS.addListener(RedPanda::tick);

		Conditions.registerProvider(new ConditionProvider() {
			@Override
			public Identifier id() {
				return KinA.id("red_panda");
			}

			@Override
			public void collect(ServerPlayer player, Sink out) {
				// The provider is asked about every player and reports nothing for anyone but a
				// Red Panda.
				if (!SpeciesData.is(player, Species.RED_PANDA)) {
					return;
				}
				double air = Environment.read(player.level(),
						BlockPos.containing(player.getEyePosition())).temperatureC();
				// The check is also told whether the player already has Overheated, so the result
				// can depend on the current state; returning without a put reports no condition.
				if (!RedPandaMath.overheated(air, Conditions.has(player, OVERHEATED.getId()))) {
					return;
				}
				// The reading shows the rounded air temperature, so 41.6 °C appears as 42.
				out.put(OVERHEATED.getId(), 1, -1f,
						Component.translatable("condition.melnevex_adventure.overheated.until"),
						Origin.environment(KinA.id("heat"),
								Component.translatable("condition.melnevex_adventure.overheated.reading",
										Math.round(air)), player));
			}
		});
	}

	@Override
	public boolean skill(ServerPlayer player, Phase phase) {
		// Only the press acts; every other phase returns false.
		if (phase != Phase.PRESS) {
			return false;
		}
		ServerLevel level = player.level();
		int cowed = 0;
		// The inflated box is a cube, and the check against 64 (8 squared) trims it to a sphere. A
		// mob 6 blocks off on both x and z is inside the box, but its squared distance of 72 puts
		// it out of range.
		for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(8.0),
				m -> m.isAlive() && (m instanceof Enemy || KinA.hunting(m, player))
						&& Allegiance.mayTarget(player, m) && m.distanceToSqr(player) <= 64.0)) {
			// This is 120 ticks (six seconds) of Weakness at amplifier 1, which is Weakness II.
			mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1), player);
			KinA.drop(mob, player);
			// Knocked back away from the Red Panda.
			KinA.throwBack(mob, player.position(), 0.5, 0.15);
			cowed++;
		}
		player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 120, 0, false, false, true));
		level.playSound(null, player.blockPosition(), CHIRP.get(), SoundSource.PLAYERS, 1.2f, 0.8f);
		level.sendParticles(ParticleTypes.ANGRY_VILLAGER, player.getX(), player.getEyeY() + 0.4,
				player.getZ(), 3, 0.3, 0.1, 0.3, 0);
		// The overlay message reports how many mobs were cowed, which may be zero.
		player.sendOverlayMessage(KinB.say("red_panda.stand", cowed));
		return true;
	}

	@Override
	public void onForget(ServerPlayer player) {
		// Passing false removes the leaf modifier by the same id the tick handler uses, and
		// Overheated is ended as removed.
		KinB.toggle(player, Attributes.MOVEMENT_SPEED, LEAF_SPEED, 0.2,
				AttributeModifier.Operation.ADD_MULTIPLIED_BASE, false);
		Conditions.end(player, OVERHEATED.getId(), EndReason.REMOVED);
	}

	/** The bamboo eat: handled on the click, a bite at once instead of the usual use. */
	private static void onUseItem(PlayerInteractEvent.RightClickItem event) {
		Player player = event.getEntity();
		if (!SpeciesData.is(player, Species.RED_PANDA)) {
			return;
		}
		ItemStack stack = event.getItemStack();
		// Only while hungry; the click is cancelled so the item's own use does not follow.
		if (stack.is(Items.BAMBOO) && player.getFoodData().needsFood()) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			if (player instanceof ServerPlayer server) {
				eat(server, stack);
			}
		}
	}

	/**
	 * Eats one bamboo: crumbs at the mouth, the crunch, four food points, and a short cooldown
	 * before the next bite.
	 */
	static void eat(ServerPlayer player, ItemStack stack) {
		ServerLevel level = player.level();
		// The crumbs appear 0.4 blocks ahead along the look direction and 0.15 below eye level.
		Vec3 mouth = player.getEyePosition().add(player.getLookAngle().scale(0.4))
				.subtract(0, 0.15, 0);
		level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, stack.getItem()),
				mouth.x, mouth.y, mouth.z, 8, 0.1, 0.1, 0.1, 0.05);
		level.playSound(null, player.blockPosition(), SoundEvents.PANDA_EAT, SoundSource.PLAYERS,
				0.7f, 1.2f);
		player.getFoodData().eat(4, 0.5f);
		// The cooldown is set on the bamboo item for 10 ticks, half a second, before the stack is
		// consumed.
		player.getCooldowns().addCooldown(stack, EAT_COOLDOWN);
		stack.consume(1, player);
	}

	private static void tick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !SpeciesData.is(player, Species.RED_PANDA)) {
			return;
		}
		// The check runs every fifth tick, offset by entity id so players are checked on different
		// ticks. A player with id 3 is checked when tickCount is 2, 7, 12 and so on.
		if ((player.tickCount + player.getId()) % 5 != 0) {
			return;
		}
		// The bonus counts only while standing on leaves; jumping or stepping off removes it at
		// the next check.
		boolean leaves = player.onGround() && player.level().getBlockState(player.getOnPos()).is(BlockTags.LEAVES);
		// ADD_MULTIPLIED_BASE adds 0.2 of the base speed, so a base of 0.1 gains 0.02.
		KinB.toggle(player, Attributes.MOVEMENT_SPEED, LEAF_SPEED, 0.2,
				AttributeModifier.Operation.ADD_MULTIPLIED_BASE, leaves);
	}
}
