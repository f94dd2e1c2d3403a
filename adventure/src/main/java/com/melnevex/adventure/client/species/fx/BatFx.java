/*
 * Handles bat-species client effects once per client tick: glide flaps and echolocation. A flap
 * fires on a fresh jump press while fall-flying, then listen updates HEARD. HEARD maps entity ids
 * to the tick they last moved, and echoes reads it. Flaps are limited by two SpeciesState entries,
 * bat_wings_until and bat_flaps, together with the locally counted flapsUsed. Each flap is
 * reported to the server. All tracking resets when there is no player or level, or the player is
 * not a bat.
 */
package com.melnevex.adventure.client.species.fx;

import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.kit.Bat;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/** Echolocation of moving entities in the dark + extra flaps while gliding. */
public final class BatFx {
    /**
     * Heard entries older than this many ticks are pruned.
     */
    private static final int ECHO_TICKS = 20;
    /** Upward speed added by a flap. */
    private static final double FLAP_LIFT = 0.75;
    /**
     * Horizontal push along the look direction. The vertical part of the look vector is ignored.
     */
    private static final double FLAP_PUSH = 0.25;
    /** Entity id → game tick it was last heard moving. */
    private static final Int2LongOpenHashMap HEARD = new Int2LongOpenHashMap();
    /**
     * Last tick's jump key state, used to find the press edge.
     */
    private static boolean wasJumping;
    /**
     * Last tick's gliding state. Requiring gliding on two ticks keeps the jump that starts a glide
     * from counting as a flap.
     */
    private static boolean wasGliding;
    /**
     * The wings end tick that flapsUsed was counted against.
     */
    private static long flapSpread;
    /**
     * Flaps counted locally for flapSpread.
     */
    private static int flapsUsed;

    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(BatFx::tick);
    }

    /** True while this entity was recently heard moving. */
    public static boolean echoes(Entity entity) {
        // The emptiness check is only a shortcut before the hash lookup.
        return !HEARD.isEmpty() && HEARD.containsKey(entity.getId());
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null || !SpeciesData.is(player, Species.BAT)) {
            HEARD.clear();
            wasGliding = false;
            wasJumping = false;
            return;
        }

        boolean jumping = player.input.keyPresses.jump();
        boolean gliding = player.isFallFlying();
        if (jumping && !wasJumping && wasGliding && gliding) {
            flap(player);
        }
        wasJumping = jumping;
        wasGliding = gliding;
        listen(player, level);
    }

    /** Records every living entity in earshot that moved this tick, while in the dark. Walls don't
     *  block it. */
    private static void listen(LocalPlayer player, ClientLevel level) {
        if (!Bat.dark(player)) {
            HEARD.clear();
            return;
        }
        long now = level.getGameTime();
        double reach = 20.0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(reach), other -> other != player && other.isAlive()
                        && !other.isSpectator() && other.distanceToSqr(player) <= reach * reach)) {
            // Sum of axis movements since the previous tick. Anything over 0.003 counts as heard,
            // so standing mobs stay silent.
            if (Math.abs(e.getX() - e.xo) + Math.abs(e.getY() - e.yo) + Math.abs(e.getZ() - e.zo) > 0.003) {
                HEARD.put(e.getId(), now);
            }
        }
        // Pruning runs every dark tick. Entries expire after 20 ticks, or when the entity is
        // unloaded, dead or farther than 20 blocks.
        HEARD.int2LongEntrySet().removeIf(entry -> {
            Entity entity = level.getEntity(entry.getIntKey());
            return now - entry.getLongValue() > ECHO_TICKS || entity == null || !entity.isAlive()
                    || entity.distanceToSqr(player) > reach * reach;
        });
    }

    /** Glide flaps: up to three per wing spread, each one reported to the server. */
    private static void flap(LocalPlayer player) {
        SpeciesState state = SpeciesData.state(player);
        long spread = state.getLong("bat_wings_until", 0L);
        // There is no flap once the wings have lapsed, including when the key is missing and reads
        // as 0.
        if (spread <= player.level().getGameTime()) {
            return;
        }
        // A new spread value starts a fresh local count.
        if (spread != flapSpread) {
            flapSpread = spread;
            flapsUsed = 0;
        }
        // The higher of the local and stored counts wins. For example, local 1 and stored 2 give
        // used 2, so this flap becomes the third and last.
        int used = Math.max(flapsUsed, state.getInt("bat_flaps", 0));
        if (used >= 3) {
            return;
        }
        flapsUsed = used + 1;
        Vec3 look = player.getLookAngle();
        Vec3 v = player.getDeltaMovement();
        // Falling speed is dropped before the lift is added, so a flap always climbs.
        player.setDeltaMovement(v.x + look.x * FLAP_PUSH, Math.max(v.y, 0.0) + FLAP_LIFT, v.z + look.z * FLAP_PUSH);
        // Sends the new total, 1 to 3, tagged "bat_flap".
        ClientPacketDistributor.sendToServer(new AdventureNetwork.KitAction("bat_flap", flapsUsed));
    }

    private BatFx() {
    }
}
