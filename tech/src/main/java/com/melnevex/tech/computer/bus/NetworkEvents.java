/*
 * Hooks block placement and breaking on the game bus. On server levels it invalidates the
 * data-cable grid at the changed position so the device list is rebuilt on next use. register must
 * be called once for the listeners to exist.
 */
package com.melnevex.tech.computer.bus;

import com.melnevex.tech.grid.GridManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Keeps the data networks' device lists fresh: placing or breaking a block next to a cable changes
 * which devices the network reaches, so the cable grids around it are forgotten at once rather
 * than when their cached plug list runs out.
 */
public final class NetworkEvents {

    public static void register() {
        // EntityPlaceEvent covers blocks placed by an entity; its position is the one handed to
        // changed.
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) -> changed(e.getLevel(), e.getPos()));
        NeoForge.EVENT_BUS.addListener((BreakBlockEvent e) -> changed(e.getLevel(), e.getPos()));
    }

    private static void changed(LevelAccessor level, BlockPos pos) {
        // Client levels are skipped, so only server-side grids are invalidated.
        if (level instanceof ServerLevel server) {
            GridManager.of(server).invalidate(DataNetwork.DATA_CABLES, pos);
        }
    }

    private NetworkEvents() {
    }
}
