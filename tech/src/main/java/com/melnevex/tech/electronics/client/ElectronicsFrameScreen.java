/*
 * Draws the control screen for an electronics frame; every value it shows is read from the menu on
 * each frame, and it keeps no game state of its own. Four buttons send ids 0 to 3 to the server as
 * inventory button clicks: power, input A, input B and input source. drawBody relabels and enables
 * those buttons, then draws the signal path card and the energy bar. drawForeground adds text and
 * tooltips on top. The frame runs either in chain mode, which counts chips, or from an installed
 * board's gate design.
 */
package com.melnevex.tech.electronics.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.electronics.BoardDesign;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.ElectronicsFrameMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ElectronicsFrameScreen extends UiContainerScreen<ElectronicsFrameMenu> {
    public static final int WIDTH = 320, HEIGHT = 238;
    /**
     * Geometry in screen-local pixels. init adds leftPos and topPos to CTRL_X when it places the
     * widgets, while the draw methods use these values unshifted.
     */
    private static final int CARD_X = 10, CARD_Y = 34, CARD_W = 168, CARD_H = 108, CTRL_X = 186, CTRL_W = 124, PATH_X = 20, PATH_Y = 84;
    /**
     * Created in init and relabelled on every drawBody call, so drawing depends on init having run
     * first.
     */
    private UiButton power, inputA, inputB, source;
    /**
     * Fed the stored energy in joules each frame; its shown value is what the stored/capacity
     * label prints.
     */
    private final UiValue stored = new UiValue();
    /**
     * Blend factor for the output wire colour, moved toward 1 while the output is active and
     * toward 0 otherwise, at rate 6 scaled by frame time.
     */
    private float lit;

    public ElectronicsFrameScreen(ElectronicsFrameMenu menu, Inventory inventory, Component title) { super(menu, inventory, title, WIDTH, HEIGHT, -4748033); }
    private static Component tr(String key, Object... args) { return Component.translatable("gui.melnevex_tech.frame." + key, args); }
    @Override protected String helpTopic() { return "electronics_frame"; }
    /**
     * Back face takes power input, and every face carries data in both directions; the specs show
     * a chain of 4 and a 12 J store.
     */
    @Override protected UiBlueprint blueprint() { return new UiBlueprint().port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT).ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.values())
            .spec(Blueprints.label("chain"), Component.literal(Integer.toString(4))).spec(Blueprints.label("store"), UiUnits.joules(12.0)).note(Blueprints.note("frame")); }
    /**
     * Button ids are 0 for power, 1 for input A, 2 for input B and 3 for source, and the
     * server-side menu reads them by number. Labels start empty because drawBody sets them every
     * frame.
     */
    @Override protected void init() { super.init();
        power = addRenderableWidget(new UiButton(leftPos + CTRL_X, topPos + 34, CTRL_W, 20, Component.empty(), UiButton.Style.SECONDARY, () -> menu.powered() ? -6560950 : -19687, () -> send(0)).selected(menu::powered));
        inputA = addRenderableWidget(new UiButton(leftPos + CTRL_X, topPos + 60, CTRL_W, 20, Component.empty(), UiButton.Style.SECONDARY, () -> -4748033, () -> send(1)).selected(() -> high(0)));
        inputB = addRenderableWidget(new UiButton(leftPos + CTRL_X, topPos + 84, CTRL_W, 20, Component.empty(), UiButton.Style.SECONDARY, () -> -4748033, () -> send(2)).selected(() -> high(1)));
        source = addRenderableWidget(new UiButton(leftPos + CTRL_X, topPos + 110, CTRL_W, 18, Component.empty(), UiButton.Style.SECONDARY, () -> -19687, () -> send(3)).selected(menu::externalInput)); }
    /**
     * Does nothing if the client or its game mode is absent, so a click with no connection is
     * dropped.
     */
    private void send(int id) { if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id); }
    /**
     * Chain mode always exposes both inputs. A board exposes input 0 if its design uses it, and
     * input 1 only if it also has at least one gate. For a board with no gates, index 1 is always
     * false.
     */
    private boolean hasInput(int index) { if (menu.chainMode()) return index == 0 || index == 1; BoardDesign board = menu.boardDesign(); return (index == 0 || !board.gates().isEmpty()) && board.usesInput(index); }
    /**
     * With the external source selected, input A counts as high from 3000 mV upward, so 2999 mV
     * reads low. Otherwise the panel toggle state decides.
     */
    private boolean high(int index) { if (!hasInput(index)) return false; if (index == 0 && menu.externalInput()) return menu.inputMillivolts(0) >= 3000; return index == 0 ? menu.inputA() : menu.inputB(); }
    /**
     * Millivolts are shown as volts with one decimal in the root locale, so 1500 prints as "1.5"
     * whatever the player's language.
     */
    private Component inputLabel(int index) { if (!hasInput(index)) return tr("input.unused", index + 1); return tr("input", index + 1, tr(high(index) ? "high" : "low"), String.format(Locale.ROOT, "%.1f", menu.inputMillivolts(index) / 1000D)); }
    /**
     * Counts chip slots whose state is 2 or 3; state 3 also marks a stopped chip in the lamps and
     * the status.
     */
    private int chips() { int n = 0; for (int i = 0; i < 4; i++) if (menu.chipState(i) >= 2) n++; return n; }
    /**
     * Chain mode shows the chip count. A board with no gates shows the raw-board text, or a dash
     * when no board is present. One gate shows that gate's own label, and more gates show their
     * count.
     */
    private String boardLabel() { if (menu.chainMode()) return tr("chain", chips()).getString();
        BoardDesign board = menu.boardDesign(); if (board.gates().isEmpty()) return menu.hasBoard() ? tr("board.raw").getString() : "—";
        return board.gates().size() == 1 ? board.gates().getFirst().definition().label() : tr("board.gates", board.gates().size()).getString(); }
    /**
     * First match wins. An unpowered frame reads off even with no board, and a stopped chip
     * outranks missing power.
     */
    @Override protected UiStatus status() { if (!menu.powered()) return status("off", -3293275, false);
        if (!menu.hasBoard() && !menu.chainMode()) return status("no_board", -19687, true);
        if (menu.chainMode()) for (int i = 0; i < 4; i++) if (menu.chipState(i) == 3) return status("chip_stopped", -45747, true);
        if (!menu.hasUsablePower()) return status("no_power", -45747, true);
        return menu.outputActive() ? status("high", -6560950, false) : status("low", -10503937, false); }
    private static UiStatus status(String key, int color, boolean pulse) { return new UiStatus(tr("status." + key), tr("status." + key + ".tip"), color, pulse); }
    /**
     * Slot 0 and slots 1 to 4 get their own accents; slot 5 and higher get none.
     */
    @Override protected int slotAccent(Slot slot) { return slot.index == 0 ? -4748033 : slot.index < 5 ? -6560950 : 0; }
    @Override protected ItemStack slotExample(Slot slot) { return slot.index == 1 ? new ItemStack(ElectronicsContent.MICROCONTROLLER_256B.get()) : ItemStack.EMPTY; }
    @Override protected void drawBackdrop(GuiGraphicsExtractor g, int mouseX, int mouseY) { Ui.roundRect(g, CARD_X, CARD_Y, CARD_W, CARD_H, 5, -14475493); }
    @Override protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Input A is disabled while the external source drives it. Input B is both hidden and
        // disabled when the design has no second input, and the source toggle needs input A to
        // exist.
        power.setMessage(tr(menu.powered() ? "power.on" : "power.off")); inputA.setMessage(inputLabel(0)); inputA.active = hasInput(0) && !menu.externalInput();
        inputB.setMessage(inputLabel(1)); inputB.visible = inputB.active = hasInput(1); source.setMessage(tr(menu.externalInput() ? "source.external" : "source.panel")); source.active = hasInput(0);
        stored.update(menu.storedMillijoules() / 1000F); lit = Ui.approach(lit, menu.outputActive() ? 1F : 0F, 6F, dt);
        // Input wires use the bright colour when high and the dark colour when low; the second
        // wire is drawn only if that input exists.
        int colorA = high(0) ? -4748033 : -15856630, colorB = high(1) ? -4748033 : -15856630; g.fill(CARD_X + 36, CARD_Y + 54, CARD_X + 56, CARD_Y + 56, colorA);
        if (hasInput(1)) g.fill(CARD_X + 36, CARD_Y + 67, CARD_X + 56, CARD_Y + 69, colorB);
        Ui.roundRect(g, CARD_X + 56, CARD_Y + 47, 60, 27, 4, Ui.mix(-15856630, -19687, 0.45F)); Ui.roundGradient(g, CARD_X + 57, CARD_Y + 48, 58, 25, 3, -12962772, -14014943);
        int out = Ui.mix(-15856630, -6560950, lit); g.fill(CARD_X + 116, CARD_Y + 60, CARD_X + 134, CARD_Y + 62, out);
        // State 0 draws no lamp, 2 and 3 have their own colours, and any other nonzero state uses
        // the third colour. Each lamp sits 8 px right of its chip slot's x.
        for (int i = 0; i < 4; i++) { int state = menu.chipState(i); if (state == 0) continue;
            int lamp = state == 2 ? -6560950 : state == 3 ? -45747 : -10858426;
            float cx = ElectronicsFrameMenu.CHIP_X[i] + 8, cy = PATH_Y - 9; Ui.disk(g, cx, cy, 1.8F, lamp); }
        // Clamped to at least 1 mJ so the bar maximum is never zero; a capacity of 0 draws against
        // 0.001 J.
        int cap = Math.max(1, menu.capacityMillijoules());
        // The bar changes colour while stored power is being used, and pulses only when the frame
        // is powered but has no usable power.
        UiBar.draw(g, 74, 124, 94, 8, stored, cap / 1000F, menu.usingStoredPower() ? -19687 : -10503937, false, menu.powered() && !menu.hasUsablePower() ? 0.35F + 0.35F * Ui.pulse(1.4F) : 0, false, 0, 0); }
    @Override protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        section(g, 18, 38, 152, tr("board"), -4748033);
        Component what = menu.chainMode() ? tr("chips_short") : menu.hasBoard() ? tr("board.installed") : tr("board.insert");
        Ui.ticker(g, font, what.getString(), 42, 55, 60, !menu.hasBoard() && !menu.chainMode() ? -19687 : -923952);
        Ui.ticker(g, font, boardLabel(), 42, 65, 60, -3293275); tip(41, 53, 62, 21, -4748033, what, Component.literal(boardLabel()));
        tip(ElectronicsFrameMenu.CHIP_X[0] - 1, 53, 72, 26, -6560950, tr("chips"), tr("chips.tip"));
        Ui.text(g, font, tr("in", 1), PATH_X, PATH_Y + 1, high(0) ? -4748033 : -6253699);
        if (hasInput(1)) Ui.text(g, font, tr("in", 2), PATH_X, PATH_Y + 14, high(1) ? -4748033 : -6253699);
        // An installed board with no gates shows the short raw label, which is centred at x 96
        // inside the gate box.
        String gate = menu.boardDesign().gates().isEmpty() && menu.hasBoard() ? tr("board.raw_short").getString() : boardLabel();
        g.text(font, gate, 96 - font.width(gate) / 2, PATH_Y + 7, -923952, false); Ui.text(g, font, tr("out"), 147, PATH_Y + 1, menu.outputActive() ? -6560950 : -6253699);
        Ui.text(g, font, UiUnits.volts(menu.outputMillivolts() / 1000D), 147, PATH_Y + 12, menu.outputActive() ? -6560950 : -6253699); Ui.text(g, font, Component.translatable("gui.melnevex_tech.unit.watts", String.format(Locale.ROOT, "%.2f", menu.powerMilliwatts() / 1000D)), 20, 124, -923952);
        // Shows the smoothed stored value against the raw capacity, each with one decimal, e.g.
        // 4.5 of 12.0.
        Component j = Component.translatable("gui.melnevex_tech.generator.stored_of", String.format(Locale.ROOT, "%.1f", stored.shown), String.format(Locale.ROOT, "%.1f", menu.capacityMillijoules() / 1000D));
        UiBar.label(g, font, j, 121, 124, -923952);
        // Appears only with a board whose design lacks a second input; chain mode never shows it.
        // The note wraps at 116 px and shows at most two lines.
        if (menu.hasBoard() && !hasInput(1)) { List<FormattedCharSequence> note = font.split(tr("one_input"), 116); for (int i = 0; i < Math.min(2, note.size()); i++) g.text(font, note.get(i), 190, 86 + i * 10, -6253699, false); }
        section(g, 82, 146, 162, Component.translatable("container.inventory"), -6253699);
        // Tooltip rectangles match the button rectangles from init, without the leftPos/topPos
        // offset.
        tip(CTRL_X, 34, CTRL_W, 20, -6560950, tr("power"), tr("power.tip")); tip(CTRL_X, 60, CTRL_W, 20, -4748033, tr("in", 1), tr("input.tip"));
        // The input 2 tooltip is added only when the input B button is visible.
        if (hasInput(1)) tip(CTRL_X, 84, CTRL_W, 20, -4748033, tr("in", 2), tr("input2.tip")); tip(CTRL_X, 110, CTRL_W, 18, -19687, tr("source"), tr("source.tip"));
        tip(18, 120, 150, 16, -10503937, tr("power_store"), tr("power_store.tip")); tip(PATH_X, PATH_Y - 3, 150, 27, -4748033, tr("path"), tr("path.tip")); }
}
