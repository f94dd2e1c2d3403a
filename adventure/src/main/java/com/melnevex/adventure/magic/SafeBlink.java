package com.melnevex.adventure.magic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import org.jspecify.annotations.Nullable;

/**
 * A Blink that never puts a player inside a wall.
 *
 * <p>{@link #find} looks along the line toward the aim point for a spot where the player's
 * box fits, {@link #plan} posts a {@link BlinkEvent} so other mods can refuse or move the
 * landing, and {@link #go} performs the move.
 */
public final class SafeBlink {

    /** Closer than this is no blink. */
    public static final double MIN_DISTANCE = 1.5;

    /** Distance between the probes {@link #find} takes along the line. */
    private static final double STEP = 0.25;

    /** What asked for the teleport. */
    public enum Source {
        /** A cast spell. */
        SPELL,
        /** The Elf's racial Blink. */
        ABILITY
    }

    /**
     * What plan decided; only MOVE carries feet.
     */
    public enum Outcome {
        /** We know where it lands — which is not always where {@link #find} put it. */
        MOVE,
        /** There is nowhere to stand. */
        NO_ROOM,
        /** The teleport event was cancelled. */
        REFUSED
    }

    /**
     * The outcome, and where a {@link Outcome#MOVE} puts the feet.
     *
     * <p>The feet are the event's target, which a listener may have changed.
     */
    public record Plan(Outcome outcome, @Nullable Vec3 feet) {
        public boolean moves() {
            return outcome == Outcome.MOVE;
        }
    }

    /**
     * Shared constants, as these outcomes never carry feet.
     */
    private static final Plan NO_ROOM = new Plan(Outcome.NO_ROOM, null);
    private static final Plan REFUSED = new Plan(Outcome.REFUSED, null);

    /**
     * Posted before a Blink moves a player. Cancelling it refuses the Blink; changing the
     * target moves the landing.
     */
    public static class BlinkEvent extends EntityTeleportEvent {

        private final ServerPlayer player;
        private final Source source;

        public BlinkEvent(ServerPlayer player, Source source, Vec3 target) {
            super(player, player.level(), target.x, target.y, target.z);
            this.player = player;
            this.source = source;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public Source getSource() {
            return source;
        }
    }

    /**
     * Where a Blink toward {@code aim} would land the player. Does not move anybody.
     */
    public static Plan plan(ServerPlayer player, Vec3 aim, Source source) {
        Vec3 feet = find(player, aim);
        if (feet == null) {
            return NO_ROOM;
        }

        // The event bus hands back the same event object, so the cast reads any target change or
        // cancellation a listener made.
        BlinkEvent event = (BlinkEvent) NeoForge.EVENT_BUS.post(new BlinkEvent(player, source, feet));
        if (event.isCanceled()) {
            return REFUSED;
        }

        Vec3 target = event.getTarget();
        // A listener may have moved the target; the new spot has to fit too.
        if (!target.equals(feet) && !fits(player, boxAt(player, target))) {
            return NO_ROOM;
        }
        return new Plan(Outcome.MOVE, target);
    }

