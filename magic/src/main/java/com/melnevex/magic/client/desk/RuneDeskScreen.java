/*
 * Runs the client side of the rune desk: it keeps a draft glyph chain and a trigger index locally,
 * and from that state it rebuilds the tabs, tray cells, sheet clauses and price on every frame and
 * every click. Only inscribing, erasing the item's spell and picking a wand notch reach the
 * server, through a packet or a menu button click. Clicks are hit-tested against the same layout
 * functions that drawing uses, so both always agree on where a tab, cell or token sits. blocked()
 * and gated() decide which tray glyphs can be written and supply the reasons shown in tooltips and
 * sunk lines. Each frame draws the backdrop, then the body, then the foreground, and the
 * foreground pass also sets button visibility and inscribe.active, which inscribe() later reads.
 */
package com.melnevex.magic.client.desk;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.CoreMagic;
import com.melnevex.core.magic.MagicAttributes;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.SpellPrice;
import com.melnevex.magic.client.GlyphIcons;
import com.melnevex.magic.client.MagicMoments;
import com.melnevex.magic.client.MagicUi;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.item.WandNotches;
import com.melnevex.magic.lore.Aspect;
import com.melnevex.magic.lore.Aspects;
import com.melnevex.magic.lore.Discovery;
import com.melnevex.magic.lore.Lore;
import com.melnevex.magic.lore.LoreState;
import com.melnevex.magic.lore.Resonance;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The rune desk: a maker picks a form, school effects and augments, chooses a
 * trigger, reads the price and inscribes the spell onto the item in the desk.
 */
public final class RuneDeskScreen extends UiContainerScreen<RuneDeskMenu> {

    // ---- geometry -------------------------------------------------------
    private static final int CELL = 19;
    /**
     * Height shared by family and school tabs, used both when drawing them and in the over() hit
     * test.
     */
    private static final int TAB_H = 13;

    /**
     * Top edge of the family shelf; the school shelf sits one tab height plus a small gap below
     * it.
     */
    private static final int FAMILY_Y = 30;
    private static final int SCHOOL_Y = 45;

    /**
     * Top of the tray wells; effect rows start at TRAY_Y + 2 + tier.ordinal() * CELL, so each tier
     * gets its own row.
     */
    private static final int TRAY_Y = 61;
    /**
     * Left edges of the three tray wells, shared by palette() for cell positions and
     * drawBackdrop() for the wells.
     */
    private static final int FORM_X = 8, EFFECT_X = 56, AUGMENT_X = 153;
    /**
     * Width of the tier-label column that sits before the first effect cell in each row.
     */
    private static final int TIER_W = 11;
    /**
     * Caps how many effects of one tier appear in a row; any further effects of that tier get no
     * cell.
     */
    private static final int EFFECT_COLS = 4;

    /**
     * Sheet well position and size; clause rows are laid out inside it by rowTops().
     */
    private static final int SHEET_X = 180, SHEET_Y = 58;
    private static final int SHEET_W = 210, SHEET_H = 82;
    /**
     * TOKENS_W is the width that tokenX() packs a row's tokens into; WORDS_X is where each row's
     * words begin.
     */
    private static final int TOKENS_X = SHEET_X + 11, TOKENS_W = 44, WORDS_X = 242;

    /**
     * Right edge against which row costs and the total are right-aligned; words are clipped so
     * they stop before the cost.
     */
    private static final int COST_R = 386;
    /**
     * Top of the footer's three lines (place, leaves, total), drawn 9 px apart.
     */
    private static final int FOOT_Y = 111;
    /**
     * Top of the sunk-reason lines under the tray, drawn 10 px apart.
     */
    private static final int SUNK_Y = 124;

    /**
     * Origin of the examples grid, laid out four per row by exampleX/exampleY.
     */
    private static final int EX_X = 8, EX_Y = 158;

    /**
     * Left edge of the right-hand column that holds the item buttons, trigger and tuft meter.
     */
    private static final int RIGHT_X = 292;
    private static final int TUFT_Y = 203, TUFT_W = 54;
    private static final int TUFT_NUM_X = 360;

    /** The five families across the top, the common one first. */
    private static final List<School.Family> FAMILIES = List.of(
            School.Family.COMMON, School.Family.ELEMENTS, School.Family.FABRIC,
            School.Family.LIFE_AND_DEATH, School.Family.MINDS);

    // ---- the draft ------------------------------------------------------
    /** The chain under construction. */
    private final List<Glyph> chain = new ArrayList<>();
    /** Which family's schools are on the second shelf. */
    private School.Family family = School.Family.ELEMENTS;
    /** Which school's effects are in the tray. */
    private School school = School.FIRE;
    /** Index into {@link RuneDeskMenu#triggers}. */
    private int trigger;
    // ---- feedback -------------------------------------------------------
    private float flash;
    /**
     * Eased toward 0 in drawBody; flash tints every sheet token after an inscribe, press sinks the
     * last written tray tile.
     */
    private float press;
    /**
     * The last glyph written from the tray; only that glyph's tile uses the press value.
     */
    private @Nullable Glyph pressedGlyph;

    // ---- buttons --------------------------------------------------------
    private UiButton inscribe, triggerButton, load, erase, clear;

    /** Opens with the first worked example on the sheet. */
    public RuneDeskScreen(RuneDeskMenu menu, Inventory inv, Component title) {
        // The screen is 400 by 240; the last argument is the screen's accent colour.
        super(menu, inv, title, 400, 240, -4748033);
        // getFirst() throws on an empty list, so this expects SpellExamples.all() to hold at least
        // one example.
        chain.addAll(SpellExamples.all().getFirst().spell().glyphs());
    }

    /** Seeds the draft. */
    public RuneDeskScreen draft(Glyph... glyphs) {
        // Replaces the chain outright without running blocked(), so a seeded draft may break rules
        // that write() enforces.
        chain.clear();
        chain.addAll(List.of(glyphs));
        return this;
    }

    /** Opens the tray on a given school. */
    public RuneDeskScreen showing(School school) {
        // Family is set from the school so the second shelf holds the school being shown; init()
        // may still move to another school if this one is unmet.
        this.school = school;
        this.family = school.family();
        return this;
    }

    /**
     * Every desk string key is built under the same prefix, so callers pass only the suffix.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_magic.desk." + key, args);
    }

    @Override
    protected String helpTopic() {
        return "magic";
    }

    // ---- the materials --------------------------------------------------

    private int arcana() {
        // Reads 0 without a player, which sinks any glyph that needs arcana.
        return minecraft.player == null ? 0 : CasterProgress.get().level(minecraft.player);
    }

    private GrimoireState book() {
        // Falls back to an empty grimoire state when there is no player.
        return minecraft.player == null ? GrimoireState.EMPTY : Grimoire.of(minecraft.player).state();
    }

    private Spell.Trigger[] triggers() {
        // The offered triggers depend on the item in the target slot, so this list can change
        // length while the screen is open.
        return RuneDeskMenu.triggers(menu.target());
    }

    private Spell spell() {
        // The stored index is wrapped on every read: with 3 triggers an index of 4 selects entry
        // 1, and a negative index also lands in range.
        Spell.Trigger[] t = triggers();
        return new Spell(chain, t[Math.floorMod(trigger, t.length)]);
    }

    private Place place() {
        return MagicMoments.deskPlace();
    }

    private SpellPrice price() {
        // Without a player the price is built from fixed fallback arguments instead of the
        // player's own values.
        if (minecraft.player == null) {
            return SpellPrice.of(spell(), place(), 0, s -> 0, 1);
        }
        return SpellPrice.of(minecraft.player, spell(), place());
    }

    /** What a cast takes from the tuft up front; nothing while the draft has no form. */
    private double castCost(SpellPrice price) {
        // Zero until the chain starts with a form, so an empty or formless draft shows no spend on
        // the meter or total.
        return hasForm() ? price.upFront() : 0;
    }

    // ---- lifecycle ------------------------------------------------------

