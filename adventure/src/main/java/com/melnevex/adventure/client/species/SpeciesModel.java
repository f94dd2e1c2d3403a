package com.melnevex.adventure.client.species;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.kit.DeerMath;
import com.melnevex.adventure.species.kit.SnakeMath;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * One player model for every species. The parts a species has are looked up by name; parts
 * that are missing are simply left out. Besides the vanilla pose, this animates tails, ears,
 * wings, legs, gills, a snake's hood and tongue, and a deer's antlers.
 */
public final class SpeciesModel extends PlayerModel {

	private static final String[] SIDES = {"left", "right"};

	private final Species species;
	private final List<ModelPart> tail = new ArrayList<>();
	private final @Nullable ModelPart earLeft, earRight;
	private final @Nullable ModelPart earLeftTip, earRightTip;
	private final @Nullable ModelPart wingLeft, wingRight;
	private final @Nullable ModelPart hoodLeft, hoodRight;
	private final @Nullable ModelPart tongue;
	private final List<ModelPart> gills = new ArrayList<>();
	private final List<ModelPart> legs = new ArrayList<>();

	/** Hidden while something is worn on the head. */
	private final List<ModelPart> underHelmet = new ArrayList<>();

	private final List<ModelPart> shoulders = new ArrayList<>();

	/** Antler and velvet parts, indexed by tine step (1 to 3). */
	private final List<ModelPart>[] antler = new List[]{
		new ArrayList<ModelPart>(), new ArrayList<ModelPart>(), new ArrayList<ModelPart>(),
		new ArrayList<ModelPart>()
	};
	/**
	 * Four slots, like the antlers, so a tine step can index the array directly. Slot 0 is never
	 * filled.
	 */
	private final List<ModelPart>[] velvet = new List[]{
		new ArrayList<ModelPart>(), new ArrayList<ModelPart>(), new ArrayList<ModelPart>(),
		new ArrayList<ModelPart>()
	};

	/** Part name suffixes for each tine step; step 0 is unused. */
	private static final String[][] ANTLER_STEPS = {{}, {"", "_brow"}, {"_2", "_tine"}, {"_3", "_fork"}};

	/**
	 * Reads the parts from the finished root by name, so one constructor serves every species; a
	 * part the species lacks comes back null and is either kept as a null field or left out of its
	 * list.
	 */
	public SpeciesModel(final ModelPart root, final boolean slim, final Species species) {
		super(root, slim);
		this.species = species;

		final Function<String, @Nullable ModelPart> part = root.createPartLookup();

		// Collects the tail from root to tip: "tail", then "tail_2", "tail_3" and so on. It stops
		// at the first missing name, so a "tail_4" with no "tail_3" is never picked up. Index 0 is
		// always the root.
		for (int i = 1; ; i++) {
			final ModelPart next = part.apply(i == 1 ? "tail" : "tail_" + i);

			if (next == null) break;

			tail.add(next);
		}

		this.earLeft = part.apply("ear_left");
		this.earRight = part.apply("ear_right");
		this.earLeftTip = part.apply("ear_left_2");
		this.earRightTip = part.apply("ear_right_2");
		this.wingLeft = part.apply("wing_left");
		this.wingRight = part.apply("wing_right");
		this.hoodLeft = part.apply("hood_left");
		this.hoodRight = part.apply("hood_right");
		this.tongue = part.apply("tongue");

		for (final String side : SIDES) {
			for (final String row : new String[]{"top", "mid", "low"}) {
				add(gills, part.apply("gill_" + side + "_" + row));
			}

			// Legs are filed left 1 to 3, then right 1 to 3. The sideways sway in setupAnim counts
			// on that order.
			for (int n = 1; n <= 3; n++) {
				add(legs, part.apply("leg_" + side + "_" + n));
			}

			//only the shoulder matching the arm width
			add(shoulders, part.apply("shoulder_" + side + (slim ? "_slim" : "_wide")));

			add(underHelmet, part.apply("brow_" + side));
			add(underHelmet, part.apply("cheek_" + side));

			for (int step = 1; step <= 3; step++) {
				for (final String end : ANTLER_STEPS[step]) {
					add(antler[step], part.apply("antler_" + side + end));
					add(velvet[step], part.apply("velvet_" + side + end));
				}
			}
		}

		//a bunny's ears stay visible under a helmet
		if (species != Species.BUNNY) {
			add(underHelmet, earLeft);
			add(underHelmet, earRight);
		}

		add(underHelmet, part.apply("mask"));
		add(underHelmet, part.apply("fin"));
	}

	/**
	 * Drops nulls, so every list holds only parts this species really has.
	 */
	private static void add(final List<ModelPart> list, @Nullable final ModelPart part) {
		if (part != null) list.add(part);
	}

	public Species species() {
		return species;
	}

	/**
	 * True only when a shoulder for this model's arm width was found.
	 */
	public boolean hasArmParts() {
		return !shoulders.isEmpty();
	}

	public void showArmParts() {
		for (final ModelPart part : shoulders) part.visible = true;
	}

