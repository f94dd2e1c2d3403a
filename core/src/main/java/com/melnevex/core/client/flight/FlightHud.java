package com.melnevex.core.client.flight;

import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.ui.HudZones;
import com.melnevex.core.client.ui.Ui;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jspecify.annotations.Nullable;

/**
 * The flight readout, drawn from a layer registered above the contextual
 * info bar.
 *
 * <p>Flight state is read live from the client; position context comes
 * in through small provider fields - null means "not flying over that
 * kind of world" and the line is omitted, so dependants wire them to
 * their own world code and the core ships none.
 */
public final class FlightHud {

    /** Minecraft's normal gravity per tick. */
    private static final double NORMAL_GRAVITY = 0.08;

    private static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_core", "flight_speed");

    /** Stays on this long after the last speed change, then fades out. */
    private static final long SHOW_NANOS = 2_500_000_000L;
    /** Distance of the bottom row from the bottom of the screen when the status bars are low. */
    private static final int ROW = 35;
    /** Status bar height above which the readout moves up to clear them. */
    private static final int BARS = 39;
    /** Vertical step between rows. */
    private static final int LINE = 10;
    private static final float FADE_IN = 12f;
    private static final float FADE_OUT = 2.5f;

    /** Where the local player is on a planet: the height and what it is orbiting, or none. */
    @FunctionalInterface
    public interface Planet {
        FlightReadout.@Nullable Planet read(LocalPlayer player);
    }

    /** Out in between the worlds: the readout pieces, and any note. */
    @FunctionalInterface
    public interface Space {
        FlightReadout.@Nullable Space read(LocalPlayer player);
    }

    /** Extra text trailing the look controls hint. */
    @FunctionalInterface
    public interface HintExtra {
        FlightReadout.@Nullable Text read(LocalPlayer player);
    }

    /**
     * Each provider defaults to returning null, which omits its lines. The fields are volatile so
     * a provider set on another thread is seen by the render thread.
     */
    private static volatile Planet planet = player -> null;
    private static volatile Space space = player -> null;
    private static volatile HintExtra hintExtra = player -> null;

    private static float alpha;
    private static long lastFrame;
    private static List<FlightReadout.Row> shown = List.of();

    private FlightHud() {
    }

    /** Supplies planet context for this frame's readout. */
    public static void providePlanet(final Planet source) {
        planet = Objects.requireNonNull(source);
    }

    /** Supplies in-between-worlds context for this frame's readout. */
    public static void provideSpace(final Space source) {
        space = Objects.requireNonNull(source);
    }

    /** Supplies the look hint's trailing note for this frame's readout. */
    public static void provideHintExtra(final HintExtra source) {
        hintExtra = Objects.requireNonNull(source);
    }

    static void register(final RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CONTEXTUAL_INFO_BAR, ID, FlightHud::draw);
    }

    private static void draw(final GuiGraphicsExtractor g, final DeltaTracker delta) {
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer player = mc.player;
        final long now = System.nanoTime();
        // Elapsed seconds since the last frame. It is zero on the first frame, or after a gap over
        // half a second, so the fade snaps to its target instead of jumping by a large step.
        final float dt = lastFrame != 0L && now - lastFrame <= 500_000_000L
                ? (now - lastFrame) / 1_000_000_000f : 0f;
        lastFrame = now;

        final Hud hud = mc.gui.hud;
        // With no player or a hidden HUD, alpha resets to zero so the readout fades in from
        // nothing the next time it appears.
        if (player == null || hud.isHidden()) {
            alpha = 0f;
            return;
        }

        // The speed key counts only while no screen is open, so holding it in a menu shows no
        // hint.
        final boolean speedKey = FlightClient.SPEED.isDown() && mc.gui.screen() == null;
        final FlightReadout.Hint hint = speedKey ? FlightReadout.Hint.SPEED_KEY
                : FlightClient.lookHint() ? FlightReadout.Hint.LOOK : FlightReadout.Hint.NONE;
        final FlightReadout.Keys keys = new FlightReadout.Keys(
                mc.options.keyUp.getTranslatedKeyMessage(),
                mc.options.keyJump.getTranslatedKeyMessage(),
                mc.options.keyShift.getTranslatedKeyMessage(),
                FlightClient.SPEED.getTranslatedKeyMessage());
        final FlightReadout.State state = new FlightReadout.State(
                FlightClient.mayFlyFast(player), FlightClient.enabled(), FlightClient.multiplier(),
                speedKey || now - FlightClient.changedAt() < SHOW_NANOS,
                FlightClient.metresPerSecond(), player.getGravity() / NORMAL_GRAVITY,
                planet.read(player), FlightClient.hold(), FlightClient.landingPercent(), space.read(player),
                hint, keys, hint == FlightReadout.Hint.LOOK ? hintExtra.read(player) : null);

        final List<FlightReadout.Row> rows = FlightReadout.rows(state);
        if (!rows.isEmpty()) {
            // An empty result keeps the previous rows, so the fade-out still has text to draw.
            shown = rows; // keep the last rows to fade out
        }
        final float target = rows.isEmpty() ? 0f : 1f;
        // Reduced motion, or a zero dt, skips the fade and jumps straight to the target.
        alpha = ConditionConfig.reducedMotion() || dt == 0f ? target
                : Ui.approach(alpha, target, target > alpha ? FADE_IN : FADE_OUT, dt);
        // Below this alpha the text is invisible, so nothing is drawn and no zone is claimed.
        if (alpha < 0.03f || shown.isEmpty()) {
            return;
        }

        final Font font = mc.font;
        final int bars = Math.max(hud.leftHeight, hud.rightHeight);
        final int cx = g.guiWidth() / 2;
        // The bottom row sits above whichever status bar column is taller, once it passes BARS.
        // For example, bars of 49 put it at height-49; otherwise it sits at height-35.
        final int bottom = g.guiHeight() - (bars > BARS ? bars : ROW);
        // Rows stack upward from the bottom. For example, three rows start at bottom-20.
        final int top = bottom - (shown.size() - 1) * LINE;

        int widest = 0;
        for (int i = 0; i < shown.size(); i++) {
            final FlightReadout.Row row = shown.get(i);
            final Component line = line(row);
            widest = Math.max(widest, font.width(line));
            Ui.textCentered(g, font, line, cx, top + i * LINE,
                    Ui.alpha(colour(row.tone()), alpha), true);
        }
        // Widths are rounded outward so odd widths stay covered. With cx 100 and widest 51, the
        // zone spans x 75 to 126 and reaches the last row's full line height.
        HudZones.claim(ID, cx - widest / 2, top, cx + (widest + 1) / 2, bottom + font.lineHeight);
    }

    private static Component line(final FlightReadout.Row row) {
        Component line = null;
        for (final FlightReadout.Text text : row.pieces()) {
            final Component piece = Component.translatable(text.key(), text.args());
            // Each further piece wraps the line so far in the JOIN pattern, nesting from the left.
            line = line == null ? piece : Component.translatable(FlightReadout.JOIN, line, piece);
        }
        // A row with no pieces draws as empty text rather than null.
        return line == null ? Component.empty() : line;
    }

    /** Maps a row tone to its colour. */
    private static int colour(final FlightReadout.Tone tone) {
        return switch (tone) {
            case PLAIN -> 0xFFF1E6D0;
            case HELD -> 0xFFFFB319;
            case QUIET -> 0xFFCDBFA5;
            case WARN -> 0xFFFF6B2C;
        };
    }
}
