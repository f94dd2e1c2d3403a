package com.melnevex.adventure.client.screen;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.client.AdventureKeys;
import com.melnevex.adventure.client.species.SpeciesLookClient;
import com.melnevex.adventure.client.species.WakingClient;
import com.melnevex.adventure.client.species.WakingEye;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.species.Bonus;
import com.melnevex.adventure.species.Kinship;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.adventure.species.waking.Waking;
import com.melnevex.adventure.species.waking.WakingCeremony;
import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiToast;
import com.melnevex.core.client.ui.UiTooltip;
import com.melnevex.core.client.ui.UiTrail;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The waking ceremony: a ring of species plates for one home at a time, a card describing the shown species, the
 * omen strip, and a hold-to-wake bar. On a first waking it plays an intro (heartbeat trace, stamped plates, the eye
 * opening) that a click or key skips.
 */
public final class WakingScreen extends ScaledScreen {

    private static final int W = 470;
    private static final int H = 252;

    private static final int CX = 116;
    private static final int CY = 117;
    private static final int HUB = 44;
    private static final int RING = 82;
    private static final int PW = 58;
    private static final int PH = 38;

    /** Plate offsets from the hub centre, indexed by how many species share the home, then by slot. */
    private static final int[][][] LAYOUTS = {
        {},
        {{0, -86}},
        {{76, -30}, {-76, -30}},
        {{0, -86}, {76, 40}, {-76, 40}},
        {{76, -42}, {76, 40}, {-76, 40}, {-76, -42}},
        {{0, -86}, {82, -24}, {60, 62}, {-60, 62}, {-82, -24}},
    };

    /** Top of the home tabs under the ring. */
    private static final int TAB_Y = 208;

    private static final int TAB_H = 12;

    private static final int TAB_GAP = 4;

    private static final int CARD_X = 238;
    private static final int CARD_R = W - 8;
    private static final int CARD_Y = 9;
    private static final int CARD_B = 222;
    /** The omen strip sits bottom-left, under the ring. */
    private static final int STRIP_X = 6;
    private static final int STRIP_W = 222;
    private static final int BOTTOM_Y = 228;
    private static final int BOTTOM_H = 20;
    /** Width of the "Not yet" / close button. */
    private static final int NOT_YET_W = 64;
    private static final int CARD_GAP_MIN = 3;

    private static final int SWATCH_W = 14;
    private static final int SWATCH_H = 10;
    private static final int SWATCH_Y = 167;

    /** How long the wake bar must be held. */
    private static final float HOLD_SECONDS = 2.0f;

    /**
     * Nature marks per species, by ordinal: one character per nature line, '+' a strength, '-' a weakness, anything
     * else a neutral trait.
     */
    private static final String[] NATURE = {
        "++-~",
        "+++-",
        "+-~",
        "++-~",
        "++--~",
        "++-~",
        "+--~",
        "++-~",
        "++-~",
        "++--~",
        "++-~",
        "++--~",
        "++--~",
        "+++-~",
        "++--~",
        "++--",
        "+++-~",
        "+++---~",
    };

    // Intro timing: the full first-waking reveal, and the gap between plate stamps.
    private static final float FULL_RING_AT = 1.65f;
    private static final float FULL_GAP = 0.09f;

    private static final float SHORT_GAP = 0.035f;

    private boolean first;
    private boolean readOnly;
    private boolean announced;
    private boolean told;
    /** Set by {@link #sample}: the screen shows a given state and sends nothing to the server. */
    private boolean sampled;
    /** A sample can pin the omen almanac open. */
    private boolean almanacPinned;
    private long openedAt;
    /** Seconds until the ring starts drawing. Fixed at open. */
    private float ringAt;
    private float gap;

    private @Nullable Species chosen;
    private @Nullable Species hovered;
    /** The species the model and coats were last set up for. */
    private @Nullable Species shownSpecies;
    /** The home the ring is showing right now. */
    private Species.Home page = Species.Home.GROUND;

    private final int[][] tabBoxes = new int[Species.Home.values().length][];
    private int coat;
    private int hoveredCoat = -1;

    private float hold;
    private boolean holding;
    private boolean woke;
    private int printsHeard;

    /** The eye's centre and size, eased towards their targets. */
    private float eyeX = CX;
    private float eyeY = CY - 2;
    private float eyePx = 4;

    /** The pupil's pull, in pixels, towards whatever it is looking at. */
    private float lookX;
    private float lookY;
    /** How far the model has faded in, 0..1. */
    private float modelIn;
    /** A short scale pop when the shown species changes, decaying to zero. */
    private float modelPop;
    /** Each plate's hover lift, eased. */
    private final float[] lift = new float[Species.COUNT];

    /** Intro sound counters: how many plate stamps and print stamps have been played. */
    private int stampsHeard;

    private int printsStampHeard;
    private boolean beatHeard;
    private boolean eyeHeard;

    /** Seconds since the cursor last rested on a plate. */
    private float idleFor;

    private @Nullable Omen shownOmen;
    /** The omen strip's flip when its omen changes, decaying to zero. */
    private float omenFlip;

    /** The hover zone under the cursor this frame (one of the Z_ constants). */
    private int hoverZone;
    /** Tooltip lines for this frame, or null. */
    private List<Component> tip;
    private int tipAccent;

    /** Whether the omen almanac is drawn over the screen this frame. */
    private boolean almanac;
    /** Kinship captured when sampling. */
    private @Nullable Kinship pinnedKinship;

    private @Nullable Omen pinnedOmen;
    /** Whether the player's level allows changing species and picking an omen. */
    private boolean changeable;

    /** Already woken and allowed to change: the screen offers a re-wake. */
    private boolean rewake;

    /** The omen picked for a re-wake. Only sent when {@link #changeable}. */
    private @Nullable Omen pickedOmen;
    /** The omen picker is open over the screen. */
    private boolean picker;

    private int overOmen = -1;
    private final int[][] omenBoxes = new int[Omen.VALUES.length][];

    // Hover zones returned by zoneAt.
    private static final int Z_NONE = 0;
    private static final int Z_STRIP = 1;
    private static final int Z_WAKE = 2;
    private static final int Z_NOT_YET = 3;
    private static final int Z_CALLED = 4;
    private static final int Z_KIN = 5;

    /** The "later" toast after backing out of a first waking is shown once per session. */
    private static boolean toldLater;

    private static final int MOST_ON_A_PAGE = 5;

    private long lastFrameAt;
    /** Card scroll offset, eased towards {@link #cardGoal}, and its maximum. */
    private float cardScroll;

    private float cardGoal;
    private int cardMax;

    public WakingScreen(@Nullable Screen parent) {
        super(Component.translatable("gui.melnevex_adventure.waking"), parent, W, H, 0xFFFFB319);
    }

    /** Marks this as the first waking, which plays the full intro. */
    public WakingScreen first(boolean first) {
        this.first = first;
        return this;
    }

    /**
     * Shows a given species, coat and omen instead of the player's own state. A sample sends nothing to the server.
     */
    public WakingScreen sample(@Nullable Species species, int coat, boolean almanac, @Nullable Omen omen) {
        sampled = true;
        this.chosen = species;
        this.coat = coat;
        this.almanacPinned = almanac;
        this.pinnedOmen = omen;
        var player = Minecraft.getInstance().player;
        if (player != null) {
            pinnedKinship = SpeciesData.kinship(player);
        }
        return this;
    }

    private Kinship kinship() {
        return pinnedKinship != null ? pinnedKinship : SpeciesData.kinship(minecraft.player);
    }

    private @Nullable Omen liveOmen() {
        return pinnedOmen != null ? pinnedOmen : WakingClient.liveOmen();
    }

    private @Nullable Omen omenNow() {
        return pickedOmen != null ? pickedOmen : liveOmen();
    }

    /** A re-wake into the species and omen already held would change nothing. */
    private boolean unchanged(SpeciesState state) {
        // Requires rewake, so a first waking never counts as unchanged even when the species
        // matches.
        return rewake && chosen == state.speciesOrNull() && omenNow() == state.omenOrNull();
    }

    @Override
    protected void layout() {
        clearWidgets();
        // Runs once; later layouts from resizing only clear widgets and keep state, sounds and the
        // server notice.
        if (announced || minecraft.player == null) return;
        announced = true;
        openedAt = System.nanoTime();

        var state = SpeciesData.state(minecraft.player);
        int level = AdventureData.peek(minecraft.player).map(p -> p.level()).orElse(0);
        changeable = Waking.changeable(level);
        // These are exclusive: woken and changeable gives rewake, woken and not changeable gives
        // readOnly, and not woken gives neither.
        rewake = state.woken() && changeable;
        readOnly = state.woken() && !changeable;
        // A sample keeps the species, coat and omen it was given.
        if (state.woken() && !sampled) {
            chosen = state.speciesOrNull();
            coat = state.coat();
        }
        // A re-wake starts from the held omen; a first waking clears the live omen and tells the server it is open.
        if (rewake && !sampled) pickedOmen = state.omenOrNull();
        else if (!readOnly && !sampled) {
            WakingClient.clearLiveOmen();
            ClientPacketDistributor.sendToServer(new AdventureNetwork.WakingScreen(true));
            told = true;
        }

        // Open on the chosen species' home, else the strongest caller's.
        var caller = kinship().strongest();
        if (chosen != null) page = chosen.home();
        else if (caller != null) page = caller.home();

        boolean full = first && !readOnly && !calm();
        // Worked timings. In the full intro, plates stamp at 1.65 + 0.25 + i * 0.09, prints start
        // at 2.47, the eye opens at 2.72 and input unlocks at 3.17s. In the short one, the last
        // stamp slot is 0.475s, prints start at 0.595s and, when not first, input unlocks at
        // 1.095s.
        ringAt = full ? FULL_RING_AT : 0.05f;
        gap = full ? FULL_GAP : SHORT_GAP;
        // Samples and reduced motion start past the intro.
        if (sampled || calm()) openedAt -= (long) (introEnd() * 1e9) + 1_000_000_000L;
    }

    @Override
    public void removed() {
        SpeciesLookClient.clearPreview();
        // The close notice goes out only when the open notice did.
        if (told) ClientPacketDistributor.sendToServer(new AdventureNetwork.WakingScreen(false));
        super.removed();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return !forced();
    }

