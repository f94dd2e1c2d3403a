package com.melnevex.environment.dive;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Units;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.body.Assessment;
import com.melnevex.environment.body.BodyGear;
import com.melnevex.environment.body.BodySystem;
import com.melnevex.environment.body.Inputs;
import com.melnevex.environment.body.Mode;
import com.melnevex.environment.body.Tissues;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The dive gear as body gear: the tank's gas supply, the suits' insulation, the dive computer's readout and
 * the fins' speed modifiers.
 */
public final class DiveGear implements BodyGear {
	/**
	 * The single stateless instance; per-diver memory lives in State, attached to the player,
	 * never here.
	 */
	static final DiveGear INSTANCE = new DiveGear();

	/** Tank capacity at rated pressure, litres. */
	public static final double TANK_VOLUME_L = 12.0;
	/** Rated fill pressure, atm (≈3000 psi). */
	public static final double TANK_RATED_ATM = 200.0;

	/** A wetsuit's insulation at the surface. */
	public static final double WETSUIT_I = 3.0;
	/** A drysuit's. */
	public static final double DRYSUIT_I = 8.0;
	/** How far a wetsuit shifts the cold floor, °C. */
	public static final double WETSUIT_FLOOR_C = 3.0;
	/** How far a drysuit shifts the cold floor, °C. */
	public static final double DRYSUIT_FLOOR_C = 10.0;
	/** Swim speed bonus from fins. */
	public static final double FINS_SWIM = 0.6;
	/** Walking speed penalty from fins on land. */
	public static final double FINS_WALK = 0.25;
	/** Depth at which a dive starts. */
	public static final double DIVE_START_M = 1.2;
	/** Time at the surface after which the dive has ended (one minute). */
	static final long DIVE_END_TICKS = 20 * 60;

	/** How long the regulator stays out once it fails. */
	static final long REGULATOR_OUT_TICKS = 100;

	static final Identifier FINS_SWIM_ID = id("fins_swim");
	static final Identifier FINS_WALK_ID = id("fins_walk");

	private DiveGear() {
	}

	/** What the dive gear remembers about one diver between ticks. */
	public static final class State {
		// The tank and its warning hysteresis (how low is low this time?).
		boolean supplying;
		boolean onTank;
		/**
		 * Long.MIN_VALUE marks "never on the tank", so the first breath always resets the
		 * warnings.
		 */
		long lastOnTank = Long.MIN_VALUE;
		double startAtm;
		/**
		 * Highest warning tier already spoken: 0 none, 1 a third left, 2 under a minute, 3 empty.
		 */
		int warned;
		/** Until this tick the regulator supplies nothing. */
		long regulatorOutUntil = Long.MIN_VALUE;

		// The plan: where the current dive started and the deepest we have been in it.
		long startTick = Long.MIN_VALUE;
		/**
		 * Long.MIN_VALUE while submerged; set on the first tick back near the surface, and the
		 * dive ends DIVE_END_TICKS later.
		 */
		long surfacedTick = Long.MIN_VALUE;
		double maxDepthM;
		/** The deepest ceiling broken during this dive. */
		double brokeAtM;
		/** Whether the plan has seen us above our ceiling. The broke-ceiling line prints when this <em>rises</em>, not on every tick we are up there. */
		boolean aboveCeiling;

		/**
		 * NaN until the first sample, so the first ascent rate reads 0 instead of a jump from
		 * depth zero.
		 */
		double lastDepthM = Double.NaN;
		long lastTick = Long.MIN_VALUE;
		double ascentMps;
		long lastBeep = Long.MIN_VALUE;
		/** The deep tier the hull has been warned at: last tick's, so the warning speaks on the way down only. */
		int deepWarned;

		public boolean onTank() {return onTank;}
	}

	public static State state(ServerPlayer player) {
		return player.getData(Diving.STATE);
	}

	// ---- who wears what -------------------------------------------------------------------

	/** The tank on this player's chest. */
	public static ItemStack tank(Player player) {
		var chest = player.getItemBySlot(EquipmentSlot.CHEST);
		return chest.getItem() instanceof ScubaTankItem ? chest : ItemStack.EMPTY;
	}

	public static @Nullable BreathingGas tankGas(Player player) {
		var tank = tank(player);
		return tank.isEmpty() ? null : tank.get(CoreEnvironment.BREATHING_GAS);
	}