    @Override
    protected void init() {
        // Widgets are added after super.init() and placed relative to leftPos/topPos.
        super.init();
        // Clear empties the chain directly, leaving the trigger index and the selected school
        // unchanged.
        clear = addRenderableWidget(new UiButton(leftPos + SHEET_X + SHEET_W - 30, topPos + 45, 30, 11,
                tr("clear"), UiButton.Style.GHOST, () -> -3293275, chain::clear));
        load = addRenderableWidget(new UiButton(leftPos + RIGHT_X + 22, topPos + 159, 40, 14,
                tr("load"), UiButton.Style.SECONDARY, () -> -10503937, this::load));
        erase = addRenderableWidget(new UiButton(leftPos + RIGHT_X + 66, topPos + 159, 32, 14,
                tr("erase"), UiButton.Style.SECONDARY, () -> -45747, this::eraseItem));
        // Starts with an empty label; drawForeground sets its message every frame. Each press only
        // increments the index, and spell() wraps it.
        triggerButton = addRenderableWidget(new UiButton(leftPos + RIGHT_X + 22, topPos + 181, 70, 14,
                Component.empty(), UiButton.Style.SECONDARY, () -> -19687, () -> trigger++));
        inscribe = addRenderableWidget(new UiButton(leftPos + 318, topPos + 214, 72, 20,
                tr("inscribe"), UiButton.Style.PRIMARY, () -> -4748033, this::inscribe));
        // Open on a school the book has met, if the default one is unmet.
        GrimoireState state = book();
        // If the default school is unmet, open instead on the first met school in School.SCHOOLS
        // order; if none is met, the default stays.
        if (!state.met(school)) {
            for (School s : School.SCHOOLS) {
                if (state.met(s)) {
                    showing(s);
                    break;
                }
            }
        }
    }

    private void inscribe() {
        // inscribe.active is recomputed each frame from menu.refusal, so the Ctrl+Enter path is
        // held to the same check as the button.
        if (!inscribe.active) return;
        // Sends the draft with its wrapped trigger; setting flash to 1 makes every sheet token
        // flash.
        ClientPacketDistributor.sendToServer(new MagicNetwork.InscribeSpell(spell()));
        flash = 1f;
    }

    private void eraseItem() {
        // Does nothing unless the item holds a spell; button id 0 is the menu's erase action.
        if (onItem() == null || minecraft.gameMode == null) return;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
    }

    private @Nullable Spell onItem() {
        return RuneDeskMenu.spellOn(menu.target());
    }

    /** Draws the item's spell back into the draft so a maker can alter it. */
    private void load() {
        // Loading replaces the whole draft with the item's glyphs.
        Spell on = onItem();
        if (on == null) return;
        chain.clear();
        chain.addAll(on.glyphs());
        // indexOf returns -1 when the item's trigger is not offered for this target; max(0, …)
        // then falls back to the first trigger.
        trigger = Math.max(0, Arrays.asList(triggers()).indexOf(on.trigger()));
    }

    // ---- the shelves ----------------------------------------------------

    /** Family tabs across the top. */
    private List<Tab> familyTabs() {
        // Tabs are laid out left to right from FORM_X, each sized to its short label, with a 3 px
        // gap between them.
        List<Tab> out = new ArrayList<>();
        int x = FORM_X;
        for (School.Family f : FAMILIES) {
            int w = MagicUi.tabWidth(font, Component.translatable(shortKey(f)).getString(), false);
            out.add(new Tab(f, null, x, FAMILY_Y, w));
            x += w + 3;
        }
        return out;
    }

    private static String shortKey(School.Family f) {
        return f.langKey() + ".short";
    }

    /**
     * The second shelf: the open family's schools. An unmet school keeps its
     * place as a narrow closed tab.
     */
    private List<Tab> schoolTabs() {
        // Two passes: the first measures every tab and sums the widths with gaps, the second
        // places them, narrower if they would not fit.
        List<Tab> out = new ArrayList<>();
        GrimoireState state = book();
        List<School> schools = family.schools();
        int[] widths = new int[schools.size()];
        int total = 0;
        for (int i = 0; i < schools.size(); i++) {
            School s = schools.get(i);
            // The chosen school counts as known even when unmet, so a school opened through
            // showing() keeps its name on the shelf.
            boolean known = s.common() || state.met(s) || s == school;
            // Unknown schools get a fixed 18 px stub that hides the name.
            widths[i] = known ? MagicUi.tabWidth(font, Component.translatable(s.langKey()).getString(), true) : 18;
            total += widths[i] + 3;
        }
        // When the full widths do not fit, every known tab but the chosen one
        // closes to a stub so the whole shelf stays in view.
        boolean compact = total > 167;
        int x = FORM_X;
        for (int i = 0; i < schools.size(); i++) {
            School s = schools.get(i);
            // In compact mode, known tabs other than the chosen one drop to 15 px; stubs already
            // 18 wide and the chosen tab keep their widths.
            int w = compact && s != school && widths[i] != 18 ? 15 : widths[i];
            out.add(new Tab(null, s, x, SCHOOL_Y, w));
            x += w + 3;
        }
        return out;
    }

    /**
     * Family tabs fill only family and school tabs fill only school; the other field is null.
     */
    private record Tab(School.@Nullable Family family, @Nullable School school, int x, int y, int w) {}

    private static boolean over(Tab t, double x, double y) {
        // Half-open bounds, so neighbouring tabs separated by the 3 px gap never both match one
        // point.
        return x >= t.x && x < t.x + t.w && y >= t.y && y < t.y + TAB_H;
    }

    private void choose(School.Family f) {
        // Switching family picks a school for the tray at once, so it never keeps a school from
        // another family.
        this.family = f;
        // Open on the first common or met school, else the family's first.
        GrimoireState state = book();
        // orElse covers a family with no common or met school; getFirst() expects each family to
        // list at least one school.
        this.school = f.schools().stream().filter(s -> s.common() || state.met(s)).findFirst()
                .orElse(f.schools().getFirst());
    }

    /**
     * The open school's tray: forms on the left, one row of effects per tier
     * (up to {@code EFFECT_COLS} each), augments in a strip on the right.
     */
    private List<Cell> palette() {
        List<Cell> out = new ArrayList<>();
        // Up to six forms in two columns of three; i % 2 chooses the column and i / 2 the row.
        List<Glyph> forms = Glyphs.ofKind(Glyph.Kind.FORM);
        for (int i = 0; i < Math.min(6, forms.size()); i++) {
            out.add(new Cell(forms.get(i), FORM_X + 2 + (i % 2) * CELL, TRAY_Y + 2 + (i / 2) * CELL));
        }
        // One tray row per tier, positioned by the tier's ordinal, holding only this school's
        // effects of that tier.
        for (Tier tier : Tier.values()) {
            List<Glyph> row = Glyphs.ofSchool(school).stream()
                    .filter(g -> g.isEffect() && g.tier() == tier).toList();
            for (int i = 0; i < Math.min(EFFECT_COLS, row.size()); i++) {
                out.add(new Cell(row.get(i), EFFECT_X + TIER_W + 2 + i * CELL, TRAY_Y + 2 + tier.ordinal() * CELL));
            }
        }
        List<Glyph> augments = Glyphs.ofKind(Glyph.Kind.AUGMENT);
        // Up to three augments, stacked in one column in the right-hand well.
        for (int i = 0; i < Math.min(3, augments.size()); i++) {
            out.add(new Cell(augments.get(i), AUGMENT_X + 2, TRAY_Y + 2 + i * CELL));
        }
        return out;
    }

    private record Cell(Glyph glyph, int x, int y) {}

    // ---- chain logic: every law is a rejection reason, not a silent rule --

    private boolean hasForm() {
        // write() keeps any form at index 0, so checking the first glyph is enough.
        return !chain.isEmpty() && chain.getFirst().isForm();
    }

    /** Why a glyph cannot be written next, or {@code null}. */
    private @Nullable Component blocked(Glyph g) {
        // Replacing a form makes no chain longer, so it is allowed on a full chain.
        boolean replacesForm = g.isForm() && hasForm();
        // The chain holds at most 8 glyphs; a form that would replace the existing one is exempt,
        // since the length stays the same.
        if (chain.size() >= 8 && !replacesForm) return tr("why.full");
        // Rules are checked in order and the first failing one is returned, so a glyph shows only
        // one reason at a time.
        switch (g.kind()) {
            case FORM -> {
                // A new form must carry every effect already on the draft.
                for (Glyph on : chain) {
                    // A new form must carry every effect already written, or swapping forms would
                    // leave effects it cannot deliver.
                    if (on.isEffect() && !Spell.carries(g, on)) return carries(g, on);
                }
                return null;
            }
            case EFFECT -> {
                if (!hasForm()) return tr("why.needs_form");
                // An effect must suit the form already at index 0, and must not undo any glyph on
                // the chain.
                if (!Spell.carries(chain.getFirst(), g)) return carries(chain.getFirst(), g);
                for (Glyph on : chain) {
                    if (g.undoes(on)) {
                        return tr("why.undoes", Component.translatable(g.langKey()), Component.translatable(on.langKey()));
                    }
                }
            }
            case AUGMENT -> {
                // A form augment needs only a form; an effect augment needs at least one effect
                // somewhere on the chain.
                if (g.augmentsForm()) {
                    if (!hasForm()) return tr("why.needs_form");
                } else if (chain.stream().noneMatch(Glyph::isEffect)) {
                    return tr("why.needs_effect");
                }
            }
            default -> {}
        }
        // At most two schools per spell.
        if (thirdSchool(g.school())) return tr("why.schools", 2);
        return null;
    }

