/*
 * Builds a fixed-size settings panel for choosing units: a line of preset buttons that replace the
 * whole unit set, then one line of buttons per quantity that swaps only that quantity into the
 * current set. layout adds every button and records where each silly choice sits, and body draws
 * labels, hover tips and a sample text each frame, reading that record back for the silly tips.
 * Buttons consult UnitConfig.current() both when clicked and when checking selection, so the
 * highlight follows the stored config rather than any state kept on the screen.
 */
package com.melnevex.core.client.settings;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiEye;
import com.melnevex.core.client.ui.UiScaledScreen;
import com.melnevex.core.client.units.UnitConfig;
import com.melnevex.core.units.UnitSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The controls for the unit system: a quick set of presets, one row per quantity to adjust one by
 * one, and a worked example you can read at a glance.
 */
public class SettingsScreen extends UiScaledScreen {
    public static final int ACCENT = 0xffb4c2ce;
    /** The ABSURD set is a joke, so it wears a louder colour than the serious choices. */
    static final int SILLY = 0xffb78cff;
    private static final int W = 400;
    private static final int H = 236;
    private static final int LABEL_X = 14;
    /**
     * Labels start at 14 and choices at 112, so the 98-wide label hover zones in body cover
     * exactly the gap between them.
     */
    private static final int CHOICE_X = 112;
    private static final int CHOICE_MIN_W = 40;
    private static final int PRESET_MIN_W = 70;
    private static final int CHOICE_H = 14;
    private static final int GAP = 4;

    private static final int PRESET_Y = 54;
    private static final int ROWS_Y = 78;
    private static final int ROW_H = 19;

    /** A silly button whose tooltip is drawn by hand. */
    private record SillyTip(int x, int y, int w, String key) {
    }
    /**
     * Written during layout and read every frame by body; layout clears it first so a rerun does
     * not leave each tip listed twice.
     */
    private final List<SillyTip> sillyTips = new ArrayList<>();

    /**
     * get reads this quantity's choice out of a unit set for the selected check, and with builds
     * the set to store when a choice is clicked.
     */
    private record Row<E extends Enum<E> & UnitSet.Choice>(String key, E[] choices,
            java.util.function.Function<UnitSet, E> get, java.util.function.Function<E, UnitSet> with) {
    }

    /** One row per quantity. */
    private static final Row<?>[] ROWS = {
            new Row<>("temperature", UnitSet.Temperature.values(),
                    UnitSet::temperature, on -> UnitConfig.current().with(on)),
            new Row<>("length", UnitSet.Length.values(),
                    UnitSet::length, on -> UnitConfig.current().with(on)),
            new Row<>("speed", UnitSet.Speed.values(),
                    UnitSet::speed, on -> UnitConfig.current().with(on)),
            new Row<>("pressure", UnitSet.Pressure.values(),
                    UnitSet::pressure, on -> UnitConfig.current().with(on)),
            new Row<>("mass", UnitSet.Mass.values(),
                    UnitSet::mass, on -> UnitConfig.current().with(on)),
            new Row<>("volume", UnitSet.Volume.values(),
                    UnitSet::volume, on -> UnitConfig.current().with(on)),
    };

    public SettingsScreen(@Nullable Screen parent) {
        super(Component.translatable("melnevex_core.settings.title"), parent, W, H, ACCENT);
    }

    @Override
    protected void layout() {
        sillyTips.clear();
        // Presets run left to right from the choice column; each call returns the x just past its
        // button plus GAP, which the next preset starts from.
        int x = CHOICE_X;
        x = preset(x, "metric", UnitSet.METRIC, ACCENT);
        x = preset(x, "imperial", UnitSet.IMPERIAL, ACCENT);
        preset(x, "absurd", UnitSet.ABSURD, SILLY);
        for (int i = 0; i < ROWS.length; i++) {
            // Row i sits at 78 + 19 * i, so the six rows start at 78, 97 and so on up to 173.
            addRow(ROWS[i], ROWS_Y + i * ROW_H);
        }
    }

    private int preset(int x, String key, UnitSet set, int accent) {
        Component label = tr("units.preset." + key);
        // The label plus 14 of padding, never under 70: a 40-wide label gives 70, an 80-wide label
        // gives 94.
        int w = Math.max(PRESET_MIN_W, font.width(label) + 14);
        // Shown selected only while the stored set equals this preset as a whole, so changing any
        // single row drops the highlight unless the result matches a preset again.
        addRenderableWidget(new UiButton(x, PRESET_Y, w, CHOICE_H, label,
                UiButton.Style.SECONDARY, () -> accent, () -> UnitConfig.set(set))
                .selected(() -> UnitConfig.current().equals(set)));
        if (set == UnitSet.ABSURD) {
            sillyTips.add(new SillyTip(x, PRESET_Y, w, "units.preset.absurd.tip"));
        }
        return x + w + GAP;
    }

