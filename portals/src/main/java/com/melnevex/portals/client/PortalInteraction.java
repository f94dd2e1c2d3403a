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
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * What the player aims at through a doorway: each tick the view ray is followed through the
 * nearest doorway it passes and on into the destination world, to the first solid block within
 * the player's block reach.
 */
public final class PortalInteraction {
    /** The block aimed at through a doorway. */
    public record Target(PortalEndpoint portal, BlockPos pos, Direction face, Vec3d location) {}

    private static @Nullable Target target;
    private static int sequence;

    private PortalInteraction() {}

    public static void tick(Minecraft mc) {
        target = null;
        if (mc.player == null || mc.level == null || PortalClient.get() == null) return;
        Vec3d eye = Vec3d.of(mc.player.getEyePosition());
        Vec3d look = Vec3d.of(mc.player.getLookAngle()).normalize();
        double reach = mc.player.blockInteractionRange();
        Vec3d end = eye.add(look.scale(reach));
        PortalClientWorlds<?> worlds = PortalClient.worlds();
        double best = Double.MAX_VALUE;
        for (PortalEndpoint source : worlds.endpoints()) {
            if (!source.open() || !source.isLinked() || !source.dimension().equals(mc.level.dimension())) continue;
            var hit = PortalCrossingDetector.detect(source.frame(), eye, end, 0.0);
            if (hit.isEmpty() || hit.get().segmentFraction() >= best) continue;
            PortalEndpoint destination = worlds.partnerOf(source.id()).orElse(null);
            if (destination == null) continue;
            ClientLevel level = levelOf(mc, destination);
            if (level == null) continue;
            PortalTransform transform = PortalTransform.between(source.frame(), destination.frame());
            double left = reach * (1.0 - hit.get().segmentFraction());
            Target t = march(source, level, transform.mapPosition(hit.get().entryPosition()),
                    transform.mapVelocity(look).normalize(), left);
            if (t != null) {
                best = hit.get().segmentFraction();
                target = t;
            }
        }
    }

    private static @Nullable ClientLevel levelOf(Minecraft mc, PortalEndpoint destination) {
        if (mc.level != null && mc.level.dimension().equals(destination.dimension())) return mc.level;
        PortalWorldRuntime.Context ctx = PortalClient.runtime().get(destination.dimension());
        return ctx == null ? null : ctx.level;
    }

    /** Steps along the ray in tenths of a block to the first block that is not air. */
    private static @Nullable Target march(PortalEndpoint portal, ClientLevel level, Vec3d start, Vec3d dir, double reach) {
        BlockPos previous = BlockPos.containing(start.toMinecraft());
        for (double d = 0; d <= reach; d += 0.1) {
            Vec3d p = start.add(dir.scale(d));
            BlockPos pos = BlockPos.containing(p.toMinecraft());
            if (!level.getBlockState(pos).isAir()) {
                return new Target(portal, pos, faceBetween(previous, pos), p);
            }
            previous = pos;
        }
        return null;
    }

    private static Direction faceBetween(BlockPos from, BlockPos to) {
        int dx = from.getX() - to.getX(), dy = from.getY() - to.getY(), dz = from.getZ() - to.getZ();
        if (dy > 0) return Direction.UP;
        if (dy < 0) return Direction.DOWN;
        if (dx > 0) return Direction.EAST;
        if (dx < 0) return Direction.WEST;
        if (dz > 0) return Direction.SOUTH;
        return dz < 0 ? Direction.NORTH : Direction.UP;
    }

    public static @Nullable Target target() {
        return target;
    }

    /** Sends a block action on the current target; false when nothing is aimed at. */
    public static boolean act(PortalInteractPayload.Action action, InteractionHand hand) {
        Target t = target;
        if (t == null || action.targetsEntity()) return false;
        ClientPacketDistributor.sendToServer(new PortalInteractPayload(sequence++, t.portal().id(), action, t.pos(),
                t.face(), t.location(), hand, PortalInteractPayload.NONE_ENTITY));
        return true;
    }

    /** The attack key starts breaking, and the use key uses, the block aimed at through a doorway instead of the one in front. */
    static void click(InputEvent.InteractionKeyMappingTriggered event) {
        PortalInteractPayload.Action action = event.isAttack() ? PortalInteractPayload.Action.START_DESTROY
                : event.isUseItem() ? PortalInteractPayload.Action.USE_ITEM_ON : null;
        if (action != null && act(action, event.getHand())) event.setCanceled(true);
    }

    public static void reset() {
        target = null;
        sequence = 0;
    }
}