    /** Why a form will not carry an effect. */
    private static Component carries(Glyph form, Glyph effect) {
        // When the bare form would carry the effect but Spell.carries still refuses, the travels
        // message is used; otherwise the carries message.
        return form.form().carries(effect)
                ? tr("why.travels", Component.translatable(effect.langKey()), Component.translatable(form.langKey()))
                : tr("why.carries", Component.translatable(form.langKey()), Component.translatable(effect.langKey()));
    }

    /** Whether this school would be a third school on the chain. */
    private boolean thirdSchool(School s) {
        // Common schools never count toward the limit of two.
        if (s.common()) return false;
        Set<School> in = Spell.schoolsOf(chain);
        // Example: a chain holding two schools blocks a third school, but a glyph from either of
        // those two still passes.
        return !in.contains(s) && in.size() >= 2;
    }

    /** Why a glyph is beyond the maker's arcana or rank, or {@code null}. */
    private @Nullable Component gated(Glyph g) {
        // Without a player nothing is reported as gated.
        if (minecraft.player == null) return null;
        if (g.arcana() > arcana()) return tr("needs_arcana", g.arcana());
        // The gate is judged on a trial spell with the glyph appended and a CAST trigger, whatever
        // trigger the draft has chosen.
        List<Glyph> with = new ArrayList<>(chain);
        with.add(g);
        return RuneDeskMenu.gate(minecraft.player, new Spell(with, Spell.Trigger.CAST), g);
    }

    private void write(Glyph g) {
        // Blocked glyphs are ignored silently here; the reason appears only in the tile's tooltip
        // and its faded look.
        if (blocked(g) != null) return;
        if (g.isForm()) {
            // A form always goes to index 0, replacing any existing form; every other glyph is
            // appended at the end.
            if (hasForm()) chain.set(0, g);
            else chain.addFirst(g);
        } else {
            chain.add(g);
        }
        // Restarting press at 1 sinks this glyph's tile until drawBody eases it back.
        pressedGlyph = g;
        press = 1f;
    }

    /** Erases a glyph; erasing an effect takes its augmentations with it. */
    private void erase(int i) {
        // Removing index i shifts the following glyphs into i, so the loop below keeps checking
        // that same index.
        Glyph g = chain.remove(i);
        if (!g.isEffect()) return;
        while (i < chain.size() && chain.get(i).isAugment() && !chain.get(i).augmentsForm()) chain.remove(i);
    }

    // ---- the sheet's materials ------------------------------------------

    /**
     * Up to two lines on why tray effects are sunk: an unmet school, an effect
     * that undoes one on the chain, one the form will not carry, or a third school.
     */
    private List<Component> sunkLines() {
        // The unmet-school line goes first, which drawForeground relies on when it colours the
        // first line's flag.
        List<Component> out = new ArrayList<>();
        if (!school.common() && !book().met(school)) {
            out.add(tr("unmet", Component.translatable(school.langKey()), Component.translatable(school.langKey() + ".hint")));
        }
        boolean third = false;
        Glyph form = hasForm() ? chain.getFirst() : null;
        Glyph uncarried = null;
        // Only effect cells are examined, since only effects can be sunk by undoing, carrying or
        // school rules.
        for (Cell c : palette()) {
            if (!c.glyph.isEffect()) continue;
            for (Glyph on : chain) {
                // Each undo pair found is added until two lines exist, so undo lines crowd out the
                // carry and school lines.
                if (c.glyph.undoes(on) && out.size() < 2) {
                    out.add(tr("sunk.undoes", Component.translatable(c.glyph.langKey()), Component.translatable(on.langKey())));
                }
            }
            // Any tray effect whose school would be a third sets the flag; it yields one shared
            // line.
            third |= thirdSchool(c.glyph.school());
            // Only the first effect the form refuses is named, to keep the line short.
            if (uncarried == null && form != null && !Spell.carries(form, c.glyph)) uncarried = c.glyph;
        }
        if (uncarried != null && out.size() < 2) {
            out.add(form.form().carries(uncarried)
                    ? tr("sunk.travels", Component.translatable(uncarried.langKey()), Component.translatable(form.langKey()))
                    : tr("sunk.carries", Component.translatable(form.langKey())));
        }
        if (third && out.size() < 2) out.add(tr("sunk.schools"));
        // Trimmed to two lines.
        return out.subList(0, Math.min(2, out.size()));
    }

    /**
     * One row of the sheet: its head glyph, the chain indices of its tokens,
     * its short words, its full sentence and its price line.
     */
    private record Clause(
            @Nullable Glyph head,
            List<Integer> glyphs,
            Component words,
            Component sentence,
            SpellPrice.Line price) {}

    private List<Clause> clauses(SpellPrice price) {
        Spell s = spell();
        // Spell power is taken as 1 without a player.
        double power = minecraft.player == null ? 1 : minecraft.player.getAttributeValue(MagicAttributes.SPELL_POWER);
        // describe() yields one sentence for the form, when there is one, then one per step, in
        // chain order.
        List<Component> said = s.describe(power);
        List<Spell.Step> steps = s.steps();
        List<Clause> out = new ArrayList<>();
        List<Integer> formGlyphs = new ArrayList<>();
        boolean effect = false;
        // The form's row takes the form, form augments and any augments
        // written before the first effect.
        for (int i = 0; i < chain.size(); i++) {
            Glyph g = chain.get(i);
            if (g.isEffect()) effect = true;
            // && binds tighter than ||, so this reads as form, or form augment, or (any augment
            // before the first effect).
            if (g.isForm() || g.augmentsForm() || g.isAugment() && !effect) formGlyphs.add(i);
        }
        // The form row is always added first, even without a form; its head is then null and its
        // words and sentence are empty.
        Glyph form = hasForm() ? chain.getFirst() : null;
        Component formWords = form == null
                ? Component.empty()
                : Component.translatable(form.langKey() + ".short", form.form().words(s));
        out.add(new Clause(form, formGlyphs, formWords, form == null ? Component.empty() : said.getFirst(),
                price.lines().getFirst()));
        int step = 0;
        for (int i = 0; i < chain.size(); i++) {
            if (chain.get(i).isEffect()) {
                List<Integer> glyphs = new ArrayList<>(List.of(i));
                // An effect's row collects the augments after it up to the next non-augment,
                // skipping form augments, which belong to the form row.
                for (int j = i + 1; j < chain.size() && chain.get(j).isAugment(); j++) {
                    if (!chain.get(j).augmentsForm()) glyphs.add(j);
                }
                Spell.Step st = steps.get(step);
                out.add(new Clause(st.effect(), glyphs, s.shortWords(st, power),
                        said.get((form == null ? 0 : 1) + step), price.steps().get(step)));
                step++;
            }
        }
        return out;
    }

    /** Whether a clause carries a second line: a quote with a kind, or a refusal. */
    private static boolean noted(Clause c) {
        // Only step rows can be noted, and only when their quote has a kind or was refused.
        return c.price.step() != null
                && (c.price.quote().kind() != Quote.Kind.NONE || c.price.quote().refused());
    }

    /**
     * Per-clause row tops, plus the bottom of the last row. Rows shrink to fit
     * the sheet; when they do not fit even without notes, notes are dropped.
     * {@code size[0]} receives the token size, {@code size[1]} whether notes show.
     */
    private int[] rowTops(List<Clause> clauses, int[] size) {
        // Rows need 13 px, or 18 with a note line, within a 49 px area.
        int area = 49;
        boolean notes = true;
        int total = 0;
        for (Clause c : clauses) total += noted(c) ? 18 : 13;
        // If rows with notes overflow, notes are dropped for every row and the total is recounted
        // at 13 px each.
        if (total > area) {
            notes = false;
            total = clauses.size() * 13;
        }
        // Example: five rows without notes total 65 > 49, so scale is about 0.754 and each row
        // gets about 9.8 px.
        double scale = total > area ? (double) area / total : 1.0;
        int[] tops = new int[clauses.size() + 1];
        double y = SHEET_Y + 3;
        for (int r = 0; r < clauses.size(); r++) {
            // Rounding a running double keeps rounding error from accumulating down the rows.
            tops[r] = (int) Math.round(y);
            y += (notes && noted(clauses.get(r)) ? 18 : 13) * scale;
        }
        // An extra entry marks the last row's bottom; tipClauses reads tops[r + 1] for each row's
        // height.
        tops[clauses.size()] = (int) Math.round(y);
        // Token size is floor(13 * scale) - 2 clamped to 7..11: 11 unscaled, and 7 in the five-row
        // example above.
        size[0] = (int) Math.max(7, Math.min(11, Math.floor(13 * scale) - 2));
        size[1] = notes ? 1 : 0;
        return tops;
    }