	static boolean wears(Player player, EquipmentSlot slot, DiveGearItem.Kind kind) {
		return player.getItemBySlot(slot).getItem() instanceof DiveGearItem item && item.kind() == kind;
	}

	public static boolean carriesComputer(Player player) {
		return player.getMainHandItem().getItem() instanceof DiveComputerItem
			|| player.getOffhandItem().getItem() instanceof DiveComputerItem
			|| player.getInventory().contains(stack -> stack.getItem() instanceof DiveComputerItem);
	}

	/** Whether this reading calls for the tank: underwater, or in air too thin in oxygen. */
	public static boolean needsTank(Reading reading) {
		if (reading.underwater()) return true;
		return reading.medium() == Reading.Medium.AIR && reading.oxygenKpa() < 16.212; // ≈0.16atm ppO2
	}

	/** The suit's insulating value at this pressure: a wetsuit's foam compresses with ambient pressure. */
	public static double suitInsulation(DiveGearItem.Kind kind, double ambientAtm) {
		return switch (kind) {
			// Foam loses insulation as pressure squeezes it: 3.0 at 1 atm, 2.0 at 2 atm, 1.5 at 4
			// atm, tending to 1.0. Pressures below 1 atm are treated as 1, so thin air never
			// raises it above WETSUIT_I.
			case WETSUIT -> 1.0 + (WETSUIT_I - 1.0) / Math.max(1.0, ambientAtm);
			case DRYSUIT -> DRYSUIT_I;
			default -> 1.0;
		};
	}

	// ---- the contract ---------------------------------------------------------------------

	@Override
	public BodyGear.@Nullable Gas gas(ServerPlayer player, Reading reading) {
		var state = state(player);
		// Cleared first so every early return leaves "not supplying" for afterStep to read this
		// step.
		state.supplying = false;

		var gas = tankGas(player);
		if (gas == null || !needsTank(reading)) return null;

		// A lost regulator gives no gas even with a full tank, until the game time passes
		// regulatorOutUntil.
		if (player.level().getGameTime() < state.regulatorOutUntil) return null;

		// Out of water, the tank stays closed if it offers no more oxygen than the surrounding air.
		if (!reading.underwater()
			&& gas.oxygen() * reading.pressureAtm() <= reading.oxygenKpa() / 101.325 + 1e-6) {
			// Compares the tank's oxygen partial pressure in atm with the air's kPa converted by
			// 101.325; the 1e-6 keeps an equal mix from opening the tank on rounding.
			return null;
		}

		// An empty tank supplies nothing.
		if (gas.usableLitres(reading.pressureAtm()) <= 1e-6) return null;
		// afterStep trusts this flag to charge the tank for the breath, so it is set only when gas
		// is actually given.
		state.supplying = true;
		return new BodyGear.Gas(gas.oxygen(), gas.helium());
	}

	@Override
	public double insulation(ServerPlayer player, Reading reading) {
		var legs = player.getItemBySlot(EquipmentSlot.LEGS);
		return legs.getItem() instanceof DiveGearItem suit
			? suitInsulation(suit.kind(), reading.pressureAtm())
			: 1.0;
	}

	@Override
	public double coldFloorShiftC(ServerPlayer player) {
		var legs = player.getItemBySlot(EquipmentSlot.LEGS);
		if (!(legs.getItem() instanceof DiveGearItem suit)) return 0.0;
		return switch (suit.kind()) {
			case WETSUIT -> WETSUIT_FLOOR_C;
			case DRYSUIT -> DRYSUIT_FLOOR_C;
			default -> 0.0;
		};
	}

	// ---- the body's log ---------------------------------------------------------------------

