/*
 * Client side of the dowsing goggles. It registers the dowse key and the Glow payload handler, and
 * on every client tick counts key presses and redraws the last glow as gizmos. Presses are
 * gathered while each new one arrives within PRESS_WINDOW ticks of the last, capped at 3. Once the
 * window closes, a Pulse carrying that count is sent. A received Glow replaces the stored outline
 * and haze lists and sets an end time in the game ticks of the level it arrived in. Changing level
 * therefore ends the glow.
 */
package com.melnevex.core.client.material;

import com.melnevex.core.material.DowsingGoggles;
import com.melnevex.core.material.DowsingGogglesPayloads;
import com.melnevex.core.material.DowsingGogglesScan;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * The goggles' client half: the dowse key sends a pulse (pressed once, twice or three times in
 * quick succession for levels 1 to 3), and the outlines and haze a pulse found show for
 * {@link DowsingGoggles#SHOW_TICKS}.
 */
@Mod(value = "melnevex_core", dist = Dist.CLIENT)
public final class DowsingGogglesClient {

    static final KeyMapping DOWSE = new KeyMapping(DowsingGoggles.KEY,
            KeyConflictContext.IN_GAME, InputConstants.UNKNOWN, KeyMapping.Category.GAMEPLAY);

    /** Ticks after a press in which a further press raises the pulse's level. */
    static final int PRESS_WINDOW = 8;

    private static int presses;
    private static int sinceLastPress;
    private static List<BlockPos> outlines = List.of();
    private static List<BlockPos> haze = List.of();
    /**
     * Together with a null glowLevel, this means nothing is drawn before the first Glow arrives.
     */
    private static long glowUntil = Long.MIN_VALUE;
    private static @Nullable ClientLevel glowLevel;

    public DowsingGogglesClient(IEventBus bus) {
        bus.addListener((RegisterKeyMappingsEvent event) -> event.register(DOWSE));
        bus.addListener((RegisterClientPayloadHandlersEvent event) -> event.register(DowsingGogglesPayloads.Glow.TYPE,
                (glow, context) -> show(Minecraft.getInstance().level, glow)));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick(Minecraft.getInstance()));
    }

    static void show(@Nullable ClientLevel level, DowsingGogglesPayloads.Glow glow) {
        if (level == null) return;
        // Immutable copies are kept, so later changes to the payload's lists do not reach what is
        // drawn.
        outlines = List.copyOf(glow.outlines());
        haze = List.copyOf(glow.haze());
        glowLevel = level;
        glowUntil = level.getGameTime() + DowsingGoggles.SHOW_TICKS;
    }

    private static void tick(Minecraft mc) {
        while (DOWSE.consumeClick()) {
            // Clicks made with no player or while a screen is open are consumed without being
            // counted, so they cannot pile up for later.
            if (mc.player == null || mc.gui.screen() != null) continue;
            presses = Math.min(3, presses + 1);
            sinceLastPress = 0;
        }
        // The counter only advances while presses are pending. For example, two presses three
        // ticks apart send a level-2 pulse on the eighth tick after the second press.
        if (presses > 0 && ++sinceLastPress > PRESS_WINDOW) {
            ClientPacketListener connection = mc.getConnection();
            // Without the channel on the server, nothing is sent, but the presses are still reset
            // below.
            if (connection != null && connection.hasChannel(DowsingGogglesPayloads.Pulse.TYPE)) {
                ClientPacketDistributor.sendToServer(new DowsingGogglesPayloads.Pulse(presses));
            }
            presses = 0;
        }
        if (mc.level != null) draw(mc.level);
    }

    /** Outlines single blocks and washes each haze cell, always on top, until the glow runs out. */
    private static void draw(ClientLevel level) {
        // Clearing glowLevel once the glow has expired or the level differs means returning to the
        // earlier level does not bring the glow back.
        if (glowLevel != level || glowUntil - level.getGameTime() <= 0) {
            glowLevel = null;
            return;
        }
        try {
            for (BlockPos p : outlines) {
                Gizmos.cuboid(new AABB(p).inflate(0.004), GizmoStyle.stroke(0xffe0b04a, 2.0f)).setAlwaysOnTop();
            }
            for (BlockPos p : haze) {
                // Each haze cell spans DowsingGogglesScan.CELL blocks from its stored corner and
                // is shrunk by a quarter block on every face.
                Gizmos.cuboid(new AABB(p.getX(), p.getY(), p.getZ(), p.getX() + DowsingGogglesScan.CELL,
                        p.getY() + DowsingGogglesScan.CELL, p.getZ() + DowsingGogglesScan.CELL)
                        .deflate(0.25), GizmoStyle.fill(0x40e0b04a)).setAlwaysOnTop();
            }
        } catch (IllegalStateException e) {
            // Gizmos unavailable: nothing is drawn this tick.
        }
    }
}
