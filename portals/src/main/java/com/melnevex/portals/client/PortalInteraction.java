/*
 * Each tick, `tick` clears the target and then handles every open, linked doorway in the player's
 * dimension that the view segment crosses. For each one it maps the crossing point and look
 * direction into the partner's level, marches for a block and picks an entity, keeping the hit
 * whose crossing lies nearest the eye. `target()` exposes the result, and `act` turns it into an
 * interact payload with a rising sequence number. `click` routes the attack and use keys to `act`
 * and cancels the normal action only when a payload was sent.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.net.PortalInteractPayload;
import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * What the player aims at through a doorway: each tick the view ray is followed through the
 * nearest doorway it passes and on into the destination world, to the first solid block within
 * the player's block reach, or to an entity nearer than that within the player's entity reach.
 */
public final class PortalInteraction {
    /** The block, or the entity when there is one, aimed at through a doorway. */
    public record Target(PortalEndpoint portal, BlockPos pos, Direction face, Vec3d location, @Nullable Entity entity) {}

    /**
     * Holds only the result of the latest tick. `sequence` numbers every payload sent since the
     * last `reset`.
     */
    private static @Nullable Target target;
    private static int sequence;

    private PortalInteraction() {}

    public static void tick(Minecraft mc) {
        target = null;
        if (mc.player == null || mc.level == null || PortalClient.get() == null) return;
        Vec3d eye = Vec3d.of(mc.player.getEyePosition());
        Vec3d look = Vec3d.of(mc.player.getLookAngle()).normalize();
        double reach = mc.player.blockInteractionRange();
        // The ray segment is the block reach long; the entity reach through a doorway is worked
        // out separately below.
        Vec3d end = eye.add(look.scale(reach));
        PortalClientWorlds<?> worlds = PortalClient.worlds();
        double best = Double.MAX_VALUE;
        for (PortalEndpoint source : worlds.endpoints()) {
            if (!source.open() || !source.isLinked() || !source.dimension().equals(mc.level.dimension())) continue;
            var hit = PortalCrossingDetector.detect(source.frame(), eye, end, 0.0);
            // `segmentFraction` is the share of the eye-to-end segment before the crossing. A
            // doorway crossed no nearer than the current best is skipped.
            if (hit.isEmpty() || hit.get().segmentFraction() >= best) continue;
            PortalEndpoint destination = worlds.partnerOf(source.id()).orElse(null);
            if (destination == null) continue;
            ClientLevel level = levelOf(mc, destination);
            if (level == null) continue;
            PortalTransform transform = PortalTransform.between(source.frame(), destination.frame());
            // Worked: with a reach of 4.5 and the crossing at fraction 0.2, the march on the far
            // side gets 3.6 blocks.
            double left = reach * (1.0 - hit.get().segmentFraction());
            Vec3d start = transform.mapPosition(hit.get().entryPosition());
            Vec3d dir = transform.mapVelocity(look).normalize();
            // The entity reach left is measured from the crossing as the server measures it.
            Target t = pick(mc, source, level, start, dir,
                    Math.max(0.0, mc.player.entityInteractionRange() - reach * hit.get().segmentFraction()),
                    march(source, level, start, dir, left));
            // A doorway that yields nothing leaves `best` unchanged, so a farther doorway can
            // still supply the target.
            if (t != null) {
                best = hit.get().segmentFraction();
                target = t;
            }
        }
    }

    private static @Nullable ClientLevel levelOf(Minecraft mc, PortalEndpoint destination) {
        // A destination in the player's own dimension uses `mc.level`; any other comes from the
        // runtime context, and is null when there is none.
        if (mc.level != null && mc.level.dimension().equals(destination.dimension())) return mc.level;
        PortalWorldRuntime.Context ctx = PortalClient.runtime().get(destination.dimension());
        return ctx == null ? null : ctx.level;
    }

