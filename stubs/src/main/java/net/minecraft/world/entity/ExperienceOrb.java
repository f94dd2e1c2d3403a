// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Experience dropped in the world. */
public final class ExperienceOrb extends Entity {
    private ExperienceOrb(EntityType<?> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** Drops {@code amount} experience at the position; the stand-in hands it to the nearest player there. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        if (amount <= 0) return;
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            double d = player.position().distanceToSqr(pos);
            if (d < best) {
                best = d;
                nearest = player;
            }
        }
        if (nearest != null && best <= 64.0) nearest.totalExperience += amount;
    }

    private int value;

    /** How many experience points the orb holds. */
    public int getValue() {
        return value;
    }
}