    /** Backing out of a first waking shows a toast once per session. A forced screen cannot be closed. */
    @Override
    public void onClose() {
        // A forced screen closes only through wake(), which sets woke first.
        if (forced() && !woke) return;

        // The "later" toast is only for backing out of a first waking, and only once while the
        // class is loaded.
        if (!readOnly && !rewake && !woke && !toldLater) {
            toldLater = true;
            UiToast.show(new UiToast(
                    Component.translatable("gui.melnevex_adventure.waking.later.eyebrow"),
                    Component.translatable("gui.melnevex_adventure.waking.later.title"),
                    Component.translatable("gui.melnevex_adventure.waking.later.detail"),
                    0xFFFFB319));
        }
        super.onClose();
    }

    /** Reduced motion: skip the intro and most easing. */
    private boolean calm() {
        return ConditionConfig.reducedMotion();
    }

    /** Woken once before and at level 5 or above: the screen cannot be closed until the player wakes. */
    private boolean forced() {
        if (readOnly || minecraft == null || minecraft.player == null) return false;
        var state = SpeciesData.state(minecraft.player);
        int level = AdventureData.peek(minecraft.player).map(p -> p.level()).orElse(0);
        // Needs both a past waking and level 5 or above; read-only screens are never forced.
        return Waking.wokeOnce(state) && level >= 5;
    }

    private float age() {
        return (System.nanoTime() - openedAt) / 1e9f;
    }

    /** When the {@code i}-th plate of the page stamps in. */
    private float stampAt(int i) {
        return ringAt + 0.25f + i * gap;
    }

    /** When the paw prints start landing: after the last possible plate. */
    private float printsAt() {
        // Timed from the fifth slot whatever the page holds. That keeps prints, eye and intro end
        // at the same moment on every home.
        return stampAt(MOST_ON_A_PAGE) + 0.12f;
    }

    /** The species on the current page. */
    private List<Species> onPage() {
        return Species.of(page);
    }

    /** A species' plate offset from the hub, by its home's size and its slot. */
    private static int[] spot(Species s) {
        List<Species> mates = Species.of(s.home());
        // LAYOUTS is indexed by how many species share the home. A home with more than five
        // species would index past the table.
        return LAYOUTS[mates.size()][mates.indexOf(s)];
    }

    private static int slot(Species s) {
        return Species.of(s.home()).indexOf(s);
    }

    /** Turns the ring to another home. */
    private void turnTo(Species.Home next) {
        if (next == page) return;
        page = next;
        // A hovered plate on the old page is dropped so the card and model do not keep a species
        // that is no longer visible.
        if (hovered != null && hovered.home() != page) hovered = null;
        click(SoundEvents.BOOK_PAGE_TURN, 1.1f, 0.5f);
    }

    /** When the eye starts to open, after the prints. */
    private float eyeAt() {
        return printsAt() + (first ? 0.25f : 0.05f);
    }

    /** End of the intro; input is ignored before it. */
    private float introEnd() {
        return eyeAt() + 0.45f;
    }

    private boolean opening() {
        return age() < introEnd();
    }

    /** Jumps to the end of the intro and silences its remaining sounds. */
    private void skipOpening() {
        float t = age();
        // Moves the start back only by the remaining intro time, so age lands exactly on
        // introEnd().
        if (t < introEnd()) openedAt -= (long) ((introEnd() - t) * 1e9);
        stampsHeard = Species.COUNT;
        printsStampHeard = Species.COUNT;
        eyeHeard = true;
        beatHeard = true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // dt is measured once per frame here and used by every easing below. It is 0 on the first
        // frame and capped at 0.1s so a stall does not jump animations.
        dt = frameDt(System.nanoTime());
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        var state = SpeciesData.state(player);
        // Woken by other means while a first waking is open: nothing left to offer.
        if (!readOnly && !rewake && state.woken() && !woke) {
            minecraft.gui.setScreen(null);
            return;
        }

        float t = age();
        float mx = (mouseX - ox) / scale;
        float my = (mouseY - oy) / scale;

        hoverBar = overBar(mx, my);
        // Cleared each frame; hovered drawing code sets it again.
        tip = null;
        // Reset every frame; strip() turns it on again while the strip is hovered.
        almanac = almanacPinned || picker;
        update(state, t, mx, my);

        // Backdrop, ring and hub.
        float ink = first && !readOnly ? Math.min(Ui.easeOutCubic(t / 0.35f), 1f) : Ui.easeOutCubic(t / 0.2f);
        float settle = first && !readOnly ? Ui.easeInOut((t - ringAt) / 0.6f) : 1f;
        if (minecraft.options.getMenuBackgroundBlurriness() >= 1) g.blurBeforeThisStratum();
        g.fill(0, 0, width, height, Ui.alpha(0xFF070605, ink * (0.97f - 0.07f * settle)));

        var p = g.pose();
        p.pushMatrix();
        p.translate(ox, oy);
        p.scale(scale, scale);
        if (first && !readOnly) heartbeat(g, t);
        ring(g, t, state);
        hubWell(g, t);
        p.popMatrix();

        // The model, then everything drawn over it in the next stratum.
        model(g, t);
        g.nextStratum();
        p.pushMatrix();
        p.translate(ox, oy);
        p.scale(scale, scale);
        eye(g, t);
        coats(g, t, mx, my);

        // Card, omen strip and bar slide in.
        float show = !readOnly && first
                ? Ui.easeOutCubic((t - eyeAt() + 0.10f) / 0.4f)
                : Ui.easeOutCubic((t - ringAt - 0.1f) / 0.35f);
        if (show > 0) {
            float slide = calm() ? 0 : (1f - show) * 8f;
            p.pushMatrix();
            p.translate(slide, 0);
            card(g, state, show);
            p.popMatrix();
            p.pushMatrix();
            p.translate(0, slide * 0.75f);
            strip(g, state, show, t);
            bar(g, state, show);
            p.popMatrix();
        }

        eyebrow(g, t, show);
        p.popMatrix();

        // The almanac or the tooltip on top of everything.
        if (almanac || tip != null) {
            g.nextStratum();
            p.pushMatrix();
            p.translate(ox, oy);
            p.scale(scale, scale);
            if (almanac) almanac(g, state);
            else UiTooltip.draw(g, font, tip, Math.round(mx), Math.round(my), tipAccent, W, H);
            p.popMatrix();
        }
    }

    private float frameDt(long now) {
        // lastFrameAt is 0 only before the first frame, which gives 0 rather than the time since
        // the clock's origin.
        float d = lastFrameAt == 0L ? 0f : Math.min(0.1f, (now - lastFrameAt) / 1e9f);
        lastFrameAt = now;
        return d;
    }

    // ------------------------------------------------------------------
    // Intro heartbeat trace.
    // ------------------------------------------------------------------

    /** A heartbeat trace across the screen that pulls into the hub as the ring appears. */
    private void heartbeat(GuiGraphicsExtractor g, float t) {
        if (t > ringAt + 0.35f) return;

        float grow = Ui.easeOutCubic((t - 0.3f) / 0.4f);
        float pull = Ui.easeInOut((t - ringAt) / 0.3f);
        float cx = 235 + (116 - 235) * pull;
        float half = 150 * grow * (1 - pull);
        if (half < 0.5f) return;

        // Two beats close together, the second weaker.
        float beat = Math.max(pulse(t, 0.8f), pulse(t, 1.02f) * 0.7f);
        int color = Ui.alpha(Ui.mix(0xFFC77F00, 0xFFFFE0A0, beat), 0.9f);
        int y = CY;
        int prev = y;
        for (int x = Math.round(cx - half); x <= Math.round(cx + half); x++) {
            float d = x - cx;
            int yy = y + Math.round(qrs(d) * beat);
            g.fill(x, Math.min(prev, yy), x + 1, Math.max(prev, yy) + 1, color);
            prev = yy;
        }

        float words = Math.min(
                Ui.easeOutCubic((t - 0.95f) / 0.5f),
                1f - Ui.easeOutCubic((t - ringAt + 0.15f) / 0.25f));
        if (words > 0) {
            var line = Component.translatable("gui.melnevex_adventure.waking.intro");
            Ui.textCentered(g, font, line, Math.round(235f), y + 16, Ui.alpha(0xFFCDBFA5, words), false);
        }
    }

    private static float pulse(float t, float at) {
        float d = t - at;
        return d < 0 ? 0 : (float) Math.exp(-d * 9f);
    }

    /** One heartbeat complex around {@code d = 0}, flat outside it. */
    private static float qrs(float d) {
        // Screen y grows downward, so negative values lift the trace. The wave bumps up to 2.5px
        // over -26..-14, is flat to -4, then rises to +3 at -1. It swings up to -14 at +1, down to
        // +6 at +4, and returns to 0 at +7.
        if (d < -26 || d > 18) return 0f;
        if (d < -14) return (float) (-2.5 * Math.sin((d + 26) / 12 * Math.PI));
        if (d < -4) return 0f;
        if (d < -1) return 3 * (d + 4) / 3;
        if (d < 1) return 3 - 17 * (d + 1) / 2;
        if (d < 4) return -14 + 20 * (d - 1) / 3;
        if (d < 7) return 6 - 6 * (d - 4) / 3;
        return 0f;
    }

    // ------------------------------------------------------------------
    // The ring of plates.
    // ------------------------------------------------------------------

    private void ring(GuiGraphicsExtractor g, float t, SpeciesState state) {
        float circle = Ui.easeOutCubic((t - ringAt - 0.1f) / 0.4f);
        if (circle <= 0) return;

        Ui.ring(g, CX, CY, RING - 0.5f, RING + 0.5f, Ui.alpha(0xFF3A342C, circle));

        // A spoke from the hub to the shown species' plate.
        Species shown = shown();
        if (shown != null && shown.home() == page && t > introEnd() - 0.2f) {
            int[] spot = spot(shown);
            double angle = Math.atan2(spot[1], spot[0]);
            // Stop the spoke where it enters the plate.
            double len = Math.hypot(spot[0], spot[1]);
            double ux = Math.abs(spot[0]) / len;
            double uy = Math.abs(spot[1]) / len;
            // Distance along the spoke where it crosses the plate's edge, taking the later of the
            // x and y crossings. For spot (0, -86), ux is 0 and uy is 1, so enter = 86 - 19 = 67
            // and the spoke runs from radius 45 to 68.
            double enter = Math.max(
                    ux < 1e-6 ? 0 : (Math.abs(spot[0]) - PW / 2.0) / ux,
                    uy < 1e-6 ? 0 : (Math.abs(spot[1]) - PH / 2.0) / uy);
            spoke(g, angle, HUB + 1f, (float) enter + 1, Ui.alpha(shown.color(), 0.9f));
        }

        Kinship kinship = kinship();
        Species caller = kinship.strongest();
        Species mine = state.speciesOrNull();

        for (Species s : onPage()) {
            plate(g, t, s, kinship, s == caller, mine);
        }

        tabs(g, t, caller, mine);
    }

