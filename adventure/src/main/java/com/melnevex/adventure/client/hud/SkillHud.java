package com.melnevex.adventure.client.hud;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.client.AdventureKeys;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesSkills;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.condition.Conditions;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The skill HUD: a pill for the species skill and, for players with a specialization, a second pill
 * for the specialization technique, stacked on the left above the
 * {@link VanillaGuiLayers#ARMOR_LEVEL armour row}. A pill shows one of four states:
 * {@code READY} (a short accent flash, then the key cap), {@code COOLING} (a dim fill with the time
 * left), {@code CHARGING} (a bright fill growing while the skill charges) and {@code ACTIVE} (a
 * bright fill with the time left of a lasting window). {@link Hud#leftHeight} is raised for each row.
 * <p>
 * Before the player has woken, a compact pill takes the species slot instead: the omen glyph, the
 * {@code unwoken} line, and the key for the core menu.
 * <p>
 * Client visual only: the state comes from synced data and {@link Conditions} flags; fills are
 * interpolated with the frame partial tick and key caps follow the rebindable {@link KeyMapping}s.
 */
public final class SkillHud {

    /**
     * The layer id under which this HUD is registered above the vanilla armour row.
     */
    private static final Identifier LAYER = Identifier.fromNamespaceAndPath("melnevex_adventure", "skills");
    /** The core menu binding, shown on the unwoken pill. */
    private static final String MENU_KEY = "key.melnevex_core.menu";

    /** Pill geometry: total width, row step (pill + 1px air), glyph cell. */
    private static final int W = 86;
    private static final int ROW = 11;
    private static final int CELL = 10;
    /** Text outline colour. */
    private static final int OUTLINE = 0xD0000000;
    /**
     * Arc length used for the charge styling.
     */
    private static final int ARC_CHARGE = 3;
    /** Slack past the charge window before a charge is treated as stale. */
    private static final long STALE_CHARGE = 100L;

    /** The four look-states a pill can wear (the unwoken pill is a shape of its own). */
    private enum Phase { READY, COOLING, CHARGING, ACTIVE }

    /** Everything one pill needs to render - the species skill and the technique share the shape. */
    private record Pill(AdventureIcons.Rpg icon, int accent, Component name, KeyMapping key,
            Phase phase, float fill, long ticksLeft, boolean blocked, Span span) {}

    /**
     * Per-pill memory across frames: the length of the current span and when the pill last turned
     * ready.
     */
    private static final class Span {
        /**
         * MIN_VALUE never equals a real end tick, so the first total() call after construction or
         * forget() always re-measures.
         */
        long end = Long.MIN_VALUE;
        long total = 1L;
        boolean known;
        long readySince;
        Phase last = Phase.READY;

        /**
         * The span is re-measured only when the end tick changes. Later calls for the same end
         * return the cached length, so the fill keeps draining against a fixed denominator.
         */
        long total(long end, long now, long usual) {
            if (end != this.end) {
                // A span seen starting live is measured from what is left; right after a reset its
                // start was missed, so it is taken to be at least the usual length.
                total = Math.max(1L, known ? end - now : Math.max(usual, end - now));
                // Remembering the end makes later frames of the same span reuse this total.
                this.end = end;
            }
            return total;
        }

        /** Drop the remembered span, e.g. on a level change. */
        void forget() {
            // Clearing known makes the next span use the usual length as a floor, because its true
            // start was not seen.
            known = false;
            end = Long.MIN_VALUE;
        }
    }

    /**
     * Each pill keeps separate spans for cooling and active windows, so switching between them
     * never reuses the other's length.
     */
    private final Span skill = new Span();
    private final Span skillActive = new Span();
    private final Span technique = new Span();
    private final Span techniqueActive = new Span();
    /**
     * All four spans, so a level change or the known pass can treat them alike.
     */
    private final Span[] spans = {skill, skillActive, technique, techniqueActive};
    /**
     * Compared by identity only; a new level object means a dimension change or rejoin, and
     * remembered end ticks no longer apply.
     */
    private Object level;

    /** Wire the layer into the layered GUI. */
    public static void register(IEventBus modBus) {
        modBus.addListener(SkillHud::layers);
    }

    private static void layers(RegisterGuiLayersEvent event) {
        SkillHud hud = new SkillHud();
        event.registerAbove(VanillaGuiLayers.ARMOR_LEVEL, LAYER, hud::render);
    }

    private void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing to draw without a local player, such as on the title screen.
        if (player == null) return;

        if (player.level() != level) {                    // new level — forget the remembered spans
            level = player.level();
            for (Span s : spans) s.forget();
        }

        // A player with no synced state is treated as NEW, which shows the unwoken pill.
        SpeciesState state = player.getExistingData(SpeciesData.STATE).orElse(SpeciesState.NEW);
        // false asks for the partial tick even while the game is paused.
        float partial = delta.getGameTimeDeltaPartialTick(false);
        long now = player.level().getGameTime();
        boolean suppressed = Conditions.has(player, SpeciesSkills.SUPPRESSED);

        Species species = state.speciesOrNull();
        Specialization spec = state.specOrNull();
        // Pills are built before the hidden/spectator check, so spans keep tracking end ticks
        // while the HUD is not drawn. A span that starts then is measured from what is left, not
        // from the usual length.
        Pill skillPill = species == null ? null : skillPill(player, state, species, now, partial, suppressed);
        // No specialization means no technique row, and leftHeight is not raised for it.
        Pill techniquePill = spec == null ? null : techniquePill(state, spec, now, partial, suppressed);
        // From here on, newly seen spans start while being watched.
        for (Span s : spans) s.known = true;

        Hud hud = mc.gui.hud;
        // The HUD is hidden while spectating or viewing through another entity, because the skill
        // state belongs to the local player.
        if (hud.isHidden() || mc.getCameraEntity() != player || player.isSpectator()) return;
        Font font = mc.font;
        // The hotbar is 182px wide and centred, so half is 91. For example, a 320px-wide GUI gives
        // left = 69.
        int left = g.guiWidth() / 2 - 91;                 // left edge of the 182px hotbar row

        if (skillPill == null) {
            // The species slot always takes one row. Before waking it holds the unwoken pill, so
            // the technique row never jumps position.
            unwoken(g, font, left, g.guiHeight() - hud.leftHeight);
        } else {
            pill(g, font, left, g.guiHeight() - hud.leftHeight, skillPill);
        }
        // Raising leftHeight makes later left-side layers stack above this row instead of
        // overlapping it.
        hud.leftHeight += ROW;

        if (techniquePill != null) {
            pill(g, font, left, g.guiHeight() - hud.leftHeight, techniquePill);
            hud.leftHeight += ROW;
        }
    }

    /** The species-skill pill's look for this frame (only called once the player has woken). */
    private Pill skillPill(LocalPlayer player, SpeciesState state, Species species,
            long now, float partial, boolean suppressed) {
        Component name = Component.translatable(species.langKey() + ".skill");
        AdventureIcons.Rpg icon = AdventureIcons.Rpg.species(species);
        int accent = species.color();
        long activeUntil = state.getLong("skill_active_until", 0L);
        if (activeUntil > now) {
            // For an active window the usual length is the time left. The first sighting therefore
            // counts as a full bar, even after a reset.
            long total = skillActive.total(activeUntil, now, activeUntil - now);
            return new Pill(icon, accent, name, AdventureKeys.SKILL, Phase.ACTIVE,
                    left(activeUntil, now, partial, total), activeUntil - now, false, skill);
        }
        long chargeStart = state.getLong("skill_charge_start", 0L);
        long chargeTicks = state.getLong("skill_charge_ticks", 0L);
        if (chargeStart > 0L && chargeTicks > 0L
                && now >= chargeStart && now - chargeStart <= chargeTicks + STALE_CHARGE) {
            // partial is added because game time only advances per tick. For example, 12 ticks in
            // with partial 0.5 and 24 charge ticks gives a fill of 0.52.
            float fill = Math.clamp(((now - chargeStart) + partial) / chargeTicks, 0f, 1f);
            return new Pill(icon, accent, name, AdventureKeys.SKILL, Phase.CHARGING, fill, 0L, suppressed, skill);
        }
        long readyAt = state.skillReadyAt();
        if (readyAt > now) {
            // After a reset the cooldown bar is scaled to at least the configured cooldown, so a
            // half-spent cooldown seen on join shows as half drained.
            long total = skill.total(readyAt, now, SpeciesSkills.cooldownTicks(state, species));
            return new Pill(icon, accent, name, AdventureKeys.SKILL, Phase.COOLING,
                    1f - left(readyAt, now, partial, total), readyAt - now, suppressed, skill);
        }
        // A construct low on food shows its skill as blocked.
        boolean starved = species == Species.CONSTRUCT && player.getFoodData().getFoodLevel() < 3;
        return new Pill(icon, accent, name, AdventureKeys.SKILL, Phase.READY,
                0f, 0L, suppressed || starved, skill);
    }

    /** The specialization technique's look for this frame. */
    private Pill techniquePill(SpeciesState state, Specialization spec, long now, float partial, boolean suppressed) {
        Component name = Component.translatable(spec.langKey() + ".technique");
        AdventureIcons.Rpg icon = AdventureIcons.Rpg.spec(spec);
        int accent = spec.color();
        long activeUntil = state.getLong("technique_active_until", 0L);
        if (activeUntil > now) {
            long total = techniqueActive.total(activeUntil, now, activeUntil - now);
            return new Pill(icon, accent, name, AdventureKeys.TECHNIQUE, Phase.ACTIVE,
                    left(activeUntil, now, partial, total), activeUntil - now, false, technique);
        }
        long readyAt = state.techniqueReadyAt();
        if (readyAt > now) {
            // Cooldown seconds are converted at 20 ticks per second.
            long total = technique.total(readyAt, now, spec.cooldownSeconds() * 20L);
            return new Pill(icon, accent, name, AdventureKeys.TECHNIQUE, Phase.COOLING,
                    1f - left(readyAt, now, partial, total), readyAt - now, suppressed, technique);
        }
        return new Pill(icon, accent, name, AdventureKeys.TECHNIQUE, Phase.READY, 0f, 0L, suppressed, technique);
    }

    /** Fraction left on the clock, interpolated with the frame partial tick. */
    private static float left(long end, long now, float partial, long total) {
        // Subtracting partial drains the bar smoothly between ticks. For example, 50 ticks left,
        // partial 0.5 and total 100 gives 0.495. The clamp keeps an over-long remainder from
        // overflowing the bar.
        return Math.clamp(((end - now) - partial) / total, 0f, 1f);
    }

    /** One pill: plate, glyph cell, state bar, then key cap or countdown. */
    private static void pill(GuiGraphicsExtractor g, Font font, int x, int y, Pill pill) {
        int accent = pill.accent();
        Phase phase = pill.phase();
        Span span = pill.span();
        long nowMs = System.currentTimeMillis();
        // Wall-clock milliseconds time the flash, so it still fades while game time is paused.
        if (phase == Phase.READY && span.last != Phase.READY) span.readySince = nowMs; // edge → flash
        span.last = phase;

        plate(g, x, y, W);

        // The glyph cell, dimmed while cooling or blocked.
        boolean dim = phase == Phase.COOLING || pill.blocked();
        // The glyph cell starts at x + 1, leaving the plate's chamfered corner uncovered.
        g.fill(x + 1, y, x + CELL, y + 9, Ui.shade(accent, dim ? 0.20f : 0.34f));
        g.fill(x + CELL, y, x + CELL + 1, y + 9, 0xFF0E0C0A); // partition seam
        AdventureIcons.rpg(g, pill.icon(), x + 5.5f, y + 4.5f, 9f,
                dim ? Ui.shade(accent, 0.65f) : accent);

        // The bar field, in the pill's state colours.
        int bx = x + CELL + 1, bw = W - CELL - 2;
        switch (phase) {
            case READY -> {
                // An accent flash when the pill turns ready, fading over 450 ms.
                float flash = 1f - Math.clamp((nowMs - span.readySince) / 450f, 0f, 1f);
                g.fill(bx, y, bx + bw, y + 9, Ui.mix(0xFF2A2621, accent, 0.55f * flash));
            }
            case COOLING -> {
                g.fill(bx, y, bx + bw, y + 9, 0xFF15130F);
                // The cooling fill is 1 minus the time left, so it grows toward full as the
                // cooldown ends.
                int fw = Math.round(bw * pill.fill());
                if (fw > 0) g.fill(bx, y, bx + fw, y + 9, Ui.shade(accent, 0.36f));
            }
            case CHARGING, ACTIVE -> {
                g.fill(bx, y, bx + bw, y + 9, 0xFF15130F);
                int fw = Math.round(bw * pill.fill());
                if (fw > 0) {
                    g.fill(bx, y, bx + fw, y + 9, accent);
                    g.fill(bx, y, bx + fw, y + 1, Ui.mix(accent, 0xFFFFFFFF, 0.30f)); // top highlight
                    // The sweep needs at least 6px of fill for its 3px light to travel. It is
                    // skipped under reduced motion.
                    if (phase == Phase.ACTIVE && fw > 6 && !ConditionConfig.reducedMotion()) {
                        // A light sweeping the fill while a lasting window holds.
                        float t = (Ui.seconds() % 1.1f) / 1.1f;
                        int px = bx + Math.round(t * (fw - 3));
                        g.fill(px, y, px + 3, y + 9, Ui.mix(accent, 0xFFFFFFFF, 0.6f)); // ACTIVE: live-bar sweep
                    }
                }
            }
        }
        // The hatch is drawn after the fill so blocked pills show stripes over any state.
        if (pill.blocked()) Ui.hatch(g, bx, y, bw, 9, Ui.alpha(0xFFFF4D4D, 0.45f), 3);

        // Cooling and active pills show the time left at the right edge; ready and charging ones
        // show the key cap instead.
        int right = bx + bw;
        boolean bright = phase == Phase.CHARGING || phase == Phase.ACTIVE;
        int textEnd;
        if (phase == Phase.READY || phase == Phase.CHARGING) {
            int capW = keyCap(g, font, pill.key(), right, y, phase == Phase.CHARGING,
                    pill.blocked() ? 0xFFFF4D4D : accent);
            // The 2px gap between the name and the key cap keeps them from touching.
            textEnd = right - capW - 2;
        } else {
            Component time = Component.literal(time(pill.ticksLeft()));
            int tx = right - font.width(time);
            if (bright) Ui.textOutlined(g, font, time, tx, y + 1, 0xFFF1E6D0, 0xD0000000);
            else g.text(font, time, tx, y + 1, 0xFFCDBFA5, false);
            // The 3px gap keeps the name off the countdown.
            textEnd = tx - 3;
        }
        label(g, font, pill.name().getString(), bx + 2, y + 1, textEnd - (bx + 2),
                phase == Phase.COOLING ? 0xFFCDBFA5 : 0xFFF1E6D0, bright);
    }

    /**
     * The species-slot pill before the first waking: the omen glyph, the unwoken line, and the key
     * for the core menu.
     */
    private static void unwoken(GuiGraphicsExtractor g, Font font, int x, int y) {
        Component text = Component.translatable("hud.melnevex_adventure.unwoken");
        KeyMapping menu = KeyMapping.get(MENU_KEY);
        // Cap width matches keyCap, so the plate exactly fits the cap drawn at its right edge.
        int cap = Math.max(7, font.width(keyName(menu)) + 1);
        // The width is the glyph cell, seam, padding, text, padding, cap and end pixel, so the
        // plate hugs its contents instead of using the fixed W.
        int w = CELL + 1 + 2 + font.width(text) + 2 + cap + 1;
        plate(g, x, y, w);
        int accent = 0xFFFFB319;
        g.fill(x + 1, y, x + CELL, y + 9, Ui.shade(accent, 0.34f));
        g.fill(x + CELL, y, x + CELL + 1, y + 9, 0xFF0E0C0A); // partition seam
        AdventureIcons.rpg(g, AdventureIcons.Rpg.OMEN, x + 5.5f, y + 4.5f, 9f, accent);
        g.fill(x + CELL + 1, y, x + w - 1, y + 9, 0xFF2A2621);
        g.text(font, text, x + CELL + 3, y + 1, 0xFFFFE0A0, false);
        // The cap is drawn 1px in from the plate's right edge.
        keyCap(g, font, menu, x + w - 1, y, false, accent);
    }

    /** The backing plate: a shadow offset down and right, then the plate itself. */
    private static void plate(GuiGraphicsExtractor g, int x, int y, int w) {
        // The shadow is drawn first and one pixel right, and the plate sits one pixel higher. The
        // shadow therefore shows below and to the right.
        Ui.chamfer(g, x + 1, y, w, 11, 1, 0x99000000); // shadow
        Ui.chamfer(g, x, y - 1, w, 11, 1, 0xFF0E0C0A); // plate
    }

    /**
     * A beveled key cap for a binding, right-aligned to {@code right}; {@code pressed} sinks it
     * a pixel. Returns its width so the caller can yield the name room.
     */
    private static int keyCap(GuiGraphicsExtractor g, Font font, KeyMapping key, int right, int y,
            boolean pressed, int tint) {
        String name = keyName(key);
        // The minimum width of 7 keeps one-letter keys from making a sliver cap.
        int w = Math.max(7, font.width(name) + 1);
        int x = right - w, face = Ui.mix(0xFF3A342C, tint, pressed ? 0.45f : 0.30f);
        if (pressed) {
            g.fill(x, y + 1, right, y + 9, face); // pressed: sunk by a pixel
        } else {
            g.fill(x, y, right, y + 8, face);
            g.fill(x, y, right, y + 1, Ui.mix(face, 0xFFFFFFFF, 0.18f)); // cap bevel
            g.fill(x, y + 8, right, y + 9, Ui.shade(tint, 0.35f)); // shadow rim
        }
        g.text(font, name, x + (w - font.width(name) + 1) / 2, y + (pressed ? 1 : 0), 0xFFF1E6D0, false);
        return w;
    }

    private static String keyName(KeyMapping key) {
        // Unbound or missing bindings show a dash rather than an empty cap.
        if (key == null || key.isUnbound()) return "-";
        String name = key.getTranslatedKeyMessage().getString();
        // Names are cut to 5 characters so long key names cannot crowd out the skill name.
        return name.length() > 5 ? name.substring(0, 5) : name;
    }

    /**
     * Draw {@code text} within the {@code width} pixels from {@code x}. Plain labels go through
     * {@link Ui#ticker}; an outlined label that overflows scrolls inside a scissor by the
     * {@link Ui#seconds() seconds clock}: hold, glide, hold, glide back.
     */
    private static void label(GuiGraphicsExtractor g, Font font, String text,
            int x, int y, int width, int color, boolean outlined) {
        // At 4px or less no glyph fits legibly, so the label is dropped.
        if (width <= 4) return; // too little room: no label at all
        if (!outlined) {
            Ui.ticker(g, font, text, x, y, width + 1, color);
            return;
        }
        // The minus 1 drops the trailing glyph spacing, so text that exactly fits does not scroll.
        int tw = font.width(text) - 1;
        int along = 0;
        if (tw > width) {
            float travel = tw - width, speed = 24f, rest = 2.4f, turn = 1f,
                    run = travel / speed;
            float cycle = rest + run + turn + run;
            float t = Ui.seconds() % cycle;
            along = Math.round(t < rest ? 0 : t < rest + run ? (t - rest) * speed
                    : t < rest + run + turn ? travel : travel - (t - rest - run - turn) * speed);
        }
        // The scissor is one pixel wider on each side so the outline is not clipped.
        g.enableScissor(x - 1, y - 1, x + width + 1, y + 9);
        Ui.textOutlined(g, font, Component.literal(text), x - along, y, color, OUTLINE);
        g.disableScissor();
    }

    /** Whole seconds for a countdown (rounded up), whole minutes from the minute mark on. */
    static String time(long ticks) {
        // Rounding up means a countdown never shows 0 s while time remains, and 0 ticks still
        // reads 1 s. For example, 21 ticks gives 2 s.
        long s = Math.max(1L, (ticks + 19L) / 20L);
        // Minutes also round up. For example, 1200 ticks is exactly 60 s and reads 1 min, while
        // 1201 ticks reads 2 min.
        return s < 60 ? s + " s" : ((s + 59L) / 60L) + " min";
    }

    /** Registers the dev capture shots for this HUD. */
    public static void captureShots() {
        SkillHudCapture.register();
    }

    private SkillHud() {}
}
