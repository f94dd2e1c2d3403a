package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.core.condition.Conditions;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The C-kin traits that are more than stats: movement and body rules that depend
 * on which species the player looks like.
 */
public final class KinC {
	/** Whether the entity can climb the wall it is pressed against. */
	public static boolean climbs(LivingEntity entity) {
		// Only players against a wall and out of water climb; spectators never do.
		if (!(entity instanceof Player player) || player.isSpectator() || !player.horizontalCollision
				|| player.isInWater()) {
			return false;
		}
		if (KinB.looks(player, Species.SPIDER)) {
			// For spiders, the armour value decides whether they climb.
			return SpiderMath.climbs(player.getArmorValue());
		}
		// A Red Panda climbs only trees.
		if (KinB.looks(player, Species.RED_PANDA)) {
			return facingTrunk(player);
		}
		return false;
	}

	/** A log or leaves in front of the player, at foot or head height. */
	static boolean facingTrunk(Player player) {
		// Only the block straight ahead in the facing direction is checked, not diagonals.
		BlockPos front = player.blockPosition().relative(player.getDirection());
		// Checks the feet block (dy 0) and the head block (dy 1).
		for (int dy = 0; dy <= 1; dy++) {
			BlockState state = player.level().getBlockState(front.above(dy));
			if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
				return true;
			}
		}
		return false;
	}

	/** Spiders and Moths slip through cobwebs. */
	public static boolean slipsThrough(Player player, BlockState state) {
		return state.is(Blocks.COBWEB)
				&& (KinB.looks(player, Species.SPIDER) || KinB.looks(player, Species.MOTH));
	}

	/**
	 * The Kobold's crouch is lower than the standard one. Derived from the standard
	 * dimensions; null leaves every other species and pose as they are.
	 */
	public static @Nullable EntityDimensions crouching(Player player, Pose pose, EntityDimensions standard) {
		if (pose == Pose.CROUCHING && KinB.looks(player, Species.KOBOLD)) {
			// The width stays as given; height 1.4 and eye 1.17 replace the standard values.
			return EntityDimensions.scalable(standard.width(), 1.4F).withEyeHeight(1.17F);
		}
		return null;
	}

	/** Dragon burns more, Shark more out of the water, and a Red Panda overheating - each scales the drain. */
	public static float exhaustionFactor(Player player) {
		// Uses is rather than looks, and the checks are ordered, so the first factor that matches
		// wins.
		if (KinB.is(player, Species.DRAGON)) {
			return 1.5F;
		}
		if (KinB.is(player, Species.SHARK) && !player.isInWater()) {
			return 1.3F;
		}
		// An overheating Red Panda burns faster.
		if (KinB.is(player, Species.RED_PANDA) && !player.level().isClientSide()
				&& Conditions.has(player, RedPanda.OVERHEATED.getId())) {
			return 1.5F;
		}
		return 1.0F;
	}

	private KinC() {
	}
}