    /** One tab per home under the ring; the home of the caller (or of the held species) gets a colour mark. */
    private void tabs(GuiGraphicsExtractor g, float t, @Nullable Species caller, @Nullable Species mine) {
        float in = calm() ? 1f : Ui.easeOutCubic((t - ringAt - 0.20f) / 0.3f);
        if (in <= 0) return;
        Species.Home[] homes = Species.Home.values();
        int total = -TAB_GAP;
        int[] widths = new int[homes.length];
        for (int i = 0; i < homes.length; i++) {
            // Each tab is its label plus 6px padding on each side; total starts at -TAB_GAP so
            // there is no trailing gap.
            widths[i] = font.width(tabLabel(homes[i])) + 12;
            total += widths[i] + TAB_GAP;
        }
        int x = CX - total / 2;
        // A re-wake or read-only screen marks the held species' home; a first waking marks the
        // caller's.
        Species marked = readOnly || rewake ? mine : caller;
        for (int i = 0; i < homes.length; i++) {
            Species.Home home = homes[i];
            boolean on = home == page;
            int w = widths[i];
            int y = TAB_Y + (on ? 0 : 1);
            // The hit box covers both the raised and lowered tab positions, hence the extra pixel.
            tabBoxes[i] = new int[] {x, TAB_Y, w, TAB_H + 1};
            if (on) {
                Ui.chamfer(g, x + 2, y + 2, w, TAB_H, 1, Ui.alpha(0x99000000, in));
            }
            Ui.chamfer(g, x, y, w, TAB_H, 1, Ui.alpha(on ? 0xFFFFB319 : 0xFF0E0C0A, in));
            g.fill(x + 1, y + 1, x + w - 1, y + TAB_H - 1, Ui.alpha(on ? 0xFF3A342C : 0xFF2A2621, in));
            g.text(font, tabLabel(home), x + 6, y + 2, Ui.alpha(on ? 0xFFF1E6D0 : 0xFFCDBFA5, in), false);
            if (marked != null && marked.home() == home) {
                g.fill(x + w - 5, y + 2, x + w - 3, y + 4, Ui.alpha(marked.color(), in));
            }
            x += w + TAB_GAP;
        }
    }

    private String tabLabel(Species.Home home) {
        return Component.translatable("gui.melnevex_adventure.waking.home." + home.id()).getString().toUpperCase(Locale.ROOT);
    }

    private Species.@Nullable Home tabAt(float mx, float my) {
        Species.Home[] homes = Species.Home.values();
        for (int i = 0; i < homes.length; i++) {
            int[] b = tabBoxes[i];
            if (b != null && mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) return homes[i];
        }
        return null;
    }

    /** A 3px bar from radius {@code from} to {@code to} along {@code angle}, around the hub centre. */
    private void spoke(GuiGraphicsExtractor g, double angle, float from, float to, int color) {
        var p = g.pose();
        p.pushMatrix();
        p.translate(CX, CY);
        p.rotate((float) angle);
        Ui.fillF(g, from, -1.5f, to, 1.5f, color);
        p.popMatrix();
    }

    private void plate(
            GuiGraphicsExtractor g, float t, Species s, Kinship kinship, boolean caller, @Nullable Species mine) {
        int i = s.ordinal();
        int n = slot(s);
        // Plates stamp in one after another, 0.2s each.
        float land = (t - stampAt(n)) / 0.2f;
        // Plates whose stamp time has not come are not drawn at all.
        if (land <= 0) return;
        float in = Ui.easeOutBack(land);
        // Fully opaque after 0.4 of the 0.2s landing, about 0.08s.
        float alpha = Math.min(1f, land * 2.5f);

        boolean isHovered = s == hovered;
        boolean isChosen = s == chosen;
        float up = lift[i];
        // Hover lifts the plate up and left.
        int[] spot = spot(s);
        float pcx = CX + spot[0] - up;
        float pcy = CY + spot[1] - up;

        var p = g.pose();
        p.pushMatrix();
        // The plate starts 35% larger and settles as it lands.
        float stamp = 1f + 0.35f * (1f - Math.min(1f, in));
        p.translate(pcx, pcy);
        p.scale(stamp, stamp);
        p.translate(-PW / 2f, -PH / 2f);

        int color = s.color();
        // When read-only, every species but the held one is dimmed.
        boolean dim = readOnly && mine != null && s != mine && !isHovered && !isChosen;

        // The shadow appears once the plate has landed and grows with the lift.
        int shadowD = land >= 1f ? 2 + Math.round(up) : 0;
        if (shadowD > 0) {
            Ui.chamfer(g, shadowD, shadowD, PW, PH, 1, Ui.alpha(0x99000000, alpha));
        }

        int edge = !isHovered && !isChosen ? 0xFF0E0C0A : Ui.mix(0xFF0E0C0A, color, 0.85f);
        Ui.chamfer(g, 0, 0, PW, PH, 1, Ui.alpha(edge, alpha));
        int face = isChosen
                ? Ui.mix(0xFF3A342C, color, 0.22f)
                : Ui.mix(0xFF2A2621, 0xFF3A342C, up);
        g.fill(1, 1, PW - 1, PH - 1, Ui.alpha(face, alpha));
        // Lit top edge, and a species-coloured underline when chosen.
        g.fill(1, 1, PW - 1, 2, Ui.alpha(Ui.mix(face, 0xFF5A5046, 0.80f), alpha));
        if (isChosen) g.fill(1, PH - 3, PW - 1, PH - 1, Ui.alpha(color, alpha));

        if (dim) {
            Ui.hatch(g, 1, 1, PW - 2, PH - 2, Ui.alpha(0x22000000, alpha), 3);
        }

        int iconTint = !isHovered && !isChosen && (!readOnly || s != mine)
                ? Ui.mix(0xFFA0937D, color, 0.35f)
                : color;
        AdventureIcons.rpg(g, AdventureIcons.Rpg.species(s), PW / 2f, 10, 16, Ui.alpha(iconTint, alpha));
        String name = Component.translatable(s.langKey()).getString();
        int nameColor = !isHovered && !isChosen
                ? (dim ? 0xFFA0937D : 0xFFCDBFA5)
                : 0xFFF1E6D0;
        int nw = font.width(name);
        if (nw <= PW - 4) {
            g.text(font, name, (PW - nw) / 2, 19, Ui.alpha(nameColor, alpha), false);
        } else {
            // Names wider than the plate scroll instead of being cut.
            Ui.ticker(g, font, name, 2, 19, PW - 4, Ui.alpha(nameColor, alpha));
        }

        // Kinship paw prints, landing one after another after the plates.
        int prints = kinship.prints(s);
        // Prints on slot n begin 0.04s after slot n-1. Print k shows once printsIn passes k * 0.6,
        // so one is about 0.09s after the previous.
        float printsIn = (t - printsAt() - n * 0.04f) / 0.15f;
        p.pushMatrix();
        p.translate(14.3f, 27 - (isChosen ? 1 : 0));
        p.scale(1.4f, 1.4f);
        for (int k = 0; k < 3; k++) {
            boolean earned = k < prints && printsIn > k * 0.6f;
            int c = earned ? color : 0xFF3A342C;
            // While idle, the caller's earned prints hop one after another.
            int bounce = 0;
            if (earned && caller && idleFor > 1.2f && !calm() && !readOnly) {
                // The hop cycle is 2.4 / 0.8 = 3s of idle time. Each print lifts 1px for 0.15s of
                // idle time, starting 0.15s after the previous one.
                float beat = idleFor * 0.8f % 2.4f - k * 0.12f;
                bounce = beat > 0 && beat < 0.12f ? -1 : 0;
            }
            UiTrail.print(g, k * 8, (k % 2 == 0 ? 1 : 0) + bounce, Ui.alpha(c, alpha));
        }
        p.popMatrix();

        p.popMatrix();
    }

    /** The dark well at the centre of the ring that the model stands in. */
    private void hubWell(GuiGraphicsExtractor g, float t) {
        float grow = calm() ? 1f : Ui.easeOutBack((t - ringAt - 0.05f) / 0.35f);
        if (grow <= 0) return;
        float r = HUB * grow;
        Ui.disk(g, CX + 3, CY + 3, r, 0x88000000);
        Ui.disk(g, CX, CY, r, 0xFF0E0C0A);
        Ui.disk(g, CX, CY, r - 1, 0xFF15130F);
        Ui.arc(g, CX, CY, r - 2.5f, r - 1f, 0.15, Math.PI - 0.15, 0xFF4A4238);
    }

    // ------------------------------------------------------------------
    // The player model.
    // ------------------------------------------------------------------

    /** The player, wearing the shown species' preview, turning slowly in the hub. */
    private void model(GuiGraphicsExtractor g, float t) {
        LocalPlayer player = minecraft.player;
        Species s = shown();
        // Fades in once the intro is within 0.3s of its end and something is shown; fades out when
        // nothing is shown.
        modelIn = Ui.approach(modelIn, s != null && t > introEnd() - 0.3f ? 1f : 0f, 10f, dt);
        modelPop = Ui.approach(modelPop, 0f, 9f, dt);
        // Skipped below 3% so a nearly faded model costs no render.
        if (player == null || modelIn < 0.03f) return;

        // Species with a scale bonus are drawn at that scale.
        float speciesScale = 1f;
        if (s != null) {
            for (Bonus b : s.bonuses()) {
                // Compares the underlying attribute values so scale bonuses match however the
                // holder was obtained. Several scale bonuses add up.
                if (b.attribute().get().value() == Attributes.SCALE.value()) {
                    speciesScale += (float) b.amount();
                }
            }
        }
        // 33px base. A +0.25 scale bonus at full fade and no pop gives 33 * 1.25 = 41.25.
        float size = 33f * speciesScale * (0.7f + 0.3f * modelIn) * (1f + 0.08f * modelPop);

        int x0 = Math.round(ox + 74 * scale);
        int y0 = Math.round(oy + 90 * scale);
        int x1 = Math.round(ox + 158 * scale);
        int y1 = Math.round(oy + 164 * scale);

        EntityRenderer<? super LocalPlayer, ?> renderer = minecraft.getEntityRenderDispatcher().getRenderer(player);
        EntityRenderState raw = renderer.createRenderState(player, 1f);
        // No shadow and no glowing outline.
        raw.shadowPieces.clear();
        raw.outlineColor = 0;
        // Turns at 24 degrees per second from a -28 degree start; held still under reduced motion.
        float yaw = calm() ? -28f : -28f + age() * 24f;
        if (raw instanceof LivingEntityRenderState living) {
            // Face the viewer and undo the entity's own scale; the species scale is applied through size.
            living.bodyRot = 180f + yaw;
            living.yRot = 0f;
            living.xRot = 0f;
            // Dividing by the entity's own scale before setting it to 1 keeps the box, and the
            // model's vertical centre t3, at unscaled size.
            living.boundingBoxWidth /= living.scale;
            living.boundingBoxHeight /= living.scale;
            living.scale = 1f;
        }

        var rot = new Quaternionf().rotateZ((float) Math.PI);
        var tilt = new Quaternionf().rotateX((float) Math.toRadians(-4.0));
        rot.mul(tilt);
        var t3 = new Vector3f(0f, raw.boundingBoxHeight / 2f + 0.0625f, 0f);

        g.entity(raw, size * scale, t3, rot, tilt, x0, y0, x1, y1);
    }