    private <E extends Enum<E> & UnitSet.Choice> void addRow(Row<E> row, int y) {
        int x = CHOICE_X;
        for (E choice : row.choices()) {
            // Keys take the form units.<row key>.<enum name in lower case>; the silly tooltip key
            // adds .tip to the same key.
            String key = "units." + row.key() + "." + choice.name().toLowerCase(Locale.ROOT);
            Component label = tr(key);
            int w = Math.max(CHOICE_MIN_W, font.width(label) + 12);
            int accent = choice.silly() ? SILLY : ACCENT;
            // The click reads the current set at that moment and replaces only this row's
            // quantity, so choices made in other rows survive.
            addRenderableWidget(new UiButton(x, y, w, CHOICE_H, label,
                    UiButton.Style.SECONDARY, () -> accent,
                    () -> UnitConfig.set(row.with().apply(choice)))
                    .selected(() -> row.get().apply(UnitConfig.current()) == choice));
            if (choice.silly()) {
                sillyTips.add(new SillyTip(x, y, w, key + ".tip"));
            }
            x += w + GAP;
        }
    }

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        UiEye.draw(g, LABEL_X, 11, 1, UiEye.Mood.AWAKE, 0xff2a2621, 0, 0);
        Ui.eyebrow(g, font, title.getString().toUpperCase(Locale.ROOT), LABEL_X + 16, 11, ACCENT);
        // ew is the drawn eyebrow's width; the lead ticker starts 8 past it and its width, W - 28
        // - ew - 8, runs it up to the right inset at W - 14.
        int ew = Ui.eyebrow(g, font, tr("units").getString().toUpperCase(Locale.ROOT), LABEL_X, 37, 0xffcdbfa5);
        Ui.ticker(g, font, tr("units.lead").getString(), LABEL_X + ew + 8, 37,
                W - 28 - ew - 8, 0xffa0937d);

        g.text(font, tr("units.preset"), LABEL_X, PRESET_Y + 3, 0xffcdbfa5, false);
        tip(LABEL_X, PRESET_Y, 98, CHOICE_H, mx, my, ACCENT, tr("units.preset.tip"));

        Ui.rule(g, LABEL_X, ROWS_Y - 7, W - 28, 0xff3a342c);
        for (int i = 0; i < ROWS.length; i++) {
            int y = ROWS_Y + i * ROW_H;
            g.text(font, tr("units." + ROWS[i].key()), LABEL_X, y + 3, 0xffcdbfa5, false);
            tip(LABEL_X, y, 98, CHOICE_H, mx, my, ACCENT, tr("units." + ROWS[i].key() + ".tip"));
        }
        // Drawn after the label tips, using the positions recorded by the last layout, so they
        // follow the buttons even when labels change width.
        for (SillyTip t : sillyTips) {
            tip(t.x(), t.y(), t.w(), CHOICE_H, mx, my, SILLY, tr(t.key()));
        }

        // Four below the last row slot: 78 + 6 * 19 + 4 = 196, which puts the two sample lines at
        // 213 and 224 inside the 236-high panel.
        int ruleY = ROWS_Y + ROWS.length * ROW_H + 4;
        Ui.rule(g, 10, ruleY, W - 20, 0xff3a342c);
        Ui.eyebrow(g, font, tr("units.example").getString().toUpperCase(Locale.ROOT),
                LABEL_X, ruleY + 6, 0xffa0937d);
        // The sample figures are fixed strings passed as translation arguments; nothing here
        // converts them through the chosen units.
        Component dive = Component.translatable("melnevex_core.settings.units.sample.dive",
                "400", "40", "4");
        Component load = Component.translatable("melnevex_core.settings.units.sample.load",
                "5", "71", "12");
        Ui.ticker(g, font, dive.getString(), LABEL_X, ruleY + 17, W - 28, 0xfff1e6d0);
        Ui.ticker(g, font, load.getString(), LABEL_X, ruleY + 28, W - 28, 0xfff1e6d0);
    }

    /**
     * Every key used on this screen is relative to the melnevex_core.settings. prefix added here.
     */
    private static Component tr(String key) {
        return Component.translatable("melnevex_core.settings." + key);
    }
}
