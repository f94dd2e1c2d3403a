/*
 * Gives each reality machine's screen the same layout: a titled power section with a stored-energy
 * bar, a status built from the machine's enum, and a list of fact lines. Subclasses only supply
 * the synced values, the warning states and the facts. Every text key is derived from the key
 * passed to the constructor.
 */
package com.melnevex.tech.reality.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * What the reality machines' screens share: a status from the machine's
 * status enum, a stored-power bar from the synced numbers, and a column of
 * facts each screen supplies.
 */
abstract class RealityScreen<M extends AbstractContainerMenu> extends UiContainerScreen<M> {
    protected static final int ACCENT = 0xFFB78CFF;
    private static final int BAR_Y = 30;

    /**
     * Follows the stored energy between frames; it is fed the latest value each time the body is
     * drawn.
     */
    private final UiValue stored = new UiValue();
    private final String key;

    RealityScreen(M menu, Inventory inv, Component title, int width, int height, String key) {
        super(menu, inv, title, width, height, ACCENT);
        this.key = key;
    }

    protected Component tr(String what, Object... args) {
        // Keys nest under the screen's key: with key gateway, tr("frame.whole") looks up
        // gui.melnevex_tech.gateway.frame.whole.
        return Component.translatable("gui.melnevex_tech." + key + "." + what, args);
    }

    /** The machine's status constant. */
    protected abstract Enum<?> statusValue();

    /** Whether the status is a warning (drawn amber and pulsing). */
    protected abstract boolean warning(Enum<?> status);

    protected abstract int storedJoules();

    protected abstract int capacityJoules();

    protected abstract boolean supplied();

    /** The facts listed under the power bar. */
    protected abstract List<Component> facts();

    /** Where the facts start. */
    protected int factsY() {
        return BAR_Y + 26;
    }

    @Override
    protected String helpTopic() {
        return "reality";
    }

    @Override
    protected UiBlueprint blueprint() {
        return new UiBlueprint()
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .note(Blueprints.note(key));
    }

    @Override
    protected UiStatus status() {
        Enum<?> s = statusValue();
        // A status of NO_POWER becomes status.no_power for the label and status.no_power.tip for
        // the tooltip, so each enum constant needs both translations.
        String name = s.name().toLowerCase(Locale.ROOT);
        boolean warn = warning(s);
        return new UiStatus(tr("status." + name), tr("status." + name + ".tip"), warn ? 0xFFFFB319 : ACCENT, warn);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my) {
        stored.update(storedJoules());
        // The bar's maximum is kept at least 1, so a capacity still reading 0 gives a valid range.
        UiBar.draw(g, 12, BAR_Y + 12, imageWidth - 24, 7, stored, Math.max(1, capacityJoules()), 0xFF5FB8FF,
                false, 0F, supplied(), 0F, 0);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mx, int my) {
        section(g, 10, BAR_Y, imageWidth - 20, tr("power"), ACCENT);
        int y = factsY();
        // Lines are stacked 11 pixels apart starting at factsY, in the order facts() returns them.
        for (Component line : facts()) {
            Ui.text(g, font, line, 12, y, 0xFFCDBFA5);
            y += 11;
        }
    }
}