    private void eye(GuiGraphicsExtractor g, float t) {
        float grow = calm() ? 1f : Ui.easeOutCubic((t - ringAt - 0.1f) / 0.3f);
        if (grow <= 0) return;

        // Once the model is up, the eye moves above it and shrinks.
        boolean body = modelIn > 0.5f;
        float tx = CX;
        float ty = body ? 80f : CY - 2;
        float tpx = body ? 2.0f : 4.0f;
        // Reduced motion snaps to the target; approach() then has nothing left to ease.
        if (calm()) {
            eyeX = tx;
            eyeY = ty;
            eyePx = tpx;
        }
        eyeX = Ui.approach(eyeX, tx, 12f, dt);
        eyeY = Ui.approach(eyeY, ty, 12f, dt);
        eyePx = Ui.approach(eyePx, tpx, 12f, dt);

        float open = Ui.easeInOut((t - eyeAt()) / 0.45f);
        // Once fully open, it blinks briefly every 4.7s.
        long ms = System.currentTimeMillis();
        // Blinks for 130ms of every 4.7s by wall-clock time, so it stays in step across frames
        // without keeping state.
        boolean blink = open >= 1f && ms % 4700 < 130;
        float shut = blink ? 1.0f : 1.0f - open;
        WakingEye.draw(g, eyeX, eyeY, eyePx * grow, lookX, lookY, shut, 0xFFFFB319, 0xFF15130F);
    }

    // ------------------------------------------------------------------
    // Coat swatches.
    // ------------------------------------------------------------------

    private void coats(GuiGraphicsExtractor g, float t, float mx, float my) {
        // The swatches fade in with the model.
        Species s = shown();
        if (s == null || modelIn < 0.30f) return;
        // Swatches reach full alpha when modelIn reaches 0.8.
        float alpha = Math.min(1f, (modelIn - 0.30f) / 0.5f);

        int x0 = coatStart(s);
        for (int c = 0; c < s.coatCount(); c++) {
            int x = x0 + c * (SWATCH_W + 5);
            int y = SWATCH_Y;
            boolean on = c == coat;
            // The selected swatch sits up on a shadow; the others sit one pixel lower.
            if (on) Ui.chamfer(g, x + 2, y + 2, SWATCH_W, SWATCH_H, 1, Ui.alpha(0x99000000, alpha));
            int dy = on ? 0 : 1;
            Ui.chamfer(g, x, y + dy, SWATCH_W, SWATCH_H, 1, Ui.alpha(c == hoveredCoat ? 0xFFCDBFA5 : 0xFF0E0C0A, alpha));
            g.fill(x + 1, y + dy + 1, x + SWATCH_W - 1, y + dy + SWATCH_H - 1, Ui.alpha(s.coatColor(c), alpha));
            if (on) g.fill(x + 1, y + SWATCH_H + 2, x + SWATCH_W - 1, y + SWATCH_H + 3, Ui.alpha(0xFFF1E6D0, alpha));

            if (c == hoveredCoat) {
                boolean change = (readOnly || rewake)
                        && minecraft.player != null && s == SpeciesData.species(minecraft.player);
                tip(
                        Component.translatable(
                                change
                                        ? "gui.melnevex_adventure.waking.coat.change"
                                        : "gui.melnevex_adventure.waking.coat",
                                Component.translatable(s.langKey() + ".coat." + c)),
                        s.color());
            }
        }
    }

    // ------------------------------------------------------------------
    // Eyebrow.
    // ------------------------------------------------------------------

    private void eyebrow(GuiGraphicsExtractor g, float t, float show) {
        if (show <= 0) return;
        boolean forced = forced();
        String text = Component.translatable(
                        forced
                        ? "gui.melnevex_adventure.waking.forced"
                        : "gui.melnevex_adventure.waking.eyebrow")
                .getString()
                .toUpperCase(Locale.ROOT);
        // A forced eyebrow flashes unless motion is reduced.
        int color = forced && Ui.beat(1.2f) && !calm() ? 0xFFFFE0A0 : 0xFFFFB319;
        int ew = Ui.eyebrow(g, font, text, 8, 4, Ui.alpha(color, show));
        if (changeable && !readOnly) {
            int x = 8 + ew + 8;
            Ui.ticker(
                    g,
                    font,
                    Component.translatable("gui.melnevex_adventure.waking.until", 5)
                            .getString(),
                    x,
                    4,
                    BOTTOM_Y - x,
                    Ui.alpha(0xFFCDBFA5, show));
        }
    }

    // ------------------------------------------------------------------
    // The species card.
    // ------------------------------------------------------------------

    private void card(GuiGraphicsExtractor g, SpeciesState state, float alpha) {
        Species s = shown();
        int x = CARD_X;
        int w = CARD_R - CARD_X;
        int y = CARD_Y + 2;
        if (s == null) {
            chipBox[0] = chipBox[1] = null;
            kinBox = null;
            emptyCard(g, x, w, alpha);
            return;
        }

        chipBox[0] = chipBox[1] = null;
        kinBox = null;
        int color = s.color();

        Component name = Component.translatable(s.langKey());
        Ui.stamp(g, font, name, x, y, 2.0f, Ui.alpha(color, alpha));
        // The name is stamped at double size; the coat name follows it.
        int nameW = font.width(name) * 2;
        Component coatName = Component.translatable(s.langKey() + ".coat." + s.normalizeCoat(coat));
        g.text(font, coatName, x + nameW + 7, y + 8, Ui.alpha(0xFFA0937D, alpha), false);

        Kinship kinship = kinship();
        // Read-only shows "called" from the saved state. Otherwise it marks whichever species
        // kinship currently ranks strongest.
        boolean called = readOnly ? s == state.speciesOrNull() && state.called() : kinship.strongest() == s;
        boolean yours = (readOnly || rewake) && s == state.speciesOrNull();
        // Chips are laid out right to left; chip() returns its left edge.
        int chipRight = CARD_R;
        if (yours) {
            chipRight = chip(g, "gui.melnevex_adventure.waking.yours", chipRight, y + 3, color, alpha, -1) - 4;
        }
        if (called) {
            chipRight = chip(g, "gui.melnevex_adventure.waking.called", chipRight, y + 3, 0xFFFFB319, alpha, Z_CALLED)
                    - 4;
        }

        // Kinship prints left of the chips.
        if (!readOnly) {
            float kw = 29.4f;
            // Prints start 2px left of the chips. 29.4 is three 8px-spaced prints at scale 1.4
            // plus the print width.
            int kx = Math.round(chipRight - kw - 2f);
            int ky = y + 4;
            var p = g.pose();
            p.pushMatrix();
            p.translate(kx, ky);
            p.scale(1.4f, 1.4f);
            for (int k = 0; k < 3; k++) {
                UiTrail.print(g, k * 8, k % 2 == 0 ? 1 : 0, Ui.alpha(k < kinship.prints(s) ? color : 0xFF3A342C, alpha));
            }
            p.popMatrix();
            kinBox = new int[] {kx - 2, ky - 2, Math.round(kw) + 4, 12};
            if (hoverZone == Z_KIN) {
                tip = List.of(
                        Component.translatable("gui.melnevex_adventure.waking.kin", kinship.prints(s)),
                        Component.translatable("gui.melnevex_adventure.waking.kin." + s.id()));
                tipAccent = color;
            }
        }

        y += 20;

        // Lore, passive, skill and nature lines, measured before drawing so the card can space or scroll them.
        List<Line> lines = new ArrayList<>();
        lines.add(Line.wrap(font, Component.translatable(s.langKey() + ".lore").withStyle((Style st) -> st.withItalic(true)), w, 0xFFCDBFA5));
        lines.add(Line.gap());
        lines.add(Line.head("gui.melnevex_adventure.waking.passive", Component.translatable(s.langKey() + ".passive"), color, null));
        lines.add(Line.wrap(font, Component.translatable(s.langKey() + ".passive.desc"), w, 0xFFF1E6D0));
        lines.add(Line.gap());
        lines.add(Line.head("gui.melnevex_adventure.waking.skill", Component.translatable(s.langKey() + ".skill"), color, s));
        lines.add(Line.wrap(font, Component.translatable(s.langKey() + ".skill.desc"), w, 0xFFF1E6D0));
        lines.add(Line.gap());
        Line natureHead = Line.head("gui.melnevex_adventure.waking.nature", null, color, null);
        natureHead.right = Component.translatable(s.langKey() + ".home");
        lines.add(natureHead);
        // Indexed by ordinal, so this table must have an entry for every species, in declaration
        // order.
        String nature = NATURE[s.ordinal()];
        for (int n = 0; n < nature.length(); n++) {
            String key = s.langKey() + ".nature" + (n + 1);
            // Stops at the first missing translation, so a species may show fewer nature lines
            // than its mark string holds.
            if (!Language.getInstance().has(key)) break;
            lines.add(Line.nature(font, Component.translatable(key), nature.charAt(n), w - 9));
        }

        // ---- layout: spread the gaps if it fits, else scroll ----
        if (scrollFor != s) {
            scrollFor = s;
            cardGoal = 0;
            cardScroll = 0;
        }
        int room = CARD_B - y;
        int gaps = (int) lines.stream().filter(l -> l.kind == Line.GAP).count();
        int body = 0;
        for (Line l : lines) body += l.height(0);
        // Scrolling starts once the lines cannot fit even with the minimum 3px gaps.
        boolean scrolls = body + gaps * CARD_GAP_MIN > room;
        // Spare room is spread over the gaps, between 0 and 5px each. For example, room 190, body
        // 160 and 3 gaps give 30 / 3 = 10, clamped to 5.
        int gapH = scrolls ? CARD_GAP_MIN : Math.max(0, Math.min(5, (room - body) / Math.max(1, gaps)));
        int total = body + gaps * gapH;
        cardMax = scrolls ? total - room : 0;
        cardTop = y;
        cardRoom = room;
        cardTotal = total;
        // Re-clamped every frame because cardMax changes with the species and wrapped text.
        cardGoal = Math.clamp(cardGoal, 0, cardMax);
        float ease = Math.min(1f, dt * 16f);
        cardScroll += (cardGoal - cardScroll) * ease;
        // Snaps the last fraction of a pixel so easing stops instead of creeping forever.
        if (Math.abs(cardGoal - cardScroll) < 0.25f) cardScroll = cardGoal;

        if (scrolls) g.enableScissor(x - 2, y, CARD_R + 1, CARD_B);
        int ly = y - Math.round(cardScroll);
        for (Line l : lines) {
            l.draw(this, g, x, ly, w, alpha, called);
            ly += l.height(gapH);
        }
        if (scrolls) {
            g.disableScissor();
            cardBar(g, color, alpha);
        }
    }

