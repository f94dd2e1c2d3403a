/*
 * Draws the assembler's screen from values its menu syncs. The blueprint panel lists the ports and
 * figures, and status() turns the block's status into a keyed, coloured line. drawBody paints the
 * energy bar, and drawForeground writes the power and work text over it. Every number is read from
 * the menu on each frame, so the only state kept is the UiValue that feeds the bar.
 */
package com.melnevex.tech.logistics.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.logistics.AssemblerBlockEntity;
import com.melnevex.tech.logistics.AssemblerMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The Assembler screen: its power, how many tank groups its pipes reach,
 * what it made last and how many crafts it has done. Crafting itself is
 * asked for by a computer (see the assembler device).
 */
public final class AssemblerScreen extends UiContainerScreen<AssemblerMenu> {
    private static final int ACCENT = 0xFF3FD8B0;

    private final UiValue stored = new UiValue();

    public AssemblerScreen(AssemblerMenu menu, Inventory inv, Component title) {
        // 224 and 150 set the panel width and height that imageWidth and imageHeight carry into
        // the layout below.
        super(menu, inv, title, 224, 150, ACCENT);
    }

    private static Component tr(String key, Object... args) {
        // Keys are built under gui.melnevex_tech.assembler., so tr("status.ready") looks up
        // gui.melnevex_tech.assembler.status.ready.
        return Component.translatable("gui.melnevex_tech.assembler." + key, args);
    }

    @Override
    protected String helpTopic() {
        return "storage";
    }

    @Override
    protected UiBlueprint blueprint() {
        var all = UiBlueprint.Face.values();
        return new UiBlueprint()
                .ports(UiBlueprint.Kind.ITEM, PortMode.BOTH, all)
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .spec(Blueprints.label("rate"), Component.literal(AssemblerBlockEntity.CRAFTS_PER_SECOND + "/s"))
                .spec(Blueprints.label("draw"), UiUnits.watts(menu.watts()))
                .note(Blueprints.note("assembler"));
    }

    @Override
    protected UiStatus status() {
        AssemblerBlockEntity.Status s = menu.status();
        String key = s.name().toLowerCase(Locale.ROOT);
        // The switch has no default, so a new Status constant will not compile until it gets a
        // colour here.
        int color = switch (s) {
            case CRAFTING -> ACCENT;
            case READY -> 0xFF9BE34A;
            case NO_STORAGE, NO_POWER -> 0xFFFFB319;
        };
        // The title and tooltip keys come from the lower-cased enum name; for example, NO_POWER
        // uses status.no_power and status.no_power.tip. The last argument is true only for
        // NO_POWER.
        return new UiStatus(tr("status." + key), tr("status." + key + ".tip"), color,
                s == AssemblerBlockEntity.Status.NO_POWER);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my) {
        // The latest joules go into stored before the bar is drawn from it.
        stored.update(menu.storedJoules());
        // The maximum is at least 1, so an empty capacity never reaches the bar as a zero maximum.
        int cap = Math.max(1, menu.capacityJoules());
        // Only while unpowered does the bar get a warning strength of 0.35 plus 0.35 times
        // Ui.pulse(1.4F); a pulse of 0.5 gives 0.525. Every other status gives 0.
        float warn = menu.status() == AssemblerBlockEntity.Status.NO_POWER ? 0.35F + 0.35F * Ui.pulse(1.4F) : 0F;
        UiBar.draw(g, 12, 50, imageWidth - 24, 9, stored, cap, 0xFF5FB8FF, false, warn, menu.supplied(), 0F, 0);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mx, int my) {
        section(g, 10, 34, imageWidth - 20, tr("power"), ACCENT);
        Ui.text(g, font, tr("draw", String.format(Locale.ROOT, "%.1f", menu.watts())), 12, 64, 0xFFCDBFA5);
        Ui.textRight(g, font, tr("stored", menu.storedJoules(), menu.capacityJoules()), imageWidth - 12, 64,
                0xFFCDBFA5, false);

        section(g, 10, 82, imageWidth - 20, tr("work"), 0xFFA0937D);
        Ui.text(g, font, tr("groups", menu.tankGroups()), 12, 98, 0xFFCDBFA5);
        Ui.text(g, font, tr("crafted", menu.crafted()), 12, 112, 0xFFCDBFA5);
        ItemStack last = menu.lastMade();
        // The last-made row appears only once something has been made, with the icon placed 4
        // pixels right of the label's measured width.
        if (!last.isEmpty()) {
            Ui.text(g, font, tr("last"), 12, 126, 0xFFA0937D);
            g.item(last, 12 + font.width(tr("last")) + 4, 122);
        }
    }
}
