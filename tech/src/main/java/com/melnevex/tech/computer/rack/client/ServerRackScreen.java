/*
 * Client screen for a four-bay server rack, drawn from values the menu exposes: per-bay light,
 * chassis height in units, covered flag and switch state, plus stored and capacity joules, watts
 * and supply. Drawing runs in three passes. drawBackdrop paints the rack frame and bay panels,
 * drawBody animates lights and places the toggle buttons, and drawForeground writes names, states,
 * tooltips and the power panel. Each toggle button sends its bay index as a container button id
 * through the game mode, and status() ranks the bays' lights into one summary.
 */
package com.melnevex.tech.computer.rack.client;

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
import com.melnevex.tech.client.SetupTrace;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.computer.rack.ServerRackBlockEntity;
import com.melnevex.tech.computer.rack.ServerRackMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ServerRackScreen
        extends UiContainerScreen<ServerRackMenu> {
    private static final int RACK_X = 10;
    private static final int RACK_W = 140;
    private static final int RIGHT_X = 160;
    private static final int RIGHT_W = 86;
    private static final int TEXT_X = 46;
    private static final int BAYS = 4;
    private final UiValue stored = new UiValue();
    /**
     * Per-bay glow level, kept across frames and eased in drawBody toward 1 while the bay is ON
     * and toward 0 otherwise.
     */
    private final float[] glow = new float[BAYS];
    /**
     * One button per bay, created in init and reused; drawBody changes its visibility, label and
     * vertical position each frame.
     */
    private final UiButton[] keys = new UiButton[BAYS];

    public ServerRackScreen(ServerRackMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 256, 236, -19687);
    }

    /**
     * Prefixes every key, so tr("status.off") looks up "gui.melnevex_tech.rack.status.off".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.rack." + key, args);
    }

    // A chassis taller than 2U also occupies the row above, so it starts there.
    private int top(int bay) {
        return this.menu.units(bay) > 2 ? ServerRackMenu.ROW_Y[bay + 1] : ServerRackMenu.ROW_Y[bay];
    }

    /**
     * 48 spans two 24-pixel rows, the same row height drawBackdrop uses for the bottom edge of the
     * frame.
     */
    private int height(int bay) {
        return this.menu.units(bay) > 2 ? 48 : 24;
    }

    @Override
    protected String helpTopic() {
        return "racks";
    }

    @Override
    protected UiBlueprint blueprint() {
        // Declares power input on the back and two-way data ports on every face; each of the three
        // setup steps is checked against bits 0, 1 and 2 of setupBits.
        return new UiBlueprint().port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT).ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.values()).spec(Blueprints.label("bays"), Component.literal("4 x 2U")).spec(Blueprints.label("store"), UiUnits.joules(96.0)).spec(Blueprints.label("draw"), UiUnits.watts(this.menu.watts()), -6560950).step(Blueprints.step("rack", 0), Blueprints.done(this.menu.setupBits(), 0)).step(Blueprints.step("rack", 1), Blueprints.done(this.menu.setupBits(), 1)).step(Blueprints.step("rack", 2), Blueprints.done(this.menu.setupBits(), 2)).show(SetupTrace::fromCrosshair).note(Blueprints.note("rack"));
    }

    @Override
    protected void init() {
        super.init();
        for (int bay = 0; bay < BAYS; ++bay) {
            // The lambdas below need an effectively final copy of the loop index.
            int b = bay;
            // x is 10 + 140 - 16 - 20 = 114 from the left edge; the initial y of row + 5 is
            // replaced each frame in drawBody, and the selected look reads switchOn live.
            this.keys[bay] = this.addRenderableWidget(new UiButton(this.leftPos + RACK_X + RACK_W - 16 - 20, this.topPos + ServerRackMenu.ROW_Y[bay] + 5, 26, 14, Component.empty(), UiButton.Style.SECONDARY, () -> -6560950, () -> this.send(b)).selected(() -> this.menu.switchOn(b)));
        }
    }

    private void send(int id) {
        // With no client or game mode, the click is dropped and nothing is sent.
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            // The button id is the bay index 0 to 3.
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    @Override
    protected UiStatus status() {
        boolean any = false;
        boolean running = false;
        boolean wantsPower = false;
        for (int bay = 0; bay < BAYS; ++bay) {
            ServerRackBlockEntity.Light l = this.menu.light(bay);
            any |= l != ServerRackBlockEntity.Light.EMPTY;
            running |= l == ServerRackBlockEntity.Light.ON;
            wantsPower |= l == ServerRackBlockEntity.Light.OFF && this.menu.switchOn(bay);
        }
        if (running) {
            return ServerRackScreen.status("running", -6560950, false);
        }
        if (wantsPower) {
            return ServerRackScreen.status("no_power", -45747, true);
        }
        if (any) {
            return ServerRackScreen.status("off", -3293275, false);
        }
        return ServerRackScreen.status("empty", -19687, true);
    }

    private static UiStatus status(String key, int color, boolean pulse) {
        return new UiStatus(ServerRackScreen.tr("status." + key), ServerRackScreen.tr("status." + key + ".tip"), color, pulse);
    }

    @Override
    protected int slotAccent(Slot slot) {
        // Slot indices below BAYS are the four chassis bays; all other slots get accent 0.
        return slot.index < BAYS ? -19687 : 0;
    }

    @Override
    protected ItemStack slotExample(Slot slot) {
        // Bay slots show a transistor chassis as their example item.
        return slot.index < BAYS ? new ItemStack(PartsContent.TRANSISTOR_CHASSIS.get()) : ItemStack.EMPTY;
    }

    @Override
    protected void drawBackdrop(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // ROW_Y[BAYS - 1] is the topmost row and ROW_Y[0] the bottom one, so the frame runs from 4
        // pixels above the top row to 4 pixels below the bottom row's 24-pixel height.
        int frameTop = ServerRackMenu.ROW_Y[BAYS - 1] - 4;
        int frameBottom = ServerRackMenu.ROW_Y[0] + 24 + 4;
        Ui.roundRect(g, RACK_X, frameTop, RACK_W, frameBottom - frameTop, 5, -15396081);
        // Mounting rails with their screw holes on both sides of the rack.
        for (int x : new int[]{RACK_X + 3, RACK_X + RACK_W - 6}) {
            g.fill(x, frameTop + 4, x + 3, frameBottom - 4, -12962772);
            // A screw hole every 6 pixels, starting 8 below the frame top and stopping 6 above its
            // bottom.
            for (int y = frameTop + 8; y < frameBottom - 6; y += 6) {
                g.fill(x + 1, y, x + 2, y + 2, -16447734);
            }
        }
        for (int bay = 0; bay < BAYS; ++bay) {
            // Covered bays get no panel here, and drawBody and drawForeground skip them too.
            if (this.menu.covered(bay)) continue;
            int y = this.top(bay);
            int h = this.height(bay);
            boolean has = this.menu.light(bay) != ServerRackBlockEntity.Light.EMPTY;
            // A populated bay gets a darker border and a lighter gradient than an empty one.
            Ui.roundRect(g, RACK_X + 8, y + 1, RACK_W - 16, h - 2, 3, has ? -15856630 : -12962772);
            Ui.roundGradient(g, RACK_X + 9, y + 2, RACK_W - 18, h - 4, 2, has ? -12962772 : -14475493, -14935787);
        }
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The shown value of stored is what drawForeground rounds for the joules label.
        this.stored.update(this.menu.storedJoules());
        boolean anyOn = false;
        for (int bay = 0; bay < BAYS; ++bay) {
            ServerRackBlockEntity.Light l = this.menu.light(bay);
            anyOn |= l == ServerRackBlockEntity.Light.ON;
            // Uses rate 3 and the frame time dt, so the glow fades in and out over several frames
            // instead of switching at once.
            this.glow[bay] = Ui.approach(this.glow[bay], l == ServerRackBlockEntity.Light.ON ? 1.0f : 0.0f, 3.0f, this.dt);
            boolean shown = l != ServerRackBlockEntity.Light.EMPTY && !this.menu.covered(bay);
            UiButton uiButton = this.keys[bay];
            // A hidden button is also made inactive, so empty or covered bays cannot be toggled.
            this.keys[bay].active = shown;
            uiButton.visible = shown;
            this.keys[bay].setMessage(ServerRackScreen.tr(this.menu.switchOn(bay) ? "on" : "off"));
            if (!shown) continue;
            int y = this.top(bay);
            int h = this.height(bay);
            // Centers the 14-pixel button in the bay: offset 17 for a 48-pixel chassis, 5 for a
            // 24-pixel one, matching the position set in init.
            this.keys[bay].setY(this.topPos + y + (h - 14) / 2);
            if (this.menu.units(bay) > 2) {
                // Tall chassis: row of fans glowing with activity.
                for (int v = 0; v < 4; ++v) {
                    float cx = (float) (RACK_X + 40 + v * 12);
                    float cy = (float) (y + 11);
                    // Each fan pulses at its own rate, so the four do not flicker in step.
                    float flicker = 0.8f + 0.2f * Ui.pulse(0.9f + (float) v * 0.23f);
                    Ui.disk(g, cx, cy, 3.2f, Ui.mix(-14015456, -19687, this.glow[bay] * flicker));
                }
            } else {
                // Short chassis: blinking activity LEDs.
                for (int v = 0; v < 5; ++v) {
                    // An LED is at full glow while its pulse is above 0.55 and at a quarter
                    // otherwise; a glow of 0 keeps them all dark.
                    float on = this.glow[bay] * (Ui.pulse(2.3f + (float) v * 0.71f) > 0.55f ? 1.0f : 0.25f);
                    g.fill(RACK_X + 107 + v * 4, y + 20, RACK_X + 109 + v * 4, y + 21, Ui.mix(-15062494, -6560950, on));
                }
            }
            // An OFF bay with its switch on uses the no_power status color, and with its switch
            // off a dimmer one.
            int lamp = switch (l) {
                case ServerRackBlockEntity.Light.ON -> -6560950;
                case ServerRackBlockEntity.Light.OFF -> this.menu.switchOn(bay) ? -45747 : -10858426;
                case ServerRackBlockEntity.Light.EMPTY -> -14475493;
            };
            float lx = RACK_X + 32.0f;
            float ly = y + h - 7;
            Ui.disk(g, lx, ly, 1.8f, lamp);
        }
        // Math.max keeps the bar's maximum at least 1 when capacity is 0; the bar pulses only when
        // the status pulses and no bay is ON.
        UiBar.draw(g, RIGHT_X, 70, 86, 8, this.stored, Math.max(1, this.menu.capacityJoules()), -10503937, false, this.status().pulse() && !anyOn ? 0.35f + 0.35f * Ui.pulse(1.4f) : 0.0f, false, 0.0f, 0);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (int bay = 0; bay < BAYS; ++bay) {
            if (this.menu.covered(bay)) continue;
            int y = this.top(bay);
            int h = this.height(bay);
            ServerRackBlockEntity.Light l = this.menu.light(bay);
            // Taller than 24 means units above 2, the same test top() and height() use.
            boolean tall = h > 24;
            // Empty bays show a 1-based label such as bay 1 for index 0; populated ones show the
            // chassis item's name.
            String name = l == ServerRackBlockEntity.Light.EMPTY ? ServerRackScreen.tr("bay", bay + 1).getString() : this.menu.chassis(bay).getHoverName().getString();
            Component state = switch (l) {
                case ServerRackBlockEntity.Light.ON -> ServerRackScreen.tr("state.on");
                case ServerRackBlockEntity.Light.OFF -> ServerRackScreen.tr(this.menu.switchOn(bay) ? "state.no_power" : "state.off");
                case ServerRackBlockEntity.Light.EMPTY -> ServerRackScreen.tr("state.empty");
            };
            // Tall chassis put their text near the bottom, at y + 28, leaving the fan row at y +
            // 11 clear.
            int textY = tall ? y + h - 20 : y + 3;
            // 66 pixels from TEXT_X 46 ends at 112, just left of the toggle button at 114.
            int room = 66;
            Ui.ticker(g, this.font, name, TEXT_X, textY, room, l == ServerRackBlockEntity.Light.EMPTY ? -6253699 : -923952);
            if (l != ServerRackBlockEntity.Light.EMPTY) {
                Ui.ticker(g, this.font, state.getString(), TEXT_X, textY + 10, room, l == ServerRackBlockEntity.Light.ON ? -6560950 : -6253699);
            }
            // A tall chassis labels two bay numbers, so index 1 gives 2 and 3.
            Component bays = tall ? ServerRackScreen.tr("bays", bay + 1, bay + 2) : ServerRackScreen.tr("bay", bay + 1);
            if (l == ServerRackBlockEntity.Light.EMPTY) {
                // Empty bays get the bare tooltip without a chassis name, and the loop moves on.
                this.tip(RACK_X + 8, y, RACK_W - 16, h, -19687, bays, ServerRackScreen.tr("bay.tip"));
                continue;
            }
            this.tip(RACK_X + 8, y, RACK_W - 16, h, -19687, bays, Component.literal(name).withColor(-923952), ServerRackScreen.tr("bay.tip"));
        }
        this.section(g, RIGHT_X, 34, RIGHT_W, ServerRackScreen.tr("power"), -10503937);
        // Locale.ROOT keeps a point as the decimal separator whatever the player's locale.
        Ui.text(g, this.font, Component.translatable("gui.melnevex_tech.unit.watts", String.format(Locale.ROOT, "%.1f", Float.valueOf(this.menu.watts()))), RIGHT_X, 48, -923952);
        Ui.text(g, this.font, ServerRackScreen.tr(this.menu.supplied() ? "supplied" : "unsupplied"), RIGHT_X, 58, this.menu.supplied() ? -3293275 : -19687);
        Component j = Component.translatable("gui.melnevex_tech.generator.stored_of", Math.round(this.stored.shown), this.menu.capacityJoules());
        // 203 is RIGHT_X plus half of RIGHT_W (160 + 43), on the same row as the bar drawn at y
        // 70.
        UiBar.label(g, this.font, j, 203, 70, -923952);
        List<FormattedCharSequence> hint = this.font.split(ServerRackScreen.tr("hint"), RIGHT_W);
        // At most five lines of the wrapped hint are drawn, 10 pixels apart from y 86; any further
        // lines are dropped.
        for (int i = 0; i < Math.min(5, hint.size()); ++i) {
            g.text(this.font, hint.get(i), RIGHT_X, 86 + i * 10, -3293275, false);
        }
        this.section(g, 47, 143, 162, Component.translatable("container.inventory"), -6253699);
        // The tooltip area runs from y 44 to 80, covering the watts line, the supply line and the
        // stored bar.
        this.tip(RIGHT_X, 44, RIGHT_W, 36, -10503937, ServerRackScreen.tr("power"), ServerRackScreen.tr("power.tip"));
    }
}