    /**
     * The card's scroll bar, drawn only when the card scrolls. A line at the bottom edge shows there is more below.
     */
    private void cardBar(GuiGraphicsExtractor g, int color, float alpha) {
        int bx = CARD_R + 3;
        int thumb = cardThumbH();
        int ty = cardThumbY(thumb);
        g.fill(bx, cardTop, bx + 3, cardTop + cardRoom, Ui.alpha(0xFF3A342C, alpha));
        boolean lit = barDrag || hoverBar;
        g.fill(bx, ty, bx + 3, ty + thumb, Ui.alpha(lit ? 0xFFF1E6D0 : color, alpha));
        if (cardScroll < cardMax - 1) {
            g.fill(
                    CARD_X,
                    CARD_B - 1,
                    CARD_R,
                    CARD_B,
                    Ui.alpha(0xFF0E0C0A, alpha * 0.8f));
        }
    }

    private int cardThumbH() {
        // Thumb size matches the visible share, with a minimum of 14px. Room 190 with total 285
        // gives 190 * 190 / 285 = 127px.
        return Math.max(14, Math.round((float) cardRoom * cardRoom / Math.max(1, cardTotal)));
    }

    private int cardThumbY(int thumb) {
        // The cardMax guard avoids dividing by zero when the card does not scroll.
        return cardTop + Math.round((cardRoom - thumb) * (cardMax <= 0 ? 0f : cardScroll / cardMax));
    }

    private boolean overCard(float mx, float my) {
        return mx >= CARD_X - 4 && mx < CARD_R + 8 && my >= cardTop && my < CARD_B;
    }

    private boolean overBar(float mx, float my) {
        return cardMax > 0 && mx >= CARD_R && mx < CARD_R + 8 && my >= cardTop && my < cardTop + cardRoom;
    }

    private int cardTop = CARD_Y + 22;

    private int cardRoom;
    private int cardTotal;
    private @Nullable Species scrollFor;
    private boolean barDrag;
    private boolean hoverBar;

    private void emptyCard(GuiGraphicsExtractor g, int x, int w, float alpha) {
        int y = CARD_Y + 2;
        Ui.stamp(
                g,
                font,
                Component.translatable("gui.melnevex_adventure.waking.empty.title"),
                x,
                y + 4,
                1.0f,
                Ui.alpha(0xFFFFB319, alpha));
        y += 20;
        for (int n = 1; n <= 4; n++) {
            // The fourth paragraph is left out when the screen is forced.
            if (n == 4 && forced()) break;
            String key =
                    "gui.melnevex_adventure.waking.empty." + n + (changeable && n >= 3 ? ".open" : "");
            for (var line : font.split(Component.translatable(key), w)) {
                g.text(
                        font,
                        line,
                        x,
                        y,
                        Ui.alpha(n == 1 ? 0xFFF1E6D0 : 0xFFCDBFA5, alpha),
                        false);
                y += 10;
            }
            y += 6;
        }
    }

    /** Draws a chip right-aligned at {@code right}; returns its left edge so chips stack without overlapping. */
    private int chip(
            GuiGraphicsExtractor g, String key, int right, int y, int color, float alpha, int zone) {
        String word = Component.translatable(key).getString().toUpperCase(Locale.ROOT);
        int cw = Ui.eyebrowWidth(font, word) + 7;
        int x = right - cw;
        Ui.chamfer(g, x + 2, y + 2, cw, 11, 1, Ui.alpha(0x99000000, alpha));
        Ui.chamfer(g, x, y, cw, 11, 1, Ui.alpha(0xFF0E0C0A, alpha));
        g.fill(x + 1, y + 1, x + cw - 1, y + 10, Ui.alpha(color, alpha));
        Ui.eyebrow(g, font, word, x + 4, y + 2, Ui.alpha(0xFF0E0C0A, alpha));

        if (zone == Z_CALLED && hoverZone == Z_CALLED) {
            tip(
                    Component.translatable("gui.melnevex_adventure.waking.called.tip"),
                    0xFFFFB319);
        }
        // Slot 0 is the "called" chip and slot 1 any other chip, so zoneAt() finds the called chip
        // by index.
        chipBox[zone == Z_CALLED ? 0 : 1] = new int[] {x, y, cw, 11};
        return x;
    }

    private final int[][] chipBox = new int[2][];
    private int @Nullable [] kinBox;

    /**
     * One entry in the card: wrapped text, a header, a nature line with its mark, or a gap whose height the card
     * chooses. Each reports its own height so the card can measure before drawing.
     */
    private static final class Line {
        static final int TEXT = 0;
        static final int HEAD = 1;
        static final int NATURE = 3;
        static final int GAP = 4;

        final int kind;
        List<FormattedCharSequence> text = List.of();
        int color;
        /** HEAD: the label, an optional name after it, and optional right-aligned text. */
        Component label;

        Component name;
        Component right;
        /** HEAD: the species whose skill key and cooldown are drawn on the right. */
        Species species;
        /** NATURE: the mark, '+', '-' or neutral. */
        char mark;

        private Line(int kind) {
            this.kind = kind;
        }

        static Line wrap(Font font, Component text, int w, int color) {
            Line l = new Line(TEXT);
            l.text = font.split(text, w);
            l.color = color;
            return l;
        }

        static Line head(String label, @Nullable Component name, int color, @Nullable Species skillOf) {
            Line l = new Line(HEAD);
            l.label = Component.translatable(label);
            l.name = name;
            l.color = color;
            l.species = skillOf;
            return l;
        }

        static Line nature(Font font, Component text, char mark, int w) {
            Line l = new Line(NATURE);
            l.text = font.split(text, w);
            l.mark = mark;
            return l;
        }

        static Line gap() {
            return new Line(GAP);
        }

        int height(int gap) {
            return switch (kind) {
                // Nine pixels per wrapped line plus one. A three-line lore paragraph is 28px.
                case TEXT, NATURE -> text.size() * 9 + 1;
                case HEAD -> 11;
                default -> gap;
            };
        }

        void draw(WakingScreen s, GuiGraphicsExtractor g, int x, int y, int w, float alpha, boolean called) {
            Font font = s.font;
            switch (kind) {
                case TEXT -> {
                    for (FormattedCharSequence line : text) {
                        g.text(font, line, x, y, Ui.alpha(color, alpha), false);
                        y += 9;
                    }
                }
                case HEAD -> {
                    String caps = label.getString().toUpperCase(Locale.ROOT);
                    int lw = Ui.eyebrow(g, font, caps, x, y + 1, Ui.alpha(0xFFA0937D, alpha));
                    if (name != null) {
                        g.text(font, name, x + lw + 5, y + 1, Ui.alpha(color, alpha), false);
                    }
                    // The skill key and cooldown are drawn right-aligned at the card's right edge.
                    if (species != null) s.skillKey(g, species, x + w, y, alpha, called);
                    if (right != null) {
                        // Right-aligned if it fits, else a ticker in the room left.
                        String text = right.getString();
                        int room = w - lw - 10;
                        int tw = font.width(text);
                        if (tw <= room) {
                            g.text(font, text, x + w - tw, y + 1, Ui.alpha(0xFFA0937D, alpha), false);
                        } else {
                            // The ticker fills the room left after the label and a 10px margin.
                            Ui.ticker(g, font, text, x + w - room, y + 1, room, Ui.alpha(0xFFA0937D, alpha));
                        }
                    }
                }
                case NATURE -> {
                    int glyph = mark == '+' ? 0xFF9BE34A : mark == '-' ? 0xFFFF4D4D : 0xFFA0937D;
                    int gy = y + 3;
                    if (mark == '+') {
                        g.fill(x + 1, gy + 1, x + 6, gy + 2, Ui.alpha(glyph, alpha));
                        g.fill(x + 3, gy - 1, x + 4, gy + 4, Ui.alpha(glyph, alpha));
                    } else if (mark == '-') {
                        g.fill(x + 1, gy + 1, x + 6, gy + 2, Ui.alpha(glyph, alpha));
                    } else {
                        g.fill(x + 3, gy + 1, x + 4, gy + 2, Ui.alpha(glyph, alpha));
                    }
                    int c = mark == '-' ? 0xFFF1E6D0 : 0xFFCDBFA5;
                    for (FormattedCharSequence line : text) {
                        g.text(font, line, x + 9, y, Ui.alpha(c, alpha), false);
                        y += 9;
                    }
                }
                default -> {}
            }
        }
    }

    /** Draws the skill's cooldown right-aligned at {@code right} and the skill keybind left of it. */
    private void skillKey(GuiGraphicsExtractor g, Species s, int right, int y, float alpha, boolean called) {
        // A called species has a shorter cooldown; whole seconds print without a decimal.
        double seconds = s.cooldownSeconds() * (called ? 0.8 : 1.0);
        // A called species' cooldown is 80%. 10s becomes "8"; 7s becomes 5.6 and prints "5.6".
        String cd = Component.translatable(
                "gui.melnevex_adventure.waking.cooldown",
                seconds == Math.floor(seconds)
                        ? String.valueOf((int) seconds)
                        : String.format(Locale.ROOT, "%.1f", seconds))
                .getString();
        int cw = font.width(cd);
        g.text(font, cd, right - cw, y + 1, Ui.alpha(called ? 0xFFFFB319 : 0xFFCDBFA5, alpha), false);
        String key = AdventureKeys.SKILL.getTranslatedKeyMessage().getString();
        int kw = Math.max(9, font.width(key) + 5);
        int kx = right - cw - 5 - kw;
        Ui.chamfer(g, kx + 1, y + 1, kw, 10, 1, Ui.alpha(0x99000000, alpha));
        Ui.chamfer(g, kx, y - 1, kw, 10, 1, Ui.alpha(0xFF0E0C0A, alpha));
        g.fill(kx + 1, y, kx + kw - 1, y + 8, Ui.alpha(0xFF3A342C, alpha));
        int tw = font.width(key);
        g.text(font, key, kx + (kw - tw) / 2 + 0, y, Ui.alpha(0xFFF1E6D0, alpha), false);
    }

