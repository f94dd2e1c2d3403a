package com.melnevex.core.client.status;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.status.CoreStatuses;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Client-side effects of the sleepless and shaken conditions: a harmless phantom mob
 * off to the side of the player's view that vanishes once looked at, and a camera sway.
 * The phantom is a client-only entity; the server never knows of it.
 */
@EventBusSubscriber(modid = "melnevex_core", value = Dist.CLIENT)
public final class StatusClient {

    /** One in this many ticks, while sleepless, a phantom appears. */
    private static final int SHAPE_EVERY = 900;

    /** Ticks a phantom lingers unseen before it is removed. */
    private static final int SHAPE_TICKS = 4 * 20;

    /** Camera sway amplitudes in degrees while shaken. */
    private static final float SWAY_YAW = 0.9F;
    private static final float SWAY_PITCH = 0.6F;

    /** Mob types a phantom may take; it is spawned without AI. */
    private static final EntityType<?>[] SHAPES = {
            EntityTypes.ZOMBIE,  EntityTypes.SKELETON, EntityTypes.CREEPER,
            EntityTypes.ENDERMAN, EntityTypes.SPIDER
    };

    private static @Nullable Entity shape;
    private static int shapeAge;
    /**
     * Negative ids count downward from here for client-only phantoms, apart from the ids the
     * server hands out.
     */
    private static int nextId = -24288;

    private static float lastYaw;
    private static float lastPitch;
    private static long ticks;

    private StatusClient() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Ticks and the sway clock stop while paused or with no world or player.
        if (player == null || mc.level == null || mc.isPaused()) return;
        ticks++;
        sleepless(mc.level, player);
        shaken(player);
    }

    /** Forgets the phantom and the sway state when leaving a world. */
    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        shape = null;
        shapeAge = 0;
        // Zeroed so the first sway after rejoining does not subtract a stale offset.
        lastYaw = lastPitch = 0F;
    }

    /** Spawns a client-only phantom now and then, and removes it once seen or after SHAPE_TICKS. */
    private static void sleepless(ClientLevel level,
                                  LocalPlayer player) {
        if (shape != null) {
            shapeAge++;
            // Unit vector from the eyes; a dot product above 0.8 against the view means within
            // about 37 degrees of where the player looks.
            Vec3 toShape = shape.position().subtract(player.getEyePosition()).normalize();
            boolean watched = toShape.dot(player.getViewVector(1F)) > 0.8D;
            if (watched || shapeAge > SHAPE_TICKS || shape.level() != level
                    || !Conditions.has(player, CoreStatuses.SLEEPLESS)) {
                // The entity is removed only from the level it was added to; after a level change
                // the reference is simply dropped.
                if (shape.level() == level) {
                    level.removeEntity(shape.getId(), Entity.RemovalReason.DISCARDED);
                }
                shape = null;
            }
            // At most one phantom exists at a time; no new one is rolled while one is tracked.
            return;
        }

        RandomSource random = player.getRandom();
        // Roughly one phantom per 900 ticks, about every 45 seconds at 20 ticks per second.
        if (!Conditions.has(player, CoreStatuses.SLEEPLESS)
                || random.nextInt(SHAPE_EVERY) != 0) return;

        // Off to one side, 40 to 90 degrees away from straight behind, 12 to 20 blocks out.
        float yaw = player.getYRot() + 180F
                + (random.nextBoolean() ? 1 : -1) * (40F + random.nextFloat() * 50F);
        double distance = 12D + random.nextDouble() * 8D;
        double x = player.getX() - Mth.sin(yaw * (float) (Math.PI / 180D)) * distance;
        double z = player.getZ() + Mth.cos(yaw * (float) (Math.PI / 180D)) * distance;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(x), Mth.floor(z));
        // Spots more than 6 blocks above or below the player are skipped so the phantom stands
        // near the player's level.
        if (Math.abs(y - player.getY()) > 6D) return;

        Entity made = SHAPES[random.nextInt(SHAPES.length)].create(level,
                EntitySpawnReason.LOAD);
        if (made == null) return;
        // Client-only id: the server never learns of it and must never be asked to
        // remove an entity it has never heard of.
        made.setId(nextId--);
        // Yaw plus 180 turns the phantom to face back toward the player.
        made.snapTo(x, y, z, yaw + 180F, 0F);
        made.setYHeadRot(yaw + 180F);
        if (made instanceof Mob mob) {
            mob.setNoAi(true);
            mob.setSilent(true);
        } else {
            made.setSilent(true);
        }
        level.addEntity(made);
        shape = made;
        shapeAge = 0;
        if (random.nextInt(3) == 0) {
            level.playLocalSound(x, y, z,
                    random.nextBoolean() ? SoundEvents.ZOMBIE_STEP
                            : SoundEvents.AMBIENT_CAVE.value(),
                    SoundSource.HOSTILE, 0.6F, 0.8F + random.nextFloat() * 0.3F, true);
        }
    }

    /** Two-frequency sway, applied as a change from last tick so the player's own aiming still works. */
    private static void shaken(LocalPlayer player) {
        // Leaving the condition resets the offsets, so the next sway starts from zero instead of
        // undoing an old one.
        if (!Conditions.has(player, CoreStatuses.SHAKEN)) {
            lastYaw = lastPitch = 0F;
            return;
        }
        float t = ticks / 20F;
        // Weights 0.7 and 0.3 sum to 1, so yaw never exceeds SWAY_YAW; pitch weights 0.6 and 0.4
        // likewise cap it at SWAY_PITCH.
        float yaw = SWAY_YAW * (Mth.sin(t * 1.3F) * 0.7F + Mth.sin(t * 2.9F + 1.1F) * 0.3F);
        float pitch = SWAY_PITCH * (Mth.sin(t * 1.7F + 0.4F) * 0.6F + Mth.sin(t * 3.7F) * 0.4F);
        // Only the change since last tick is added, so the sway never builds up and the player's
        // own turning stays intact.
        player.setYRot(player.getYRot() + yaw - lastYaw);
        player.setXRot(Mth.clamp(player.getXRot() + pitch - lastPitch, -90F, 90F));
        lastYaw = yaw;
        lastPitch = pitch;
    }
}
