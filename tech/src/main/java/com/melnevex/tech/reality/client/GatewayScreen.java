/*
 * Fills the shared reality-machine screen for the gateway, reading its numbers from the menu's
 * synced slots and the world it aims at as a string.
 */
package com.melnevex.tech.reality.client;

import com.melnevex.tech.reality.GatewayBlockEntity;
import com.melnevex.tech.reality.GatewayMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The gateway's screen: whether its frame stands and its doorway is open, and the world it aims at. */
public final class GatewayScreen extends RealityScreen<GatewayMenu> {
    public GatewayScreen(GatewayMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 224, 120, "gateway");
    }

    @Override
    protected Enum<?> statusValue() {
        return menu.status();
    }

    @Override
    protected boolean warning(Enum<?> status) {
        // A missing frame, no power or a blocked doorway draw as warnings; other states do not.
        return status == GatewayBlockEntity.Status.NO_FRAME || status == GatewayBlockEntity.Status.NO_POWER
                || status == GatewayBlockEntity.Status.BLOCKED;
    }

    @Override
    protected int storedJoules() {
        return menu.get(GatewayMenu.STORED_J);
    }

    @Override
    protected int capacityJoules() {
        return menu.get(GatewayMenu.CAPACITY_J);
    }

    @Override
    protected boolean supplied() {
        return menu.get(GatewayMenu.SUPPLIED) != 0;
    }

    @Override
    protected List<Component> facts() {
        // An empty world name means nothing is aimed at, and it shows as "-".
        String world = menu.world();
        // The frame and doorway flags each pick one of two translation keys. The draw is synced in
        // tenths of a watt, so 125 shows as 12.5.
        return List.of(
                tr("world", world.isEmpty() ? "-" : world),
                tr(menu.get(GatewayMenu.FRAME) != 0 ? "frame.whole" : "frame.broken"),
                tr(menu.get(GatewayMenu.OPEN) != 0 ? "doorway.open" : "doorway.closed"),
                tr("draw", menu.get(GatewayMenu.DECIWATTS) / 10.0));
    }
}