    // ------------------------------------------------------------------
    // The omen strip.
    // ------------------------------------------------------------------

    /** Bottom-left strip: the current (or picked) omen's name and description. */
    private void strip(GuiGraphicsExtractor g, SpeciesState state, float alpha, float t) {
        int x = STRIP_X;
        int y = BOTTOM_Y;
        int w = STRIP_W;
        int h = BOTTOM_H;

        Omen omen = readOnly ? state.omenOrNull() : omenNow();
        boolean picked = !readOnly && pickedOmen != null;
        // The text flips vertically when the omen changes.
        if (omen != shownOmen) {
            // The first omen seen does not flip; only a change from one omen to another does.
            if (shownOmen != null && !calm()) omenFlip = 1f;
            shownOmen = omen;
        }
        omenFlip = Ui.approach(omenFlip, 0f, 7f, dt);
        int accent = omen == null ? 0xFFA0937D : readable(omen.color());

        Ui.chamfer(g, x + 2, y + 2, w, h, 1, Ui.alpha(0x99000000, alpha));
        Ui.chamfer(
                g,
                x,
                y,
                w,
                h,
                1,
                Ui.alpha(hoverZone == Z_STRIP ? Ui.mix(0xFF0E0C0A, accent, 0.7f) : 0xFF0E0C0A, alpha));
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, Ui.alpha(0xFF231F1B, alpha));
        g.fill(x + 1, y + 1, x + 4, y + h - 1, Ui.alpha(accent, alpha));

        String word = Component.translatable(
                        readOnly
                                ? "gui.melnevex_adventure.waking.omen"
                                : picked
                                        ? "gui.melnevex_adventure.waking.picked"
                                        : "gui.melnevex_adventure.waking.now")
                .getString()
                .toUpperCase(Locale.ROOT);
        int ew = Ui.eyebrow(g, font, word, x + 9, y + 6, Ui.alpha(0xFFA0937D, alpha));

        // Fold about the strip's centre line: closes, then opens again.
        float fold = omenFlip > 0.5f ? (omenFlip - 0.5f) * 2f : (0.5f - omenFlip) * 2f;
        fold = omenFlip <= 0.01f ? 1f : fold;
        var p = g.pose();
        p.pushMatrix();
        p.translate(0f, y + h / 2f);
        // A minimum of 0.05 keeps the scale from collapsing to zero height.
        p.scale(1f, Math.max(0.05f, fold));
        p.translate(0f, -(y + h / 2f));

        int tx = x + 9 + ew + 6;
        // Room kept free on the right for the caret or the small eye.
        int eyeRoom = readOnly ? 0 : (changeable ? 22 : 16);
        if (omen == null) {
            g.text(
                    font,
                    Component.translatable("gui.melnevex_adventure.waking.omen.waiting"),
                    tx,
                    y + 6,
                    Ui.alpha(0xFFA0937D, alpha),
                    false);
        } else {
            Component name = Component.translatable(omen.langKey());
            g.text(font, name, tx, y + 6, Ui.alpha(accent, alpha), false);
            int nx = tx + font.width(name) + 6;
            Ui.ticker(
                    g,
                    font,
                    Component.translatable(omen.langKey() + ".desc").getString(),
                    nx,
                    y + 6,
                    x + w - eyeRoom - 4 - nx,
                    Ui.alpha(0xFFCDBFA5, alpha));
        }
        p.popMatrix();

        // When the omen can be picked, a caret that lights on hover; otherwise a small blinking eye.
        if (changeable && !readOnly) {
            int c = Ui.alpha(picker || hoverZone == Z_STRIP ? 0xFFFFB319 : 0xFFA0937D, alpha);
            int cx = x + w - 11;
            int cy = y + h / 2 - 2;
            for (int i = 0; i < 4; i++) g.fill(cx - 3 + i, cy + i, cx + 4 - i, cy + i + 1, c);
        } else if (!readOnly) {
            WakingEye.draw(
                    g,
                    x + w - 10,
                    y + h / 2f,
                    1f,
                    lookX > 0 ? 1 : lookX < 0 ? -1 : 0,
                    0,
                    System.currentTimeMillis() % 3900 < 120 ? 1f : 0f,
                    0xFFFFB319,
                    0xFF231F1B);
        }