	@Override
	public void setupAnim(final AvatarRenderState state) {
		// The offsets below are added onto the pose the vanilla call leaves, so it must run first.
		super.setupAnim(state);

		final boolean helmet = !state.headEquipment.isEmpty();
		final boolean chest = !state.chestEquipment.isEmpty();
		final boolean glider = chest && state.chestEquipment.has(DataComponents.GLIDER);

		// Set again every frame, so taking a helmet off shows these parts on the next frame.
		for (final ModelPart part : underHelmet) part.visible = !helmet;

		//chest equipment hides the shoulders, unless it is a glider
		for (final ModelPart part : shoulders) part.visible = !chest || glider;

		//a worn glider hides the species' own wings
		if (wingLeft != null && wingRight != null) wingLeft.visible = wingRight.visible = !glider;

		if (species == Species.DEER) {
			rack(state.getRenderData(SpeciesLookClient.RACK));
		}

		//each being keeps its own time, so that no two of the same species move in step
		final float t = state.ageInTicks + Math.floorMod(state.id * 37, 1000);
		final float walk = Mth.clamp(state.walkAnimationSpeed, 0.0F, 1.0F);
		// In water this is always 1. Out of water it follows the swim amount.
		final float water = Math.max(state.swimAmount, state.isInWater ? 1.0F : 0.0F);

		if (species == Species.SNAKE) {
			slither(t, walk, water);
		} else {
			swayTail(t, walk, water);
		}

		flickEars(t, walk);

		if (wingLeft != null && wingRight != null) {
			wings(state, t, wingLeft, wingRight);
		}

		if (species == Species.SNAKE) {
			snake(state, t);
		}

		for (int i = 0; i < legs.size(); i++) {
			final ModelPart leg = legs.get(i);

			final float step = Mth.sin(t * (0.25F + walk * 0.45F) + i * 1.7F);
			// A sine clipped at zero and raised to the 24th power stays near zero except right at
			// its peak, so legs twitch only now and then. At sin 0.9 it is already down to about
			// 0.08.
			final float twitch = (float) Math.pow(Math.max(0.0F, Mth.sin(t * 0.05F + i * 2.3F)), 24.0);

			leg.yRot += step * (0.05F + walk * 0.22F) + twitch * 0.15F;
			// The first three entries sway one way and the rest the other. This matches left and
			// right only when all three left legs exist; a missing left leg shifts a right leg
			// into the first three.
			leg.zRot += Mth.cos(t * (0.25F + walk * 0.45F) + i * 1.7F) * walk * 0.12F * (i < 3 ? 1 : -1);
		}

		for (int i = 0; i < gills.size(); i++) {
			// Gills move faster and wider in water than out of it.
			final float speed = water > 0.0F ? 0.35F : 0.11F;
			gills.get(i).zRot += Mth.sin(t * speed + i * 1.3F) * (water > 0.0F ? 0.16F : 0.07F);
			gills.get(i).yRot += Mth.sin(t * speed * 0.7F + i) * 0.05F;
		}
	}

	/**
	 * Shows the antler parts for the current rack; with no rack data, the full hard rack shows.
	 */
	private void rack(final DeerMath.@Nullable Rack rack) {
		final DeerMath.Rack r = rack == null ? DeerMath.Rack.HARD : rack;

		for (int step = 1; step <= 3; step++) {
			final boolean grown = step <= r.tines();

			// Hard antlers show only on the hard rack, and velvet only on a rack with velvet.
			// Steps above the rack's tine count stay hidden.
			for (final ModelPart part : antler[step]) part.visible = grown && r == DeerMath.Rack.HARD;
			for (final ModelPart part : velvet[step]) part.visible = grown && r.velvet();
		}
	}

	/**
	 * A stub tail of one bone wags in bursts; a longer tail sways along its length. The root
	 * lifts with the stride, or levels out in water.
	 */
	private void swayTail(final float t, final float walk, final float water) {
		if (tail.isEmpty()) return;

		final boolean stub = tail.size() == 1;
		final float speed = stub ? 0.55F : (water > 0.0F ? 0.3F : 0.075F + walk * 0.12F);
		final float swing = stub ? 0.14F : (water > 0.0F ? 0.25F : 0.09F);
		// A stub wags only while this sine is positive, which is half of a cycle of about 90
		// ticks. A longer tail is never damped.
		final float burst = stub ? Math.max(0.0F, Mth.sin(t * 0.07F)) : 1.0F;

		for (int i = 0; i < tail.size(); i++) {
			final ModelPart p = tail.get(i);

			// The phase lags 0.9 per bone, so the wave runs toward the tip. The swing grows 45%
			// per bone, so the third bone (i = 2) swings 1.9 times as wide as the root.
			p.yRot += Mth.sin(t * speed - i * 0.9F) * swing * (1.0F + i * 0.45F) * burst;

			if (!stub) {
				p.xRot += Mth.sin(t * speed * 0.6F - i) * 0.04F;
			}
		}

		final ModelPart root = tail.getFirst();

		if (water > 0.0F) {
			// Assigned rather than added, so in water the root's pitch is drawn toward 0.1 as far
			// as the water amount goes, replacing the stride lift.
			root.xRot = Mth.lerp(water, root.xRot, 0.1F);
		} else {
			root.xRot += walk * (species == Species.DEER ? 1.4F : stub ? 0.2F : 0.45F);
		}
	}

