/*
 * Draws the lab screen, where the player picks a blueprint to etch and watches the etching and
 * chemistry progress. init builds one row button per entry of Blueprint.all(). A click sends that
 * row's index to the server as the button id, and the menu's selected index decides which row is
 * highlighted and which parts are listed. Each frame, drawBody enables rows for known blueprints
 * and draws the two progress bars. drawForeground writes the parts list and the tooltips.
 */
package com.melnevex.tech.electronics.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.electronics.Blueprint;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.SmallElectronicsLabBlockEntity;
import com.melnevex.tech.electronics.SmallElectronicsLabMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SmallElectronicsLabScreen extends UiContainerScreen<SmallElectronicsLabMenu> {
    /**
     * Slot positions taken from the menu, indexed by slot number, each holding x then y.
     */
    private static final int[][] P = SmallElectronicsLabMenu.POS;
    /**
     * Row position equals the blueprint's index in Blueprint.all(), which is also the id sent on
     * click.
     */
    private final List<UiButton> rows = new ArrayList<>();

    public SmallElectronicsLabScreen(SmallElectronicsLabMenu menu, Inventory inventory, Component title) { super(menu, inventory, title, 256, 232, -6560950); }
    private static Component tr(String key, Object... args) { return Component.translatable("gui.melnevex_tech.lab." + key, args); }
    @Override protected String helpTopic() { return "electronics_lab"; }
    @Override protected UiBlueprint blueprint() { return new UiBlueprint().port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
            .spec(Blueprints.label("per_board"), UiUnits.ticks(100L))
            .spec(Blueprints.label("etchant"), UiUnits.ticks(80L))
            .spec(Blueprints.label("store"), UiUnits.joules(menu.storedJoules()).copy().append(" / ").append(UiUnits.joules(menu.capacityJoules())), menu.supplied() ? -854017 : -19687)
            .spec(Blueprints.label("draw"), UiUnits.watts(menu.watts()), -6560950).note(Blueprints.note("lab")); }
    /**
     * Clearing first keeps rows aligned with blueprint indices when init runs again, for example
     * after a resize.
     */
    @Override protected void init() { super.init(); rows.clear(); List<Blueprint> all = Blueprint.all();
        for (int i = 0; i < all.size(); i++) { int index = i; Blueprint b = all.get(i);
            // Rows are 16 px tall and 18 px apart, starting 40 px down. The index is copied to a
            // local so the lambda captures a fixed value.
            UiButton row = addRenderableWidget(new UiButton(leftPos + 8, topPos + 40 + i * 18, 94, 16, tr("short." + b.id()), UiButton.Style.SECONDARY, () -> -6560950, () -> pick(index)).item(b::result).selected(() -> menu.selected() == index));
            rows.add(row); } }
    private void pick(int index) { if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, index); }
    /**
     * A switch expression over an enum without a default must name every constant, so a new status
     * needs a case here.
     */
    @Override protected UiStatus status() { SmallElectronicsLabBlockEntity.Status s = menu.status(); return switch (s) {
        case ETCHING -> new UiStatus(tr("status.etching"), tr("status.etching.tip"), -6560950, false);
        case NO_POWER -> new UiStatus(tr("status.no_power"), tr("status.no_power.tip"), -45747, true);
        case OUTPUT_FULL -> new UiStatus(tr("status.full"), tr("status.full.tip"), -19687, true);
        case MISSING -> new UiStatus(tr("status.missing"), tr("status.missing.tip"), -19687, false);
        case NO_BLUEPRINT -> new UiStatus(tr("status.pick"), tr("status.pick.tip"), -3293275, true); }; }
    /**
     * Slots 0, 1, 3, 4 and 5 show fixed sample items. Slots 7 to 12 show the selected blueprint's
     * parts in map order, skipping zero counts. With three nonzero parts, slots 7 to 9 show them
     * and slots 10 to 12 stay empty.
     */
    @Override protected ItemStack slotExample(Slot slot) { int i = slot.index; if (i == 0) return new ItemStack(ElectronicsContent.BLANK_CIRCUIT_BOARD.get());
        if (i == 1) return new ItemStack(ElectronicsContent.ETCHANT.get()); if (i == 3) return new ItemStack(ElectronicsContent.SALT.get());
        if (i == 4) return new ItemStack(Items.IRON_INGOT); if (i == 5) return new ItemStack(Items.WATER_BUCKET);
        int first = 7, sel = menu.selected(); List<Blueprint> all = Blueprint.all();
        if (i >= first && i < first + 6 && sel >= 0 && sel < all.size()) { List<Item> kinds = new ArrayList<>();
            all.get(sel).parts().forEach((item, n) -> { if (n > 0) kinds.add(item.get()); });
            if (i - first < kinds.size()) return new ItemStack(kinds.get(i - first)); }
        return ItemStack.EMPTY; }
    /**
     * Slot 14 and higher get no accent, slot 13 the salvage colour, and slots 3 to 6 the chemistry
     * colour. All other slots use the main colour.
     */
    @Override protected int slotAccent(Slot slot) { return slot.index >= 14 ? 0 : slot.index == 13 ? -19687 : slot.index >= 3 && slot.index <= 6 ? -10503937 : -6560950; }
    /**
     * Rows are re-enabled each frame from the menu, so a blueprint learned while the screen is
     * open becomes clickable.
     */
    @Override protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) { for (int i = 0; i < rows.size(); i++) rows.get(i).active = menu.knows(i);
        // Progress is read as a percentage over a 24 px bar beside slot 2; 50 fills 12 px.
        int ax = 192, ay = P[2][1] + 6; g.fill(ax, ay, ax + 24, ay + 4, -12962772); g.fill(ax, ay, ax + Math.round(24F * menu.progress() / 100F), ay + 4, -6560950);
        // Chemistry is scaled against 80 over a 46 px bar beside slot 6; 40 fills 23 px.
        int cy = P[6][1] + 6; g.fill(170, cy, 216, cy + 4, -12962772); g.fill(170, cy, 170 + Math.round(46F * menu.chemistry() / 80F), cy + 4, -10503937); }
    @Override protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) { List<Blueprint> all = Blueprint.all();
        section(g, 8, 29, 94, tr("blueprints"), -6560950);
        // Locked rows show the locked text, and known rows show their needs list.
        for (int i = 0; i < all.size(); i++) { int y = 40 + i * 18; if (!menu.knows(i)) tip(8, y, 94, 16, -3293275, all.get(i).result().getHoverName(), tr("locked"));
            else tip(8, y, 94, 16, -6560950, all.get(i).result().getHoverName(), Component.literal(bill(all.get(i), "needs"))); }
        section(g, 108, 29, 140, tr("etch"), -6560950); int sel = menu.selected();
        // The selected blueprint's parts, or a prompt when the index is out of range. The text
        // wraps at 140 px and at most two lines are drawn.
        String bill = sel >= 0 && sel < all.size() ? bill(all.get(sel), "parts") : tr("pick_one").getString();
        List<FormattedCharSequence> lines = font.split(Component.literal(bill), 140);
        for (int i = 0; i < Math.min(2, lines.size()); i++) g.text(font, lines.get(i), 108, 78 + i * 9, -3293275, false);
        section(g, 108, 96, 140, tr("chemistry"), -10503937);
        tip(P[3][0] - 1, P[3][1] - 1, 54, 18, -10503937, tr("chemistry"), tr("chemistry.tip"));
        // The salvage label is right-aligned 5 px left of slot 13, with a tooltip covering both
        // label and slot.
        int sx = P[13][0], sy = P[13][1]; Ui.textRight(g, font, tr("salvage"), sx - 5, sy + 1, -19687, false);
        tip(sx - 50, sy - 1, 68, 18, -19687, tr("salvage"), tr("salvage.tip")); }
    /**
     * Builds "count name" entries joined by commas, e.g. "2 X, 1 Y", and passes them into the
     * translation. Unlike slotExample, zero counts are included.
     */
    private static String bill(Blueprint b, String key) { List<String> parts = new ArrayList<>(); b.parts().forEach((item, n) -> parts.add(n + " " + new ItemStack(item.get()).getHoverName().getString())); return tr(key, String.join(", ", parts)).getString(); }
}