        if (hoverZone == Z_STRIP) almanac = true;
    }

    /**
     * Lifts a dark colour towards cream so it reads on the dark panels; colours with luma at or above 0.5 are
     * returned unchanged.
     */
    public static int readable(int color) {
        int r = (color >> 16) & 0xFF;
        int gr = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        float luma = (0.299f * r + 0.587f * gr + 0.114f * b) / 255f;
        // Dark colours mix towards cream by up to 60%. Luma 0.2 gives (0.5 - 0.2) * 1.6 = 0.48
        // cream; luma 0.1 or below hits the 0.6 cap.
        return luma >= 0.5f ? color : Ui.mix(color, 0xFFF1E6D0, Math.min(0.6f, (0.5f - luma) * 1.6f));
    }

    // ------------------------------------------------------------------
    // The omen almanac.
    // ------------------------------------------------------------------

    /** Every omen with its description and how it comes about, in two columns; also the omen picker. */
    private void almanac(GuiGraphicsExtractor g, SpeciesState state) {
        Omen now = readOnly ? state.omenOrNull() : omenNow();
        int x = STRIP_X;
        int w = W - 12;
        int colW = (w - 18) / 2;
        int gutter = 13;

        List<List<FormattedCharSequence>> cells = new ArrayList<>();
        for (Omen o : Omen.VALUES) {
            List<FormattedCharSequence> cell = new ArrayList<>();
            MutableComponent head = Component.translatable(o.langKey())
                    .withColor(readable(o.color()) & 0x00FFFFFF)
                    .copy();
            head.append(Component.literal("  "))
                    .append(Component.translatable(o.langKey() + ".desc").withColor(0xCDBFA5));
            cell.addAll(font.split(head, colW - gutter - 4));
            cell.addAll(
                    font.split(
                            Component.translatable(o.langKey() + ".how").withColor(0xA0937D),
                            colW - gutter - 4));
            cells.add(cell);
        }

        // Row heights are the taller of the two cells in each row.
        int rows = (Omen.VALUES.length + 1) / 2;
        int[] rowH = new int[rows];
        for (int i = 0; i < Omen.VALUES.length; i++) {
            rowH[i % rows] = Math.max(rowH[i % rows], cells.get(i).size() * 9 + 4);
        }
        // 21 covers the title row above the cells and the bottom margin.
        int total = 21;
        for (int h : rowH) total += h;
        // The panel grows upward from just above the bottom row. Its top is clamped to 4 so a tall
        // almanac is not cut off above.
        int y = Math.max(4, BOTTOM_Y - 4 - total);
        Ui.chamfer(g, x + 3, y + 3, w, total, 2, 0xAA000000);
        Ui.chamfer(g, x, y, w, total, 2, 0xFF0E0C0A);
        g.fill(x + 1, y + 1, x + w - 1, y + total - 1, 0xFF231F1B);
        g.fill(x + 1, y + 1, x + 4, y + total - 1, 0xFFFFB319);

        int ew = Ui.eyebrow(
                g,
                font,
                Component.translatable("gui.melnevex_adventure.waking.omens.title")
                        .getString()
                        .toUpperCase(Locale.ROOT),
                x + 10,
                y + 6,
                0xFFFFB319);
        String rule = changeable && !readOnly
                ? picker
                        ? "gui.melnevex_adventure.waking.omens.pick"
                        : "gui.melnevex_adventure.waking.omens.open"
                : "gui.melnevex_adventure.waking.omens.rule";
        int rx = x + 10 + ew + 8;
        Ui.ticker(
                g,
                font,
                Component.translatable(rule, 5).getString(),
                rx,
                y + 6,
                x + w - 6 - rx,
                0xFFCDBFA5);

        int top = y + 18;
        for (int i = 0; i < Omen.VALUES.length; i++) {
            Omen o = Omen.VALUES[i];
            int col = i / rows;
            int row = i % rows;
            int cx = x + 10 + col * (colW + 8);
            int cy = top;
            for (int k = 0; k < row; k++) cy += rowH[k];
            int num = i + 1;
            // These boxes feed omenAt() on the next frame and on clicks, so hit areas follow the
            // last drawn layout.
            omenBoxes[i] = new int[] {cx - 4, cy - 2, colW, rowH[row] - 1};
            // The held omen keeps its own highlight and is not given the hover look.
            if (picker && i == overOmen && o != now) {
                Ui.chamfer(g, cx - 4, cy - 2, colW, rowH[row] - 1, 1, 0xFF5A5046);
                g.fill(cx - 3, cy - 1, cx - 4 + colW - 1, cy - 2 + rowH[row] - 2, 0xFF2A2621);
            }
            if (o == now) {
                Ui.chamfer(g, cx - 4, cy - 2, colW, rowH[row] - 1, 1, Ui.mix(0xFF0E0C0A, o.color(), 0.80f));
                g.fill(cx - 3, cy - 1, cx - 4 + colW - 1, cy - 2 + rowH[row] - 2, 0xFF3A342C);
            }
            String n = String.valueOf(num);
            g.text(
                    font,
                    n,
                    cx + gutter - 4 - font.width(n),
                    cy,
                    o == now ? readable(o.color()) : 0xFFA0937D,
                    false);
            int ly = cy;
            for (FormattedCharSequence line : cells.get(i)) {
                g.text(font, line, cx + gutter, ly, 0xFFF1E6D0, false);
                ly += 9;
            }
        }
    }

    // ------------------------------------------------------------------
    // The bar.
    // ------------------------------------------------------------------

    private void bar(GuiGraphicsExtractor g, SpeciesState state, float alpha) {
        int y = BOTTOM_Y;
        int h = BOTTOM_H;

        if (readOnly) {
            int cx = 398;
            boolean own = shown() == state.speciesOrNull();
            g.text(
                    font,
                    Component.translatable(
                            own
                                    ? "gui.melnevex_adventure.waking.appearance"
                                    : "gui.melnevex_adventure.waking.shed"),
                    CARD_X,
                    y + 6,
                    Ui.alpha(0xFFA0937D, alpha),
                    false);
            secondary(
                    g,
                    cx,
                    y,
                    NOT_YET_W,
                    h,
                    Component.translatable("gui.melnevex_adventure.waking.close"),
                    hoverZone == Z_NOT_YET,
                    alpha);
            return;
        }

        boolean forced = forced();
        // The hold bar spans the whole row when forced, since there is no "Not yet" button then.
        int bx = 238;
        // 154 leaves room for the 64px close button at 398; forced takes the whole 230px row.
        int bw = forced ? CARD_R - CARD_X : 154;
        Species s = chosen;
        // A re-wake into the same species and omen shows the disabled "same" bar rather than a
        // wake bar.
        if (s != null && !unchanged(state)) {
            // Pressed down by one pixel while held.
            int color = s.color();
            boolean lit = hoverZone == Z_WAKE && !holding;
            int d = holding ? 1 : 0;
            if (!holding) {
                Ui.chamfer(g, bx + 2, y + 2, bw, h, 1, Ui.alpha(0xCC000000, alpha));
            }
            Ui.chamfer(g, bx + d, y + d, bw, h, 1, Ui.alpha(0xFF0E0C0A, alpha));
            // Any fill above 0.1% draws the trail instead of the label, so draining also shows
            // progress.
            if (hold > 0.001f) {
                g.fill(bx + d + 1, y + d + 1, bx + d + bw - 1, y + d + h - 1, Ui.alpha(Ui.mix(color, 0xFF0E0C0A, 0.62f), alpha));
                UiTrail.draw(g, bx + d + 8, y + d + 7, bw - 16, hold, Ui.shade(color, 1.15f), !calm() && holding);
            } else {
                // Brightens on hover.
                g.fill(bx + 1, y + 1, bx + bw - 1, y + h - 1, Ui.alpha(Ui.mix(color, 0xFFFFFFFF, lit ? 0.14f : 0.0f), alpha));
                g.fill(bx + 1, y + 1, bx + bw - 1, y + 2, Ui.alpha(Ui.mix(color, 0xFFFFFFFF, 0.35f), alpha));
                Component label = Component.translatable(
                        rewake ? "gui.melnevex_adventure.waking.rewake" : "gui.melnevex_adventure.waking.hold",
                        Component.translatable(s.langKey()));
                Ui.textCentered(g, font, label, bx + bw / 2, y + h / 2 - 4, Ui.alpha(0xFF0E0C0A, alpha), false);
            }
            if (hoverZone == Z_WAKE && !holding) tip(
                    rewake
                            ? Component.translatable("gui.melnevex_adventure.waking.rewake.tip", 5)
                            : Component.translatable("gui.melnevex_adventure.waking.hold.tip"),
                    color);
        } else {
            // Nothing to wake into: a hatched, disabled bar.
            Ui.chamfer(g, bx, y, bw, h, 1, Ui.alpha(0xFF0E0C0A, alpha));
            g.fill(bx + 1, y + 1, bx + bw - 1, y + h - 1, Ui.alpha(0xFF231F1B, alpha));
            Ui.hatch(g, bx + 1, y + 1, bw - 2, h - 2, Ui.alpha(0x22FFFFFF, alpha), 4);
            Component label = Component.translatable(
                    s == null ? "gui.melnevex_adventure.waking.choose" : "gui.melnevex_adventure.waking.same");
            // Centred if it fits, else a ticker.
            if (font.width(label) <= bw - 8) {
                Ui.textCentered(g, font, label, bx + bw / 2, y + h / 2 - 4, Ui.alpha(0xFFA0937D, alpha), false);
            } else {
                Ui.ticker(g, font, label.getString(), bx + 4, y + h / 2 - 4, bw - 8, Ui.alpha(0xFFA0937D, alpha));
            }
        }

        if (!forced) {
            secondary(
                    g,
                    398,
                    y,
                    NOT_YET_W,
                    h,
                    Component.translatable(
                            rewake
                                    ? "gui.melnevex_adventure.waking.close"
                                    : "gui.melnevex_adventure.waking.not_yet"),
                    hoverZone == Z_NOT_YET,
                    alpha);
        }
    }

    private void secondary(
            GuiGraphicsExtractor g, int x, int y, int w, int h, Component label, boolean lit, float alpha) {
        Ui.chamfer(g, x + 2, y + 2, w, h, 1, Ui.alpha(0xCC000000, alpha));
        Ui.chamfer(g, x, y, w, h, 1, Ui.alpha(lit ? 0xFFA0937D : 0xFF0E0C0A, alpha));
        int face = lit ? Ui.mix(0xFF3A342C, 0xFFFFB319, 0.1f) : 0xFF3A342C;
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, Ui.alpha(face, alpha));
        g.fill(x + 1, y + 1, x + w - 1, y + 2, Ui.alpha(Ui.mix(face, 0xFF5A5046, 0.8f), alpha));
        Ui.textCentered(g, font, label, x + w / 2, y + h / 2 - 4, Ui.alpha(0xFFF1E6D0, alpha), false);
    }

    // ------------------------------------------------------------------
    // State and input
    // ------------------------------------------------------------------

    private @Nullable Species shown() {
        return hovered != null ? hovered : chosen;
    }

    private void update(SpeciesState state, float t, float mx, float my) {
        Species over = null;
        // The hovered omen is only tracked while the picker is open. It is -1 otherwise, so no box
        // highlights.
        overOmen = picker ? omenAt(mx, my) : -1;
        // Plates cannot be hovered during the intro or while the picker is open.
        if (!opening() && !picker) {
            for (Species s : onPage()) {
                int[] spot = spot(s);
                // Lift moves the plate up-left, and the hit box moves with it to match plate().
                float px = CX + spot[0] - PW / 2f - lift[s.ordinal()];
                float py = CY + spot[1] - PH / 2f - lift[s.ordinal()];
                // Hit-test the plate where it is drawn, including its lift.
                if (mx >= px && mx < px + PW && my >= py && my < py + PH) over = s;
            }
        }
        if (over != hovered) {
            hovered = over;
            // Pitch rises by 0.05 per ordinal, so each species has its own hover note.
            if (over != null) click(SoundEvents.NOTE_BLOCK_HAT.value(), 1.2f + over.ordinal() * 0.05f, 0.18f);
        }
        hoveredCoat = -1;
        // Swatches are only hoverable once the model is in.
        if (shown() != null && modelIn > 0.30f) {
            int x0 = coatStart(shown());
            for (int c = 0; c < shown().coatCount(); c++) {
                int x = x0 + c * (SWATCH_W + 5);
                if (mx >= x && mx < x + SWATCH_W && my >= SWATCH_Y && my < SWATCH_Y + SWATCH_H + 3) hoveredCoat = c;
            }
        }
        hoverZone = zoneAt(mx, my);

        // Every species eases, not just those on the page, so a plate left mid-lift settles when
        // its home returns.
        for (Species s : Species.VALUES) {
            lift[s.ordinal()] = Ui.approach(lift[s.ordinal()], s == hovered ? 1f : 0f, 18f, dt);
        }

        Species shown = shown();
        if (shown != shownSpecies) {
            shownSpecies = shown;
            if (shown != null) {
                // Outside a sample, the held species shows its saved coat when re-waking or reading; otherwise the current coat is fitted.
                coat = sampled || !readOnly && !rewake || shown != state.speciesOrNull() ? shown.normalizeCoat(coat) : state.coat();
            }
            // The pop restarts on every change of shown species, including returning to none.
            modelPop = calm() ? 0f : 1f;
        }
        if (shown != null) SpeciesLookClient.preview(shown, coat);
        else SpeciesLookClient.clearPreview();

        // Where the eye looks: the hovered plate; after a second idle, the caller for part of each cycle; otherwise
        // the chosen species. Only plates on the current page.
        idleFor = over == null ? idleFor + dt : 0;
        float tx = 0, ty = 0;
        Species target = over;
        if (target == null && idleFor > 1.2f) {
            Species caller = readOnly ? state.speciesOrNull() : kinship().strongest();
            // After 1.2s idle, the eye looks at the caller for 2.2s of every 4.2s cycle and at
            // nothing for the other 2s.
            float cycle = (idleFor - 1.2f) % 4.2f;
            if (caller != null && cycle < 2.2f) target = caller;
        }
        // The chosen species draws the eye only before the idle cycle starts.
        if (target == null && chosen != null && idleFor <= 1.2f) target = chosen;
        // Targets on another home are dropped because their spot is laid out for a different page.
        if (target != null && target.home() != page) target = null;
        if (target != null) {
            int[] spot = spot(target);
            float dx = CX + spot[0] - eyeX;
            float dy = CY + spot[1] - eyeY;
            // At least 1 so a target right under the eye does not divide by zero.
            float len = (float) Math.max(1, Math.hypot(dx, dy));
            tx = dx / len * 2.2f;
            // The pull is a unit direction scaled to at most 2.2px across and 1.3px up or down.
            ty = dy / len * 1.3f;
        }
        lookX = calm() ? tx : Ui.approach(lookX, tx, 10f, dt);
        lookY = calm() ? ty : Ui.approach(lookY, ty, 10f, dt);

        // The hold: fills over HOLD_SECONDS with a step sound every other print, drains when released.
        if (holding && chosen != null && !readOnly && !woke && !unchanged(state)) {
            hold = Math.min(1f, hold + dt / HOLD_SECONDS);
            // A full hold spans 18 print steps. A sound plays on every even step, so nine steps
            // sound over HOLD_SECONDS.
            int prints = (int) (hold * 18f);
            if (prints > printsHeard) {
                printsHeard = prints;
                if (prints % 2 == 0) click(SoundEvents.GOAT_STEP, 0.8f + hold * 0.6f, 0.35f);
            }
            // wake() sets woke, which stops this branch from running again on the following
            // frames.
            if (hold >= 1f) wake();
        } else {
            // Releasing drains at 2.5 per second, so a full bar empties in 0.4s. printsHeard
            // follows it down so refilling plays the steps again.
            hold = Math.max(0f, hold - dt * 2.5f);
            printsHeard = (int) (hold * 18f);
        }

        // Intro sounds: heartbeat, plate stamps, prints, eye.
        if (first && !readOnly && !beatHeard && t >= 0.80f) {
            beatHeard = true;
            click(SoundEvents.WARDEN_HEARTBEAT, 0.9f, 0.9f);
        }
        // While loops catch up on several stamps in one frame, after a frame stall or when age
        // already starts past the intro. skipOpening() sets the counters to Species.COUNT so no
        // late stamps sound.
        while (stampsHeard < onPage().size() && t >= stampAt(stampsHeard) + 0.15f) {
            if (!sampled) click(SoundEvents.GOAT_STEP, 0.7f + stampsHeard * 0.06f, first ? 0.55f : 0.30f);
            stampsHeard++;
        }
        // Only plates that have at least one print make a sound. The counter still advances past
        // empty ones.
        while (printsStampHeard < onPage().size() && t >= printsAt() + printsStampHeard * 0.04f) {
            Kinship kinship = kinship();
            if (!sampled
                    && !readOnly
                    && kinship.prints(onPage().get(printsStampHeard)) > 0) {
                click(SoundEvents.NOTE_BLOCK_HAT.value(), 0.9f + printsStampHeard * 0.07f, 0.25f);
            }
            printsStampHeard++;
        }
        if (!eyeHeard && t >= eyeAt()) {
            eyeHeard = true;
            if (!sampled && first) click(SoundEvents.AMETHYST_CLUSTER_HIT, 0.7f, 0.5f);
        }
    }

    /** Index of the almanac omen box under the point, or {@code -1}. Boxes are where the almanac last drew them. */
    private int omenAt(float mx, float my) {
        for (int i = 0; i < omenBoxes.length; i++) {
            int[] b = omenBoxes[i];
            if (b != null && mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) return i;
        }
        return -1;
    }

    /** The hover zone under the point; none during the intro or while the picker is open. */
    private int zoneAt(float mx, float my) {
        if (opening() || picker) return Z_NONE;

        if (my >= BOTTOM_Y && my < BOTTOM_Y + BOTTOM_H) {
            if (mx >= STRIP_X && mx < STRIP_X + STRIP_W) return Z_STRIP;
            // While forced, the close button is neither drawn nor hoverable, except read-only
            // where it is the only action.
            if (mx >= 398 && mx < 398 + NOT_YET_W && (readOnly || !forced())) return Z_NOT_YET;
            // Same width as bar(): the full card row when forced, else 154 with the close button
            // after it.
            int bw = forced() ? CARD_R - CARD_X : 154;
            if (!readOnly && mx >= 238 && mx < 238 + bw) return Z_WAKE;
        }
        // chipBox[0] holds only the "called" chip; card() clears both boxes every frame before
        // redrawing.
        if (chipBox[0] != null && inside(chipBox[0], mx, my)) return Z_CALLED;
        if (kinBox != null && inside(kinBox, mx, my)) return Z_KIN;
        return Z_NONE;
    }

    private static boolean inside(int[] b, float mx, float my) {
        return mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3];
    }

    private void tip(Component text, int accent) {
        tip = splitTip(text);
        tipAccent = accent;
    }

    /** Splits a tooltip into two lines after its first sentence. */
    private static List<Component> splitTip(Component text) {
        String s = text.getString();
        int dot = s.indexOf(". ");
        if (dot < 0) {
            return List.of(text);
        }
        // Splits after the first ". ", keeping the full stop on the first line and dropping the
        // space. "A. B" becomes "A." and "B". Text without ". " stays one line.
        return List.of(Component.literal(s.substring(0, dot + 1)), Component.literal(s.substring(dot + 2)));
    }

    private void click(SoundEvent sound, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    private void choose(Species s) {
        // Choosing the species already chosen plays no call and leaves the page alone.
        if (s == chosen) return;
        chosen = s;
        // Refits the coat index to the new species' coat count.
        coat = s.normalizeCoat(coat);
        // The ring turns to the chosen species' home.
        page = s.home();
        click(WakingCeremony.call(s).value(), 1.0f, 0.45f);
    }

    private void nextCoat() {
        Species s = shown();
        if (s == null) return;
        // Wraps to the first coat after the last.
        selectCoat((coat + 1) % s.coatCount());
    }

    private static int coatStart(Species species) {
        // Centres the row under the hub. Three swatches take 3 * 19 - 5 = 52px, so x0 = 116 - 26 =
        // 90.
        return CX - (species.coatCount() * (SWATCH_W + 5) - 5) / 2;
    }

    private void selectCoat(int next) {
        coat = next;
        // Changing the coat of the species already held is sent right away.
        if ((readOnly || rewake) && !sampled && minecraft.player != null && shown() == SpeciesData.species(minecraft.player)) {
            ClientPacketDistributor.sendToServer(new AdventureNetwork.ChangeCoat(coat));
        }
        click(SoundEvents.WOOL_PLACE, 1.3f, 0.4f);
    }

    private void wake() {
        // Guards against sending Wake twice, from a sample, and against waking from a read-only or empty choice.
        if (woke || chosen == null || readOnly || sampled) return;
        woke = true;
        holding = false;
        // The picked omen is only sent when it may be changed; otherwise an empty id.
        String omen = changeable && pickedOmen != null ? pickedOmen.id() : "";
        ClientPacketDistributor.sendToServer(new AdventureNetwork.Wake(chosen.id(), coat, omen));
        click(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 0.8f);
        minecraft.gui.setScreen(null);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);
        // Any click during the intro skips it.
        if (opening()) {
            skipOpening();
            return true;
        }
        float mx = (float) ((event.x() - ox) / scale);
        float my = (float) ((event.y() - oy) / scale);

        // With the picker open, a click picks the omen under it (if any) and closes the picker.
        if (picker) {
            int i = omenAt(mx, my);
            if (i >= 0) {
                // A click outside every box leaves the picked omen as it was but still closes the
                // picker.
                pickedOmen = Omen.VALUES[i];
                click(SoundEvents.BOOK_PAGE_TURN, 1.3f, 0.45f);
            }
            picker = false;
            return true;
        }

        if (overBar(mx, my)) {
            barDrag = true;
            dragBar(my);
            return true;
        }
        if (hovered != null) {
            choose(hovered);
            return true;
        }
        Species.Home tab = tabAt(mx, my);
        if (tab != null) {
            turnTo(tab);
            return true;
        }
        if (hoveredCoat >= 0) {
            if (hoveredCoat != coat) selectCoat(hoveredCoat);
            return true;
        }
        int zone = zoneAt(mx, my);
        if (zone == Z_STRIP && changeable && !readOnly) {
            openPicker();
            return true;
        }
        // Holding starts here; the fill advances in update() until release or wake.
        if (zone == Z_WAKE && chosen != null) {
            holding = true;
            return true;
        }
        // The close button is only a zone when it is drawn, so a forced screen never reaches here.
        if (zone == Z_NOT_YET) {
            click(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.3f);
            onClose();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** The wheel scrolls the card when the cursor is over it. */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        float mx = (float) ((x - ox) / scale);
        float my = (float) ((y - oy) / scale);
        if (cardMax > 0 && overCard(mx, my)) {
            // One wheel notch scrolls 18px.
            cardGoal = Math.clamp(cardGoal - (float) scrollY * 18f, 0, cardMax);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (barDrag) {
            dragBar((float) ((event.y() - oy) / scale));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /** Centres the scroll thumb on the cursor and jumps the card there. */
    private void dragBar(float my) {
        int thumb = cardThumbH();
        // At least 1 so a thumb as tall as the track does not divide by zero.
        int span = Math.max(1, cardRoom - thumb);
        // The cursor position minus half the thumb, over the travel span, maps to 0..cardMax.
        // Setting cardScroll as well skips the easing so the thumb tracks the cursor.
        cardGoal = cardScroll = Math.clamp((my - cardTop - thumb / 2f) / span * cardMax, 0, cardMax);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            // Releasing the button also stops a scroll drag that started on the bar.
            holding = false;
            barDrag = false;
        }
        return super.mouseReleased(event);
    }

    private void openPicker() {
        picker = true;
        overOmen = -1;
        holding = false;
        click(SoundEvents.BOOK_PAGE_TURN, 1.0f, 0.4f);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Any key but Escape skips the intro.
        if (opening() && key != GLFW.GLFW_KEY_ESCAPE) {
            skipOpening();
            return true;
        }
        // Escape closes the picker without closing the screen.
        if (picker && key == GLFW.GLFW_KEY_ESCAPE) {
            picker = false;
            return true;
        }
        // O toggles the omen picker.
        if (key == GLFW.GLFW_KEY_O && changeable && !readOnly) {
            if (picker) picker = false;
            else openPicker();
            return true;
        }
        // Number keys 1-9 choose a species on the current page.
        List<Species> here = onPage();
        int number = key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9 ? key - GLFW.GLFW_KEY_1 : -1;
        if (number >= 0 && number < here.size()) {
            choose(here.get(number));
            return true;
        }
        // Tab turns the page; Shift+Tab turns it back.
        if (key == GLFW.GLFW_KEY_TAB) {
            Species.Home[] homes = Species.Home.values();
            // Adding length - 1 under modulo steps back one home without going negative.
            int step = event.hasShiftDown() ? homes.length - 1 : 1;
            turnTo(homes[(page.ordinal() + step) % homes.length]);
            return true;
        }
        // Arrow keys step through every species of every home, wrapping around.
        if (key == GLFW.GLFW_KEY_RIGHT
                || key == GLFW.GLFW_KEY_DOWN
                || key == GLFW.GLFW_KEY_LEFT
                || key == GLFW.GLFW_KEY_UP) {
            List<Species> all = new ArrayList<>();
            for (Species.Home home : Species.Home.values()) all.addAll(Species.of(home));
            // Species are ordered home by home, then by slot, and wrap at either end.
            int step = key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_DOWN ? 1 : all.size() - 1;
            // With nothing chosen, the first step lands on the first species going forward, or on
            // the last going back.
            int from = chosen == null ? (step == 1 ? all.size() - 1 : 0) : all.indexOf(chosen);
            choose(all.get((from + step) % all.size()));
            return true;
        }
        // Page Down and Page Up scroll the card.
        if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            if (cardMax > 0) {
                // One page is 80% of the visible card height, leaving some lines in view across
                // the jump.
                cardGoal = Math.clamp(cardGoal + (key == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1) * cardRoom * 0.8f, 0, cardMax);
                return true;
            }
        }
        // C cycles the coat.
        if (key == GLFW.GLFW_KEY_C) {
            nextCoat();
            return true;
        }
        // Space, Enter or keypad Enter hold to wake.
        if ((key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
                && chosen != null
                && !readOnly) {
            holding = true;
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        int key = event.key();
        if (key == GLFW.GLFW_KEY_SPACE
                || key == GLFW.GLFW_KEY_ENTER
                || key == GLFW.GLFW_KEY_KP_ENTER) {
            holding = false;
        }
        return super.keyReleased(event);
    }

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        // Everything is drawn in extractBackground.
    }
}
