/*
 * Fills the shared reality-machine screen for the dimension creator. Every number it shows is read
 * by index from the menu's synced slots, and the facts start below the core slot instead of under
 * the power bar.
 */
package com.melnevex.tech.reality.client;

import com.melnevex.tech.reality.DimensionCreatorBlockEntity;
import com.melnevex.tech.reality.DimensionCreatorMenu;
import com.melnevex.tech.reality.DimensionCreatorRules;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The dimension creator's screen: the core slot, the plan of the next world and its charge. */
public final class DimensionCreatorScreen extends RealityScreen<DimensionCreatorMenu> {
    public DimensionCreatorScreen(DimensionCreatorMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, DimensionCreatorMenu.WIDTH, DimensionCreatorMenu.HEIGHT, "dimension_creator");
    }

    @Override
    protected int factsY() {
        // Starts the facts 26 pixels below the core slot's row, overriding the default position
        // under the power bar.
        return DimensionCreatorMenu.CORE_Y + 26;
    }

    @Override
    protected Enum<?> statusValue() {
        return menu.status();
    }

    @Override
    protected boolean warning(Enum<?> status) {
        // These three states draw amber and pulse; every other status uses the accent colour.
        return status == DimensionCreatorBlockEntity.Status.NO_CORE
                || status == DimensionCreatorBlockEntity.Status.NO_POWER
                || status == DimensionCreatorBlockEntity.Status.BLOCKED;
    }

    @Override
    protected int storedJoules() {
        return menu.get(DimensionCreatorMenu.STORED_J);
    }

    @Override
    protected int capacityJoules() {
        return menu.get(DimensionCreatorMenu.CAPACITY_J);
    }

    @Override
    protected boolean supplied() {
        return menu.get(DimensionCreatorMenu.SUPPLIED) != 0;
    }

    private static String pick(List<String> names, int index) {
        // A synced index outside the list, such as -1, shows as "-" instead of throwing.
        return index >= 0 && index < names.size() ? names.get(index) : "-";
    }

    @Override
    protected List<Component> facts() {
        // Each line reads synced ints. Size is shown against the core's maximum, terrain and
        // climate are indexes into the rule lists, and the charge pairs what is stored with what
        // the next world needs, both in kilojoules.
        return List.of(
                tr("size", menu.get(DimensionCreatorMenu.SIZE), menu.get(DimensionCreatorMenu.MAX_SIZE)),
                tr("terrain", pick(DimensionCreatorRules.TERRAINS, menu.get(DimensionCreatorMenu.TERRAIN))),
                tr("climate", pick(DimensionCreatorRules.CLIMATES, menu.get(DimensionCreatorMenu.CLIMATE))),
                tr("ocean", menu.get(DimensionCreatorMenu.OCEAN)),
                tr("charge", menu.get(DimensionCreatorMenu.CHARGED_KJ), menu.get(DimensionCreatorMenu.NEED_KJ)),
                tr("worlds", menu.get(DimensionCreatorMenu.WORLDS)));
    }
}
