package com.melnevex.adventure.spec.kit;

import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.Engineering;
import com.melnevex.adventure.spec.SentryBlock;
import com.melnevex.adventure.spec.SpecBlocks;
import com.melnevex.adventure.spec.SpecKit;
import com.melnevex.adventure.spec.SpecMath;
import com.melnevex.adventure.spec.SpecTechniques;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Bonus;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.machine.Overdrive;
import com.melnevex.core.trait.PlayerTraits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Engineer - overdrives a machine or installs a sentry.
 *
 * <p>Whichever block you look at:
 * <ul>
 *   <li>a machine that reports {@link Overdrive} runs overdriven for a while;</li>
 *   <li>any other block entity is refused;</li>
 *   <li>anything else gets a {@linkplain SentryBlock sentry} placed against that face.</li>
 * </ul>
 *
 * @see SpecMath
 */
public final class Engineer implements SpecKit {

	public static final Engineer KIT = new Engineer();

	/** Reach for the technique's pick. */
	static final double REACH = 6.0D;

	/** How far a sentry reaches for its shot. */
	public static final double SENTRY_RANGE = 16.0D;

	/** Live sentries, in memory; cleared when the server stops. */
	private static final List<Sentry> SENTRIES = new ArrayList<>();

	/** One standing sentry: who built it, where, and how much is left on it. */
	private record Sentry(UUID owner, ServerLevel level, BlockPos pos, long until, int every, long nextShot) {
		/** The same sentry, next due {@code every} ticks after {@code now}. */
		Sentry shot(long now) {
			return new Sentry(owner, level, pos, until, every, now + every);
		}
	}

	@Override
	public void registerGame() {
		// Sentries fire from the server's post-tick, not from their block's ticks.
		NeoForge.EVENT_BUS.addListener(Engineer::tick);
		// Sentries live in memory: a stopped server leaves none behind to fold.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> SENTRIES.clear());
	}

	@Override
	public List<Bonus> bonuses(int tier) {
		// Tier 0 grants 0.20 workmanship and tiers 1 and up grant 0.30; research speed is flat.
		return List.of(
				Bonus.add(() -> PlayerTraits.WORKMANSHIP, tier >= 1 ? 0.30D : 0.20D),
				Bonus.add(() -> PlayerTraits.RESEARCH_SPEED, 0.25D)
		);
	}

	@Override
	public void onForget(ServerPlayer player) {
		// Unlearn the kit and your sentries fold where they stand.
		for (Sentry sentry : List.copyOf(SENTRIES)) {
			// Iterates a copy because fold() removes from SENTRIES.
			if (sentry.owner().equals(player.getUUID())) {
				fold(sentry.level(), sentry.pos());
			}
		}
	}