	@Override
	public void afterStep(ServerPlayer player, Reading reading, Inputs in, Assessment assessment, double seconds) {
		var state = state(player);
		var level = player.level();
		long now = level.getGameTime();
		var tank = tank(player);
		var gas = tank.isEmpty() ? null : tank.get(CoreEnvironment.BREATHING_GAS);

		// Did anything actually get breathed here? supplying is this step's claim from gas().
		var breathed = state.supplying && gas != null;
		// Consumed here so a step that skips gas() never bills the tank for a stale claim.
		state.supplying = false;

		// ---- the tank ----
		if (breathed) {
			// The warnings rearm when the tank is first used, after more than a minute off it, or
			// when its pressure rose, as after a refill or swap.
			if (state.lastOnTank == Long.MIN_VALUE
				|| now - state.lastOnTank > DIVE_END_TICKS
				|| gas.pressureAtm() > state.startAtm) {
				// A fresh tank (or a new dive on one): the warnings get to fire again.
				state.startAtm = gas.pressureAtm();
				state.warned = 0;
			}
			state.lastOnTank = now;

			// The stack stores the gas by value, so the drained gas must be written back or the
			// tank never empties.
			gas = gas.breathe(GasMix.litresUsed(in.activity(), in.ambientAtm(), seconds));
			tank.set(CoreEnvironment.BREATHING_GAS, gas);

			// Bubbles at the eye, staggered per player.
			if (player.isEyeInFluid(FluidTags.WATER) && (now / 20 + player.getId()) % 4 == 0) {
				level.sendParticles(ParticleTypes.BUBBLE, player.getX(), player.getEyeY() - 0.1, player.getZ(),
					6, 0.15, 0.1, 0.15, 0.05);
			}
		}
		state.onTank = breathed;

		// Only in realistic mode, at toxicity tier 3 or above, and only once the air bar is spent.
		if (breathed && assessment.mode().realistic()
			&& assessment.oxygenToxicity().atLeast(3) && player.getAirSupply() <= 0) {
			state.regulatorOutUntil = now + REGULATOR_OUT_TICKS; // oxygen toxicity with no air left: the regulator is lost
		}

		// ---- the dive itself ----
		double depth = reading.underwater() ? Math.max(0.0, reading.depthM()) : 0.0;

		if (in.immersed() && depth >= DIVE_START_M) {
			if (state.startTick == Long.MIN_VALUE) {
				state.startTick = now;
				state.maxDepthM = 0.0;
				state.brokeAtM = 0.0;
			}
			state.surfacedTick = Long.MIN_VALUE;
		} else if (state.startTick != Long.MIN_VALUE && depth < 0.5) {
			if (state.surfacedTick == Long.MIN_VALUE) {
				state.surfacedTick = now;
			} else if (now - state.surfacedTick >= DIVE_END_TICKS) {
				state.startTick = Long.MIN_VALUE; // the plan closes: the computer resets on the surface
			}
		}

		if (state.startTick != Long.MIN_VALUE) state.maxDepthM = Math.max(state.maxDepthM, depth);

		// Ascent rate: smoothed, because we sample discretely. Reset after a gap in sampling.
		if (state.lastTick != Long.MIN_VALUE && now > state.lastTick && !Double.isNaN(state.lastDepthM)
			&& now - state.lastTick <= 100) {
			// Positive when rising: depth lost per second, ticks divided by 20. Rising 1 m over 10
			// ticks gives 2 m/s.
			double rate = (state.lastDepthM - depth) / ((now - state.lastTick) / 20.0);
			// Half the new sample, half the old, so one jumpy tick cannot trip the 3 m/s alarm
			// alone.
			state.ascentMps = 0.5 * state.ascentMps + 0.5 * rate;
		} else {
			state.ascentMps = 0.0;
		}
		state.lastDepthM = depth;
		state.lastTick = now;

		// ---- the readout ----
		boolean computer = carriesComputer(player);
		boolean hasTank = !tank.isEmpty();

		if (!computer && !hasTank) {
			// Cleared so that picking the computer back up while above the ceiling still prints
			// the line once.
			state.aboveCeiling = false;
			publish(player, DiveReadout.NONE);
			return;
		}

		var inUse = breathed ? GasMix.of(gas) : GasMix.AIR;
		double ambient = in.ambientAtm();

		// Tank math and tank warnings come before the plan.
		int gasS = 0;
		int warning = 0;
		if (gas != null) {
			double minutes = gas.minutesLeft(ambient, GasMix.rmv(in.activity()));
			// Capped at 2^30-1 so a near-infinite minutes figure from little demand cannot
			// overflow the int.
			gasS = (int) Math.min(1_073_741_823, Math.floor(minutes * 60.0));

			boolean usable = gas.usableLitres(ambient) > 1e-6;
			// Warnings only matter when the tank is in use or would be; a tank worn on dry land
			// stays quiet.
			if (breathed || (in.immersed() && needsTank(reading))) {
				// The worst condition wins: empty, then under 60 s of gas, then down to a third of
				// the starting pressure.
				warning = !usable ? 3
					: gasS < 60 ? 2
					: state.startAtm > 0 && gas.pressureAtm() <= state.startAtm / 3 ? 1
					: 0;
			}
			warn(player, state, warning, gas, gasS, now);
		}

		int flags = (computer ? DiveReadout.COMPUTER : 0)
			| (gas != null ? DiveReadout.TANK : 0)
			| (breathed ? DiveReadout.ON_TANK : 0);

		float ceiling = 0, safeAlt = Float.POSITIVE_INFINITY;
		int stop = 0, noStop = 0, toSurface = 0;

		if (computer) {
			var mode = assessment.mode();
			var tissues = BodySystem.body(player).tissues();
			double surface = in.surfaceAtm();
			double perAtm = in.metresPerAtm();

			// Out of the water the computer still reports the ceiling the tissues impose.
			double dryCeiling = assessment.canBend()
				? DiveComputer.ceilingM(tissues, mode, surface, perAtm) : 0.0;

			var plan = in.immersed()
				? DiveComputer.plan(tissues, mode, depth, surface, perAtm, inUse.nitrogen(), inUse.helium())
				: new DiveComputer.Plan(dryCeiling, DiveComputer.stopM(dryCeiling),
					5940, 0, assessment.safeAltitudeM());

			ceiling = round(plan.ceilingM(), 10);
			stop = (int) plan.stopM();
			noStop = plan.noStopS();
			toSurface = plan.toSurfaceS();
			// Rounded down to 10 m so the readout never promises more altitude than is allowed;
			// infinite means no limit.
			safeAlt = (float) (Double.isFinite(plan.safeAltitudeM())
				? Math.floor(plan.safeAltitudeM() / 10.0) * 10.0 : Double.POSITIVE_INFINITY);

			// The broke-ceiling alarm: 0.3 m of grace for the sample grid, and the line prints when it
			// *rises*. The deepest broken ceiling is kept for the dive.
			boolean above = state.startTick != Long.MIN_VALUE
				&& plan.ceilingM() > 0.3 && depth < plan.ceilingM() - 0.3;
			if (above) {
				flags |= DiveReadout.ABOVE_CEILING;
				if (!state.aboveCeiling) {
					state.brokeAtM = Math.max(state.brokeAtM, plan.ceilingM());
					player.sendOverlayMessage(Component.translatable(
						"message.melnevex_environment.dive_computer.ceiling",
						Units.metres(Math.ceil(plan.ceilingM())), Units.metres(plan.stopM())));
				}
				beep(player, state, now, 1.2f, 60);
			}
			state.aboveCeiling = above;

			if (state.startTick != Long.MIN_VALUE && state.ascentMps > 3.0) {
				flags |= DiveReadout.FAST;
				beep(player, state, now, 1.8f, 60);
			}
			if (state.brokeAtM > 0.0) flags |= DiveReadout.BROKE_CEILING;

			// Off the tables: a different story than the decompression plan, and it comes from the body.
			int deep = assessment.abyss() ? 2 : assessment.hpns().atLeast(1) ? 1 : 0;
			if (deep >= 1) flags |= DiveReadout.HPNS;
			if (deep >= 2) flags |= DiveReadout.HULL_ONLY;
			if (deep > state.deepWarned) {
				player.sendOverlayMessage(Component.translatable(
					"message.melnevex_environment.dive_computer." + (deep >= 2 ? "hull_only" : "hpns"),
					Units.metres(300.0)));
				// Clearing lastBeep lets a new warning sound at once, whatever the last beep's
				// gap.
				state.lastBeep = Long.MIN_VALUE;
				beep(player, state, now, deep >= 2 ? 0.6f : 1.0f, 0);
			}
			if (deep >= 2) beep(player, state, now, 0.6f, 40); // the low warble keeps complaining until you are up
			// Stored after the comparison so the message fires on the way down only, once per
			// deeper tier.
			state.deepWarned = deep;
		}

		publish(player, new DiveReadout(flags,
			state.startTick,
			round(state.maxDepthM, 10),
			round(state.ascentMps, 10),
			ceiling, stop, noStop, toSurface, safeAlt,
			gas == null ? 0.0f : round(gas.pressureAtm(), 10),
			(float) inUse.oxygen(), (float) inUse.helium(),
			gasS, warning,
			round(state.brokeAtM, 10)));
	}

