package com.melnevex.tech.travel.lift.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.tech.travel.lift.LiftHeadBlockEntity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The balance scale: counterweight panned against live car load, with the beam tilted by the imbalance.
 */
final class LiftBalance {
    /** Tilt saturates here: at 120 kg both pans reach full offset and more never tilts further. */
    static final float FULL_TILT_KG = 120.0f;
    /** Strip height in pixels. */
    static final int HEIGHT = 52;

    private LiftBalance() {
    }

    /** Beam + readout colour over three bands: ≤10 kg balanced, ≤50 kg watch, past that a warning. */
    static int colour(int imbalanceKg) {
        int band = Math.abs(imbalanceKg);
        // A 10 kg imbalance is still green; 11 to 50 kg is amber; past 50 kg, either sign, is
        // orange-red.
        return band <= 10 ? 0xFF9BE34A : band <= 50 ? 0xFFFFB319 : 0xFFFF6B2C;
    }

    /** Beam tilt as a ratio in [-1, 1]. */
    static float tiltFor(int imbalanceKg) {
        // 60 kg gives 0.5; 300 kg or -300 kg clamps to 1 or -1.
        return Math.clamp(imbalanceKg / FULL_TILT_KG, -1.0f, 1.0f);
    }

    static void drawBody(GuiGraphicsExtractor g, int x, int y, int width, float tilt, int imbalanceKg) {
        final int noon = 0xFF5A5046, rust = 0xFFA0937D;
        int centre = x + width / 2;
        int py = y + 20;          // pivot point: where pole meets beam
        int arm = width / 2 - 16; // pan reach from centre
        // At full tilt each pan end sits 7 px off the pivot line, one up and one down.
        float drop = 7.0f * tilt; // offset at full arm

        // Post: a widening stand below the pivot.
        for (int i = 0; i < 8; i++) {
            // The post widens one pixel a side every two rows, over eight rows.
            g.fill(centre - 1 - i / 2, py + 2 + i, centre + 2 + i / 2, py + 3 + i, noon);
        }
        g.fill(centre - 7, py + 10, centre + 8, py + 12, noon); // foot

        // Beam: tilting rigid arm with an imbalance-coloured trace.
        int beam = colour(imbalanceKg);
        for (int i = -arm; i <= arm; i++) {
            float bx = centre + i;
            // Beam height runs linearly from +drop at the left end to -drop at the right, pivoting
            // at the centre.
            float by = py - drop * i / (float) arm;
            Ui.fillF(g, bx, by - 1.0f, bx + 1.0f, by + 1.0f, Ui.mix(noon, beam, 0.55f));
        }
        Ui.disk(g, centre + 0.5f, py, 2.2f, beam); // fulcrum jewel

        // Strings and pans hang from each end of the beam.
        for (int side = -1; side <= 1; side += 2) {
            float sx = centre + side * arm;
            // Pans use the same end offset as the beam, so strings stay attached at every tilt.
            float sy = py - drop * side;
            Ui.fillF(g, sx, sy, sx + 1.0f, sy + 10.0f, rust);            // string
            Ui.fillF(g, sx - 12.0f, sy + 10.0f, sx + 13.0f, sy + 13.0f,  // pan plate
                     side < 0 ? 0xFFB4C2CE : noon);
            Ui.fillF(g, sx - 11.0f, sy + 13.0f, sx + 12.0f, sy + 14.0f, 0xFF0E0C0A); // under-shadow
        }
    }

    static void drawText(GuiGraphicsExtractor g, Font font, int x, int y, int width,
                         int imbalanceKg, int carKg, int counterKg) {
        int centre = x + width / 2;
        // Must match drawBody's arm so each weight label sits under its pan.
        int arm = width / 2 - 16;

        Component stamp = Component.translatable("gui.melnevex_tech.lift.kg", LiftHeadBlockEntity.signedKg(imbalanceKg));
        float scale = 1.25f;
        // The stamp is centred on its scaled width, not its raw font width.
        Ui.stamp(g, font, stamp, centre - font.width(stamp) * scale / 2.0f, y, scale, colour(imbalanceKg));

        int read = 0xFFCDBFA5, top = y + 43;
        Ui.textCentered(g, font, Component.translatable("gui.melnevex_tech.lift.pan_car", carKg), centre - arm, top, read, false);
        Ui.textCentered(g, font, Component.translatable("gui.melnevex_tech.lift.pan_counter", counterKg), centre + arm, top, read, false);
    }
}
