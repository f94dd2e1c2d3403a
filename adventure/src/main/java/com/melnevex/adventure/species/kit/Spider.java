package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.item.AdventureItems;
import com.melnevex.adventure.species.SpeciesKit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The Spider's kit. A shift-press spins silk from hunger; a plain press throws a web where the eye
 * lands, and the web is gathered again after a while.
 */
public final class Spider implements SpeciesKit {

	public static final Spider KIT = new Spider();

	private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT,
		"melnevex_adventure");
	public static final DeferredHolder<SoundEvent, SoundEvent> HISS = sound("species.spider.hiss");
	public static final DeferredHolder<SoundEvent, SoundEvent> SKITTER = sound("species.spider.skitter");

	/** A web we placed, and the tick we will gather it. */
	record Web(ResourceKey<Level> level, BlockPos pos, long until) {
	}

	/**
	 * Webs waiting to be gathered, across every dimension. Only the server thread touches it:
	 * placeWeb adds, expire removes, and the server-stop listener empties it so no entry carries
	 * into the next world.
	 */
	private static final List<Web> WEBS = new ArrayList<>();

	@Override
	public void registerMod(IEventBus modBus) {
		SOUNDS.register(modBus);
		SpiderGameTests.install(modBus);
	}

	@Override
	public void registerGame() {
		NeoForge.EVENT_BUS.addListener(Spider::expire);
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> WEBS.clear());
	}

	@Override
	public boolean skill(ServerPlayer player, Phase phase) {
		// Only the press phase acts; other phases return false.
		if (phase != Phase.PRESS) {
			return false;
		}
		return player.isShiftKeyDown() ? spin(player) : throwWeb(player);
	}

	/**
	 * Spin 2 silk for 2 food.
	 */
	static boolean spin(ServerPlayer player) {
		FoodData food = player.getFoodData();
		// Needs at least SILK_FOOD + 1 food, so with 2 silk for 2 food the player keeps at least 1
		// food.
		if (!SpiderMath.canSpin(food.getFoodLevel())) {
			player.sendOverlayMessage(KinB.say("spider.spin.hungry"));
			return false;
		}
		food.setFoodLevel(food.getFoodLevel() - SpiderMath.SILK_FOOD);
		ItemStack silk = new ItemStack(AdventureItems.SILK.get(), SpiderMath.SILK_COUNT);
		// Silk that does not fit in the inventory is dropped at the player instead of being lost.
		if (!player.getInventory().add(silk)) {
			player.spawnAtLocation(player.level(), silk);
		}
		player.level().playSound(null, player.blockPosition(), SKITTER.get(), SoundSource.PLAYERS, 0.8F, 1.2F);
		player.sendOverlayMessage(KinB.say("spider.spin", SpiderMath.SILK_COUNT));
		return true;
	}

	/**
	 * Throw a web at where the eye lands, within twelve blocks. With no free spot to take it,
	 * the player is told so and nothing is placed.
	 */
	static boolean throwWeb(ServerPlayer player) {
		BlockPos target = target(player);
		ServerLevel level = player.level();
		// The web only goes into a free, replaceable, dry spot the player may edit; a rejection
		// places nothing and returns false.
		if (target == null || !level.getBlockState(target).canBeReplaced() || !level.getFluidState(target).isEmpty()
			|| !level.mayInteract(player, target)) {
			player.sendOverlayMessage(KinB.say("spider.web.none", (int) SpiderMath.WEB_RANGE));
			return false;
		}
		placeWeb(level, target);
		// A thread of line to the strike: the throw, drawn for humans.
		net.minecraft.world.phys.Vec3 from = player.getEyePosition();
		net.minecraft.world.phys.Vec3 to = net.minecraft.world.phys.Vec3.atCenterOf(target);
		// Nine points, from i = 0 at the eye to i = 8 at the target's centre, each 1/8 of the way
		// further.
		for (int i = 0; i <= 8; i++) {
			net.minecraft.world.phys.Vec3 p = from.lerp(to, i / 8.0);
			level.sendParticles(
				new net.minecraft.core.particles.ItemParticleOption(
					net.minecraft.core.particles.ParticleTypes.ITEM, net.minecraft.world.item.Items.STRING),
				p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
		}
		level.playSound(null, player.blockPosition(), HISS.get(), SoundSource.PLAYERS, 0.8F, 1.3F);
		return true;
	}

	/**
	 * Where the eye lands: a living target takes its own position; otherwise the block face the look
	 * finds within the range; otherwise null.
	 */
	static @Nullable BlockPos target(ServerPlayer player) {
		net.minecraft.world.phys.HitResult found = net.minecraft.world.entity.projectile.ProjectileUtil.getHitResultOnViewVector(
			player,
			entity -> entity instanceof net.minecraft.world.entity.LivingEntity l
				&& l != player && l.isAlive() && !(l instanceof net.minecraft.world.entity.decoration.ArmorStand)
				&& com.melnevex.core.bond.Allegiance.mayTarget(player, l),
			SpiderMath.WEB_RANGE);
		// A living target webs its own block, so the web lands on the creature.
		if (found instanceof net.minecraft.world.phys.EntityHitResult hit) {
			return hit.getEntity().blockPosition();
		}
		net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
		net.minecraft.world.phys.Vec3 end = eye.add(player.getLookAngle().scale(SpiderMath.WEB_RANGE));
		net.minecraft.world.phys.BlockHitResult block = player.level().clip(new net.minecraft.world.level.ClipContext(
			eye, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
			net.minecraft.world.level.ClipContext.Fluid.ANY, player));
		// The web takes the air block on the face of the hit, not the solid block itself. A miss
		// within range yields null.
		return block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
			? block.getBlockPos().relative(block.getDirection()) : null;
	}

	/** Place the web and remember it for collection. */
	static void placeWeb(ServerLevel level, BlockPos pos) {
		// Flag 3 updates the neighbours and sends the change to clients.
		level.setBlock(pos, net.minecraft.world.level.block.Blocks.COBWEB.defaultBlockState(), 3);
		// The position is copied to an immutable one because the record outlives the caller's
		// BlockPos, which may be mutable.
		WEBS.add(new Web(level.dimension(), pos.immutable(), level.getGameTime() + SpiderMath.WEB_TICKS));
	}

	private static void expire(ServerTickEvent.Post event) {
		// Runs once every 20 server ticks, so a web can stay up to 19 ticks past its until value
		// before it is gathered.
		if (WEBS.isEmpty() || event.getServer().getTickCount() % 20 != 0) {
			return;
		}
		WEBS.removeIf(web -> {
			ServerLevel level = event.getServer().getLevel(web.level());
			// The dimension is gone, so there is nothing to clean; the entry is dropped rather
			// than kept forever.
			if (level == null) {
				return true;
			}
			// The expiry is checked against the web's own level game time, the same clock placeWeb
			// used to set until.
			if (level.getGameTime() < web.until()) {
				return false;
			}
			// A player may have broken or replaced the web; only a cobweb still standing is
			// removed, and unloaded chunks are not loaded for it. The entry is dropped either way.
			if (level.isLoaded(web.pos()) && level.getBlockState(web.pos()).is(net.minecraft.world.level.block.Blocks.COBWEB)) {
				level.removeBlock(web.pos(), false);
			}
			return true;
		});
	}

	/** A snapshot of the webs still waiting to be gathered. */
	static java.util.List<Web> webs() {
		return java.util.List.copyOf(WEBS);
	}

	private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
		return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(KinB.id(name)));
	}

	private Spider() {
	}
}
