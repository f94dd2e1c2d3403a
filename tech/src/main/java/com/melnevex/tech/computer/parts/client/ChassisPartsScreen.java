package com.melnevex.tech.computer.parts.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.parts.ChassisPartsMenu;
import com.melnevex.tech.computer.parts.Maker;
import com.melnevex.tech.computer.parts.PartItem;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.computer.rack.ChassisItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Your parts: a motherboard plate on the left — socket on top, RAM under it, storage and network
 * along the bottom — and on the right what the seated parts add up to and who made them.
 */
public final class ChassisPartsScreen extends UiContainerScreen<ChassisPartsMenu> {

    private static final int BOARD_X = 10;
    private static final int BOARD_W = 100;
    private static final int RIGHT_X = 118;
    private static final int RIGHT_W = 94;

    private static final String[] SLOT_KEYS = ChassisItem.SLOT_NAMES;

    public ChassisPartsScreen(ChassisPartsMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 220, 210, 0xFF9BE34A);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.chassis." + key, args);
    }

    @Override
    protected String helpTopic() {
        return "racks";
    }

    private List<ItemStack> parts() {
        List<ItemStack> out = new ArrayList<>(5);
        // Slots 0 to 4 are the part slots in order: CPU, two memory, drive, network, as the
        // examples and traces below lay out.
        for (int i = 0; i < 5; i++) out.add(menu.part(i));
        return out;
    }

    private ChassisItem.Spec spec() {
        ItemStack chassis = menu.chassis();
        return chassis.getItem() instanceof ChassisItem c
                ? ChassisItem.specOf(c, parts())
                : new ChassisItem.Spec(0, 0, 0, 0, 0, "no CPU");
    }

    @Override
    protected UiStatus status() {
        String fault = spec().fault();
        return fault == null
                ? new UiStatus(tr("status.ready"), tr("status.ready.tip"), 0xFF9BE34A, false)
                : new UiStatus(tr("status.missing"), tr("missing." + ChassisItem.faultKey(fault)), 0xFFFFB319, true);
    }

    @Override
    protected int slotAccent(Slot slot) {
        // Only the five part slots carry the accent.
        return slot.index < 5 ? 0xFF9BE34A : 0;
    }

    @Override
    protected ItemStack slotExample(Slot slot) {
        return switch (slot.index) {
            case 0 -> new ItemStack(PartsContent.TRANSISTOR_CPU.get());
            case 1, 2 -> new ItemStack(PartsContent.CORE_MEMORY_32K.get());
            case 3 -> new ItemStack(ComputerContent.FLOPPY_DISK.get());
            case 4 -> new ItemStack(PartsContent.NETWORK_CARD.get());
            // Slots without an example show nothing when empty.
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    protected void drawBackdrop(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The motherboard plate under the part slots.
        Ui.roundRect(g, BOARD_X, 34, BOARD_W, 76, 5, 0xFF0B2A1E);
        Ui.roundGradient(g, BOARD_X + 1, 35, BOARD_W - 2, 74, 4, 0xFF14402C, 0xFF0C2A1D);

        // Traces: CPU down to the drive, drive across to network, between the two memory slots.
        int trace = 0xFF2E6B4E;
        int[][] p = ChassisPartsMenu.PART_POS;
        // A one pixel wide vertical line from the bottom edge of the CPU slot down to the top of
        // the drive slot; the 16 and 8 offsets place it at a 16 pixel slot's edge and middle.
        g.fill(p[0][0] + 8, p[0][1] + 16, p[0][0] + 9, p[3][1], trace);
        g.fill(p[3][0] + 16, p[3][1] + 8, p[4][0], p[3][1] + 9, trace);
        g.fill(p[1][0] + 16, p[1][1] + 8, p[2][0], p[1][1] + 9, trace);

        // Striped lamp strip along the board's right edge.
        for (int y = 40; y < 106; y += 8) g.fill(BOARD_X + BOARD_W - 6, y, BOARD_X + BOARD_W - 3, y + 2, 0xFF8A7A3A);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int[][] p = ChassisPartsMenu.PART_POS;

        // Group labels beside the slots.
        g.text(font, tr("slot.cpu"), p[0][0] + 20, p[0][1] + 4, 0xFFCDBFA5, false);
        g.text(font, tr("slot.memory"), p[2][0] + 20, p[2][1] + 4, 0xFFCDBFA5, false);
        g.text(font, tr("slot.drive_network"), p[4][0] + 20, p[4][1] + 4, 0xFFCDBFA5, false);

        // What each slot is for, on hover, even while it is empty.
        for (int i = 0; i < 5; i++) {
            tip(p[i][0] - 1, p[i][1] - 1, 18, 18, 0xFF9BE34A,
                    tr("slot." + SLOT_KEYS[i]), tr("slot." + SLOT_KEYS[i] + ".tip"));
        }

        // What the seated parts add up to.
        ChassisItem.Spec s = spec();
        section(g, RIGHT_X, 34, RIGHT_W, tr("adds_up"), 0xFF9BE34A);
        if (s.fault() != null) {
            // A fault is shown in full up to four lines; longer ones also get a tooltip.
            Component missing = tr("missing." + ChassisItem.faultKey(s.fault()));
            List<FormattedCharSequence> lines = font.split(missing, RIGHT_W);
            // At most four lines at 10 pixels each, rows 46 to 76, which stays clear of the maker
            // lines that start at 90.
            for (int i = 0; i < Math.min(4, lines.size()); i++) {
                g.text(font, lines.get(i), RIGHT_X, 46 + i * 10, 0xFFFFB319, false);
            }
            if (lines.size() > 4) {
                // The tooltip area covers just the four shown lines, so the full text is reachable
                // from where it was cut.
                tip(RIGHT_X - 1, 44, RIGHT_W + 2, 4 * 10, 0xFFFFB319, tr("adds_up"), missing);
            }
        } else {
            Ui.text(g, font, tr("clock", PartItem.megahertz(s.clockHz())), RIGHT_X, 46, 0xFFF1E6D0);
            Ui.text(g, font, tr("memory", s.ramBytes() / 1024), RIGHT_X, 56, 0xFFF1E6D0);
            // Storage is divided by 1000, not 1024, unlike memory above.
            Ui.text(g, font, tr("storage", s.storageBytes() / 1000), RIGHT_X, 66, 0xFFF1E6D0);
            Ui.text(g, font, tr("draw",
                    PartItem.watts(s.idleMilliwatts()),
                    PartItem.watts(s.idleMilliwatts() + s.busyMilliwatts())), RIGHT_X, 76, 0xFFCDBFA5);
        }

        // Who made each seated part, one line per part while there is room.
        int y = 90;
        // With y starting at 90 and stepping 9, only two maker lines fit before 104; parts with no
        // maker take no line, so later parts can still show.
        for (int i = 0; i < 5 && y < 104; i++) {
            String maker = Maker.of(menu.part(i));
            if (maker.isEmpty()) continue;
            Ui.ticker(g, font, tr("made_by_line", tr("slot." + SLOT_KEYS[i]), maker).getString(),
                    RIGHT_X, y, RIGHT_W, 0xFFA0937D);
            y += 9;
        }

        section(g, 29, 117, 162, Component.translatable("container.inventory"), 0xFFA0937D);
    }
}
