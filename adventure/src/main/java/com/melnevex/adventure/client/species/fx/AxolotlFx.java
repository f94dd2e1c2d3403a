package com.melnevex.adventure.client.species.fx;

import com.melnevex.adventure.species.kit.Axolotl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Pose;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Forces the swimming pose while the local player is playing dead. */
public final class AxolotlFx {
    /**
     * True only while this class set the forced pose, so a pose set elsewhere is never cleared
     * here.
     */
    private static boolean forced;

    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(AxolotlFx::tick);
    }

    /**
     * The pose is re-applied every tick while playing dead, in case something else replaced it.
     */
    private static void tick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            // No player means no pose to restore; forget the flag so a later player starts clean.
            forced = false;
            return;
        }
        boolean dead = Axolotl.playingDead(player);
        // Only clear a pose this class set, and only if it is still the swimming pose.
        if (dead && player.getForcedPose() != Pose.SWIMMING) {
            player.setForcedPose(Pose.SWIMMING);
            forced = true;
        } else if (!dead && forced) {
            if (player.getForcedPose() == Pose.SWIMMING) {
                player.setForcedPose(null);
            }
            forced = false;
        }
    }

    private AxolotlFx() {
    }
}
