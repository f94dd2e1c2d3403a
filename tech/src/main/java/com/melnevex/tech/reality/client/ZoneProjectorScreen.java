/*
 * Fills the shared reality-machine screen for the zone projector, reading radius, growth, two rule
 * flags and power draw from the menu's synced slots.
 */
package com.melnevex.tech.reality.client;

import com.melnevex.tech.reality.ZoneProjectorBlockEntity;
import com.melnevex.tech.reality.ZoneProjectorMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The zone projector's screen: its radius and the rules it projects. */
public final class ZoneProjectorScreen extends RealityScreen<ZoneProjectorMenu> {
    public ZoneProjectorScreen(ZoneProjectorMenu menu, Inventory inv, Component title) {
        // The panel is 224 by 130. With facts starting at the default 56 and 11 pixels per line,
        // the five lines end near 111.
        super(menu, inv, title, 224, 130, "zone_projector");
    }

    @Override
    protected Enum<?> statusValue() {
        return menu.status();
    }

    @Override
    protected boolean warning(Enum<?> status) {
        // Only NO_POWER is drawn as a warning.
        return status == ZoneProjectorBlockEntity.Status.NO_POWER;
    }

    @Override
    protected int storedJoules() {
        return menu.get(ZoneProjectorMenu.STORED_J);
    }

    @Override
    protected int capacityJoules() {
        return menu.get(ZoneProjectorMenu.CAPACITY_J);
    }

    @Override
    protected boolean supplied() {
        return menu.get(ZoneProjectorMenu.SUPPLIED) != 0;
    }

    @Override
    protected List<Component> facts() {
        // Each rule flag is nonzero when on and picks an .on or .off key. The draw is synced in
        // tenths of a watt, so 40 shows as 4.0.
        return List.of(
                tr("radius", menu.get(ZoneProjectorMenu.RADIUS)),
                tr("growth", menu.get(ZoneProjectorMenu.GROWTH)),
                tr(menu.get(ZoneProjectorMenu.NO_SPAWNS) != 0 ? "no_spawns.on" : "no_spawns.off"),
                tr(menu.get(ZoneProjectorMenu.LOW_GRAVITY) != 0 ? "low_gravity.on" : "low_gravity.off"),
                tr("draw", menu.get(ZoneProjectorMenu.DECIWATTS) / 10.0));
    }
}
