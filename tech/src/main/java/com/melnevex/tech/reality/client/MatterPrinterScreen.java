/*
 * Fills the shared reality-machine screen for the matter printer. Its numbers come from the menu's
 * synced slots, and its facts sit below the store's slot grid.
 */
package com.melnevex.tech.reality.client;

import com.melnevex.tech.reality.MatterPrinterBlockEntity;
import com.melnevex.tech.reality.MatterPrinterMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The matter printer's screen: its store (the menu's slots), and what it has placed and broken. */
public final class MatterPrinterScreen extends RealityScreen<MatterPrinterMenu> {
    public MatterPrinterScreen(MatterPrinterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, MatterPrinterMenu.WIDTH, MatterPrinterMenu.HEIGHT, "matter_printer");
    }

    @Override
    protected int factsY() {
        // Places the facts below three rows of 18-pixel slots plus a 6-pixel gap; if the store
        // gains rows, this offset must change with it.
        return MatterPrinterMenu.STORE_Y + 3 * 18 + 6;
    }

    @Override
    protected Enum<?> statusValue() {
        return menu.status();
    }

    @Override
    protected boolean warning(Enum<?> status) {
        // Only lost power counts as a warning here.
        return status == MatterPrinterBlockEntity.Status.NO_POWER;
    }

    @Override
    protected int storedJoules() {
        return menu.get(MatterPrinterMenu.STORED_J);
    }

    @Override
    protected int capacityJoules() {
        return menu.get(MatterPrinterMenu.CAPACITY_J);
    }

    @Override
    protected boolean supplied() {
        return menu.get(MatterPrinterMenu.SUPPLIED) != 0;
    }

    @Override
    protected List<Component> facts() {
        // Tokens are synced in tenths, so 35 shows as 3.5; the placed and broken counts show as
        // they are.
        return List.of(
                tr("placed", menu.get(MatterPrinterMenu.PLACED)),
                tr("broken", menu.get(MatterPrinterMenu.BROKEN)),
                tr("tokens", menu.get(MatterPrinterMenu.TOKENS_TENTHS) / 10.0));
    }
}