	@Override
	public boolean technique(ServerPlayer player, SpeciesKit.Phase phase, int tier) {
		// Only the press phase acts; other phases do nothing.
		if (phase != SpeciesKit.Phase.PRESS) {
			return false;
		}
		HitResult hit = player.pick(REACH, 1.0F, false);
		if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
			// Not looking at a block.
			player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.engineer.look"));
			return false;
		}
		BlockEntity be = player.level().getBlockEntity(blockHit.getBlockPos());
		if (be instanceof Overdrive machine) {
			if (!overdrive(player, machine, tier)) {
				return false; // the machine narrated it already
			}
			BlockPos pos = be.getBlockPos();
			ServerLevel level = player.level();
			level.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.8F, 0.6F);
			level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.6F, 1.6F);
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5D, pos.getY() + 1.05D, pos.getZ() + 0.5D,
					16, 0.35D, 0.10D, 0.35D, 0.05D);
		} else if (be != null) {
			// A block entity that isn't a machine.
			player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.engineer.not_machine"));
			return false;
		} else if (!sentry(player, blockHit, tier)) {
			return false; // the sentry narrated the refusal
		}
		// Cooldown starts only after a successful overdrive or sentry; every refusal returns
		// earlier and leaves no cooldown.
		double perk = Skill.ENGINEERING.perk(RpgData.rpg(player).level(Skill.ENGINEERING));
		SpecTechniques.startCooldown(player,
				SpecMath.overdriveCooldownTicks(Specialization.ENGINEER.cooldownSeconds(), perk));
		// Returns false even on success, the same value as every refusal.
		return false;
	}

	/**
	 * Overdrives the pressed machine, tiered.
	 *
	 * @param player  the casting player
	 * @param machine the pressed machine
	 * @param tier    the species tier
	 * @return {@code true} when the machine took the overdrive
	 */
	public static boolean overdrive(ServerPlayer player, Overdrive machine, int tier) {
		int ticks = SpecMath.overdriveTicks(tier);
		if (!machine.overdrive(player, SpecMath.overdriveFactor(tier), ticks)) {
			player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.engineer.refused"));
			return false;
		}
		// technique_active_until uses the same tick count as the overdrive passed to the machine.
		long until = player.level().getGameTime() + ticks;
		SpeciesData.update(player, state -> state.withData(data -> data.putLong("technique_active_until", until)));
		Engineering.overdriven(player);
		player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.engineer.overdriven",
				SpecMath.overdriveFactor(tier), ticks / 20));
		return true;
	}

	/**
	 * Installs a sentry against the pressed face - on the block when that block can be replaced
	 * (tall grass), otherwise on the side it was pressed from.
	 *
	 * @param player the casting player
	 * @param hit    the pressed block face
	 * @param tier   the species tier
	 * @return {@code true} when a sentry stands
	 */
	public static boolean sentry(ServerPlayer player, BlockHitResult hit, int tier) {
		ServerLevel level = player.level();
		// A replaceable target block such as tall grass is built over in place; otherwise the
		// sentry goes on the neighbour across the pressed face.
		BlockPos pos = level.getBlockState(hit.getBlockPos()).canBeReplaced()
				? hit.getBlockPos()
				: hit.getBlockPos().relative(hit.getDirection());
		// The spot must be replaceable, free of fluid, and standing on a block whose top face is
		// sturdy.
		if (!level.getBlockState(pos).canBeReplaced()
				|| !level.getFluidState(pos).isEmpty()
				|| !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)) {
			player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.engineer.no_room"));
			return false;
		}
		if (!level.mayInteract(player, pos)) {
			player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.engineer.not_here"));
			return false;
		}
		BlockState state = SpecBlocks.SENTRY.get().defaultBlockState()
				.setValue(SentryBlock.FACING, player.getDirection());
		// The place fires the block-place event as the player; a cancelled place is rolled back.
		BlockSnapshot before = BlockSnapshot.create(level.dimension(), level, pos);
		// The block is set before the place event fires, because the event reads the new state at
		// pos; a cancel restores the snapshot taken before.
		level.setBlock(pos, state, Block.UPDATE_ALL);
		if (EventHooks.onBlockPlace(player, before, net.minecraft.core.Direction.UP)) {
			before.restore(Block.UPDATE_ALL);
			player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.engineer.not_here"));
			return false;
		}
		// The player keeps at most 1 sentry (2 at T3); at the cap the one that lapses soonest is
		// folded to make room.
		int most = tier >= 3 ? 2 : 1;
		List<Sentry> mine = new ArrayList<>(SENTRIES.stream()
				.filter(sentry -> sentry.owner().equals(player.getUUID())).toList());
		// Sorting by until puts the earliest-lapsing first; sentries placed at a lower tier may
		// lapse sooner than newer ones of a higher tier.
		mine.sort(Comparator.comparingLong(Sentry::until)); // oldest first - the one that lapses soonest
		// With a cap of 1 the loop folds every existing sentry of this player; with 2 it folds
		// until one is left. The new sentry has already been placed, so it is never among those
		// folded.
		while (mine.size() >= most) {
			Sentry old = mine.removeFirst();
			fold(old.level(), old.pos());
		}
		int ticks = SpecMath.overdriveTicks(tier);
		long now = level.getGameTime();
		// The first shot is due 10 ticks after placing, whatever the tier; later shots come every
		// sentryEvery(tier) ticks after each actual shot.
		SENTRIES.add(new Sentry(player.getUUID(), level, pos, now + ticks, SpecMath.sentryEvery(tier), now + 10L));
		// The block's own tick is scheduled one tick past the window, so by then keeps() reports
		// the window closed for that position.
		level.scheduleTick(pos, SpecBlocks.SENTRY.get(), ticks + 1);
		SpeciesData.update(player, spec -> spec.withData(data -> data.putLong("technique_active_until", now + ticks)));
		Engineering.overdriven(player);
		level.playSound(null, pos, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.5F, 1.7F);
		level.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.7F, 1.2F);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5D, pos.getY() + 0.8D, pos.getZ() + 0.5D,
				12, 0.3D, 0.3D, 0.3D, 0.05D);
		player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.engineer.sentry", ticks / 20));
		return true;
	}

	/**
	 * Whether a live sentry at {@code pos} still has time left on its window.
	 *
	 * @param level the level the sentry was seen in
	 * @param pos   the sentry position
	 * @return {@code true} when a live sentry's window is still open at {@code pos}
	 */
	public static boolean keeps(ServerLevel level, BlockPos pos) {
		long now = level.getGameTime();
		for (Sentry sentry : SENTRIES) {
			// Level is compared by identity, so the same position in another dimension does not
			// match.
			if (sentry.level() == level && sentry.pos().equals(pos) && now < sentry.until()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Folds a sentry back out of the world: forgotten and, if its block still stands, removed with
	 * a quiet puff. Safe to call for positions with no sentry.
	 *
	 * @param level the level the sentry stood in
	 * @param pos   the sentry position
	 */
	public static void fold(ServerLevel level, BlockPos pos) {
		// The listing is removed first, even when the block is already gone, so a stale entry
		// never outlives a fold.
		SENTRIES.removeIf(sentry -> sentry.level() == level && sentry.pos().equals(pos));
		// Only a sentry block is removed, so a block placed at the spot since then is left alone.
		if (!level.getBlockState(pos).is(SpecBlocks.SENTRY.get())) {
			return; // already gone
		}
		level.removeBlock(pos, false);
		level.playSound(null, pos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.6F, 1.4F);
		level.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D,
				8, 0.25D, 0.25D, 0.25D, 0.02D);
	}

	/**
	 * Ticks every standing sentry: drops the vanished, folds the lapsed and fires the rest when
	 * they are due.
	 */
	private static void tick(ServerTickEvent.Post event) {
		if (SENTRIES.isEmpty()) {
			return;
		}
		List<Sentry> next = new ArrayList<>(SENTRIES.size());
		// The lapsed are unlisted before they fold.
		List<Sentry> ended = new ArrayList<>();
		// Each entry is taken off the live list before it is judged, so a fold() during the sweep
		// cannot touch the list being iterated. Entries whose block is gone or whose chunk is
		// unloaded are simply dropped and never re-added.
		for (Iterator<Sentry> it = SENTRIES.iterator(); it.hasNext(); ) {
			Sentry sentry = it.next();
			it.remove();
			ServerLevel level = sentry.level();
			long now = level.getGameTime();
			if (!level.isLoaded(sentry.pos()) || !level.getBlockState(sentry.pos()).is(SpecBlocks.SENTRY.get())) {
				continue; // gone - the block broke, or the chunk is not loaded
			}
			if (now >= sentry.until()) {
				ended.add(sentry);
				continue;
			}
			if (now < sentry.nextShot()) {
				next.add(sentry);
				continue;
			}
			ServerPlayer owner = event.getServer().getPlayerList().getPlayer(sentry.owner());
			Mob target = target(level, sentry.pos(), owner);
			if (target != null) {
				fire(level, sentry.pos(), owner, target);
			}
			// With no target the sentry keeps its old nextShot, so it looks again on the very next
			// tick instead of waiting a full interval.
			next.add(target == null ? sentry : sentry.shot(now));
		}
		// The survivors go back in after the sweep.
		SENTRIES.addAll(next);
		// Lapsed sentries fold after re-adding, because fold() calls removeIf on the list and
		// removes the block, which must not happen mid-iteration.
		for (Sentry sentry : ended) {
			fold(sentry.level(), sentry.pos());
		}
	}

	/**
	 * The nearest hostile worth shooting: alive, in range, not an ally of the owner, with a clear
	 * line from the muzzle.
	 */
	static @Nullable Mob target(ServerLevel level, BlockPos pos, @Nullable ServerPlayer owner) {
		Vec3 muzzle = muzzle(pos);
		AABB box = new AABB(pos).inflate(SENTRY_RANGE);
		// The box is a cube; the squared-distance test trims it to a sphere of SENTRY_RANGE around
		// the muzzle.
		return level.getEntitiesOfClass(Mob.class, box,
						mob -> mob.isAlive()
								&& mob instanceof Enemy
								&& mob.distanceToSqr(muzzle) <= SENTRY_RANGE * SENTRY_RANGE
								&& (owner == null || !Allegiance.allied(mob, owner)))
				.stream().sorted(Comparator.comparingDouble(mob -> mob.distanceToSqr(muzzle)))
				.filter(mob -> {
					// Sight is checked from just outside the casing, where the arrow starts.
					Vec3 out = barrel(muzzle, mob);
					// A null barrel point means the target is almost directly over the block, and
					// such a target is skipped.
					return out != null && level.clip(new ClipContext(out, mob.getEyePosition(),
							ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
							CollisionContext.empty())).getType() == HitResult.Type.MISS;
				})
				.findFirst().orElse(null);
	}

	/** The point a sentry aims from: the block's centre, 0.7 up. */
	private static Vec3 muzzle(BlockPos pos) {
		return new Vec3(pos.getX() + 0.5D, pos.getY() + 0.7D, pos.getZ() + 0.5D);
	}

	/**
	 * Just outside the launcher's casing along the bearing at {@code target}, or null when the
	 * target sits on the block - there is no bearing to stand just outside of.
	 */
	private static @Nullable Vec3 barrel(Vec3 muzzle, Mob target) {
		Vec3 flat = new Vec3(target.getX() - muzzle.x, 0.0D, target.getZ() - muzzle.z);
		// Under 0.01 squared, about 0.1 blocks of horizontal offset, no direction is taken.
		// Otherwise the point is 0.6 along the flat bearing, just past the block's half-width of
		// 0.5.
		return flat.lengthSqr() < 0.01D ? null : muzzle.add(flat.normalize().scale(0.6D));
	}

	/** Turns the block toward the target and looses one arrow, owned by the owner when in the same level. */
	static void fire(ServerLevel level, BlockPos pos, @Nullable ServerPlayer owner, Mob target) {
		Vec3 muzzle = muzzle(pos);
		double dx = target.getX() - muzzle.x;
		double dz = target.getZ() - muzzle.z;
		double dy = target.getY(0.5D) - muzzle.y;
		// Only horizontal facings are written; the y part is zero so the nearest face is always
		// horizontal.
		net.minecraft.core.Direction face = net.minecraft.core.Direction.getApproximateNearest(dx, 0.0D, dz);
		BlockState state = level.getBlockState(pos);
		if (face.getAxis().isHorizontal() && state.getValue(SentryBlock.FACING) != face) {
			level.setBlock(pos, state.setValue(SentryBlock.FACING, face), Block.UPDATE_CLIENTS);
		}
		// Outside the casing at launch (see target), so the arrow clears its own block.
		Vec3 out = barrel(muzzle, target);
		if (out == null) {
			return; // the target stands on the block - nothing to launch at
		}
		// The arrow carries a fresh stack and cannot be picked up, so firing yields no items.
		Arrow arrow = new Arrow(level, out.x, out.y, out.z, new ItemStack(Items.ARROW), null);
		// Ownership is set only when the owner is online and in this level; otherwise the arrow
		// has no owner.
		if (owner != null && owner.level() == level) {
			arrow.setOwner(owner);
		}
		arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
		// Lift grows with horizontal distance, 0.2 per block; at 10 blocks the aim point is raised
		// by 2, to offset the arrow's drop.
		arrow.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2D, dz, 1.6F, 2.0F);
		level.addFreshEntity(arrow);
		level.playSound(null, pos, SoundEvents.DISPENSER_LAUNCH, SoundSource.BLOCKS, 0.6F, 1.3F);
	}

	private Engineer() {
	}
}