    /** Left x of token {@code k} on a clause's row — packed tighter when the row overflows. */
    private static int tokenX(Clause clause, int k, int size) {
        // When the row has no head, one slot is reserved for the dashed placeholder and every
        // token shifts right by one slot.
        int k0 = clause.head == null ? 1 : 0;
        int count = clause.glyphs.size() + k0;
        // Tokens overlap once they overflow: size 11 with 5 slots needs 60 px, so the pitch
        // becomes (44 - 11) / 4 = 8 and the last token ends at 43.
        int pitch = count * (size + 1) <= TOKENS_W ? size + 1 : (TOKENS_W - size) / Math.max(1, count - 1);
        return TOKENS_X + (k + k0) * pitch;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // All layout constants are relative to the screen's corner, so the mouse is converted once
        // here.
        double x = event.x() - leftPos, y = event.y() - topPos;

        // Notches: picking a usable notch on the wand.
        int notch = notchAt(x, y);
        // Only notches below the player's usable count react; the menu receives button id 10 plus
        // the notch index.
        if (notch >= 0 && minecraft != null && minecraft.player != null && minecraft.gameMode != null
                && notch < WandNotches.usable(minecraft.player)) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 10 + notch);
            return true;
        }

        // Hit tests run in a fixed order and the first match consumes the click.
        for (Tab t : familyTabs()) {
            if (over(t, x, y)) {
                choose(t.family);
                return true;
            }
        }
        for (Tab t : schoolTabs()) {
            if (over(t, x, y)) {
                // A school tab is selectable even while unmet; its effects then show as sunk.
                school = t.school;
                return true;
            }
        }
        // Glyphs in the tray.
        for (Cell c : palette()) {
            // Hit areas are CELL - 1 wide, matching the drawn tile and leaving a 1 px gap between
            // cells.
            if (x >= c.x && x < c.x + CELL - 1 && y >= c.y && y < c.y + CELL - 1) {
                write(c.glyph);
                return true;
            }
        }
        // Take out: the clicked token.
        List<Clause> clauses = clauses(price());
        int[] size = new int[2];
        int[] tops = rowTops(clauses, size);
        for (int r = 0; r < clauses.size(); r++) {
            Clause clause = clauses.get(r);
            int ry = tops[r];
            // Scans right to left so that, when tokens overlap, the one drawn on top wins.
            for (int k = clause.glyphs.size() - 1; k >= 0; k--) {
                int tx = tokenX(clause, k, size[0]);
                if (x >= tx && x < tx + size[0] && y >= ry && y < ry + size[0]) {
                    // The clause stores chain indices, so erase() receives the glyph's real
                    // position.
                    erase(clause.glyphs.get(k));
                    return true;
                }
            }
        }
        // Examples: one click loads a worked example.
        List<SpellExamples.Example> examples = examples();
        for (int i = 0; i < examples.size(); i++) {
            if (x >= exampleX(i) && x < exampleX(i) + 16 && y >= exampleY(i) && y < exampleY(i) + 16) {
                SpellExamples.Example ex = examples.get(i);
                chain.clear();
                chain.addAll(ex.spell().glyphs());
                trigger = Math.max(0, Arrays.asList(triggers()).indexOf(ex.spell().trigger()));
                return true;
            }
        }
        // Clicks outside the desk's own areas go to the container for slot handling.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Walks the family ring; with Shift, backwards.
        if (key == GLFW.GLFW_KEY_TAB) {
            // The ring wraps via floorMod: Shift+Tab from the first family gives -1 and lands on
            // the last.
            int i = FAMILIES.indexOf(family) + (event.hasShiftDown() ? -1 : 1);
            choose(FAMILIES.get(Math.floorMod(i, FAMILIES.size())));
            return true;
        }
        // Erases the last glyph.
        if (key == GLFW.GLFW_KEY_BACKSPACE && !chain.isEmpty()) {
            // Backspace hits the last glyph, so nothing follows it and the augment sweep in
            // erase() removes nothing more.
            erase(chain.size() - 1);
            return true;
        }
        // With Control, inscribes.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && event.hasControlDown()) {
            // The button flashes even when inscribing is refused; inscribe() still checks active.
            inscribe.flash();
            inscribe();
            return true;
        }
        // Picks one of the family's first four schools while no slot is hovered.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_4 && hoveredSlot == null) {
            List<School> schools = family.schools();
            int i = key - GLFW.GLFW_KEY_1;
            // A family with fewer schools than the key number lets the key fall through.
            if (i < schools.size()) {
                school = schools.get(i);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    // ---- the examples ---------------------------------------------------

    /** Up to eight worked examples; the open school's first, its family's next. */
    private List<SpellExamples.Example> examples() {
        // List.sort is stable, so examples of equal rank keep their order from
        // SpellExamples.all().
        List<SpellExamples.Example> all = new ArrayList<>(SpellExamples.all());
        // For a common school, examples with no school rank first; otherwise examples using the
        // school rank 0, those sharing its family 1, the rest 2.
        all.sort(Comparator.comparingInt(e -> school.common() ? e.schools().isEmpty() ? 0 : 1
                : e.schools().contains(school) ? 0
                : e.schools().stream().anyMatch(s -> s.family() == family) ? 1 : 2));
        return all.subList(0, Math.min(8, all.size()));
    }

    private static int exampleX(int i) {
        // Four examples per row, 20 px apart across and 19 px apart down.
        return EX_X + (i % 4) * 20;
    }

    private static int exampleY(int i) {
        return EX_Y + (i / 4) * 19;
    }

    // ---- status & hints -------------------------------------------------

    @Override
    protected UiStatus status() {
        // Checks run from draft problems through arcana, rank, item and shard, and the first that
        // applies is the status shown.
        Spell s = spell();
        Spell.Problem p = s.problem();
        if (p != null) {
            return new UiStatus(tr("status.draft"), p.text(), -3293275, false);
        }
        if (arcana() < s.arcanaNeeded()) {
            return new UiStatus(tr("status.arcana"),
                    tr("status.arcana.tip", s.arcanaNeeded()), -19687, true);
        }
        // The first glyph whose gate refuses is reported, scanning in chain order.
        if (minecraft.player != null) {
            for (Glyph g : s.glyphs()) {
                Component why = RuneDeskMenu.gate(minecraft.player, s, g);
                if (why != null) return new UiStatus(tr("status.rank"), why, -19687, true);
            }
        }
        if (menu.target().isEmpty()) {
            return new UiStatus(tr("status.item"), Component.translatable(
                    "spell.melnevex_magic.problem.no_item"), -19687, true);
        }
        // A refused inscription without a tuft shard in the shard slot asks for the shard first.
        Component refusal = minecraft.player == null ? null : menu.refusal(minecraft.player, s);
        // A refusal with no tuft shard in the shard slot asks for the shard before showing the
        // refusal itself.
        if (refusal != null && !menu.shards().is(CoreMagic.TUFT_SHARD.get())) {
            return new UiStatus(tr("status.shard"), Component.translatable(
                    "spell.melnevex_magic.problem.shard"), -19687, true);
        }
        if (refusal != null) {
            return new UiStatus(tr("status.blocked"), refusal, -19687, true);
        }
        return new UiStatus(tr("status.ready"), tr("status.ready.tip", menu.target().getHoverName()),
                -6560950, false);
    }

    @Override
    protected int slotAccent(Slot slot) {
        // Slot 0 holds the item to inscribe and slot 1 the shard; other slots get no accent.
        return slot.index == 0 ? -4748033
                : slot.index == 1 ? -10503937 : 0;
    }

    /** The example item shown in an empty desk slot. */
    @Override
    protected ItemStack slotExample(Slot slot) {
        return slot.index == 0 ? new ItemStack(MagicContent.TUFT_WAND.get())
                : slot.index == 1 ? new ItemStack(CoreMagic.TUFT_SHARD.get())
                        : ItemStack.EMPTY;
    }

    // ---- drawing --------------------------------------------------------

    @Override
    protected void drawBackdrop(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The tray: forms left, tier bands in the middle, augments right.
        Ui.well(g, FORM_X, TRAY_Y, 41, 60, 3);
        Ui.well(g, EFFECT_X, TRAY_Y, 90, 60, 3);
        Ui.well(g, AUGMENT_X, TRAY_Y, 22, 60, 3);
        // Two chevrons at the tray's vertical middle point from the form well and toward the
        // augment well.
        chevron(g, FORM_X + 43, 89, -10858426);
        chevron(g, AUGMENT_X - 5, 89, -10858426);
        for (int t = 1; t < 3; t++) {
            // Separators at the tops of the second and third effect rows.
            Ui.rule(g, EFFECT_X + 2, TRAY_Y + 1 + t * CELL, 86, -12962772);
        }

        // The sheet.
        Ui.well(g, SHEET_X, SHEET_Y, SHEET_W, SHEET_H, 3);
    }

    /**
     * Draws two diagonal runs of three single pixels, one going down and one going up, meeting at
     * a point.
     */
    private static void chevron(GuiGraphicsExtractor g, int x, int cy, int color) {
        for (int i = 0; i < 3; i++) {
            g.fill(x + i, cy - 2 + i, x + i + 1, cy - 1 + i, color);
            g.fill(x + i, cy + 2 - i, x + i + 1, cy + 3 - i, color);
        }
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Both values decay toward 0 each frame by dt; press falls faster than flash.
        flash = Ui.approach(flash, 0f, 1.6f, dt);
        press = Ui.approach(press, 0f, 6f, dt);
        GrimoireState state = book();

        for (Tab t : familyTabs()) {
            boolean chosen = t.family == family;
            // Only the common family takes its school's accent; the others use the desk's accent.
            int accent = t.family == School.Family.COMMON ? School.COMMON.accent() : -4748033;
            MagicUi.tab(g, font, t.x, t.y, t.w, TAB_H, Component.translatable(shortKey(t.family)).getString(), null, accent,
                    chosen, over(t, mouseX, mouseY), false);
        }

        for (Tab t : schoolTabs()) {
            // Same known rule as schoolTabs(), so stub widths and stub drawing agree.
            boolean known = t.school.common() || state.met(t.school) || t.school == school;
            if (!known) {
                // An unmet school stays on the shelf as a closed tab, without colour or name.
                MagicUi.unknownTab(g, font, t.x, t.y, t.w, TAB_H, over(t, mouseX, mouseY));
                continue;
            }
            MagicUi.tab(g, font, t.x, t.y, t.w, TAB_H, Component.translatable(t.school.langKey()).getString(), t.school, t.school.accent(),
                    t.school == school, over(t, mouseX, mouseY), thirdSchool(t.school));
        }

        // The tray cells.
        for (Cell c : palette()) {
            boolean over = mouseX >= c.x && mouseX < c.x + CELL - 1 && mouseY >= c.y && mouseY < c.y + CELL - 1;
            // A tile is raised when writable and hatched when gated; only the last written glyph
            // receives the press value.
            glyphTile(g, c.glyph, c.x, c.y, CELL - 1, blocked(c.glyph) == null, gated(c.glyph) != null,
                    over, c.glyph == pressedGlyph ? press : 0f);
        }

        // Computed once per frame and shared by the sheet and the tuft meter.
        SpellPrice price = price();
        drawSheet(g, price, mouseX, mouseY);
        drawTuft(g, price);

        // Worked examples, each shown by its first effect; the loaded one is outlined.
        List<SpellExamples.Example> examples = examples();
        for (int i = 0; i < examples.size(); i++) {
            SpellExamples.Example ex = examples.get(i);
            int x = exampleX(i), y = exampleY(i);
            boolean over = mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;
            // Matches glyphs only, so an example loaded with a different trigger is still
            // outlined.
            boolean current = ex.spell().glyphs().equals(chain);
            // Each example is shown by its first step's effect, so every example is expected to
            // have at least one step.
            glyphTile(g, ex.spell().steps().getFirst().effect(), x, y, 16, true, false, over, 0f);
            if (current) Ui.roundOutline(g, x - 2, y - 2, 20, 20, 2, -4748033);
        }
    }

    /**
     * One tile. Unwritable tiles are faint ghosts; writable ones are raised
     * plates, and a gated plate is hatched.
     */
    private void glyphTile(GuiGraphicsExtractor g, Glyph glyph, int x, int y, int size, boolean raised, boolean locked, boolean over, float sink) {
        int color = glyph.color();
        float iconSize = size * 0.68f;
        // Unwritable glyphs are drawn as a bare, faint icon, slightly stronger on hover.
        if (!raised) {
            GlyphIcons.draw(g, glyph, x + size / 2f, y + size / 2f, iconSize, Ui.alpha(color, over ? 0.45f : 0.25f));
            return;
        }
        // Hover lifts the plate 1 px unless a press is under way; while sink is above 0.5 the
        // plate sits 1 px lower instead.
        int lift = over && sink < 0.5f ? 1 : 0; // hover lifts the plate; a press sinks it
        int yy = y - lift + (sink > 0.5f ? 1 : 0);
        // The shadow stays at the unlifted position, so a lifted plate shows a deeper shadow.
        Ui.chamfer(g, x + 1, y + 2, size, size, 1, 0x99000000);
        Ui.chamfer(g, x, yy, size, size, 1, over ? Ui.mix(-15856630, color, 0.8f) : -15856630);
        g.fill(x + 1, yy + 1, x + size - 1, yy + size - 1, Ui.mix(-12962772, color, over ? 0.26f : 0.12f));
        // The bottom edge is shaded from the glyph colour, darker on a gated plate.
        g.fill(x + 1, yy + size - 2, x + size - 1, yy + size - 1, Ui.shade(color, locked ? 0.45f : 0.8f));
        if (locked) Ui.hatch(g, x + 1, yy + 1, size - 2, size - 3, Ui.alpha(-15856630, 0.55f), 3);
        GlyphIcons.draw(g, glyph, x + size / 2f, yy + (size - 1) / 2f, iconSize, locked ? Ui.alpha(color, 0.55f) : color);
    }

    /** The sheet: one row of tokens per clause, a leader to its words, and a blinking caret after the last token. */
    private void drawSheet(GuiGraphicsExtractor g, SpellPrice price, int mouseX, int mouseY) {
        List<Clause> clauses = clauses(price);
        int[] size = new int[2];
        int[] tops = rowTops(clauses, size);
        int s = size[0];
        // Caret defaults to the first token slot on the first row, used when no tokens are drawn.
        int lastX = TOKENS_X, lastY = SHEET_Y + 3;
        for (int r = 0; r < clauses.size(); r++) {
            Clause clause = clauses.get(r);
            int ry = tops[r];
            if (r > 0) Ui.rule(g, SHEET_X + 3, ry - 1, SHEET_W - 6, -12962772);
            if (clause.head != null && !clause.head.school().common() && clause.head.isEffect()) {
                // A school pip marks effect rows of non-common schools only.
                MagicUi.pip(g, clause.head.school(), SHEET_X + 3, ry + (s - 5) / 2);
            }
            if (clause.head == null) {
                // A draft without a form shows a dashed empty slot where the form would go; tokenX
                // shifts that row's tokens past it.
                MagicUi.dashed(g, TOKENS_X, ry, s, s, -6253699);
            }
            for (int k = 0; k < clause.glyphs.size(); k++) {
                int i = clause.glyphs.get(k);
                int tx = tokenX(clause, k, s);
                boolean over = mouseX >= tx && mouseX < tx + s && mouseY >= ry && mouseY < ry + s;
                token(g, chain.get(i), tx, ry, s, over);
                // The caret ends up after the last token drawn, the chain's final glyph in row
                // order.
                lastX = tx + s;
                lastY = ry;
            }
            if (clause.head == null && clause.glyphs.isEmpty()) {
                lastX = TOKENS_X + s;
                lastY = ry;
            }
            // The leader runs from the row's last token to its words; an empty row starts it after
            // one slot.
            int end = clause.glyphs.isEmpty() ? TOKENS_X + s : tokenX(clause, clause.glyphs.size() - 1, s) + s;
            if (!clause.words.getString().isEmpty()) {
                MagicUi.leader(g, end + 3, WORDS_X - 3, ry + s - 3, -10858426);
            }
        }
        // The caret blinks only while the chain is below the 8-glyph limit blocked() enforces.
        if (chain.size() < 8 && Ui.beat(1.1f)) {
            g.fill(lastX + 1, lastY + 1, lastX + 2, lastY + s - 1, -4748033);
        }
        Ui.rule(g, SHEET_X + 3, FOOT_Y - 2, SHEET_W - 6, -10858426);
    }

    private void token(GuiGraphicsExtractor g, Glyph glyph, int x, int y, int size, boolean over) {
        int color = glyph.color();
        Ui.chamfer(g, x, y, size, size, 1, over ? -45747 : -15856630);
        // The face is washed with the glyph's colour and flashes on inscribe.
        int face = Ui.mix(Ui.mix(-12962772, color, 0.20f), color, flash * 0.85f);
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, over ? Ui.mix(face, -45747, 0.25f) : face);
        g.fill(x + 1, y + size - 2, x + size - 1, y + size - 1, Ui.shade(color, 0.8f));
        // While the flash is strong the icon turns dark so it stays readable on the bright face.
        GlyphIcons.draw(g, glyph, x + size / 2f, y + (size - 1) / 2f, size * 0.72f, flash > 0.4f ? -15856630 : color);
    }

    /** The tuft meter: what the player has, and the part a cast would spend. */
    private void drawTuft(GuiGraphicsExtractor g, SpellPrice price) {
        if (minecraft.player == null) return;
        float have = Tuft.get(minecraft.player);
        // Max is at least 1, so the ratios below never divide by zero.
        float max = Math.max(1, Tuft.max(minecraft.player));
        double cost = castCost(price);
        int x = RIGHT_X, w = TUFT_W;
        Ui.well(g, x, TUFT_Y, w, 7, 1);
        int inner = w - 2;
        // Held and cost bars are scaled to the inner width and capped at full.
        int haveW = Math.round(inner * Math.min(1f, have / max));
        int costW = (int) Math.round(inner * Math.min(1, cost / max));
        // The spent part is drawn at the end of what is held; a shortfall is hatched.
        g.fill(x + 1, TUFT_Y + 1, x + 1 + haveW, TUFT_Y + 5, -4748033);
        // The cost is drawn over the end of the held bar. Example: inner 52, 30 of 100 held gives
        // 16 px and a cost of 50 gives 26 px, so all 16 held px are recoloured and a hatch covers
        // px 16 to 26.
        int spendFrom = Math.max(0, haveW - costW);
        g.fill(x + 1 + spendFrom, TUFT_Y + 1, x + 1 + haveW, TUFT_Y + 5, -19687);
        if (costW > haveW) {
            Ui.hatch(g, x + 1 + haveW, TUFT_Y + 1, Math.min(inner, costW) - haveW, 4, -45747, 2);
        }
        GlyphIcons.draw(g, GlyphIcons.TUFT, x + w + 7, TUFT_Y + 3f, 10, -4748033);
    }

    // ---- notches --------------------------------------------------------

    private int notchAt(double x, double y) {
        // Notches form one row at y 143, 12 px tall, only when the target is a wand.
        if (!RuneDeskMenu.wand(menu.target()) || y < 143 || y >= 143 + 12) return -1;
        int i = (int) Math.floor((x - 287) / 13);
        // Notches are 12 px wide on a 13 px pitch from x 287; x 300 hits notch 1, while x 299
        // falls in the gap and returns -1.
        return i >= 0 && i < 8 && (x - 287 - i * 13) < 12 ? i : -1;
    }

    private void drawNotches(GuiGraphicsExtractor g) {
        // Only a wand shows notches.
        if (!RuneDeskMenu.wand(menu.target()) || minecraft.player == null) return;
        // The picked notch, and which notches hold spells, come from the target wand's stack.
        WandNotches notches = WandNotches.of(menu.target());
        int usable = WandNotches.usable(minecraft.player);
        for (int i = 0; i < 8; i++) {
            int x = 287 + i * 13;
            int y = 143;
            int w = 12;
            boolean picked = i == notches.picked();
            // Notches from the usable count onward are locked; mouseClicked ignores them.
            boolean locked = i >= usable;
            boolean written = notches.spell(i) != null;
            g.fill(x, y, x + w, y + w, -15856630);
            g.fill(x + 1, y + 1, x + w - 1, y + w - 1,
                    picked ? -4748033 : locked ? -14935787 : -14014943);
            // Notches beyond the usable count are striped.
            if (locked) {
                for (int k = 1; k < w - 1; k += 3) {
                    g.fill(x + k, y + 1, x + k + 1, y + w - 1, -14475493);
                }
            }
            String n = Integer.toString(i + 1);
            g.text(font, n, x + (w - font.width(n)) / 2 + 1, y + 2,
                    picked ? -15856630 : locked ? -6253699 : -3293275, false);
            if (written) {
                // a corner dot marks a notch holding a spell
                g.fill(x + w - 3, y + w - 3, x + w - 1, y + w - 1, picked ? -15856630 : -4748033);
            }
            Component what = written ? SpellExamples.nameOf(notches.spell(i)) : tr("notch.empty");
            // Each notch gets a hover card naming it and either the usable count (when locked) or
            // the spell it holds.
            tip(x, y, w, w, -4748033, tr("notch", i + 1),
                    locked ? tr("notch.locked", usable) : what, tr("notch.tip"));
        }
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Notches draw here in the foreground so their hover cards are registered with the others.
        drawNotches(g);
        int arcana = arcana();
        boolean leveled = CasterProgress.installed();
        Spell s = spell();
        SpellPrice price = price();
        GrimoireState state = book();
        if (leveled) {
            Ui.textRight(g, font, tr("arcana", arcana), SHEET_X + SHEET_W, 33, -4748033, false);
        }
        section(g, SHEET_X, 47, 62, tr("spell"), -4748033);
        drawSchoolsUsed(g, s);

        // Tier labels on the tray rows.
        for (Tier t : Tier.values()) {
            // Tier labels use the enum constant name directly, not a translation.
            Ui.textCentered(g, font, Component.literal(t.name()), EFFECT_X + 6, TRAY_Y + 7 + t.ordinal() * CELL, -6253699, false);
        }

        List<Component> sunk = sunkLines();
        for (int i = 0; i < sunk.size(); i++) {
            int y = SUNK_Y + i * 10;
            // An unmet school's line leads with the school's colour.
            int flag = i == 0 && !book().met(school) && !school.common() ? school.accent() : -6253699;
            g.fill(FORM_X + 1, y + 2, FORM_X + 4, y + 5, flag);
            Ui.ticker(g, font, sunk.get(i).getString(), FORM_X + 7, y, 159, -3293275);
        }

        section(g, EX_X, EX_Y - 11, 82, tr("examples"), -3293275);

        drawSheetWords(g, price, mouseX, mouseY);

        double cost = castCost(price);
        // The number turns the warning colour when the cost exceeds the tuft currently held.
        g.text(font, Say.n(cost), TUFT_NUM_X, TUFT_Y - 1,
                minecraft.player != null && cost > Tuft.get(minecraft.player) ? -45747 : -923952, false);

        menu.target();
        Spell.Trigger[] t = triggers();
        // The same wrapped index as spell(), so the label matches what would be inscribed.
        Spell.Trigger chosen = t[Math.floorMod(trigger, t.length)];
        Component when = Component.translatable("spell.melnevex_magic.trigger_short." + chosen.id());
        triggerButton.setMessage(when);
        // With a single trigger the button is hidden and the trigger is printed as plain text in
        // its place.
        triggerButton.visible = t.length > 1;
        if (t.length == 1) g.text(font, when, 316, 184, -3293275, false);

        Spell on = onItem();
        // Load shows only when the item holds a spell whose glyphs differ from the draft.
        load.visible = on != null && !on.glyphs().equals(chain);
        erase.visible = on != null;
        // Clear shows whenever the chain has glyphs; drawSchoolsUsed leaves room for it in that
        // case.
        clear.visible = !chain.isEmpty();
        // inscribe() reads the value set here on the latest frame.
        inscribe.active = minecraft.player != null && menu.refusal(minecraft.player, s) == null;

        // ---- hover cards ------------------------------------------------
        if (leveled) {
            tip(330, 30, 60, 13, -4748033, tr("arcana", arcana), tr("arcana.tip"));
        }
        for (Tab tab : familyTabs()) tip(tab.x, tab.y, tab.w, TAB_H, -4748033, Component.translatable(tab.family.langKey()), tr("family.tip"));
        for (Tab tab : schoolTabs()) tipSchool(tab, state);
        tip(SHEET_X, SHEET_Y, SHEET_W, SHEET_H, -4748033, tr("spell"), tr("spell.tip"));
        tipClauses(price);
        for (Cell c : palette()) tipGlyph(c);
        List<SpellExamples.Example> examples = examples();
        for (int i = 0; i < examples.size(); i++) {
            SpellExamples.Example ex = examples.get(i);
            tip(exampleX(i), exampleY(i), 16, 16, -4748033, Component.translatable(ex.langKey()).withColor(-4748033),
                    Component.translatable(ex.langKey() + ".desc"), tr("example_click").withColor(-6253699));
        }
        tip(RIGHT_X, TUFT_Y - 2, 98, 11, -4748033,
                tr("tuft"), tr("tuft.tip"), tr("cost", Say.n(cost)).withColor(-19687));
        if (!menu.target().isEmpty())
            tip(RIGHT_X, 157, 18, 18, -4748033, tr("item"), tr("item.tip"));
        if (!menu.shards().isEmpty())
            tip(RIGHT_X, 179, 18, 18, -10503937, tr("shard"), tr("shard.tip"));
        tip(RIGHT_X + 22, 181, 70, 14, -19687, tr("trigger"), tr("trigger.tip"));
        if (load.visible) tip(RIGHT_X + 22, 159, 40, 14, -10503937, tr("load"), tr("load.tip"));
        if (erase.visible) tip(RIGHT_X + 66, 159, 32, 14, -45747, tr("erase"), tr("erase.tip"));
    }

    /** Names the draft's schools in their colours, right-aligned in the sheet's header. */
    private void drawSchoolsUsed(GuiGraphicsExtractor g, Spell s) {
        List<School> used = new ArrayList<>(s.schools());
        // When the chain is not empty, 34 px are kept free at the right for the clear button.
        int right = SHEET_X + SHEET_W - (chain.isEmpty() ? 0 : 34);
        // Names are placed right to left, so the school list reads in its own order from left to
        // right.
        for (int i = used.size() - 1; i >= 0; i--) {
            School u = used.get(i);
            String name = Component.translatable(u.langKey()).getString();
            int w = font.width(name);
            g.text(font, name, right - w, 47, u.accent(), false);
            MagicUi.pip(g, u, right - w - 7, 48);
            right -= w + 9;
            if (i > 0) {
                g.text(font, "+", right - font.width("+"), 47, -6253699, false);
                right -= font.width("+") + 3;
            }
        }
    }

    /**
     * The sheet's words: each clause's words and cost, an optional note line,
     * then the footer with the place, what the spell leaves, and the total.
     */
    private void drawSheetWords(GuiGraphicsExtractor g, SpellPrice price, int mouseX, int mouseY) {
        List<Clause> clauses = clauses(price);
        int[] size = new int[2];
        int[] tops = rowTops(clauses, size);
        int s = size[0];
        boolean notes = size[1] == 1;
        for (int r = 0; r < clauses.size(); r++) {
            Clause clause = clauses.get(r);
            int ry = tops[r];
            // Words sit vertically centred on the row's token size.
            int wy = ry + (s - 8) / 2 + 1;
            // The form row without a form shows no cost.
            String cost = clause.head == null ? "" : Say.n(clause.price.estimate());
            int costW = font.width(cost);
            Quote q = clause.price.quote();
            // Words are clipped to the space left before the cost and turn the warning colour when
            // the step is refused.
            g.text(font, Ui.clip(font, clause.words.getString(), COST_R - costW - 4 - WORDS_X),
                    WORDS_X, wy, q.refused() ? -45747 : -923952, false);
            if (!cost.isEmpty()) {
                g.text(font, cost, COST_R - costW, wy, -923952, false);
            }
            // Note lines appear only when rowTops kept notes and this row is noted.
            if (notes && noted(clause)) note(g, q, WORDS_X, wy + 8, 144);
        }

        Place place = place();
        int y = FOOT_Y;
        int lx = SHEET_X + 4, vx = SHEET_X + 44;
        Ui.eyebrow(g, font, tr("place").getString().toUpperCase(Locale.ROOT), lx, y, -6253699);
        Ui.ticker(g, font, placeLine(place, price).getString(), vx, y, COST_R - vx, -3293275);
        y += 9;
        Ui.eyebrow(g, font, tr("leaves").getString().toUpperCase(Locale.ROOT), lx, y, -6253699);
        List<Component> leaves = price.leaves();
        String left = leaves.isEmpty() ? tr("leaves.none").getString()
                : String.join(", ", leaves.stream().map(Component::getString).toList());
        // The discovery line is appended to what the spell leaves, joined by a middle dot.
        String kick = discoveryLine(spell());
        if (!kick.isEmpty()) left += " \u00b7 " + kick;
        Ui.ticker(g, font, left, vx, y, COST_R - vx, -3293275);
        y += 9;
        Ui.eyebrow(g, font, tr("total").getString().toUpperCase(Locale.ROOT), lx, y, -6253699);
        // A "~" prefix marks an estimated total, which reads 0 while the draft has no form.
        String total = (price.estimated() ? "~" : "")
                + tr("total.tuft", Say.n(hasForm() ? price.estimate() : 0)).getString();
        int tw = font.width(total);
        MagicUi.leader(g, vx, COST_R - tw - 3, y + 6, -10858426);
        g.text(font, total, COST_R - tw, y, -923952, false);
        // Hover regions over the footer's place line and total line.
        tip(SHEET_X, 110, SHEET_W, 9, -4748033, placeTip(place, price).toArray(new Component[0]));
        tip(SHEET_X, 128, SHEET_W, 9, -4748033, tr("total"), tr("total.tip"));
    }

    /**
     * The glyph's leanings as far as the maker knows them, unknown ones
     * summarised, plus the maker's grasp of the glyph. Empty off-client or when
     * the glyph has no leanings.
     */
    private List<Component> leanLines(Glyph glyph) {
        // Returns nothing without a player or for a glyph with no leanings.
        if (minecraft.player == null || !Aspects.leans(glyph)) return List.of();
        LoreState lore = Lore.of(minecraft.player);
        int[] lean = Aspects.of(glyph);
        MutableComponent known = Component.empty();
        boolean any = false, unknown = false;
        for (Aspect a : Aspect.VALUES) {
            // Leanings are indexed by aspect ordinal; a zero entry means no lean on that aspect.
            int v = lean[a.ordinal()];
            if (v == 0) continue;
            if (!lore.knows(glyph, a)) {
                unknown = true;
            } else {
                if (any) known.append(", ");
                known.append(Discovery.lean(a, v));
                any = true;
            }
        }
        // With nothing known only the unknown line shows; with a mix, known leanings are followed
        // by the unknown marker.
        Component line = !any ? tr("leans.unknown")
                : tr("leans", unknown ? known.append(", " + tr("kick.unknown").getString()) : known);
        // Grasp is shown as a rounded percentage: a grasp of 0.426 reads 43.
        return List.of(line.copy().withColor(-10503937),
                tr("grasp", Math.round(lore.grasp(glyph) * 100)).withColor(-6253699));
    }

    /**
     * What casting the draft would reveal: the kicks known to the maker, the
     * named resonances and any hum. Empty without a form or an effect.
     */
    private String discoveryLine(Spell s) {
        // Empty without a player, a form or at least one step.
        if (minecraft.player == null || s.form() == null || s.steps().isEmpty()) return "";
        LoreState lore = Lore.of(minecraft.player);
        Discovery.Reading r = Discovery.read(lore, s);
        List<String> parts = new ArrayList<>();
        String kicks = Discovery.list(r.kick()).getString();
        String unknown = tr("kick.unknown").getString();
        // With no known kicks the line says either unknown or none; with known kicks the unknown
        // marker is appended when some remain unknown.
        if (kicks.isEmpty()) {
            parts.add(r.unknown() ? tr("kick", unknown).getString() : tr("kick.none").getString());
        } else {
            parts.add(tr("kick", r.unknown() ? kicks + ", " + unknown : kicks).getString());
        }
        for (Resonance res : r.named()) {
            parts.add(tr("resonates", Component.translatable(res.langKey())).getString());
        }
        if (r.hums()) parts.add(tr("hums").getString());
        if (r.faint()) parts.add(tr("hums_faintly").getString());
        return String.join(" · ", parts);
    }

    /** A clause's second line: the refusal, or how its work is paid. */
    private void note(GuiGraphicsExtractor g, Quote q, int x, int y, int w) {
        // A refusal replaces the paid-work line entirely.
        if (q.refused()) {
            Ui.ticker(g, font, tr("note.refused", q.refusal()).getString(), x, y, w, -45747);
            return;
        }
        String detail = q.note() == null ? "" : q.note().getString();
        switch (q.kind()) {
            case FREE -> {
                String head = tr("note.downhill").getString();
                String free = tr("note.free").getString();
                g.text(font, head, x, y, -6253699, false);
                // The free label follows the head text directly, and any detail is clipped to the
                // note's remaining width.
                int fx = x + font.width(head) + 1;
                g.text(font, free, fx, y, -6560950, false);
                if (!detail.isEmpty()) {
                    int dx = fx + font.width(free);
                    g.text(font, Ui.clip(font, " \u00b7 " + detail, x + w - dx), dx, y, -6253699, false);
                }
            }
            case WORK -> g.text(font, Ui.clip(font, tr("note.work", Say.n(q.work()), detail).getString(), w), x, y, -6253699, false);
            case PER_TARGET -> g.text(font, Ui.clip(font, tr("note.per_target", detail).getString(), w), x, y, -6253699, false);
            default -> {}
        }
    }

    private Component placeLine(Place place, SpellPrice price) {
        MutableComponent out = reading(place);
        // Name each step whose price the place scales.
        for (SpellPrice.Line line : price.steps()) {
            Quote q = line.quote();
            // Only steps whose multiplier differs from 1 by at least 0.01 are named: 1.004 is
            // skipped, 1.25 shows as "1.25".
            if (line.step() != null && !(Math.abs(q.multiplier() - 1) < 0.01)) {
                out.append(Component.literal("  "))
                        .append(tr("place.times", Component.translatable(line.step().effect().langKey()),
                                String.format(Locale.ROOT, "%.2f", q.multiplier())));
            }
        }
        return out;
    }

    private static MutableComponent reading(Place place) {
        // Underwater readings show depth; in air the altitude is signed, so 120 prints as "+120"
        // and -30 as "-30".
        if (place.underwater()) {
            return tr("place.water", Math.round(place.depthM()),
                    String.format(Locale.ROOT, "%.1f", place.pressureAtm()),
                    Math.round(place.temperatureC()));
        }
        return tr("place.air", String.format(Locale.ROOT, "%+d", Math.round(place.altitudeM())),
                String.format(Locale.ROOT, "%.2f", place.pressureAtm()),
                Math.round(place.temperatureC()));
    }

    /** The place's full reading and each step's cause, for the footer's hover. */
    private List<Component> placeTip(Place place, SpellPrice price) {
        List<Component> lines = new ArrayList<>();
        lines.add(tr("place"));
        lines.add(reading(place));
        lines.add(tr("place.oxygen", String.format(Locale.ROOT, "%.2f", place.o2Atm()), Math.round(place.boilingC())));
        // Heat and cold lines appear only when the place has those sources.
        if (place.hasHeat()) lines.add(tr("place.heat", Math.round(place.heatC()), place.heatDist()));
        if (place.hasColdSink()) lines.add(tr("place.cold", Math.round(place.coldC()), place.coldDist()));
        lines.add(place.hasWater() ? tr("place.water_near", place.waterDist()) : tr("place.water_none"));
        // Each step whose quote gives a cause adds a line in its school's colour.
        for (SpellPrice.Line line : price.steps()) {
            Quote q = line.quote();
            if (line.step() != null && q.cause() != null) {
                lines.add(Component.translatable(line.step().effect().langKey()).append(Component.literal(": ")).append(q.cause())
                        .withColor(line.school().accent()));
            }
        }
        return lines;
    }

    private void tipSchool(Tab tab, GrimoireState state) {
        School s = tab.school;
        // Common schools get a fixed card; unmet schools show the same unmet text and hint as the
        // sunk line.
        if (s.common()) {
            tip(tab.x, tab.y, tab.w, TAB_H, s.accent(), Component.translatable(s.langKey()), tr("common.tip"));
            return;
        }
        if (!state.met(s)) {
            tip(tab.x, tab.y, tab.w, TAB_H, s.accent(), Component.translatable(s.langKey()).withColor(s.accent()),
                    tr("unmet", Component.translatable(s.langKey()), Component.translatable(s.langKey() + ".hint")));
            return;
        }
        // Rank is shown out of 9, along with the rank discount as a whole percentage.
        int rank = state.rank(s);
        tip(tab.x, tab.y, tab.w, TAB_H, s.accent(), Component.translatable(s.langKey()).withColor(s.accent()),
                tr("school_rank", rank, 9,
                        Math.round(SoftLimit.rankDiscount(rank) * 100.0)),
                thirdSchool(s) ? tr("sunk.schools").withColor(-19687) : tr("school.tip").withColor(-6253699));
    }

    /** Hovers for each clause's row and for every token on it. */
    private void tipClauses(SpellPrice price) {
        List<Clause> clauses = clauses(price);
        int[] size = new int[2];
        int[] tops = rowTops(clauses, size);
        for (int r = 0; r < clauses.size(); r++) {
            Clause clause = clauses.get(r);
            int ry = tops[r];
            // Row height comes from the next top, using the extra entry rowTops adds after the
            // last row.
            int h = tops[r + 1] - ry;
            // Only rows with a head get a row card; the empty form row has none.
            if (clause.head != null) {
                List<Component> lines = new ArrayList<>();
                lines.add(Component.translatable(clause.head.langKey()).withColor(clause.head.color()));
                lines.add(clause.sentence);
                lines.add(handlingLine(clause.price).withColor(-3293275));
                Quote q = clause.price.quote();
                if (clause.price.step() != null && q.kind() != Quote.Kind.NONE) {
                    lines.add(workLine(q).withColor(-3293275));
                }
                if (q.cause() != null) lines.add(q.cause().copy().withColor(-6253699));
                if (q.refused()) lines.add(tr("note.refused", q.refusal()).withColor(-45747));
                tip(SHEET_X + 1, ry - 1, SHEET_W - 2, h, clause.head.color(), lines.toArray(new Component[0]));
            }
            for (int k = 0; k < clause.glyphs.size(); k++) {
                Glyph glyph = chain.get(clause.glyphs.get(k));
                // Token cards use the same positions as drawSheet and mouseClicked, so each card
                // covers its own token.
                tip(tokenX(clause, k, size[0]), ry, size[0], size[0], -45747,
                        Component.translatable(glyph.langKey()).withColor(glyph.color()),
                        tr(glyph.isEffect() ? "take_out.effect" : "take_out").withColor(-6253699));
            }
        }
    }

    /** One step's handling as a working: the base, each cut, the result. */
    private static MutableComponent handlingLine(SpellPrice.Line line) {
        // Cuts of 0.005 or less are left out of the working.
        MutableComponent out = tr("hover.handling", Say.n(line.base()));
        if (line.arcanaCut() > 0.005) out.append(tr("hover.arcana", Say.n(line.arcanaCut())));
        if (line.rankCut() > 0.005) out.append(tr("hover.rank", Say.n(line.rankCut()),
                Component.translatable(line.school().langKey())));
        return out.append(tr("hover.equals", Say.n(line.handling())));
    }

    /** How a step's work is paid, by the quote's kind. */
    private static MutableComponent workLine(Quote q) {
        String note = q.note() == null ? "" : q.note().getString();
        return switch (q.kind()) {
            case FREE -> tr("hover.free", note);
            case WORK -> tr("hover.work", Say.n(q.work()), note);
            case PER_TARGET -> tr("hover.per_target", Say.n(q.work()), note);
            default -> Component.empty();
        };
    }

    private void tipGlyph(Cell c) {
        Glyph glyph = c.glyph;
        Component why = blocked(glyph), gate = gated(glyph);
        // Effect augments are shown as multiplying instead of with a fixed glyph cost.
        boolean multiplies = glyph.isAugment() && !glyph.augmentsForm();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(glyph.langKey()).withColor(glyph.color()));
        lines.add(tr("school", Component.translatable(glyph.school().langKey()), glyph.tier().name()).withColor(-6253699));
        lines.add(Component.translatable(glyph.langKey() + ".desc"));
        // Effect augments multiply rather than add a fixed cost.
        lines.add(multiplies ? tr("multiplies") : tr("glyph_cost", glyph.cost()));
        lines.addAll(leanLines(glyph));
        // The last line gives the blocking reason first, then the gate, and otherwise a click hint
        // that says so when a form would replace the current one.
        lines.add(why != null ? why.copy().withColor(-19687)
                : gate != null ? gate.copy().withColor(-19687)
                : tr(glyph.isForm() && hasForm() ? "click_form" : "click_add").withColor(-6253699));
        tip(c.x, c.y, CELL - 1, CELL - 1, glyph.color(), lines.toArray(new Component[0]));
    }
}
