/*
 * Registers two things: a payload handler that moves the local player by whole chunks when the
 * server sends a shift, and a client tick listener. `CHECK_DELAY` ticks after a shift, the
 * listener scans the render-distance square around the player for chunks the level lacks. It sends
 * their packed keys back in one `Resend`, capped at `MAX_REPORT` entries. The only shared state is
 * the countdown in `checkIn`, and a later shift restarts it.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.wrap.WrapShift;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client half of a wrap shift: when the plane scrolls under the player, the player is moved
 * by the same whole chunks the server moved its tracking by. A second later, chunks inside the
 * view that never arrived are reported so the server sends them again.
 */
public final class ClientWrapShift {
    /** Ticks after a shift before missing chunks are reported. */
    static final int CHECK_DELAY = 20;
    /** Most chunks one report names. */
    static final int MAX_REPORT = 16 * 1024;

    /**
     * -1 means no check is pending; `apply` sets the countdown to `CHECK_DELAY`.
     */
    private static int checkIn = -1;

    private ClientWrapShift() {}

    public static void init(IEventBus bus) {
        bus.addListener((RegisterClientPayloadHandlersEvent event) ->
                event.register(WrapShift.Shift.TYPE, (payload, ctx) -> apply((WrapShift.Shift) payload)));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
    }

    static void apply(WrapShift.Shift shift) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // Shift values are in chunks, so they are multiplied by 16 to get blocks; for example, a
        // dx of 3 moves the player 48 blocks along x. Y is left unchanged.
        double bx = shift.dx() * 16.0, bz = shift.dz() * 16.0;
        player.setPos(player.getX() + bx, player.getY(), player.getZ() + bz);
        // The previous position moves too, so the frame does not interpolate across the jump.
        player.setOldPosAndRot();
        checkIn = CHECK_DELAY;
    }

    private static void tick() {
        if (checkIn < 0) return;
        // Post-decrement: starting from 20, the scan runs on the 21st tick, after which `checkIn`
        // is -1 and no further scan happens until the next shift.
        if (checkIn-- > 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        int radius = mc.options.getEffectiveRenderDistance();
        ChunkPos at = mc.player.chunkPosition();
        List<Long> missing = new ArrayList<>();
        // The scan covers a square of 2r+1 chunks per side; at a radius of 12 that is 625 chunks.
        // The size test in both loop conditions stops the scan once the cap is reached.
        for (int x = at.x() - radius; x <= at.x() + radius && missing.size() < MAX_REPORT; x++)
            for (int z = at.z() - radius; z <= at.z() + radius && missing.size() < MAX_REPORT; z++)
                if (!mc.level.hasChunk(x, z)) missing.add(ChunkPos.pack(x, z));
        // Nothing is sent when every chunk in view is present.
        if (missing.isEmpty()) return;
        long[] keys = missing.stream().mapToLong(Long::longValue).toArray();
        ClientPacketDistributor.sendToServer(new WrapShift.Resend(keys));
    }
}
