package com.melnevex.adventure.species.kit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The Snake's numbers without Minecraft in them: a blood that follows the air and
 * the sun, a bite that reaches as far as the warmth allows and paralyses on the
 * third dose, a skin that wears and sheds, a diet of meat, the tongue and the trail.
 */
public final class SnakeMath {

	/** A snake's whole warmth, 0..100. */
	public static final int FULL = 100;
	/** Below this it is torpid. */
	public static final int TORPID_BELOW = 25;
	/** ...and it has to climb this far back before it can move again. Hysteresis, so
	 *  it does not flicker sluggish and fast at the line. */
	public static final int TORPID_UNTIL = 30;
	/** At or above this it is sun-warmed... */
	public static final int SUN_FROM = 75;
	/** ...and it stays so until it drops below this. */
	public static final int SUN_UNTIL = 70;

	/** Air this cold or colder gives no warmth. */
	public static final double COLD_C = 5.0;
	/** Air this hot or hotter gives full warmth. */
	public static final double HOT_C = 30.0;

	/** Warmth per second: lying in direct light. The fastest there is. */
	public static final double SUN_RATE = 2.5;
	/** ...close enough to a fire. Half that when wet. */
	public static final double FIRE_RATE = 2.0;
	/** ...otherwise the air warms it toward the air's own warmth, slowly. */
	public static final double AIR_RATE = 1.0;
	/** Cooling per second once the snake is warmer than the air. Slow, and faster
	 *  when wet. */
	public static final double COOL_RATE = 0.4;

	/** How many times faster it cools when wet. */
	public static final double WET_COOLING = 3.0;

	/** Penalties while torpid. */
	public static final double TORPID_SPEED = -0.2;
	/**
	 * Fractions applied while torpid.
	 */
	public static final double TORPID_ATTACK = -0.25;
	/** Bonuses while sun-warmed. */
	public static final double SUN_SPEED = 0.1;
	/**
	 * Fractions applied while sun-warmed.
	 */
	public static final double SUN_ATTACK = 0.15;

	/** How close by, in blocks, it feels a flame. */
	public static final int FIRE_REACH = 3;

	/** How far it can strike with the blood it has — further with more, and the furthest
	 *  only when sun-warmed. */
	public static final double REACH_TORPID = 4.0;
	/**
	 * Strike range for plain WARM blood.
	 */
	public static final double REACH_WARM = 6.0;
	public static final double REACH_SUN = 8.0;

	/** A snake's own jaws: a small hurt, with the venom behind it. */
	public static final float BITE_DAMAGE = 4.0F;
	/** How close the bite itself reaches, whatever the warmth. */
	public static final double BITE_REACH = 2.5;
	/** How long the lunge takes. */
	public static final int LUNGE_TICKS = 10;

	/** Venom caps at this many doses, and that many paralyses. */
	public static final int MAX_DOSES = 3;
	/**
	 * How long venom lasts: 240 ticks.
	 */
	public static final int VENOM_TICKS = 20 * 12;
	/** How long the paralysis lasts. */
	public static final int PARALYSIS_TICKS = 20 * 2;
	/** A small hurt with the venom besides. */
	public static final float VENOM_DAMAGE = 0.5F;
	/**
	 * Paralysis cuts speed by 90% and damage by 80%. The tests depend on the speed falling below
	 * 20%.
	 */
	public static final double PARALYSED_SPEED = -0.9;
	public static final double PARALYSED_DAMAGE = -0.8;

	/** At or below this health the skin wears — and the snake sheds. */
	public static final float SLOUGH_LOW = 6.0F;
	/** Ticks before the skin can wear again. */
	public static final int SLOUGH_COOLDOWN_TICKS = 20 * 60 * 5;

	/** Meat gives half again on top of its own nourishment. */
	public static final float MEAT_MORE = 0.5F;
	/** Other food gives only this share — a snake is not made for it. */
	public static final float PLANT_SHARE = 0.5F;

	/** The tongue: ticks between flicks when uneasy and when idle, and how long one
	 *  flick lasts. */
	public static final int FLICK_LOW = 30;
	/**
	 * Flick period when idle.
	 */
	public static final int FLICK_IDLE = 110;
	public static final int FLICK_TICKS = 7;

	// ---------------------------------------------------------------------
	// The trail.
	// ---------------------------------------------------------------------

	/** Ticks before a trail mark fully fades. */
	public static final int TRAIL_TICKS = 20 * 30;
	/** Maximum waypoints stored per player. */
	public static final int TRAIL_POINTS = 64;
	/** Minimum distance before a new waypoint is added. */
	public static final double TRAIL_STEP = 0.75;
	/**
	 * No code here reads this value.
	 */
	public static final double TRAIL_KEEP = 32.0;
	/** Maximum block distance to perform a taste probe. */
	public static final double TASTE_REACH = 16.0;

	private SnakeMath() {
	}

	public enum Blood {
		/** Cold and slow. */
		TORPID,
		WARM,
		/** Basked up: reaches further and bites with two doses. */
		SUN_WARMED;

