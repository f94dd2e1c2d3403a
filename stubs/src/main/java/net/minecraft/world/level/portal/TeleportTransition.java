// Stand-in for Minecraft's net.minecraft.world.level.portal.TeleportTransition
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Where a teleport goes: the level, the position, the motion and look there, and what to do after; a respawn's
 * also says whether the bed it was to go to was gone.
 */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        boolean missingRespawnBlock, PostTeleportTransition postTeleportTransition) {
    /** Something done to an entity after it arrived. */
    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);
    }

    public static final PostTeleportTransition DO_NOTHING = entity -> { };
    /** Keeps the arrival chunk loaded for a moment, as a portal does. */
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = entity -> {
        if (entity.level() instanceof ServerLevel level) {
            level.getChunkSource().addTicketWithRadius(net.minecraft.server.level.TicketType.PORTAL,
                    entity.chunkPosition(), 3);
        }
    };

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
            PostTeleportTransition postTeleportTransition) {
        this(newLevel, position, deltaMovement, yRot, xRot, false, postTeleportTransition);
    }

    /**
     * A transition whose named parts are relative to the entity's pose; the stand-in resolves them
     * against nothing and takes the values as given.
     */
    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
            java.util.Set<net.minecraft.world.entity.Relative> relatives, PostTeleportTransition postTeleportTransition) {
        this(newLevel, position, deltaMovement, yRot, xRot, false, postTeleportTransition);
    }
}