    /** Steps along the ray in tenths of a block to the first block that is not air. */
    private static @Nullable Target march(PortalEndpoint portal, ClientLevel level, Vec3d start, Vec3d dir, double reach) {
        // Because `previous` starts at the start block, a hit at distance 0 compares equal
        // positions and reports `UP`.
        BlockPos previous = BlockPos.containing(start.toMinecraft());
        // A hit reports the sample point as its location, which can lie up to a tenth of a block
        // inside the block.
        for (double d = 0; d <= reach; d += 0.1) {
            Vec3d p = start.add(dir.scale(d));
            BlockPos pos = BlockPos.containing(p.toMinecraft());
            if (!level.getBlockState(pos).isAir()) {
                return new Target(portal, pos, faceBetween(previous, pos), p, null);
            }
            previous = pos;
        }
        return null;
    }

    /** The nearest pickable entity whose box (grown by its pick radius) the ray meets within reach, if nearer than the block. */
    private static @Nullable Target pick(Minecraft mc, PortalEndpoint portal, ClientLevel level, Vec3d start, Vec3d dir,
            double reach, @Nullable Target block) {
        Vec3 from = start.toMinecraft(), to = start.add(dir.scale(reach)).toMinecraft();
        // The block's distance from the start is the bar an entity must beat. `found` starts as
        // the block, so the block is returned when no entity is nearer.
        double nearest = block == null ? Double.MAX_VALUE : block.location().subtract(start).length();
        Target found = block;
        // The query box covers the segment grown by one block, excludes the player, and keeps only
        // pickable entities.
        for (Entity e : level.getEntities(mc.player, new AABB(from, to).inflate(1.0), Entity::isPickable)) {
            Vec3 clip = e.getBoundingBox().inflate(e.getPickRadius()).clip(from, to).orElse(null);
            if (clip == null || clip.distanceTo(from) >= nearest) continue;
            nearest = clip.distanceTo(from);
            // An entity target carries the entity's block position and `UP` as its face.
            found = new Target(portal, e.blockPosition(), Direction.UP, Vec3d.of(clip), e);
        }
        return found;
    }

    private static Direction faceBetween(BlockPos from, BlockPos to) {
        // The difference is previous minus hit. For example, previous y 65 and hit y 64 give dy 1,
        // which is `UP`, the top face the ray entered through. Vertical differences are tested
        // first, so a diagonal step reports a vertical face.
        int dx = from.getX() - to.getX(), dy = from.getY() - to.getY(), dz = from.getZ() - to.getZ();
        if (dy > 0) return Direction.UP;
        if (dy < 0) return Direction.DOWN;
        if (dx > 0) return Direction.EAST;
        if (dx < 0) return Direction.WEST;
        if (dz > 0) return Direction.SOUTH;
        // Equal positions fall back to `UP`.
        return dz < 0 ? Direction.NORTH : Direction.UP;
    }

    public static @Nullable Target target() {
        return target;
    }

    /** Sends a block action on the block target, or an entity action on the entity target; false when nothing such is aimed at. */
    public static boolean act(PortalInteractPayload.Action action, InteractionHand hand) {
        Target t = target;
        // Entity actions need an entity target and block actions need a block target. On a
        // mismatch nothing is sent and the result is false.
        if (t == null || action.targetsEntity() != (t.entity() != null)) return false;
        ClientPacketDistributor.sendToServer(new PortalInteractPayload(sequence++, t.portal().id(), action, t.pos(),
                t.face(), t.location(), hand, t.entity() == null ? PortalInteractPayload.NONE_ENTITY : t.entity().getUUID()));
        return true;
    }

    /** The attack key strikes the entity, or starts breaking the block, aimed at through a doorway instead of the one in front; the use key uses it. */
    static void click(InputEvent.InteractionKeyMappingTriggered event) {
        // Attack maps to `ATTACK_ENTITY` or `START_DESTROY`, use maps to `USE_ENTITY` or
        // `USE_ITEM_ON`, and any other key maps to null. With no target, `act` returns false and
        // the normal handling goes ahead.
        boolean entity = target != null && target.entity() != null;
        PortalInteractPayload.Action action = event.isAttack()
                ? entity ? PortalInteractPayload.Action.ATTACK_ENTITY : PortalInteractPayload.Action.START_DESTROY
                : event.isUseItem() ? entity ? PortalInteractPayload.Action.USE_ENTITY : PortalInteractPayload.Action.USE_ITEM_ON : null;
        if (action != null && act(action, event.getHand())) event.setCanceled(true);
    }

    public static void reset() {
        target = null;
        sequence = 0;
    }
}