		/**
		 * Cached, so byOrdinal doesn't copy the array on every call.
		 */
		public static final Blood[] VALUES = values();

		/**
		 * For stored ordinals. Anything out of range, including a negative, gives the fallback.
		 */
		public static Blood byOrdinal(int ordinal, Blood fallback) {
			return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : fallback;
		}
	}

	// ---------------------------------------------------------------------
	// Warmth.
	// ---------------------------------------------------------------------

	/**
	 * The warmth the open air settles a snake at, from the air temperature alone:
	 * none at or below {@link #COLD_C}, full at or above {@link #HOT_C}, and in
	 * proportion between.
	 */
	public static double airWarmth(double tempC) {
		// Example: 20 °C gives 100 * (15 / 25) = 60. Anything below 5 °C gives 0, and anything
		// from 30 °C up gives 100.
		return 100.0 * Math.clamp((tempC - COLD_C) / (HOT_C - COLD_C), 0.0, 1.0);
	}

	/** The warmth after the given seconds. Sun or a fire raises it; otherwise it moves
	 *  toward the air's warmth, cooling faster when wet. Wet also halves a fire's warmth. */
	public static double warm(double warmth, double airC, boolean sun, boolean realFire, boolean wet, double seconds) {
		double w = Math.clamp(warmth, 0.0, 100.0);
		double aim = airWarmth(airC);
		// Sun and fire don't stack. Only the larger rate counts, so basking by a fire in the sun
		// still adds 2.5 a second.
		double basking = Math.max(sun ? SUN_RATE : 0.0,
				realFire ? FIRE_RATE * (wet ? 0.5 : 1.0) : 0.0);
		if (basking > 0.0) {
			// Basking ignores the air and can go all the way to 100, above airWarmth.
			return Math.min(100.0, w + basking * seconds);
		}
		if (w < aim) {
			// Warming by air stops at aim and never overshoots.
			return Math.min(aim, w + AIR_RATE * seconds);
		}
		// Cooling also stops at aim. When w equals aim nothing changes. Wet triples the 0.4 rate
		// to 1.2 a second.
		return Math.max(aim, w - COOL_RATE * (wet ? WET_COOLING : 1.0) * seconds);
	}

	/** The blood a warmth carries, with hysteresis so the edges do not chatter. */
	public static Blood blood(Blood before, double warmth) {
		// The hard thresholds come first, so 75 and up is always SUN_WARMED and below 25 is always
		// TORPID, whatever the state before.
		if (warmth >= SUN_FROM) return Blood.SUN_WARMED;
		if (warmth < TORPID_BELOW) return Blood.TORPID;
		// Between 70 and 75 it stays sun-warmed if it already was. Between 25 and 30 it stays
		// torpid if it already was.
		if (before == Blood.SUN_WARMED && warmth >= SUN_UNTIL) return Blood.SUN_WARMED;
		if (before == Blood.TORPID && warmth < TORPID_UNTIL) return Blood.TORPID;
		return Blood.WARM;
	}

	public static double reach(Blood blood) {
		return switch (blood) {
			case TORPID -> REACH_TORPID;
			case WARM -> REACH_WARM;
			case SUN_WARMED -> REACH_SUN;
		};
	}

	// ---------------------------------------------------------------------
	// Venom.
	// ---------------------------------------------------------------------

	/** How many doses a bite gives: two when sun-warmed, otherwise one. */
	public static int doses(Blood blood) {
		// A TORPID bite gives one dose, the same as WARM.
		return blood == Blood.SUN_WARMED ? 2 : 1;
	}

	/** What the stage becomes after a bite of the given doses. Capped at three — venom
	 *  does not stack past the paralysis it buys. */
	public static int venomAfter(int current, int doses) {
		// Also floors at 0. Three doses from any start reaches MAX_DOSES and stops there.
		return Math.clamp(current + doses, 0, MAX_DOSES);
	}

	/** Whether the venom is a paralysis rather than a wound — the third dose. */
	public static boolean paralyses(int stage) {
		return stage >= MAX_DOSES;
	}

	/** The lunge a strike adds on: along the look, and a little up, more so the higher
	 *  the target. Returns {forward, up}. */
	public static double[] lunge(double distance, double targetHeadroom) {
		// Example: at distance 6, forward = (6 - 1.8) / 4.2 = 1.0. Close targets still get 0.35,
		// and far ones are capped at 1.6.
		double forward = Math.clamp((distance - 1.8) / 4.2, 0.35, 1.6);
		// At 0 headroom, up is 0.18. It grows by 0.08 per block and is held between 0.12 and 0.5.
		double up = Math.clamp(0.18 + targetHeadroom * 0.08, 0.12, 0.5);
		return new double[]{forward, up};
	}

	// ---------------------------------------------------------------------
	// The skin.
	// ---------------------------------------------------------------------