	/**
	 * A side-to-side wave running down the body, faster and wider in water or with the stride.
	 * In water the segments past the first are flattened out.
	 */
	private void slither(final float t, final float walk, final float water) {
		if (tail.isEmpty()) return;

		final float speed = water > 0.0F ? 0.35F : 0.06F + walk * 0.3F;
		final float swing = water > 0.0F ? 0.30F : 0.08F + walk * 0.2F;

		for (int i = 0; i < tail.size(); i++) {
			final ModelPart p = tail.get(i);

			p.yRot += Mth.sin(t * speed - i * 1.2F) * swing * (0.6F + i * 0.35F);

			if (i > 0 && water > 0.0F) {
				// Assigned, not added, so any pitch from the vanilla pose is pulled to level. The
				// head segment keeps its pitch.
				p.xRot = Mth.lerp(water, p.xRot, 0.0F);
			}
		}
	}

	/**
	 * Spreads the hood while crouching or swinging, unless a pinned spread is given, and flicks
	 * the tongue out and in.
	 */
	private void snake(final AvatarRenderState state, final float t) {
		final Float pinnedHood = state.getRenderData(SpeciesLookClient.HOOD);
		final float spread = pinnedHood != null ? pinnedHood
			: (state.isCrouching || state.swingAnimation > 0.0F) ? 1.0F : 0.0F;

		// With no spread the hood is left at its rest pose.
		if (hoodLeft != null && hoodRight != null && spread > 0.0F) {
			final float turn = -1.2217305F * spread; //seventy degrees at full spread
			final float tilt = 0.10471976F * spread; //six degrees
			final float quiver = Mth.sin(t * 0.9F) * 0.03F * spread;

			hoodLeft.yRot += turn + quiver;
			hoodLeft.zRot += tilt;
			hoodRight.yRot -= turn + quiver;
			hoodRight.zRot -= tilt;
		}

		if (tongue != null) {
			final Float pinnedTongue = state.getRenderData(SpeciesLookClient.TONGUE);
			final float out = pinnedTongue != null ? pinnedTongue : SnakeMath.tongue(t, state.isCrouching);

			// At 0.02 or less the tongue is hidden. The scale floor keeps it from ever reaching
			// zero length.
			tongue.visible = out > 0.02F;
			tongue.zScale = Math.max(0.05F, out);
			tongue.xRot += Mth.sin(t * 2.1F) * 0.12F * out;
		}
	}

	/**
	 * Each ear flicks now and then on its own beat, and both lie back with the stride.
	 */
	private void flickEars(final float t, final float walk) {
		if (earLeft == null || earRight == null) return;

		// The 30th power turns each sine peak into a brief flick. The two rates differ, 0.043
		// against 0.037, so the ears drift in and out of step.
		final float left = (float) Math.pow(Math.max(0.0F, Mth.sin(t * 0.043F)), 30.0);
		final float right = (float) Math.pow(Math.max(0.0F, Mth.sin(t * 0.037F + 2.1F)), 30.0);

		earLeft.zRot += left * 0.3F;
		earLeft.xRot -= left * 0.2F + walk * 0.1F;

		earRight.zRot -= right * 0.3F;
		earRight.xRot -= right * 0.2F + walk * 0.1F;

		if (earLeftTip != null) earLeftTip.xRot += Mth.sin(t * 0.06F) * 0.05F;
		if (earRightTip != null) earRightTip.xRot += Mth.sin(t * 0.06F + 1.0F) * 0.08F + walk * 0.15F;
	}

	/**
	 * Spreads and enlarges the wings while they are flagged open, with a slight flutter;
	 * otherwise they only sway gently.
	 */
	private static void wings(final AvatarRenderState state, final float t, final ModelPart left, final ModelPart right) {
		// A missing flag counts as closed.
		if (Boolean.TRUE.equals(state.getRenderData(SpeciesLookClient.WINGS_OPEN))) {
			final float flutter = Mth.sin(t * 0.5F) * 0.06F;

			// Replaces the rotation rather than adding to it; 1.4660766 rad is about 84 degrees
			// from hanging.
			left.setRotation(0.1F, 0.15F, -1.4660766F + flutter);
			right.setRotation(0.1F, -0.15F, 1.4660766F - flutter);

			right.xScale = 1.5F;
			left.xScale = 1.5F;

			right.yScale = 1.9F;
			left.yScale = 1.9F;
		} else {
			final float breathe = Mth.sin(t * 0.08F) * 0.03F;

			left.yRot += breathe;
			right.yRot -= breathe;
		}
	}
}