	/** The tank warnings: each tier speaks once, until the warning clears or a fresh tank resets it. */
	private static void warn(ServerPlayer player, State state, int tier, BreathingGas gas, int gasS, long now) {
		// Same or lower tier stays silent; only a full return to 0 rearms the tiers.
		if (tier <= state.warned) {
			if (tier == 0) state.warned = 0;
			return;
		}
		state.warned = tier;
		String key = switch (tier) {
			case 1 -> "third";
			case 2 -> "low";
			default -> "empty";
		};
		player.sendOverlayMessage(Component.translatable(
			"message.melnevex_environment.scuba_tank." + key,
			Units.atmospheres(gas.pressureAtm()), Math.max(0, gasS)));
		state.lastBeep = Long.MIN_VALUE;
		beep(player, state, now, tier >= 2 ? 0.9f : 1.4f, 0);
	}

	/** The meter speaks by sound, at most once per {@code gap} ticks. */
	private static void beep(ServerPlayer player, State state, long now, float pitch, int gap) {
		if (state.lastBeep != Long.MIN_VALUE && now - state.lastBeep < gap) return;
		state.lastBeep = now;
		player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
			SoundEvents.NOTE_BLOCK_BIT, SoundSource.PLAYERS, 0.5f, pitch);
	}

	private static void publish(ServerPlayer player, DiveReadout readout) {
		var before = player.getExistingDataOrNull(Diving.READOUT.get());
		// With no readout stored yet, NONE is already what the client assumes, so nothing is
		// written; otherwise only changes are synced.
		if (before == null ? readout.equals(DiveReadout.NONE) : before.equals(readout)) return;
		player.setData(Diving.READOUT, readout);
	}

	private static float round(double value, double per) {
		// Rounds to 1/per; with per = 10, 12.345 becomes 12.3. Fewer distinct values keeps publish
		// from syncing noise.
		return (float) (Math.round(value * per) / per);
	}

	// ---- water to lungs ---------------------------------------------------------------------

	/**
	 * Lets a tank wearer breathe with their eyes in water while the tank still has usable gas.
	 */
	static void breathe(LivingBreatheEvent event) {
		// Leaves alone anyone who can breathe already and anything that is not a server player.
		if (event.canBreathe() || !(event.getEntity() instanceof ServerPlayer player)) return;
		var gas = tankGas(player);
		if (gas == null) return;

		var level = player.level();
		if (!level.getFluidState(BlockPos.containing(player.getEyePosition()))
			.is(FluidTags.WATER)) return;

		// While the regulator is out, the tank gives no breath.
		var state = (@Nullable State) player.getExistingDataOrNull(Diving.STATE.get());
		if (state != null && level.getGameTime() < state.regulatorOutUntil) return;

		var reading = player.getExistingData(EnvironmentContent.READING).orElse(null);
		// Falls back to 1 atm when no reading has been taken yet.
		double ambient = reading != null ? reading.pressureAtm() : 1.0;
		if (gas.usableLitres(ambient) > 1e-6) event.setCanBreathe(true);
	}

	// ---- fins -------------------------------------------------------------------------------

	/** Fins speed up swimming and slow down walking on land. */
	static void playerTick(PlayerTickEvent.Post event) {
		var player = event.getEntity();
		boolean fins = wears(player, EquipmentSlot.FEET, DiveGearItem.Kind.FINS)
			&& !player.isSpectator();
		boolean wet = player.isInWater();

		modifier(player.getAttribute(NeoForgeMod.SWIM_SPEED), FINS_SWIM_ID,
			fins ? FINS_SWIM : 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
		modifier(player.getAttribute(Attributes.MOVEMENT_SPEED), FINS_WALK_ID,
			fins && !wet && !player.isFallFlying() ? -FINS_WALK : 0.0,
			AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
	}

	private static void modifier(@Nullable AttributeInstance instance, Identifier id, double amount,
								 AttributeModifier.Operation op) {
		if (instance == null) return;
		var old = instance.getModifier(id);
		// A zero amount means the modifier should be gone, not kept at zero.
		if (amount == 0.0) {
			if (old != null) instance.removeModifier(id);
			return;
		}
		// Skips the update when nothing changed, since this runs every tick.
		if (old != null && old.amount() == amount) return;
		instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_environment", path);
	}
}