	/**
	 * Whether the skin is worn and ready to cast: badly enough hurt, and far enough
	 * from the last time.
	 */
	public static boolean worn(float health, long sinceLast) {
		// Both conditions have to hold. With health at 6 exactly it wears, once 6000 ticks have
		// passed since the last time.
		return health <= SLOUGH_LOW && sinceLast >= SLOUGH_COOLDOWN_TICKS;
	}

	// ---------------------------------------------------------------------
	// Carnivory.
	// ---------------------------------------------------------------------

	/** The extra a meat gives, on top of what eating it already gave.
	 *  Returns {nutrition extra, saturation extra}. */
	public static float[] meatExtra(int nutrition, float saturationModifier) {
		// Rounds up, so odd nutrition gets the larger half. Beef's 8 gives 4, and 5 would give 3.
		return new float[]{(float) Math.ceil(nutrition * MEAT_MORE), saturationModifier * MEAT_MORE};
	}

	/** A share of other food's fill, and a share of what it held, never more than
	 *  eating it gave. Returns {food, saturation}. */
	public static float[] plantFed(int food, float saturation, int newFood, float newSaturation, int nutrition, float saturationModifier) {
		// Rounds down: 5 nutrition gives 2.
		int gained = (int) Math.floor(nutrition * PLANT_SHARE);
		// Never more than plain eating gave (newFood), and never above the 20 cap.
		int f = Math.min(newFood, Math.min(20, food + gained));
		// Saturation can't exceed the resulting food level, or what eating gave, and is floored at
		// 0.
		float s = Math.min(newSaturation, Math.min(f, saturation + saturationModifier * PLANT_SHARE));
		return new float[]{f, Math.max(0.0f, s)};
	}

	// ---------------------------------------------------------------------
	// The tongue.
	// ---------------------------------------------------------------------

	/** How far the tongue is out, 0..1, with one flick per period. */
	public static float tongue(float time, boolean uneasy) {
		int period = uneasy ? FLICK_LOW : FLICK_IDLE;
		// Double modulo keeps the phase in [0, period) for negative times too.
		float phase = ((time % period) + period) % period;
		// Half a sine wave over 7 ticks: out, then back in.
		return phase < FLICK_TICKS ? (float) Math.sin(Math.PI * phase / FLICK_TICKS) : 0.0f;
	}

	/** Whether a flick begins on this tick. */
	public static boolean flicks(long tick, boolean uneasy) {
		long period = uneasy ? FLICK_LOW : FLICK_IDLE;
		// floorMod keeps negative ticks on the same grid.
		return Math.floorMod(tick, period) == 0;
	}

	// ---------------------------------------------------------------------
	// The trail.
	// ---------------------------------------------------------------------

	/**
	 * The trail — waypoints that fade out over {@link #TRAIL_TICKS}.
	 *
	 * <p>Each call to {@link #add} appends a waypoint only when the snake has moved at
	 * least {@link #TRAIL_STEP} from the previous one, keeping density manageable.</p>
	 */
	public static final class Trail {
		/** One waypoint in the trail. */
		public record Mark(double x, double y, double z, long tick) {
		}

		private final Deque<Mark> marks = new ArrayDeque<>();

		/** Appends a waypoint if the snake has moved at least {@link SnakeMath#TRAIL_STEP}
		 *  since the last one. Trims oldest entries beyond {@link SnakeMath#TRAIL_POINTS}. */
		public void add(double x, double y, double z, long tick) {
			Mark last = marks.peekLast();
			if (last != null) {
				double dx = x - last.x(), dy = y - last.y(), dz = z - last.z();
				double moved = dx * dx + dy * dy + dz * dz;
				// Compares squared distances, so no square root is needed. Points closer than 0.75
				// are dropped.
				if (moved < SnakeMath.TRAIL_STEP * SnakeMath.TRAIL_STEP) return;
			}
			// Added at the tail, oldest at the head. Past 64 points the oldest are dropped first.
			marks.addLast(new Mark(x, y, z, tick));
			while (marks.size() > SnakeMath.TRAIL_POINTS) marks.removeFirst();
		}

		/** Removes waypoints older than {@link SnakeMath#TRAIL_TICKS}. Returns {@code true}
		 *  when the trail has fully faded and is empty. */
		public boolean fade(long now) {
			// Marks are in tick order, so it stops at the first one still fresh. A mark exactly
			// 600 ticks old is kept.
			while (!marks.isEmpty() && now - marks.peekFirst().tick() > SnakeMath.TRAIL_TICKS) {
				marks.removeFirst();
			}
			return marks.isEmpty();
		}

		/** A snapshot of the current waypoints, ordered oldest first. */
		public List<Mark> marks() {
			// A copy, so changes to the trail afterwards don't affect the caller's list.
			return new ArrayList<>(marks);
		}

		/** How fresh a mark is, 0..1, 1 meaning just placed and 0 meaning gone. */
		public static float freshness(Mark mark, long now) {
			// Falls linearly to 0 at 600 ticks. Future ticks are clamped to 1.
			return Math.clamp(1.0f - (float) (now - mark.tick()) / SnakeMath.TRAIL_TICKS, 0.0f, 1.0f);
		}
	}
}
