/*
 * Builds per-species kinship for players who have not yet woken, from two sources: deeds and a
 * sample of the player's surroundings. Event listeners added by register() put deed credit into a
 * per-player Track held in memory. The post-tick handler runs once every 20 ticks per player and
 * calls sample, which takes a life vector from life(), drains pending deeds under a per-species
 * cap for each 1200-tick window, and stores the new Kinship. Jump handling is split in two: the
 * jump listener records a start height, and the next tick that finds the player on the ground
 * measures the rise. Waking.second runs on that same staggered tick for every unwoken
 * non-spectator player, whether or not kinship is still being gathered.
 */
package com.melnevex.adventure.species.waking;

import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.species.Kinship;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.kit.Dragon;
import com.melnevex.adventure.species.kit.KinB;
import com.melnevex.adventure.species.kit.Snake;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.menu.multi.MultiContainerMenu;
import com.melnevex.core.time.LocalTime;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Builds the player's Kinship, but only while the player has never woken.
 *
 * Kinship accrues two ways:
 *   - DEEDS: a short list of actions fed by events, capped per species per
 *     1200-tick window;
 *   - LIFE: a once-per-second sample of where the player stands and what
 *     they are doing, weighted by {@link #UNIT}.
 */
public final class KinshipTracker {
	/** Weight of one life sample toward kinship. */
	public static final float UNIT = 1f / 15f;

	/** Cap on deed credit per species per 1200-tick window. */
	public static final float DEEDS_PER_MINUTE = 5f;

	/* Deed credits. */
	static final float CRAFT = 0.5f;
	/**
	 * The smelt listener multiplies this by at most 64 removed items, so one take-out can be worth
	 * 6.4, which is above the 5-per-window cap that sample applies.
	 */
	static final float SMELTED = 0.1f; // per item, capped x64
	static final float CONTAINER = 1f;
	static final float PICKUP = 0.05f;
	static final float SPRINT_JUMP = 0.05f;
	static final float CLIMB = 0.08f; // per whole block climbed
	static final float BROWSE = 0.5f;
	static final float MEAL = 0.5f;
	static final float WEB = 0.5f;
	static final float FISH = 1.0f;
	static final float BAMBOO = 0.3f;
	static final float ORE = 0.5f;
	static final float TREASURE = 0.5f;
	static final float FROG_JUMP = 0.03f;

	/**
	 * These limits use the units of what they are compared with: °C against temperatureC, metres
	 * against altitudeM and coverM, and blocks below sea level for SHARK_DEEP.
	 */
	static final double PANDA_COOL_C = 12.0;
	static final double SHARK_DEEP = 8.0;
	static final double KOBOLD_COVER_M = 4.0;
	static final double HOT_C = 30.0;
	static final double COLD_C = 0.0;
	static final double HIGH_M = 150.0;
	static final double DEEP_M = 12.0;

	/**
	 * This is the horizontal radius for both nearHeat and nearWeb, so each scans a 7-by-7 column
	 * of blocks.
	 */
	static final int HEAT_RANGE = 3;
	/**
	 * The number of blocks above eye level that underCanopy looks through for leaves.
	 */
	static final int CANOPY = 10;

	/** Transient per-player state — never saved; dropped on logout. */
	private static final class Track {
		/**
		 * Pending deed credit, indexed by Species ordinal, that has not yet been granted. sample
		 * zeroes it on every pass.
		 */
		final float[] deeds = new float[Species.COUNT];
		/**
		 * Credit already granted in the current window, which sample checks against
		 * DEEDS_PER_MINUTE.
		 */
		final float[] minute = new float[Species.COUNT];
		/**
		 * The index of the current window, game time divided by 1200.
		 */
		long minuteStart;
		/**
		 * A NaN lastX means there has been no earlier sample, so life() treats the first sample as
		 * no movement and no climbing.
		 */
		double lastX = Double.NaN, lastY, lastZ;
		/**
		 * A NaN value means no jump is waiting to be measured.
		 */
		double jumpFromY = Double.NaN;
	}

	/**
	 * Entries are created on demand by track() and removed by the logout listener.
	 */
	private static final Map<UUID, Track> TRACKS = new ConcurrentHashMap<>();

	static void register() {
		NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, KinshipTracker::tick);
		NeoForge.EVENT_BUS.addListener(PlayerEvent.ItemCraftedEvent.class,
				e -> deed(e.getEntity(), Species.CONSTRUCT, CRAFT));
		// At most 64 items are counted per event, so a take-out is worth at most 6.4 before the
		// window cap.
		NeoForge.EVENT_BUS.addListener(PlayerEvent.ItemSmeltedEvent.class,
				e -> deed(e.getEntity(), Species.CONSTRUCT, SMELTED * Math.min(64, e.getAmountRemoved())));
		NeoForge.EVENT_BUS.addListener(PlayerContainerEvent.Open.class, KinshipTracker::opened);
		// Every pickup gives raccoon credit, and a stack with any of the three dragon tags gives
		// dragon credit as well.
		NeoForge.EVENT_BUS.addListener(ItemEntityPickupEvent.Post.class, e -> {
			deed(e.getPlayer(), Species.RACCOON, PICKUP);
			var stack = e.getOriginalStack();
			if (stack.is(Dragon.TRINKETS) || stack.is(Dragon.TREASURE) || stack.is(Dragon.RICHES))
				deed(e.getPlayer(), Species.DRAGON, TREASURE);
		});
		NeoForge.EVENT_BUS.addListener(BreakBlockEvent.class, KinshipTracker::broke);
		NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, e -> {
			// Credit goes only when the death source's entity is a server player.
			if (e.getEntity() instanceof AbstractFish && e.getSource().getEntity() instanceof ServerPlayer p)
				deed(p, Species.SHARK, FISH);
		});
		NeoForge.EVENT_BUS.addListener(LivingEvent.LivingJumpEvent.class, KinshipTracker::jumped);
		NeoForge.EVENT_BUS.addListener(LivingEntityUseItemEvent.Finish.class, KinshipTracker::ate);
		// Removing the track discards pending deeds and window usage, so a player who logs back in
		// starts a fresh window budget.
		NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class,
				e -> TRACKS.remove(e.getEntity().getUUID()));
	}

	/**
	 * True while the player is neither woken nor has woken before. The single
	 * gate for every kinship source below.
	 */
	public static boolean listening(SpeciesState state) {
		// A player who once woke stays excluded even after they are no longer woken.
		return !state.woken() && !Waking.wokeOnce(state);
	}

	private static Track track(ServerPlayer player) {
		return TRACKS.computeIfAbsent(player.getUUID(), id -> new Track());
	}

	/**
	 * No cap is applied here. Credit only piles up, and sample enforces the per-window limit.
	 */
	private static void deed(Player entity, Species species, float amount) {
		if (!(entity instanceof ServerPlayer player)) return;
		if (!listening(SpeciesData.state(player))) return;
		track(player).deeds[species.ordinal()] += amount;
	}

	private static void opened(PlayerContainerEvent.Open event) {
		var menu = event.getContainer();
		// Only these menu kinds count, so any other container grants nothing.
		if (menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu || menu instanceof HopperMenu
				|| menu instanceof DispenserMenu || menu instanceof MultiContainerMenu)
			deed(event.getEntity(), Species.RACCOON, CONTAINER);
	}

	private static void ate(LivingEntityUseItemEvent.Finish event) {
		var food = event.getItem();
		// Deer and snake exclude each other, but the rat check is separate, so a food in
		// Snake.MEALS that is also on the rat list credits both species.
		if (!(event.getEntity() instanceof Player player)) return;
		if (food.is(Items.APPLE) || food.is(Items.SWEET_BERRIES) || food.is(Items.GLOW_BERRIES))
			deed(player, Species.DEER, MEAL);
		else if (food.is(Snake.MEALS))
			deed(player, Species.SNAKE, MEAL);
		if (food.is(Items.ROTTEN_FLESH) || food.is(Items.SPIDER_EYE) || food.is(Items.POISONOUS_POTATO)
				|| food.is(Items.BREAD) || food.is(Items.BEEF) || food.is(Items.PORKCHOP)
				|| food.is(Items.MUTTON) || food.is(Items.CHICKEN) || food.is(Items.RABBIT)
				|| food.is(Items.POTATO) || food.is(Items.CARROT))
			deed(player, Species.RAT, MEAL);
	}

	private static void broke(BreakBlockEvent event) {
		var state = event.getState();
		// Only the first match is credited, checked in this order: cobweb, bamboo, ore.
		if (state.is(Blocks.COBWEB))
			deed(event.getPlayer(), Species.SPIDER, WEB);
		else if (state.is(Blocks.BAMBOO))
			deed(event.getPlayer(), Species.RED_PANDA, BAMBOO);
		else if (state.is(Tags.Blocks.ORES))
			deed(event.getPlayer(), Species.KOBOLD, ORE);
	}

	private static void jumped(LivingEvent.LivingJumpEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (!listening(SpeciesData.state(player))) return;
		var track = track(player);
		track.jumpFromY = player.getY();
		// A sprinting jump credits both bunny and frog. Any other jump credits frog only.
		if (player.isSprinting()) track.deeds[Species.BUNNY.ordinal()] += SPRINT_JUMP;
		track.deeds[Species.FROG.ordinal()] += FROG_JUMP;
	}

	private static void tick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Spectators skip everything, including Waking.second.
		if (player.isSpectator()) return;

		var state = SpeciesData.state(player);
		if (state.woken()) return;

		if (listening(state)) {
			var track = track(player);
			// This runs on every tick, not just the staggered one, so the exact landing tick is
			// caught.
			if (player.onGround() && !Double.isNaN(track.jumpFromY)) {
				double rise = player.getY() - track.jumpFromY;
				// The +0.1 lets a rise of 0.9 count as one block. A rise of 2.95 gives
				// floor(3.05), which is 3, worth 0.24. A rise of 3 or more, or a landing lower
				// down, earns nothing.
				if (rise >= 0.9 && rise < 3.0) // a jump, not an ascent
					track.deeds[Species.GOAT.ordinal()] += CLIMB * (float) Math.floor(rise + 0.1);
				// The start height is cleared on any landing, whether or not goat credit was
				// given.
				track.jumpFromY = Double.NaN;
			}
		}

		// Adding the entity id to the tick count spreads players over the 20 ticks, so each one is
		// sampled once per second at 20 ticks per second.
		if ((player.tickCount + player.getId()) % 20 != 0) return; // stagger the crowd
		if (listening(state)) sample(player);
		Waking.second(player);
	}

	static void sample(ServerPlayer player) {
		var track = track(player);
		float[] add = life(player, track);

		// slide the per-minute budget window
		long minute = player.level().getGameTime() / 1200L;
		if (minute != track.minuteStart) {
			track.minuteStart = minute;
			Arrays.fill(track.minute, 0f);
		}

		Kinship kinship = SpeciesData.kinship(player);
		Kinship next = kinship;
		for (Species s : Species.VALUES) {
			int i = s.ordinal();
			// For example, with 4.2 already granted and 1.0 pending, only 0.8 is granted. The
			// leftover 0.2 is lost because deeds are zeroed on the next line, not carried forward.
			float deeds = Math.min(track.deeds[i],
					Math.max(0f, DEEDS_PER_MINUTE - track.minute[i]));
			track.minute[i] += deeds;
			track.deeds[i] = 0f;
			// A life weight of 1 adds 1/15 per second, so 15 seconds in a full-weight condition
			// gives 1.0, and a weight of 1.5 gives 0.1 per second.
			float amount = add[i] * UNIT + deeds;
			// plus returns the updated Kinship, and that result is reassigned. Species with zero
			// total are skipped.
			if (amount > 0f) next = next.plus(s, amount);
		}
		// Player data is written only when some species actually changed.
		if (!next.equals(kinship)) player.setData(SpeciesData.KINSHIP, next);
	}

	/**
	 * Living deeds: the world stating, each second, what kind of life you are
	 * living in it.
	 */
	static float[] life(ServerPlayer player, Track track) {
		// Each species slot is assigned by its own block of checks, never added to, so a species
		// gets the weight of the first branch it matches.
		float[] add = new float[Species.COUNT];
		ServerLevel level = player.level();
		BlockPos feet = player.blockPosition();
		BlockPos eyes = BlockPos.containing(player.getEyePosition());
		Reading r = Environment.read(level, eyes);
		double t = r.temperatureC();

		if (player.isOnFire())
			add[Species.HELLCAT.ordinal()] = 2f;
		else if (t > HOT_C || nearHeat(level, feet))
			add[Species.HELLCAT.ordinal()] = 1f;

		// Climbing needs an earlier sample and a rise of more than half a block since it, while
		// the player is on a climbable block.
		boolean climbing = player.onClimbable() && !Double.isNaN(track.lastX)
				&& player.getY() - track.lastY > 0.5;

		if (r.altitudeM() >= HIGH_M || climbing)
			add[Species.GOAT.ordinal()] = 1f;

		BlockState under = level.getBlockState(feet.below());
		if (t < COLD_C || under.is(BlockTags.SNOW) || under.is(BlockTags.ICE)
				|| level.getBlockState(feet).is(BlockTags.SNOW) || player.isInPowderSnow)
			add[Species.ARCTIC_FOX.ordinal()] = 1f;

		// Only horizontal distance since the last sample is counted, roughly a second's travel.
		double moved = Double.isNaN(track.lastX) ? 0.0
				: Math.hypot(player.getX() - track.lastX, player.getZ() - track.lastZ);
		if (moved >= 1.5) {
			if (level.getBlockState(feet).is(BlockTags.FLOWERS)
					|| level.getBlockState(feet).is(Blocks.SHORT_GRASS)
					|| level.getBlockState(feet).is(Blocks.TALL_GRASS)
					|| level.getBlockState(feet).is(Blocks.FERN))
				add[Species.BUNNY.ordinal()] = 0.5f;
			else if (under.is(Blocks.GRASS_BLOCK))
				add[Species.BUNNY.ordinal()] = 0.2f;
		}

		if (player.isEyeInFluid(FluidTags.WATER))
			add[Species.AXOLOTL.ordinal()] = 1.5f;
		else if (player.isInWater())
			add[Species.AXOLOTL.ordinal()] = 1f;

		boolean sky = level.canSeeSky(eyes);
		int light = level.getMaxLocalRawBrightness(eyes);
		// Deep cover, or darkness with no sky visible, gives full credit. Darkness under open sky
		// gives 0.35.
		if (r.coverM() >= DEEP_M || (light <= 4 && !sky))
			add[Species.BAT.ordinal()] = 1f;
		else if (light <= 4)
			add[Species.BAT.ordinal()] = 0.35f;

		if (underCanopy(level, eyes))
			add[Species.DEER.ordinal()] = 1f;
		else if (level.getBiome(feet).is(BiomeTags.IS_FOREST) || level.getBiome(feet).is(Tags.Biomes.IS_FOREST))
			add[Species.DEER.ordinal()] = 0.5f;

		// Snake = basking in full sun, or creeping along crouched.
		if (KinB.fullSun(player))
			add[Species.SNAKE.ordinal()] = 1f;
		else if (player.isCrouching() && moved >= 0.5)
			add[Species.SNAKE.ordinal()] = 0.5f;

		// Because of the && order, the cobweb scan runs only in light of 7 or less.
		if (light <= 7 && nearWeb(level, feet))
			add[Species.SPIDER.ordinal()] = 1f;
		else if (climbing)
			add[Species.SPIDER.ordinal()] = 0.5f;

		// light-chasing — bright block light at night
		boolean timed = !level.dimensionType().hasFixedTime();
		// Dimensions with fixed time never count as night, so moth credit cannot be earned there.
		boolean night = timed && LocalTime.sunElevation(level, player.getX(), player.getZ()) < -6;
		if (night && level.getBrightness(LightLayer.BLOCK, eyes) >= 13)
			add[Species.MOTH.ordinal()] = 1f;

		// The eyes must be under water and below sea level minus 8.
		if (player.isEyeInFluid(FluidTags.WATER) && player.getY() < level.getSeaLevel() - SHARK_DEEP)
			add[Species.SHARK.ordinal()] = 1.5f;

		if (under.is(BlockTags.LEAVES)
				|| (t < PANDA_COOL_C && underCanopy(level, eyes)))
			add[Species.RED_PANDA.ordinal()] = 1f;

		// The cover depth must be met, and the block directly above the eye block must have a
		// collision shape.
		if (r.coverM() >= KOBOLD_COVER_M
				&& !level.getBlockState(eyes.above()).getCollisionShape(level, eyes.above()).isEmpty())
			add[Species.KOBOLD.ordinal()] = 1f;

		// Only the main hand counts, and trinkets do not, unlike the pickup deed.
		var held = player.getMainHandItem();
		if (held.is(Dragon.TREASURE) || held.is(Dragon.RICHES))
			add[Species.DRAGON.ordinal()] = 1f;

		// Rat = living with your head in a low, enclosed space.
		if (light <= 7 && !level.getBlockState(eyes.above()).getCollisionShape(level, eyes.above()).isEmpty())
			add[Species.RAT.ordinal()] = 1f;
		else if (!level.getBlockState(eyes.above(2)).getCollisionShape(level, eyes.above(2)).isEmpty()
				&& !level.getBlockState(eyes.above()).getCollisionShape(level, eyes.above()).isEmpty())
			add[Species.RAT.ordinal()] = 0.4f;

		// Frog = the damp life: standing water, swamps, and rain.
		boolean shallows = player.isInWater() && !player.isEyeInFluid(FluidTags.WATER);
		// Shallows give 1. A swamp gives 1 when wet and 0.5 otherwise. Elsewhere, rain with no
		// water gives 0.5. Deep water outside a swamp gives nothing.
		boolean swamp = level.getBiome(feet).is(Tags.Biomes.IS_SWAMP);
		if (shallows)
			add[Species.FROG.ordinal()] = 1f;
		else if (swamp)
			add[Species.FROG.ordinal()] = player.isInWaterOrRain() ? 1f : 0.5f;
		else if (player.isInWaterOrRain() && !player.isInWater())
			add[Species.FROG.ordinal()] = 0.5f;

		// The position is saved after every check that compares with the previous sample.
		track.lastX = player.getX();
		track.lastY = player.getY();
		track.lastZ = player.getZ();
		return add;
	}

	/**
	 * The scan covers a box from one block below the feet to two above, with HEAT_RANGE
	 * horizontally.
	 */
	static boolean nearWeb(ServerLevel level, BlockPos feet) {
		for (BlockPos p : BlockPos.betweenClosed(feet.offset(-HEAT_RANGE, -1, -HEAT_RANGE),
				feet.offset(HEAT_RANGE, 2, HEAT_RANGE)))
			if (level.getBlockState(p).is(Blocks.COBWEB)) return true;
		return false;
	}

	/**
	 * The scan runs from three below the feet to four above. Fire, magma and lava count at once,
	 * while campfires and furnaces count only when lit.
	 */
	static boolean nearHeat(ServerLevel level, BlockPos feet) {
		for (BlockPos p : BlockPos.betweenClosed(feet.offset(-HEAT_RANGE, -3, -HEAT_RANGE),
				feet.offset(HEAT_RANGE, 4, HEAT_RANGE))) {
			BlockState s = level.getBlockState(p);
			if (s.is(BlockTags.FIRE) || s.is(Blocks.MAGMA_BLOCK) || s.getFluidState().is(FluidTags.LAVA))
				return true;
			// The hasProperty check comes before getValue, so blocks without a LIT property are
			// passed over.
			if ((s.is(BlockTags.CAMPFIRES) || s.getBlock() instanceof AbstractFurnaceBlock)
					&& s.hasProperty(BlockStateProperties.LIT)
					&& s.getValue(BlockStateProperties.LIT))
				return true;
		}
		return false;
	}

	/**
	 * Other blocks in between are not checked, so leaves above a roof still count.
	 */
	static boolean underCanopy(ServerLevel level, BlockPos eyes) {
		for (int up = 1; up <= CANOPY; up++)
			if (level.getBlockState(eyes.above(up)).is(BlockTags.LEAVES)) return true;
		return false;
	}

	static int level(ServerPlayer player) {
		return AdventureData.get(player).level();
	}

	/**
	 * The private constructor prevents instances; every member is static.
	 */
	private KinshipTracker() {}
}
