package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.CreatureSounds;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.creature.HostileCreature;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** A stalker that shuns light.
 *
 *  <p>It is repelled (lit) when either:
 *  <ol>
 *    <li>the block light at its feet or head is {@value LIGHT_LIMIT} or more; or</li>
 *    <li>its player target holds, in either hand, a {@link BlockItem} whose block emits
 *        {@value HELD_LIGHT_MIN} or more at its default state, within
 *        {@value HELD_LIGHT_RANGE} blocks and in line of sight.</li>
 *  </ol>
 *
 *  <p>While lit it flees toward darker ground (see {@link FleeLightGoal}) and vanishes after
 *  {@value VANISH_TICKS} consecutive lit ticks; the counter resets on any dark tick. In the dark
 *  it creeps toward its target (see {@link StalkGoal}) and freezes while the target looks straight
 *  at it ({@link #watchedBy(Player)}).
 */
public class Smiler extends HostileCreature {

    /** Block light at which this creature is repelled. */
    public static final int LIGHT_LIMIT = 8;

    /** Consecutive lit ticks after which this creature vanishes. */
    public static final int VANISH_TICKS = 60;

    /** Minimum {@code Block.defaultBlockState().getLightEmission()} for a held {@link BlockItem}
     *  to count as a light source that repels this creature. */
    private static final int HELD_LIGHT_MIN = 10;

    /** The stalk goal only runs while the prey is farther away than this. */
    private static final double STALK_RANGE = 6.0;
    /** Speed modifier used when creeping toward the prey. */
    private static final double CREEP_SPEED = 0.6;
    /** Watched-check cone: minimum cosine between the player's view and the player→me direction. */
    private static final double WATCHED_COS = 0.96;

    /** Set while the lit state holds; read by the flee and stalk goals. */
    private boolean repelled;
    /** Contiguous ticks spent in the lit state; reset on any dark tick; triggers vanish at
     *  {@link #VANISH_TICKS}. */
    private int litTicks;
    /** Highest raw brightness at a spawn spot's feet and head. */
    private static final int SPAWN_LIGHT = 4;

    public Smiler(EntityType<? extends Smiler> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return hostileAttributes(20.0, 0.28, 5.0);
    }

    @Override
    protected void addGoals() {
        // Flee light first; otherwise creep toward the prey.
        goalSelector.addGoal(0, new FleeLightGoal());
        goalSelector.addGoal(1, new StalkGoal());
    }

    public boolean repelled() {
        return repelled;
    }

    @Override
    public void tick() {
        super.tick();
        // Light and vanish logic runs on the server only, and not after removal or death, so a
        // dead or discarded Smiler is never discarded twice.
        if (level().isClientSide() || isRemoved() || !isAlive()) {
            return;
        }
        // The lit state is recomputed every server tick, so the goals see this tick's value; a
        // single dark tick clears it.
        repelled = lit();
        // Counts only unbroken lit runs: lit for 59 ticks, dark for one, then lit again starts
        // over from 1, so vanishing needs 60 lit ticks in a row.
        litTicks = repelled ? litTicks + 1 : 0;
        if (litTicks >= VANISH_TICKS && level() instanceof ServerLevel sl) {
            vanish(sl);
        }
    }

    /** Lit when the block light at the Smiler's feet or head is &gt;= {@link #LIGHT_LIMIT}, or when
     *  its player target holds a light-emitting {@link BlockItem} within {@link #HELD_LIGHT_RANGE}
     *  blocks and in line of sight. */
    private boolean lit() {
        BlockPos pos = blockPosition();
        // Takes the brighter of feet and head, so a torch at head height repels even when the feet
        // block is dark.
        int blockLight = Math.max(level().getBrightness(LightLayer.BLOCK, pos),
                level().getBrightness(LightLayer.BLOCK, pos.above()));
        if (blockLight >= LIGHT_LIMIT) {
            return true;
        }
        // A held light counts only when the target is a player; any other target is judged by
        // block light alone.
        if (getTarget() instanceof Player player) {
            // Compares squared distances to avoid a square root: 10 blocks becomes 100.
            return holdsLight(player) && distanceToSqr(player) <= HELD_LIGHT_RANGE * HELD_LIGHT_RANGE
                    && hasLineOfSight(player);
        }
        return false;
    }

    /** Distance in blocks within which a held light repels this creature. */
    private static final double HELD_LIGHT_RANGE = 10.0;

    /** True if either hand holds a {@link BlockItem} whose block's default-state light emission
     *  is ≥ {@link #HELD_LIGHT_MIN}. */
    public static boolean holdsLight(LivingEntity entity) {
        return isLight(entity.getMainHandItem()) || isLight(entity.getOffhandItem());
    }

    /** Reads the light emission of the item's block at its default state; any
     *  {@link RuntimeException} from that query counts as no light. */
    private static boolean isLight(ItemStack stack) {
        if (!stack.isEmpty() && stack.getItem() instanceof BlockItem bi) {
            try {
                // The emission is read against an empty world at the origin, so blocks whose light
                // depends on their surroundings are judged by their default state only.
                return bi.getBlock().defaultBlockState()
                        .getLightEmission(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                        >= HELD_LIGHT_MIN;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        return false;
    }

    /** The lit-state counter reached its limit: smoke and soul particles, a vanish sound, then
     *  discard. */
    private void vanish(ServerLevel sl) {
        // Particles start at mid-height and spread over half the width and a third of the height,
        // so they fill the body box.
        double y = getY() + getBbHeight() / 2.0F;
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), y, getZ(), 20,
                getBbWidth() / 2.0F, getBbHeight() / 3.0F, getBbWidth() / 2.0F, 0.02);
        sl.sendParticles(ParticleTypes.SCULK_SOUL, getX(), y, getZ(), 8,
                getBbWidth() / 2.0F, getBbHeight() / 3.0F, getBbWidth() / 2.0F, 0.03);
        sl.playSound(null, blockPosition(), CreatureSounds.named("smiler.vanish"),
                SoundSource.HOSTILE, 0.6F, getVoicePitch());
        discard();
    }

    /** True when {@code player} is looking right at this creature (within the view cone AND
     *  has line of sight) — the stalk goal's freeze trigger. */
    public boolean watchedBy(Player player) {
        Vec3 toMe = new Vec3(getX() - player.getX(), getEyeY() - player.getEyeY(), getZ() - player.getZ());
        double dist = toMe.length();
        // A player standing at the same point has no direction to this creature; returning false
        // here prevents dividing by zero.
        if (dist < 0.001) {
            return false;
        }
        Vec3 look = player.getViewVector(1.0F).normalize();
        // Both vectors are unit length, so the dot product is the cosine; 0.96 is roughly a
        // 16-degree cone around the view line.
        double cos = look.dot(toMe.scale(1.0 / dist));
        return cos > WATCHED_COS && player.hasLineOfSight(this);
    }

    /** While lit: move to the darkest of several random positions away from the target,
     *  re-picking a destination every 20 ticks or when the current path is done. */
    private final class FleeLightGoal extends Goal {
        private int repath;

        FleeLightGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return repelled;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void tick() {
            // Pre-decrement: a fresh start sets repath to 0, so the first tick picks a destination
            // at once; afterwards it re-picks every 20 ticks or sooner when the path ends.
            if (--repath > 0 && !getNavigation().isDone()) {
                return;
            }
            repath = 20;
            Vec3 dest = darkestAway();
            if (dest != null) {
                getNavigation().moveTo(dest.x, dest.y, dest.z, 1.3);
            }
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        /** The darkest of eight random positions (away from the target if there is one);
         *  null if no position was found. */
        private @Nullable Vec3 darkestAway() {
            LivingEntity avoid = getTarget();
            Vec3 best = null;
            // Starts at the largest int so the first sample found always wins.
            int bestBrightness = Integer.MAX_VALUE;
            for (int i = 0; i < 8; i++) {
                Vec3 pos = avoid != null
                        ? DefaultRandomPos.getPosAway(Smiler.this, 12, 5, avoid.position())
                        : DefaultRandomPos.getPos(Smiler.this, 10, 4);
                // A random position may not be found; such a sample is skipped, and if all eight
                // fail the flee goal keeps its current path.
                if (pos == null) {
                    continue;
                }
                int b = level().getBrightness(LightLayer.BLOCK, BlockPos.containing(pos));
                // strictly lower: on a tie the earlier sample is kept
                if (b < bestBrightness) {
                    bestBrightness = b;
                    best = pos;
                }
            }
            return best;
        }
    }

    /** While dark and the prey is farther than {@link #STALK_RANGE}, creep toward it, but
     *  freeze while {@link Smiler#watchedBy} is true. */
    private final class StalkGoal extends Goal {
        private int repath;

        StalkGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        private @Nullable Player prey() {
            return getTarget() instanceof Player p && p.isAlive() && !p.isSpectator() ? p : null;
        }

        @Override
        public boolean canUse() {
            Player prey = prey();
            // Stalking stops inside 6 blocks (36 squared) and while lit, which leaves the flee
            // goal alone in control.
            return prey != null && !repelled && distanceToSqr(prey) > STALK_RANGE * STALK_RANGE;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void tick() {
            Player prey = prey();
            if (prey == null) {
                return;
            }
            // The Smiler still turns to face the prey while frozen; resetting repath makes it
            // re-path at once when the gaze leaves it.
            if (watchedBy(prey)) {
                getNavigation().stop();
                getLookControl().setLookAt(prey, 30.0F, 30.0F);
                repath = 0;
                return;
            }
            getLookControl().setLookAt(prey, 30.0F, 30.0F);
            // The first tick after start paths immediately, then every 10 ticks, since the prey
            // keeps moving.
            if (--repath <= 0) {
                repath = 10;
                getNavigation().moveTo(prey, CREEP_SPEED);
            }
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }
    }

    /** Spawns a single Smiler 10–20 blocks from the player, outside the cone the player faces,
     *  on a standable dark spot the player cannot see, and targets the player. Returns true only
     *  if one was actually added to the level.
     */
    public static boolean spawnNear(ServerLevel level, ServerPlayer player, RandomSource random) {
        Smiler smiler = Creatures.SMILER.type().create(level, EntitySpawnReason.EVENT);
        if (smiler == null) {
            return false;
        }
        Vec3 look = player.getViewVector(1.0F);
        double lx = look.x, lz = look.z;
        // The look is flattened to the horizontal plane so looking up or down does not shrink the
        // facing test.
        double horiz = Math.sqrt(lx * lx + lz * lz);
        if (horiz > 1.0e-4) {
            lx /= horiz;
            lz /= horiz;
        }
        BlockPos pPos = player.blockPosition();
        for (int attempt = 0; attempt < 32; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dx = Math.cos(angle), dz = Math.sin(angle);
            // Skip directions the player is facing; when looking straight up or down
            // {@code horiz} is 0 and every direction is allowed.
            if (horiz > 1.0e-4 && dx * lx + dz * lz > 0.3) {
                continue;
            }
            // 10–20 blocks from the player
            double dist = 10 + random.nextDouble() * 10;
            int bx = Mth.floor(player.getX() + dx * dist);
            int bz = Mth.floor(player.getZ() + dz * dist);
            // Tries the player's own height first, then one and two blocks below and above, to
            // follow mild slopes.
            for (int dy : new int[] {0, -1, 1, -2, 2}) {
                BlockPos spot = new BlockPos(bx, pPos.getY() + dy, bz);
                if (standable(level, spot)) {
                    // The position must be set before the collision and sight checks, because they
                    // test the entity's box at its new place.
                    smiler.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                            random.nextFloat() * 360, 0);
                    if (level.noCollision(smiler) && !player.hasLineOfSight(smiler)) {
                        smiler.setTarget(player);
                        return level.addFreshEntity(smiler);
                    }
                }
            }
        }
        return false;
    }

    /** Loaded, sturdy floor under {@code spot}, air without fluid at {@code spot}, and raw
     *  brightness at feet and head no higher than {@link #SPAWN_LIGHT}. */
    private static boolean standable(ServerLevel level, BlockPos spot) {
        if (!level.isLoaded(spot)) {
            return false;
        }
        BlockPos below = spot.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            return false;
        }
        if (!level.getBlockState(spot).isAir() || !level.getFluidState(spot).isEmpty()) {
            return false;
        }
        // Raw brightness includes sky light, unlike the block-only light test used for repelling.
        return level.getMaxLocalRawBrightness(spot) <= SPAWN_LIGHT
                && level.getMaxLocalRawBrightness(spot.above()) <= SPAWN_LIGHT;
    }
}
