/*
 * Draws the client screen for the coal metal former and turns its clicks into numbered container
 * button presses for the server. A tab flag on the menu switches between a forming view and a side
 * configuration view, and both tabs read port, recipe, progress, fuel and status values from the
 * menu. init creates the tab, recipe, face and port buttons and records them in two lists, and
 * updateVisibility shows one list and hides the other. drawBody eases the animated bar values
 * every frame, and drawForeground draws labels and hover tips at coordinates that match the button
 * layout, minus the screen origin.
 */
package com.melnevex.tech.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.MachineFace;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.machine.CoalMetalFormerMenu;
import com.melnevex.tech.machine.FormingRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CoalMetalFormerScreen extends UiContainerScreen<CoalMetalFormerMenu> {

    public static final int WIDTH = 304;
    public static final int HEIGHT = 236;

    /**
     * Panel and bar coordinates are relative to the screen origin. The draw methods use them
     * directly, while buttons add leftPos and topPos.
     */
    private static final int PANEL_X = 132;
    private static final int PANEL_Y = 55;
    private static final int PANEL_W = 162;
    private static final int PANEL_H = 78;
    private static final int BAR_X = 172;
    private static final int BAR_Y = 83;
    private static final int BAR_W = 80;

    private final List<UiButton> formingButtons = new ArrayList<>();
    /**
     * Face buttons are added first in face ordinal order, then the port buttons, and
     * drawForeground depends on that order when it indexes this list by face ordinal.
     */
    private final List<UiButton> sideButtons = new ArrayList<>();
    private final UiValue progress = new UiValue();
    private final UiValue fuel = new UiValue();

    /**
     * Client-side only. The server learns the face only inside a port button id.
     */
    private MachineFace selectedFace = MachineFace.FRONT;
    /**
     * Eased between 0 and 1 while forming, and drives the brightness of the marker on the progress
     * bar.
     */
    private float press;

    public CoalMetalFormerScreen(CoalMetalFormerMenu menu, Inventory inventory, Component title) {
        // The last argument becomes the screen's accent colour, which the tab, recipe and tip
        // colours below read as accent.
        super(menu, inventory, title, WIDTH, HEIGHT, 0xFFFF6B2C);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex." + key, args);
    }

    private static Component faceLabel(MachineFace face) {
        return tr("face." + face.name().toLowerCase(Locale.ROOT));
    }

    private static Component portLabel(PortMode mode) {
        return tr("port." + mode.name().toLowerCase(Locale.ROOT));
    }

    static String shape(PortMode mode) {
        // The switch has no default, so it covers all four PortMode constants. Every mode gets a
        // distinct symbol, and color does the same for colours.
        return switch (mode) {
            case INPUT -> "●";
            case OUTPUT -> "■";
            case BOTH -> "◆";
            case OFF -> "○";
        };
    }

    static int color(PortMode mode) {
        return switch (mode) {
            case INPUT -> 0xFF3FD8B0;
            case OUTPUT -> 0xFFFFB319;
            case BOTH -> 0xFFB78CFF;
            case OFF -> 0xFF8A7F70;
        };
    }

    @Override
    protected String helpTopic() {
        return "forming";
    }

    @Override
    protected UiBlueprint blueprint() {
        UiBlueprint bp = new UiBlueprint();
        // Only enabled faces appear in the blueprint. The face is mapped by constant name, so
        // UiBlueprint.Face must declare a constant with each MachineFace name, or valueOf throws.
        for (MachineFace face : MachineFace.values()) {
            PortMode mode = menu.port(face);
            if (mode != PortMode.OFF) {
                bp.port(UiBlueprint.Face.valueOf(face.name()), UiBlueprint.Kind.ITEM, mode);
            }
        }

        FormingRecipe recipe = menu.recipe();
        return bp.spec(Blueprints.label("recipe"), recipe.result().getHoverName())
                .spec(Blueprints.label("per_item"), UiUnits.ticks(recipe.ticks))
                .spec(Blueprints.label("draw"), UiUnits.watts(0D))
                .note(Blueprints.note("former"));
    }

    @Override
    protected void init() {
        super.init();
        // The lists are cleared so that a repeated init does not keep references to the old
        // buttons.
        formingButtons.clear();
        sideButtons.clear();

        // The two tab buttons are in neither list, so they stay visible on both tabs. Their
        // highlight follows menu.sidePanelOpen.
        addRenderableWidget(new UiButton(leftPos + 10, topPos + 31, 140, 18,
                tr("forming"), UiButton.Style.SECONDARY, () -> accent,
                () -> switchTab(false))
                .selected(() -> !menu.sidePanelOpen));
        addRenderableWidget(new UiButton(leftPos + 154, topPos + 31, 140, 18,
                tr("side_configuration"), UiButton.Style.SECONDARY, () -> 0xFF3FD8B0,
                () -> switchTab(true))
                .selected(() -> menu.sidePanelOpen));

        // Each recipe button sends its recipe ordinal as the button id, and the buttons are
        // stacked 25 px apart.
        for (FormingRecipe recipe : FormingRecipe.values()) {
            formingButtons.add(addRenderableWidget(new UiButton(
                    leftPos + 10, topPos + 55 + recipe.ordinal() * 25, 114, 23,
                    Component.translatable("item.melnevex_core." + recipe.key),
                    UiButton.Style.SECONDARY, () -> accent,
                    () -> send(recipe.ordinal()))
                    .item(recipe::result)
                    .selected(() -> menu.recipe() == recipe)));
        }

        for (MachineFace face : MachineFace.values()) {
            // Faces form a two-column grid. For example, face ordinal 3 sits at x 10 + 58 = 68 and
            // y 55 + 25 = 80, relative to the screen.
            sideButtons.add(addRenderableWidget(new UiButton(
                    leftPos + 10 + (face.ordinal() % 2) * 58, topPos + 55 + (face.ordinal() / 2) * 25,
                    54, 23, faceLabel(face), UiButton.Style.SECONDARY,
                    () -> color(menu.port(face)), () -> selectedFace = face)
                    .selected(() -> selectedFace == face)));
        }

        // Port buttons encode the selected face and the mode into one button id.
        for (PortMode mode : PortMode.values()) {
            // The id is read at click time. For example, face ordinal 1 with mode ordinal 2 sends
            // 10 + 4 + 2 = 16. The stride of 4 matches the four port modes, so each face gets its
            // own block of ids.
            sideButtons.add(addRenderableWidget(new UiButton(
                    leftPos + 140 + (mode.ordinal() % 2) * 76, topPos + 82 + (mode.ordinal() / 2) * 25,
                    70, 22, Component.literal(shape(mode) + " ").append(portLabel(mode)),
                    UiButton.Style.SECONDARY, () -> color(mode),
                    () -> send(10 + selectedFace.ordinal() * 4 + mode.ordinal()))
                    .selected(() -> menu.port(selectedFace) == mode)));
        }
        // Applies the current flag straight away, so a menu that opens with the side panel flag
        // set shows the side buttons.
        updateVisibility();
    }

    private void send(int id) {
        // The click reaches the server as a container button id. With no game mode, nothing is
        // sent.
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    private void switchTab(boolean sides) {
        // The flag is set locally first so the view switches at once. Id 41 opens the side tab and
        // 40 returns to forming.
        menu.sidePanelOpen = sides;
        send(sides ? 41 : 40);
        updateVisibility();
    }

    private void updateVisibility() {
        for (UiButton b : formingButtons) {
            b.visible = b.active = !menu.sidePanelOpen;
        }
        for (UiButton b : sideButtons) {
            b.visible = b.active = menu.sidePanelOpen;
        }
    }

    @Override
    protected UiStatus status() {
        int status = menu.status();
        // Status 2 is shown red, 3 (forming) green, and any other value amber.
        int color = switch (status) {
            case 2 -> 0xFFFF4D4D;
            case 3 -> 0xFF9BE34A;
            default -> 0xFFFFB319;
        };
        // Label and tooltip come from the keys status.N and status.N.tip. The flag is false only
        // while forming.
        return new UiStatus(tr("status." + status), tr("status." + status + ".tip"), color, status != 3);
    }

    @Override
    protected int slotAccent(Slot slot) {
        // Slot 0 uses the input colour and slot 2 the output colour, matching the input and output
        // labels. Slots without a case return 0.
        return switch (slot.index) {
            case 0 -> 0xFF3FD8B0;
            case 1 -> 0xFFFF6B2C;
            case 2 -> 0xFFFFB319;
            default -> 0;
        };
    }

    @Override
    protected ItemStack slotExample(Slot slot) {
        return switch (slot.index) {
            // Slot 0 previews the selected recipe's input, slot 1 previews coal, and other slots
            // show nothing.
            case 0 -> new ItemStack(menu.recipe().previewInput);
            case 1 -> new ItemStack(Items.COAL);
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    protected void drawBackdrop(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Ui.roundRect(g, PANEL_X, PANEL_Y, PANEL_W, PANEL_H, 5, 0xFF231F1B);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        FormingRecipe recipe = menu.recipe();
        // The cast makes this a float division. For example, 50 of 200 ticks gives 0.25.
        progress.update((float) menu.progress() / recipe.ticks);
        // A total of zero would divide by zero, so the bar shows empty instead.
        fuel.update(menu.fuelTotal() == 0 ? 0F : (float) menu.fuelRemaining() / menu.fuelTotal());
        boolean forming = menu.status() == 3;
        press = Ui.approach(press, forming ? 1F : 0F, 3F, dt);
        // The values are updated before this return, so they keep easing while the side tab is
        // shown.
        if (menu.sidePanelOpen) {
            return;
        }

        UiBar.draw(g, BAR_X, BAR_Y, BAR_W, 8, progress, 1F, 0xFFFF6B2C, false, 0F, forming, 0F, 0);
        if (press > 0.02F) {
            // The marker follows the displayed value. For example, shown 0.5 places it at 172 + 40
            // = 212.
            int x = Math.round(BAR_X + progress.shown * BAR_W);
            g.fill(x - 1, BAR_Y - 2, x + 1, BAR_Y + 10, Ui.alpha(0xFFFFE0A0, press));
        }
        // While status is 1, the fuel bar gets a pulsing value starting at 0.35; otherwise that
        // value is 0.
        UiBar.draw(g, BAR_X, 124, 114, 5, fuel, 1F, 0xFFFFB319, false,
                menu.status() == 1 ? 0.35F + 0.35F * Ui.pulse(1.4F) : 0F,
                false, 0F, 0);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        section(g, 71, 141, 162, tr("inventory"), 0xFFA0937D);

        if (menu.sidePanelOpen) {
            // The selected face is converted to a world direction from the machine's facing before
            // looking up its label.
            Component worldSide = tr("direction." + selectedFace.worldDirection(menu.facing()).getName());
            PortMode mode = menu.port(selectedFace);
            Ui.text(g, font, tr("face_direction", faceLabel(selectedFace), worldSide),
                    140, 60, 0xFFF1E6D0);
            Ui.text(g, font, Component.literal(shape(mode) + " ").append(tr("port_short." + mode.name().toLowerCase(Locale.ROOT))),
                    140, 70, color(mode));

            for (PortMode m : PortMode.values()) {
                // These tip rectangles repeat the port button layout without leftPos and topPos.
                tip(140 + (m.ordinal() % 2) * 76, 82 + (m.ordinal() / 2) * 25, 70, 22, color(m),
                        Component.literal(shape(m) + " ").append(portLabel(m)),
                        tr("port_hint." + m.name().toLowerCase(Locale.ROOT)));
            }
            for (MachineFace face : MachineFace.values()) {
                int x = 10 + (face.ordinal() % 2) * 58;
                int y = 55 + (face.ordinal() / 2) * 25;
                PortMode m = menu.port(face);
                // The face's button label is rebuilt every frame, so the shape symbol follows port
                // changes reported by the menu.
                sideButtons.get(face.ordinal())
                        .setMessage(Component.literal(shape(m) + " ").append(faceLabel(face)));
                tip(x, y, 54, 23, color(m), faceLabel(face), tr("face_hint",
                        faceLabel(face), tr("direction." + face.worldDirection(menu.facing()).getName()),
                        Component.literal(shape(m) + " ").append(portLabel(m))));
            }
            return;
        }

        FormingRecipe recipe = menu.recipe();
        Ui.text(g, font, Component.translatable("gui.melnevex_tech.former.batch",
                        recipe.inputCount, recipe.outputCount, 8),
                140, 59, 0xFFCDBFA5);
        Ui.text(g, font, tr("input"), 142, 69, 0xFF3FD8B0);
        Ui.textRight(g, font, tr("output"), 285, 69, 0xFFFFB319, false);
        // Integer division drops the remainder, so 50 ticks show as 2 seconds.
        Ui.textCentered(g, font, tr("duration", recipe.ticks / 20), 212, 94, 0xFFA0937D, false);
        Ui.text(g, font, tr("status." + menu.status()), BAR_X, 112,
                menu.status() == 3 ? 0xFF9BE34A : 0xFFCDBFA5);

        for (FormingRecipe r : FormingRecipe.values()) {
            tip(10, 55 + r.ordinal() * 25, 114, 23, accent,
                    Component.translatable("item.melnevex_core." + r.key),
                    tr("recipe_hint", r.inputCount, r.previewInput.getDefaultInstance().getHoverName(),
                    r.outputCount, r.result().getHoverName(), r.ticks / 20));
        }
        int percent = Math.round(progress.shown * 100F);
        int leftTicks = recipe.ticks - menu.progress();
        // Rounds up to whole seconds. For example, 21 ticks left shows 2, and a negative count
        // shows 0.
        int leftSeconds = Math.max(0, (leftTicks + 19) / 20);
        tip(BAR_X, BAR_Y - 2, BAR_W, 12, 0xFFFF6B2C,
                tr("forming"), tr("progress_hint", percent, leftSeconds));
        // The fuel hint shows remaining fuel divided by 20, truncated.
        tip(BAR_X, 120, 114, 12, 0xFFFFB319,
                tr("fuel"), tr("fuel_hint", menu.fuelRemaining() / 20));
    }
}