    /**
     * Moves the player to {@code feet} with particles and sound. Posts no event; call
     * {@link #plan} first.
     */
    public static void go(ServerPlayer player, Vec3 feet) {
        ServerLevel level = (ServerLevel) player.level();

        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                player.getX(), player.getY() + 1, player.getZ(), 30, 0.3, 0.6, 0.3, 0.05);
        // The player is dismounted before the move, so the mount stays behind.
        if (player.isPassenger()) {
            // Dismount first; a Blink moves only the rider.
            player.stopRiding();
        }
        player.teleportTo(feet.x, feet.y, feet.z);
        // Without this reset, a Blink taken mid-fall would carry the built-up fall damage to the
        // landing.
        player.resetFallDistance();
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                feet.x, feet.y + 1, feet.z, 30, 0.3, 0.6, 0.3, 0.05);
        level.playSound(null, BlockPos.containing(feet), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.7f, 1.4f);
    }

    /** Plans and performs a Blink; tells the player when there is no room, unless quiet. */
    public static boolean blink(ServerPlayer player, Vec3 aim, Source source, boolean quiet) {
        Plan plan = plan(player, aim, source);

        // A refused Blink stays silent; only a NO_ROOM outcome sends the player a message.
        if (plan.outcome() == Outcome.NO_ROOM && !quiet) {
            noRoom(player);
        }
        if (!plan.moves()) {
            return false;
        }
        go(player, plan.feet());
        return true;
    }

    public static void noRoom(ServerPlayer player) {
        player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.blink.no_room"));
    }

    /**
     * The farthest point on the line from the eye to {@code aim}, up to the first block hit,
     * where the entity can stand and which is at least {@link #MIN_DISTANCE} from where it
     * stands now; {@code null} if there is none.
     */
    public static @Nullable Vec3 find(Entity entity, Vec3 aim) {
        Level level = entity.level();

        Vec3 eye = entity.getEyePosition();
        Vec3 path = aim.subtract(eye);
        double length = path.length();
        // An aim at or almost at the eye gives no direction to walk along; dividing by such a
        // length would blow up.
        if (length < 1.0e-4) {
            return null;
        }
        Vec3 dir = path.scale(1 / length);

        // COLLIDER stops the line at solid collision shapes only, and Fluid.NONE lets it pass
        // through water and lava.
        BlockHitResult hit = level.clipIncludingBorder(new ClipContext(
                eye, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // On a miss the whole line to aim is usable; on a hit, only up to the hit point.
        double reach = hit.getType() == HitResult.Type.MISS
                ? length
                : hit.getLocation().distanceTo(eye);

        // Walk from the farthest point back toward the caster and take the first that fits.
        for (double t = reach; t > 0; t -= STEP) {
            Vec3 feet = fitAt(entity, eye.add(dir.scale(t)));
            // Distance is measured from the current feet, not the eye, against MIN_DISTANCE.
            if (feet != null && feet.distanceTo(entity.position()) >= MIN_DISTANCE) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Feet for an entity whose eyes would be at {@code eye}, or {@code null}. If the box
     * there collides, tries standing on the highest block top below the eye that the box
     * overlaps.
     */
    private static @Nullable Vec3 fitAt(Entity entity, Vec3 eye) {
        Vec3 feet = new Vec3(eye.x, eye.y - entity.getEyeHeight(), eye.z);
        AABB box = boxAt(entity, feet);
        if (fits(entity, box)) {
            return feet;
        }
        double floor = Double.NEGATIVE_INFINITY;
        for (VoxelShape shape : entity.level().getBlockCollisions(entity, box)) {
            for (AABB part : shape.toAabbs()) {
                // Only block tops at or below the eye count, so the entity is lifted onto a step
                // but never above where its eyes would be.
                if (part.intersects(box) && part.maxY <= eye.y && part.maxY > floor) {
                    floor = part.maxY;
                }
            }
        }
        // No top above the feet means raising cannot help, e.g. when the collision is with a
        // ceiling.
        if (floor <= feet.y) {
            return null;
        }
        // Lifting keeps x and z; only y moves up to the top found.
        Vec3 standing = new Vec3(eye.x, floor, eye.z);
        return fits(entity, boxAt(entity, standing)) ? standing : null;
    }

    public static AABB boxAt(Entity entity, Vec3 feet) {
        // Shifts the current box by the offset, so the box keeps its present size and pose.
        return entity.getBoundingBox().move(feet.subtract(entity.position()));
    }

    /**
     * Whether the entity's box fits here: above the bottom of the world, in loaded chunks,
     * free of collisions and out of lava.
     */
    public static boolean fits(Entity entity, AABB box) {
        Level level = entity.level();

        if (box.minY < level.getMinY()) {
            // Below the bottom of the world is nowhere to stand.
            return false;
        }

        // Every chunk the box touches must be loaded.
        for (int sx = SectionPos.blockToSectionCoord(box.minX);
                sx <= SectionPos.blockToSectionCoord(box.maxX); sx++) {
            for (int sz = SectionPos.blockToSectionCoord(box.minZ);
                    sz <= SectionPos.blockToSectionCoord(box.maxZ); sz++) {
                if (!level.hasChunk(sx, sz)) {
                    return false;
                }
            }
        }

        // The box is shrunk by 1.0E-4 for the lava test, so lava in a block the box only touches
        // on a face does not count.
        return level.noCollision(entity, box)
                && level.getBlockStates(box.deflate(1.0E-4)).noneMatch(s -> s.getFluidState().is(FluidTags.LAVA));
    }

    private SafeBlink() {
    }
}
