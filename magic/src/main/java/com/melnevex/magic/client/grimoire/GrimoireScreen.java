/*
 * Draws and drives the grimoire screen on a fixed 440×240 virtual surface. Its only own state is
 * the selected family, the selected school and the findings flag. Clicks and keys change those
 * three fields. Each frame, body reads a fresh GrimoireState, LoreState, arcana value and
 * soft-limit rules from the player, or empty defaults when there is no player, and hands off to
 * the findings, overview or family-page painter. Tab boxes are rebuilt from the font on every
 * call, so drawing and click testing always use the same positions. A family page pairs a rank
 * card on the left with the school's authored answers, tiered glyphs and examples on the right.
 */
package com.melnevex.magic.client.grimoire;

import com.melnevex.core.client.help.DocumentationScreen;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiScaledScreen;
import com.melnevex.magic.client.GlyphIcons;
import com.melnevex.magic.client.MagicUi;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.lore.Aspect;
import com.melnevex.magic.lore.Aspects;
import com.melnevex.magic.lore.Discovery;
import com.melnevex.magic.lore.Lore;
import com.melnevex.magic.lore.LoreState;
import com.melnevex.magic.lore.Resonance;
import com.melnevex.magic.lore.Resonances;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.progress.Access;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.spell.SpellExamples;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The grimoire. Top tabs switch between the overview, one page per school
 * family, and the findings page; on a family page, school tabs switch between
 * that family's schools.
 *
 * Every number comes from {@link GrimoireState}; the screen stores nothing
 * but which page is showing. Content prose lives in the language file
 * ({@code gui.melnevex_magic.grimoire.*}) and authored spell examples come
 * from {@link SpellExamples}. All drawing goes through {@link Ui},
 * {@link MagicUi} and {@link GlyphIcons}.
 */
public final class GrimoireScreen extends UiScaledScreen {
    /** Virtual surface size. */
    public static final int W = 440;
    /**
     * Passed with W to the superclass constructor as the size of the scaled drawing surface.
     */
    public static final int H = 240;

    // Tab bands.
    private static final int TAB_Y = 33;
    /**
     * One 3px gap below the top tabs: 33 + 13 + 3 = 49.
     */
    private static final int SCHOOL_Y = 49;
    private static final int TAB_H = 13;
    // Content margins: one 14px gutter on both sides.
    private static final int X0 = 14;
    /**
     * Right edge for right-aligned text and for full-width bars and tips.
     */
    private static final int X1 = 426; // W − X0
    // Page card and overview grid.
    private static final int CARD_X = 14;
    private static final int CARD_Y = 66;
    private static final int CARD_W = 182;
    private static final int CARD_H = 166; // content ends at 232 = H − 8
    /**
     * The card spans 14 + 182 = 196, so the right column begins 10px clear of it.
     */
    private static final int RIGHT_X = 206;
    /**
     * Leaves X0..82 on the left for the family labels, which are clipped to 50px.
     */
    private static final int GRID_X = 82;
    private static final int GRID_Y = 74;
    /**
     * The pitch is 2px wider and 3px taller than the cell, which leaves the gaps between cells;
     * the fourth row ends at 74 + 3·40 + 37 = 231.
     */
    private static final int CELL_W = 84;
    private static final int CELL_H = 37;
    private static final int PITCH_X = 86;
    private static final int PITCH_Y = 40;

    /** The four family pages, in tab order. */
    private static final List<School.Family> FAMILIES = List.of(
            School.Family.ELEMENTS, School.Family.FABRIC,
            School.Family.LIFE_AND_DEATH, School.Family.MINDS);

    /**
     * Null means the overview is showing, unless findings is set.
     */
    private School.@Nullable Family family;
    /**
     * Kept while on the overview or findings, so choose can keep it when its own family is
     * reopened.
     */
    private School school = School.FIRE;
    /** The Findings page is showing; takes precedence over {@link #family}. */
    private boolean findings;

    /**
     * The parent screen and a colour go to the scaled-screen base class along with the title and
     * virtual size.
     */
    public GrimoireScreen(@Nullable Screen parent) {
        super(Component.translatable("gui.melnevex_magic.grimoire"), parent,
                W, H, -4748033);
    }

    /** Open on a specific school's page. */
    public GrimoireScreen page(School school) {
        // Setting the family from the school keeps the invariant that school always belongs to the
        // open family; returns this so a caller can chain it after construction.
        this.school = school;
        this.family = school.family();
        this.findings = false;
        return this;
    }

    /** Open on the overview. */
    public GrimoireScreen overview() {
        // Leaves school as it was, so returning to that school's family reopens the same page.
        this.family = null;
        this.findings = false;
        return this;
    }

    /**
     * Every grimoire string shares this key prefix, so callers pass only the tail, for example
     * "overview".
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_magic.grimoire." + key, args);
    }

    /**
     * The client field can be null before the screen has been initialised, and the player is null
     * outside a world.
     */
    private @Nullable Player player() {
        return minecraft == null ? null : minecraft.player;
    }

    private GrimoireState state() {
        // Falls back to the empty state so drawing works without a player.
        return player() == null ? GrimoireState.EMPTY : Grimoire.of(player()).state();
    }

    private int arcana() {
        // Zero arcana without a player, matching the empty state.
        return player() == null ? 0 : Grimoire.arcana(player());
    }

    private SoftLimit.Rules rules() {
        // Default rules without a player, so breadth and pace can still be computed.
        return player() == null ? SoftLimit.Rules.DEFAULT : Grimoire.of(player()).rules();
    }

    private int breadth() {
        // Breadth depends on both the rules and the current arcana, so it is recomputed on every
        // call rather than cached.
        return rules().breadth(arcana());
    }

    @Override
    protected void layout() {
        // Help button in the top-right corner; the documentation screen gets this screen as its
        // parent.
        addRenderableWidget(new UiButton(396, 6, 16, 16,
                Component.literal("?"), UiButton.Style.SECONDARY,
                () -> -4748033, () -> minecraft.gui.setScreen(
                        new DocumentationScreen(this, "magic"))));
    }

    // -- tab boxes (3px gaps) --------------------------------------------------

    private record Box(int x, int y, int w, int h) {
        /**
         * Half-open test: the right and bottom edges are excluded, so Box(14, 33, 40, 13) covers x
         * 14..53 and y 33..45.
         */
        boolean over(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    /**
     * Six boxes from left to right: overview, the four families in FAMILIES order, then findings.
     * Each is as wide as its label, with a 3px gap after it. body and clickedDesign rely on this
     * index order: 0 is the overview, 1–4 are families and 5 is findings.
     */
    private List<Box> topTabs() {
        List<Box> out = new ArrayList<>();
        int x = X0;
        out.add(new Box(x, TAB_Y, MagicUi.tabWidth(font, tr("overview").getString(), false), TAB_H));
        x += out.getLast().w + 3;
        for (School.Family f : FAMILIES) {
            int w = MagicUi.tabWidth(font,
                    Component.translatable(f.langKey() + ".short").getString(), false);
            out.add(new Box(x, TAB_Y, w, TAB_H));
            x += w + 3;
        }
        out.add(new Box(x, TAB_Y, MagicUi.tabWidth(font, tr("findings").getString(), false), TAB_H));
        return out;
    }

    /** School tabs for the open page. Unmet ones get a narrow fixed-width tab. */
    private List<Box> schoolTabs() {
        List<Box> out = new ArrayList<>();
        // No school tabs on the overview.
        if (family == null) return out;
        int x = X0;
        GrimoireState state = state();
        for (School s : family.schools()) {
            // A met school's tab is sized to its name and rank; an unmet one is a fixed 18px, so
            // its name is not measured.
            int w = state.met(s) ? MagicUi.tabWidth(font, label(s, state), true) : 18;
            out.add(new Box(x, SCHOOL_Y, w, TAB_H));
            x += w + 3;
        }
        return out;
    }

    /**
     * The translated school name, a space, then the numeric rank.
     */
    private static String label(School s, GrimoireState state) {
        return Component.translatable(s.langKey()).getString() + " " + state.rank(s);
    }

    // -- input ---------------------------------------------------------------

    @Override
    protected boolean clickedDesign(double x, double y, int button) {
        // Top tabs are tested first, so they win over anything beneath them.
        List<Box> top = topTabs();
        for (int i = 0; i < top.size(); i++) {
            if (top.get(i).over(x, y)) {
                // last tab = Findings, the middle ones = families, first = overview
                findings = i == top.size() - 1;
                // For example, i = 3 selects FAMILIES.get(2), LIFE_AND_DEATH; the overview and
                // findings both clear the family.
                if (i == 0 || findings) family = null;
                else choose(FAMILIES.get(i - 1));
                return true;
            }
        }
        // The findings page has no clickable regions of its own here.
        if (findings) return false;
        if (family != null) {
            List<Box> tabs = schoolTabs();
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).over(x, y)) {
                    // Index i lines up with family.schools() because schoolTabs builds one box per
                    // school in that order.
                    school = family.schools().get(i);
                    return true;
                }
            }
            return false;
        }
        // Overview grid: any cell, met or not, opens that school's page.
        for (School s : School.SCHOOLS) {
            if (cell(s).over(x, y)) {
                page(s);
                return true;
            }
        }
        return false;
    }

    /** Selecting a family keeps the open school if it is in that family, or lands on the first met one. */
    private void choose(School.Family f) {
        // For example, with FIRE open, choosing ELEMENTS keeps FIRE; choosing another family lands
        // on its first met school, or on its first school when none is met.
        family = f;
        GrimoireState state = state();
        if (school.family() != f) {
            school = f.schools().stream().filter(state::met).findFirst()
                    .orElse(f.schools().getFirst());
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Tab cycles pages (Shift reverses); within a page, O/P step through the family's schools.
        if (key == GLFW.GLFW_KEY_TAB) {
            // Page index: 0 is the overview and 1–4 are the families. Findings is not in the
            // cycle; from findings, family is already null, so Tab goes to the first family and
            // Shift+Tab to the last.
            int i = family == null ? 0 : FAMILIES.indexOf(family) + 1;
            // floorMod wraps negatives: from the overview, Shift+Tab gives floorMod(-1, 5) = 4,
            // the last family.
            i = Math.floorMod(i + (event.hasShiftDown() ? -1 : 1), FAMILIES.size() + 1);
            findings = false;
            if (i == 0) family = null; else choose(FAMILIES.get(i - 1));
            return true;
        }
        if (family != null && (key == GLFW.GLFW_KEY_P || key == GLFW.GLFW_KEY_O)) {
            List<School> schools = family.schools();
            // P steps back and O steps forward, wrapping at both ends of the family's school list.
            school = schools.get(Math.floorMod(schools.indexOf(school) + (key == GLFW.GLFW_KEY_P ? -1 : 1), schools.size()));
            return true;
        }
        // Any other key is left to the base screen.
        return super.keyPressed(event);
    }

    // -- body ----------------------------------------------------------------

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        // The state is read once per frame and passed down, so every painter shows the same
        // numbers.
        GrimoireState state = state();

        // Title band: name and met count.
        Ui.eyebrow(g, font, getTitle().getString().toUpperCase(Locale.ROOT), X0, 9, -4748033);
        // Right-aligned at 390, just left of the help button at x 396.
        Ui.textRight(g, font, tr("met", state.metCount(), School.SCHOOLS.size()), 390, 10, -3293275, false);

        // Top tabs — overview, the four families, findings.
        List<Box> top = topTabs();
        for (int i = 0; i < top.size(); i++) {
            Box b = top.get(i);
            boolean last = i == top.size() - 1;
            // Labels are chosen by the same index rules as topTabs, so text and box widths match.
            String text = i == 0 ? tr("overview").getString()
                    : last ? tr("findings").getString()
                    : Component.translatable(FAMILIES.get(i - 1).langKey() + ".short").getString();
            // The overview tab is highlighted only when neither a family nor findings is open.
            boolean chosen = last ? findings : i == 0 ? family == null && !findings : FAMILIES.get(i - 1) == family;
            MagicUi.tab(g, font, b.x, b.y, b.w, b.h, text, null, -4748033, chosen, b.over(mx, my), false);
        }

        // Findings is checked first because it takes precedence over the family.
        if (findings) findingsBody(g, mx, my);
        else if (family == null) overviewBody(g, state, mx, my);
        else pageBody(g, state, mx, my);
    }

    /** The Findings page — the resonances found so far, and the glyphs with some grasp. */
    private void findingsBody(GuiGraphicsExtractor g, int mx, int my) {
        // Empty lore without a player, so both columns show their "none" lines.
        LoreState lore = player() == null ? LoreState.EMPTY : Lore.of(player());
        int y = 52;
        int lx = X0;
        int rx = 226;

        // — Findings: the resonances named so far. —
        section(g, tr("findings.count", lore.findings().size(), Resonances.all().size()), lx, y,
                200, -4748033);
        // Rows are 11px apart and start 14px under the section heading.
        int row = y + 14;
        if (lore.findings().isEmpty()) {
            g.text(font, Ui.clip(font, tr("findings.none").getString(), 200), lx, row, -3293275, false);
            row += 11;
        }
        for (String id : lore.findings()) {
            Resonance r = Resonances.byId(id);
            if (r == null) continue; // unknown ids are skipped
            String name = Component.translatable(r.langKey()).getString();
            g.text(font, name, lx, row, -4748033, false);
            // The pattern starts 6px after the name and is clipped to what is left of the 200px
            // column.
            g.text(font, Ui.clip(font, Discovery.pattern(r).getString(), 200 - font.width(name) - 6),
                    lx + font.width(name) + 6, row, -3293275, false);
            // The tooltip covers the whole 200px row, not just the name.
            tip(lx, row - 1, 200, 10, mx, my, -4748033, Component.translatable(r.langKey()).withColor(-4748033),
                    Component.translatable(r.langKey() + ".does"),
                    Discovery.pattern(r).withColor(-3293275));
            row += 11;
        }
        if (lore.findings().size() < Resonances.all().size()) {
            // Drawn 4px below the last row but never higher than y 214, so a short list still
            // leaves it near the bottom.
            g.text(font, Ui.clip(font, tr("findings.rest").getString(), 200), lx,
                    Math.max(row + 4, 214), -6253699, false);
        }

        // — Glyph knowledge, strongest grasp first. —
        section(g, tr("glyphs"), rx, y, X1 - rx, -10503937);
        List<Glyph> cast = new ArrayList<>();
        for (Glyph glyph : Glyphs.REGISTRY) {
            // A glyph is listed only when it has some lean and a grasp above zero.
            if (Aspects.leans(glyph) && lore.grasp(glyph) > 0) cast.add(glyph);
        }
        // Comparing q before p sorts by grasp in descending order.
        cast.sort((p, q) -> Float.compare(lore.grasp(q), lore.grasp(p)));
        // At most 15 rows: 66 + 15·11 = 231 stays inside the surface.
        int shown = Math.min(cast.size(), 15);
        row = y + 14;
        if (cast.isEmpty()) {
            g.text(font, Ui.clip(font, tr("glyphs.none").getString(), X1 - rx), rx, row, -3293275, false);
        }
        for (int i = 0; i < shown; i++) {
            Glyph glyph = cast.get(i);
            // Glyphs of a common school get no school pip; the name still starts 7px in.
            if (!glyph.school().common()) MagicUi.pip(g, glyph.school(), rx, row + 1);
            g.text(font, Ui.clip(font, Component.translatable(glyph.langKey()).getString(), 62),
                    rx + 7, row, glyph.color(), false);
            // Grasp is a fraction: 0.375 gives 37.5, which rounds to 38, drawn as "38%".
            String pct = Math.round(lore.grasp(glyph) * 100) + "%";
            g.text(font, pct, rx + 72, row, -923952, false);
            // the lean, learned so far, unknown aspect by unknown aspect
            g.text(font, Ui.clip(font, leans(lore, glyph), X1 - rx - 100), rx + 100, row, -3293275, false);
            row += 11;
        }
        if (cast.size() > shown) {
            // The count of listed glyphs that did not fit in the 15 rows.
            g.text(font, tr("glyphs.more", cast.size() - shown).getString(), rx, row, -6253699, false);
        }
        // The tip sits on the section heading, not on the rows.
        tip(rx, y, X1 - rx, 12, mx, my, -10503937,
                tr("glyphs"), tr("glyphs.tip"));
    }

    /** The lean a glyph has revealed so far — known aspects named, unknown ones withheld. */
    private static String leans(LoreState lore, Glyph glyph) {
        // Indexed by aspect ordinal; a zero entry means the glyph has no lean on that aspect.
        int[] lean = Aspects.of(glyph);
        List<String> out = new ArrayList<>();
        boolean unknown = false;
        for (Aspect a : Aspect.VALUES) {
            int v = lean[a.ordinal()];
            if (v == 0) continue;
            if (lore.knows(glyph, a)) out.add(Discovery.lean(a, v).getString());
            else unknown = true;
        }
        // All unknown aspects collapse into one "?", so the number still hidden is not shown;
        // three leans with one known give "<known lean>, ?".
        if (unknown) out.add("?");
        return String.join(", ", out);
    }

    // -- overview ------------------------------------------------------------

    private Box cell(School s) {
        // Row is the family's tab order and column the school's place in its family: row 1, column
        // 2 gives x 82 + 172 = 254 and y 74 + 40 = 114.
        int row = FAMILIES.indexOf(s.family());
        int col = s.family().schools().indexOf(s);
        return new Box(GRID_X + col * PITCH_X, GRID_Y + row * PITCH_Y, CELL_W, CELL_H);
    }

    private void overviewBody(GuiGraphicsExtractor g, GrimoireState state, int mx, int my) {
        // Computed once here and passed to the bar and every cell.
        int breadth = breadth();
        int y = 51;
        // Weight row: the total, then each school's share.
        int x = X0;
        // eyebrow returns its drawn width, so x advances by that plus 4.
        x += Ui.eyebrow(g, font, tr("weight").getString().toUpperCase(Locale.ROOT), x, y, -6253699) + 4;
        String total = fmt(state.totalWeight());
        g.text(font, total + " =", x, y, -923952, false);
        x += font.width(total + " =") + 4;
        for (School s : School.SCHOOLS) {
            double w = state.weight(s);
            if (w <= 0) continue;
            // Weights are added left to right until the next would pass X0 + 146 = 160; the first
            // one that does not fit is replaced by an ellipsis and the loop stops.
            if (x + 7 + font.width(fmt(w)) > X0 + 146) { // leave room for the right-hand summary
                g.text(font, "…", x, y, -3293275, false);
                x += font.width("…") + 4;
                break;
            }
            MagicUi.pip(g, s, x, y + 1);
            g.text(font, fmt(w), x + 7, y, s.accent(), false);
            x += 7 + font.width(fmt(w)) + 4;
        }
        // The breadth label starts at least 8px after the weights and never before X0 + 156 = 170.
        x = Math.max(x + 8, X0 + 156); // breadth sits clear of the totals
        x += Ui.eyebrow(g, font, tr("breadth").getString().toUpperCase(Locale.ROOT), x, y, -6253699) + 4;
        g.text(font, Integer.toString(breadth), x, y, -4748033, false);
        x += font.width(Integer.toString(breadth)) + 3;
        // The pace a newly met school would have with the current breadth and total weight, as a
        // whole percent.
        int newPace = Progression.percent(rules().pace(breadth, state.totalWeight()));
        Component newSchool = tr("new_school", newPace);
        // The formula is shown only when it fits in the width that is left.
        String formula = tr("breadth.formula", rules().breadthBase(), arcana()).getString();
        // The formula is drawn only when it ends at least 8px short of the right-aligned
        // new-school text; otherwise it is dropped.
        if (x + font.width(formula) + 8 <= X1 - font.width(newSchool)) {
            g.text(font, formula, x, y, -3293275, false);
        }
        Ui.textRight(g, font, newSchool, X1, y, -923952, false);
        // 11px under the row; the tip below spans 18px so it covers both the row and this bar.
        newSchoolBar(g, X0, y + 11, X1 - X0, 5, state, breadth);
        tip(X0, y - 1, X1 - X0, 18, mx, my, -4748033,
                tr("weight"), tr("weight.tip"), tr("breadth.tip"), tr("new_school.tip"));

        // Grid: rows are families, columns the schools.
        for (School.Family f : FAMILIES) {
            // Each family's short name sits to the left of its grid row and is clipped to 50px.
            int ry = GRID_Y + FAMILIES.indexOf(f) * PITCH_Y;
            g.text(font, Ui.clip(font, Component.translatable(f.langKey() + ".short").getString(), X0 + 50),
                    X0, ry + 14, -3293275, false);
        }
        for (School s : School.SCHOOLS) drawCell(g, s, state, breadth, mx, my);
    }

    /** Breadth as a solid span, then each school's weight as a hatched segment. */
    private void newSchoolBar(GuiGraphicsExtractor g, int x, int y, int w, int h, GrimoireState state, int breadth) {
        // A 1px frame drawn first, then the inner track over it.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, -15856630);
        g.fill(x, y, x + w, y + h, -15396081);
        // Breadth and weights share one scale. With w 412, breadth 3 and total weight 1, the total
        // is 4: solid = round(412·3/4) = 309 and each weight unit is 103px.
        double total = breadth + state.totalWeight();
        int solid = (int) Math.round(w * breadth / total);
        g.fill(x, y, x + solid, y + h, -4748033);
        // Breadth is several tiles, not one block: dividers mark each unit.
        double per = w / total;
        // Dividers go at i·per for i from 1 to breadth − 1; with breadth 3 and per 103 they fall
        // at 103 and 206.
        for (int i = 1; i < breadth; i++) {
            g.fill(x + (int) Math.round(i * per), y, x + (int) Math.round(i * per) + 1, y + h, -15396081);
        }
        int at = x + solid;
        for (School s : School.SCHOOLS) {
            double weight = state.weight(s);
            if (weight <= 0) continue;
            // Clamped to the space left so rounded segments never run past the right edge.
            int seg = Math.min((int) Math.round(w * weight / total), x + w - at);
            Ui.hatch(g, at, y, seg, h, s.accent(), 3);
            g.fill(at, y, at + 1, y + h, -15396081); // small seam — tight weights must not merge
            at += seg;
        }
    }

    private void drawCell(GuiGraphicsExtractor g, School s, GrimoireState state, int breadth, int mx, int my) {
        Box b = cell(s);
        boolean hover = b.over(mx, my);
        // An unmet cell draws a dashed outline, its name after "? ", its hint and a tip, then
        // returns before any of the met-cell drawing.
        if (!state.met(s)) {
            MagicUi.dashed(g, b.x, b.y, b.w, b.h, hover ? -3293275 : -10858426);
            g.text(font, Ui.clip(font, "? " + Component.translatable(s.langKey()).getString(), b.w - 8),
                    b.x + 4, b.y + 4, -6253699, false);
            g.text(font, Ui.clip(font, Component.translatable(s.langKey() + ".hint").getString(), b.w - 8),
                    b.x + 4, b.y + 25, -6253699, false);
            tip(b.x, b.y, b.w, b.h, mx, my, s.accent(),
                    Component.translatable(s.langKey()).withColor(s.accent()),
                    tr("unmet", Component.translatable(s.langKey() + ".hint")),
                    tr("cell.tip").withColor(-6253699));
            return;
        }
        // The plate colour switches on hover.
        Ui.plate(g, b.x, b.y, b.w, b.h, hover ? -12962772 : -14475493, false);
        Ui.rule(g, b.x + 1, b.y + b.h - 2, b.w - 2, Ui.alpha(s.accent(), 0.6f));
        MagicUi.pip(g, s, b.x + 4, b.y + 5);
        g.text(font, Ui.clip(font, Component.translatable(s.langKey()).getString(), b.w - 34),
                b.x + 12, b.y + 4, -923952, false);
        double weight = state.weight(s);
        if (weight > 0) {
            String w = fmt(weight);
            // The weight is right-aligned 4px from the edge, with a hatched swatch 7px to its
            // left.
            int wx = b.x + b.w - 4 - font.width(w);
            g.text(font, w, wx, b.y + 4, s.accent(), false);
            Ui.hatch(g, wx - 7, b.y + 5, 5, 5, s.accent(), 2); // weight shown, never number-only
        }
        // A small corner square marks a school waiting on a mark; school tabs use the same square.
        if (state.waitingOnMark(s)) {
            g.fill(b.x + b.w - 4, b.y + 1, b.x + b.w - 1, b.y + 4, -19687);
        }
        MagicUi.trail(g, b.x + 4, b.y + 15, 7, state, s, false);
        Ui.textRight(g, font, Component.literal(Integer.toString(state.rank(s))),
                b.x + b.w - 4, b.y + 15, s.accent(), false);
        // barW is 84 − 30 = 54; at 40% pace the fill is round(21.6) = 22px and the remaining 32px
        // are hatched.
        int pace = Progression.percent(state.pace(s, breadth, rules()));
        int barW = b.w - 30;
        g.fill(b.x + 4, b.y + 27, b.x + 4 + barW, b.y + 31, -15396081);
        g.fill(b.x + 4, b.y + 27, b.x + 4 + Math.round(barW * pace / 100f), b.y + 31, s.accent());
        // The share not yet gaining, hatched — "remaining", not an empty channel.
        Ui.hatch(g, b.x + 4 + Math.round(barW * pace / 100f), b.y + 27,
                barW - Math.round(barW * pace / 100f), 4, -10858426, 2);
        Ui.textRight(g, font, Component.literal(pace + "%"), b.x + b.w - 4, b.y + 25, -923952, false);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(s.langKey()).withColor(s.accent()));
        // Rank is shown out of 9 along with this school's pace.
        lines.add(tr("cell.rank", state.rank(s), 9, pace));
        if (weight > 0) {
            lines.add(tr("cell.weight", fmt(weight)).withColor(-3293275));
        }
        // What the weight here costs each other met school.
        for (School other : School.SCHOOLS) {
            // One line for each other met school, added only when this school holds weight.
            if (other != s && state.met(other) && !(weight <= 0)) {
                // "Before" is the other school's pace with this school's weight taken out of its
                // other-weight, and "after" is its actual pace, so the line shows what this weight
                // costs it.
                double before = rules().pace(breadth, state.otherWeight(other) - weight);
                double after = state.pace(other, breadth, rules());
                lines.add(tr("cell.slows", Component.translatable(other.langKey()),
                        Progression.percent(before), Progression.percent(after)).withColor(-6253699));
            }
        }
        if (state.rested(s)) {
            lines.add(tr("rested").withColor(-19687));
        }
        lines.add(tr("cell.tip").withColor(-6253699));
        tip(b.x, b.y, b.w, b.h, mx, my, s.accent(), lines);
    }

    // -- page ----------------------------------------------------------------

    private void pageBody(GuiGraphicsExtractor g, GrimoireState state, int mx, int my) {
        // School tabs.
        List<Box> tabs = schoolTabs();
        // tabs holds one box per school in this list's order, so index i names the same school in
        // both lists.
        List<School> schools = family.schools();
        for (int i = 0; i < tabs.size(); i++) {
            Box b = tabs.get(i);
            School s = schools.get(i);
            if (!state.met(s)) {
                // An unmet tab is highlighted when hovered or when it is the selected school.
                MagicUi.unknownTab(g, font, b.x, b.y, b.w, b.h, b.over(mx, my) || s == school);
                tip(b.x, b.y, b.w, b.h, mx, my, s.accent(),
                        Component.translatable(s.langKey()).withColor(s.accent()),
                        tr("unmet", Component.translatable(s.langKey() + ".hint")));
            } else {
                MagicUi.tab(g, font, b.x, b.y, b.w, b.h, label(s, state), s, s.accent(),
                        s == school, b.over(mx, my), false);
                // The same waiting-on-mark corner square as the overview cell.
                if (state.waitingOnMark(s)) g.fill(b.x + b.w - 4, b.y + 1, b.x + b.w - 1, b.y + 4, -19687);
            }
        }
        // The card fills the left column and questions fills the right column.
        card(g, state, mx, my);
        questions(g, state, mx, my);
    }

    private void card(GuiGraphicsExtractor g, GrimoireState state, int mx, int my) {
        School s = school;
        int accent = s.accent();
        int x = CARD_X;
        int y = CARD_Y;
        int w = CARD_W;
        Ui.plate(g, x, y, w, CARD_H, -14475493, false);
        Ui.chamfer(g, x, y, w, 1, 0, Ui.alpha(accent, 0.7f));

        // Head: badge, name, the school's verb and goal.
        MagicUi.badge(g, s, x + 6, y + 6);
        Ui.eyebrow(g, font, Component.translatable(s.langKey()).getString().toUpperCase(Locale.ROOT),
                x + 17, y + 6, accent);
        Ui.textRight(g, font, Component.translatable(s.langKey() + ".verb"), x + w - 6, y + 6, -6253699, false);
        Ui.ticker(g, font, Component.translatable(s.langKey() + ".goal").getString(), x + 6, y + 19, w - 12, -3293275);

        int rank = state.rank(s);
        int ry = y + 33;
        Ui.eyebrow(g, font, tr("rank").getString().toUpperCase(Locale.ROOT), x + 6, ry, -6253699);
        // The arguments are the rank, the top rank 9, and the rank discount as a rounded percent.
        Ui.textRight(g, font, tr("rank.value", rank, 9, Math.round(SoftLimit.rankDiscount(rank) * 100.0)),
                x + w - 6, ry, -923952, false);
        // The school's marks, set at a pitch that spans the card.
        int trailX = x + 12;
        // Marks sit 18px apart from x + 12; a mark of rank r is drawn at trailX + (r − 1)·18.
        int step = 18;
        MagicUi.trail(g, trailX, ry + 13, step, state, s, true);
        for (Mark m : Mark.values()) {
            int px = trailX + (m.rank() - 1) * step;
            // One centre for both jobs: the hit area (tip) and the numeral under it.
            Ui.textCentered(g, font, Component.literal(m == Mark.MET ? "I" : m == Mark.PRACTISED ? "II" : "III"),
                    px + 2, ry + 22, state.has(s, m) ? accent : -6253699, false);
            // An 11×20 hit box around the mark and its numeral; the text says whether the mark is
            // earned or at which rank it opens.
            tip(px - 3, ry + 10, 11, 20, mx, my, accent,
                    Component.translatable(m.langKey()).withColor(accent),
                    tr("mark." + m.id() + ".how", Component.translatable(s.langKey())),
                    (state.has(s, m) ? tr("mark.earned") : tr("mark.opens", m.rank())).withColor(
                            state.has(s, m) ? -6560950 : -6253699));
        }

        // Points into the current rank's slice, with the next threshold stated.
        int by = ry + 35;
        double points = state.points(s);
        // Progress is the fraction of the current rank's slice, scaling the bar's 12px-narrower
        // inner width.
        float progress = (float) SoftLimit.progress(points, rank);
        g.fill(x + 5, by - 1, x + w - 5, by + 9, -15856630);
        g.fill(x + 6, by, x + w - 6, by + 8, -15396081);
        // The fill changes colour while the school waits on a mark.
        g.fill(x + 6, by, x + 6 + Math.round((w - 12) * progress), by + 8,
                state.waitingOnMark(s) ? -3703040 : accent);
        // Checked in order: unmet, top rank 9, waiting on the next rank's mark, and otherwise
        // points against the next threshold.
        Component barText = !state.met(s) ? tr("bar.unmet")
                : rank >= 9 ? tr("bar.top")
                : state.waitingOnMark(s) ? tr("bar.waiting", rank + 1, Component.translatable(MagicUi.markAt(rank + 1).langKey()))
                : tr("bar.next", rank + 1, Ui.grouped(Math.round(points)), Ui.grouped(Math.round(SoftLimit.threshold(rank + 1))));
        Ui.textCentered(g, font, barText, x + w / 2, by, state.waitingOnMark(s) ? -8032 : -923952, false);

        // Pace — the readout, the bar, and the other weights behind the number.
        int py = by + 15;
        int breadth = breadth();
        int pace = Progression.percent(state.pace(s, breadth, rules()));
        Ui.eyebrow(g, font, tr("pace").getString().toUpperCase(Locale.ROOT), x + 6, py + 3, -6253699);
        // The stamp is drawn at scale 2, so its width is doubled to right-align it 6px from the
        // card edge.
        Ui.stamp(g, font, Component.literal(pace + "%"), x + w - 6 - font.width(pace + "%") * 2, py - 2, 2f, -923952);
        MagicUi.paceBar(g, x + 6, py + 16, w - 12, 7, state, s, breadth);
        int ly = py + 27;
        int lx = x + 6;
        // Breadth is written on the left; the right-to-left weight list stops before reaching it.
        String b = tr("pace.breadth", breadth).getString();
        g.text(font, b, lx, ly, accent, false);
        // Every other held weight, right aligned in its school's colour.
        // Stops when the row is full.
        int rx = x + w - 6;
        // Iterating backwards while packing from the right leaves the weights in School.SCHOOLS
        // order when read left to right.
        for (int i = School.SCHOOLS.size() - 1; i >= 0; i--) {
            School other = School.SCHOOLS.get(i);
            double weight = state.weight(other);
            if (other == s || weight <= 0) continue;
            String n = fmt(weight);
            rx -= font.width(n);
            g.text(font, n, rx, ly, other.accent(), false);
            rx -= 7;
            MagicUi.pip(g, other, rx, ly + 1);
            rx -= 4;
            // The check comes after drawing, so the loop ends on the entry that brings rx within
            // 8px of the breadth text.
            if (rx < lx + font.width(b) + 8) break;
        }
        tip(x + 6, py, w - 12, 36, mx, my, accent,
                tr("pace"),
                tr("pace.tip", breadth, fmt(state.otherWeight(s)), pace),
                tr("pace.formula").withColor(-6253699));

        // What the next rank costs, or the mark that stands in its way.
        int ny = ly + 13;
        // nextRank may return one or two lines; at most two are drawn, 10px apart.
        List<Component> next = nextRank(state, s, breadth);
        for (int i = 0; i < Math.min(2, next.size()); i++) {
            Ui.ticker(g, font, next.get(i).getString(), x + 6, ny + i * 10, w - 12, i == 0 ? -3293275 : -6253699);
        }
        if (state.rested(s)) {
            // The rested notice sits at a fixed y of 220, near the card's bottom.
            Ui.ticker(g, font, tr("rested").getString(), x + 6, 220, w - 12, -19687);
        }
    }

    /** Lines for the rank card's next-rank block: what advancing costs, or what is walling it. */
    private List<Component> nextRank(GrimoireState state, School s, int breadth) {
        // Checked in order: unmet, top rank, blocked by a mark, free advance, then an advance that
        // adds weight.
        int rank = state.rank(s);
        if (!state.met(s)) return List.of(tr("next.meet", Component.translatable(s.langKey() + ".hint")));
        if (rank >= 9) return List.of(tr("next.top"));
        // A copy of the state with exactly the next threshold's points; if its rank does not rise,
        // a mark is what blocks the advance.
        GrimoireState after = state.withPoints(s, SoftLimit.threshold(rank + 1));
        if (after.rank(s) <= rank) {
            // A mark stands in the way — name it.
            Mark m = MagicUi.markAt(rank + 1);
            return List.of(tr("next.mark", rank + 1, Component.translatable(m.langKey())),
                    tr("mark." + m.id() + ".how", Component.translatable(s.langKey())));
        }
        // The moment gives the weight the next rank adds and how other paces shift.
        MagicNetwork.Moment m = Progression.rankMoment(s, state, after, breadth, rules());
        // No added weight means the next rank costs nothing.
        if (m.weight() <= 0) return List.of(tr("next.free", rank + 1));
        List<Component> out = new ArrayList<>();
        out.add(tr("next.weight", rank + 1, fmt(m.weight())));
        MutableComponent shifts = Component.empty();
        boolean first = true;
        for (MagicNetwork.Shift shift : m.shifts()) {
            School other = School.byId(shift.school());
            // A shift whose id names no school is labelled with the rank toast's "rest" string.
            Component who = other == null ? Component.translatable("gui.melnevex_magic.toast.rank.rest")
                    : Component.translatable(other.langKey());
            // A comma separates shifts; the flag keeps one from leading the list.
            if (!first) shifts.append(Component.literal(", "));
            shifts.append(Component.translatable("gui.melnevex_magic.toast.rank.shift", who, shift.before(), shift.after()));
            first = false;
        }
        out.add(shifts);
        return out;
    }

    /**
     * Right column: x 206 plus width 220 ends at 426, which is X1. The first 52px hold the row
     * labels.
     */
    private void questions(GuiGraphicsExtractor g, GrimoireState state, int mx, int my) {
        School s = school;
        int accent = s.accent();
        int x = 206;
        int w = 220;
        int lw = 52;
        int y = 66;
        String key = s.langKey();

        // The authored answers. Practice falls back to a generic line when a school
        // has no hand-written one.
        label(g, tr("practice"), x, y);
        // has() checks that the key exists, so a school without its own practice line gets the
        // shared fallback.
        Component practice = has(key + ".practice") ? Component.translatable(key + ".practice") : tr("practice.none");
        Ui.ticker(g, font, practice.getString(), x + lw, y, w - lw, -923952);
        // The mark ticks, shown when this school has a reagent.
        Item reagent = ElementsContent.reagent(s);
        // The two mark ticks and their tip are drawn only for a school with a reagent; that block
        // takes 32px, against 12 without it.
        if (reagent != null) {
            Component reagentName = new ItemStack(reagent).getHoverName();
            tick(g, x + lw, y + 10, w - lw, state.has(s, Mark.PRACTISED),
                    Component.translatable(key + ".example"), Component.translatable(Mark.PRACTISED.langKey()), -6560950);
            // The attune line receives 2 and the reagent's name; its state reads as rank 7.
            tick(g, x + lw, y + 20, w - lw, state.has(s, Mark.ATTUNED),
                    tr("attune", 2, reagentName), tr("rank_n", 7), -19687);
            tip(x, y - 1, w, 30, mx, my, accent, Component.translatable(key + ".practice"),
                    has(key + ".practice.tip") ? Component.translatable(key + ".practice.tip") : tr("practice.tip", reagentName),
                    (has(key + ".practice.rest") ? Component.translatable(key + ".practice.rest") : tr("practice.rest")).withColor(-6253699));
            y += 32;
        } else {
            y += 12;
        }
        // Three labelled rows, each falling back to the shared "tbd" string when the school has no
        // text for it.
        for (String part : new String[]{"price", "leaves", "place"}) {
            label(g, tr(part), x, y);
            Ui.ticker(g, font, (has(key + "." + part) ? Component.translatable(key + "." + part) : tr("tbd")).getString(), x + lw, y, w - lw, -3293275);
            y += 10;
        }

        // Effect glyphs grouped by tier, each row with the tier's access state.
        y += 3;
        section(g, tr("glyphs"), x, y, w, accent);
        y += 11;
        for (Tier tier : Tier.values()) {
            // Only effect glyphs of this school whose tier matches the row.
            List<Glyph> glyphs = Glyphs.ofSchool(s).stream()
                    .filter(candidate -> candidate.isEffect() && candidate.tier() == tier).toList();
            g.text(font, tier.name(), x, y, -6253699, false);
            Component st = glyphState(state, s, tier, reagent);
            int sw = font.width(st);
            // Named when they fit, icons only when the row would overflow.
            int named = 0;
            // Measures the row with names, using the same 14px-plus-name slot width drawn below.
            for (Glyph gl : glyphs) named += 14 + font.width(Component.translatable(gl.langKey()));
            // Names are drawn only when the whole row ends at least 6px before the state text;
            // otherwise every slot is a 12px icon.
            boolean names = x + 16 + named + 6 <= x + w - sw;
            int gx = x + 16;
            for (Glyph gl : glyphs) {
                GlyphIcons.draw(g, gl, gx + 4, y + 3.5f, 9f, gl.color());
                int cw = 12;
                if (names) {
                    String name = Component.translatable(gl.langKey()).getString();
                    g.text(font, name, gx + 10, y, -923952, false);
                    cw = 14 + font.width(name);
                }
                // The tip covers the slot whether the name is drawn or not.
                tip(gx - 1, y - 1, cw - 2, 10, mx, my, gl.color(),
                        Component.translatable(gl.langKey()).withColor(gl.color()),
                        Component.translatable(gl.langKey() + ".desc"));
                gx += cw;
            }
            if (glyphs.isEmpty()) {
                g.text(font, tr("glyphs.none").getString(), gx, y, -6253699, false);
            }
            MagicUi.leader(g, gx + 2, x + w - sw - 3, y + 6, -10858426);
            // Uses the state's own style colour with its alpha forced opaque, or a default when it
            // has none.
            g.text(font, st, x + w - sw, y, st.getStyle().getColor() != null
                    ? st.getStyle().getColor().getValue() | 0xFF000000 : -3293275, false);
            y += 11;
        }

        // Up to three of this school's authored examples, the first one leading.
        y += 2;
        section(g, tr("signature"), x, y, w, accent);
        y += 11;
        // The lead example is removed, then re-added at the front, so it appears once and first.
        SpellExamples.Example first = SpellExamples.firstFor(s);
        List<SpellExamples.Example> examples = new ArrayList<>(SpellExamples.of(s));
        if (first != null) {
            examples.remove(first);
            examples.addFirst(first);
        }
        // At most three examples are drawn.
        for (SpellExamples.Example ex : examples.subList(0, Math.min(3, examples.size()))) {
            int gx = x;
            for (Glyph gl : ex.spell().glyphs()) {
                if (!gl.isForm() && !gl.isEffect()) continue; // only forms and effects are drawn
                g.fill(gx, y - 1, gx + 10, y + 9, -15856630);
                GlyphIcons.draw(g, gl, gx + 5, y + 4, 8f, gl.color());
                gx += 11;
            }
            // The lead example is labelled as such; the rest show whether they are open or which
            // rank they need.
            Component st = ex == first ? tr("signature.first").withColor(-6560950) : exampleState(state, ex);
            int sw = font.width(st);
            // A long glyph row must not collide with its name: the name starts after it.
            int nx = Math.max(x + 40, gx + 3);
            // The name is clipped to the space between its start and 8px before the state text.
            String name = Ui.clip(font, Component.translatable(ex.langKey()).getString(), x + w - sw - 8 - nx);
            g.text(font, name, nx, y, -923952, false);
            MagicUi.leader(g, nx + 2 + font.width(name), x + w - sw - 3, y + 6, -10858426);
            g.text(font, st, x + w - sw, y, st.getStyle().getColor() != null
                    ? st.getStyle().getColor().getValue() | 0xFF000000 : -3293275, false);
            tip(x, y - 1, w, 10, mx, my, accent,
                    Component.translatable(ex.langKey()),
                    Component.translatable(ex.langKey() + ".desc"),
                    tr("signature.tip").withColor(-6253699));
            y += 11;
        }
    }

    // -- small pieces ---------------------------------------------------------

    /** The access state of a tier's glyphs for this school, given its reagent. */
    private Component glyphState(GrimoireState state, School s, Tier tier, @Nullable Item reagent) {
        // Checked in order: a rested school's tier III, a rank below the tier's requirement, a
        // reagent for tiers above I, and otherwise known.
        int need = Access.rankFor(tier);
        if (tier == Tier.III && state.rested(s)) return tr("glyphs.rests").withColor(-19687);
        if (state.rank(s) < need) return tr("rank_n", need).withColor(-19687);
        if (tier != Tier.I && reagent != null) {
            return tr("glyphs.reagent", new ItemStack(reagent).getHoverName()).withColor(-3293275);
        }
        return tr("glyphs.known").withColor(-6560950);
    }

    /** Names the obstacle, not the outcome: the rank the example needs when any glyph is still locked. */
    private Component exampleState(GrimoireState state, SpellExamples.Example ex) {
        // need is the highest rank required by any non-common glyph, not just by the locked ones:
        // with requirements 3 and 5 and only the tier needing 3 locked, this still returns rank 5.
        int need = 0;
        for (Glyph gl : ex.spell().glyphs()) {
            if (!gl.school().common()) need = Math.max(need, Access.rankFor(gl.tier()));
        }
        for (Glyph gl : ex.spell().glyphs()) {
            if (!gl.school().common() && state.rank(gl.school()) < Access.rankFor(gl.tier())) {
                return tr("rank_n", need).withColor(-19687);
            }
        }
        return tr("signature.open").withColor(-3293275);
    }

    /** A small tick box plus the line that follows it. */
    private void tick(GuiGraphicsExtractor g, int x, int y, int w, boolean done, Component what, Component state, int doneColor) {
        // A 7×7 frame with a 5×5 inner square, filled with the done colour once the tick is
        // earned.
        g.fill(x, y + 1, x + 7, y + 8, -15856630);
        g.fill(x + 1, y + 2, x + 6, y + 7, done ? doneColor : -15396081);
        if (!done) Ui.rule(g, x + 1, y + 2, 5, -3703040); // a horizontal, not a slash: tiny marks cannot carry a diagonal
        // The text gets w − 70, leaving 70px on the right for the leader and the state.
        Ui.ticker(g, font, what.getString(), x + 10, y, w - 70, done ? -923952 : -3293275);
        // Leader from the text to the right-hand state, then the state in its own colour.
        int sw = font.width(state);
        // The leader starts after the text, using the same w − 70 cap, and runs to 3px before the
        // state.
        MagicUi.leader(g, x + 12 + Math.min(font.width(what), w - 70), x + w - sw - 3, y + 6, -10858426);
        g.text(font, state, x + w - sw, y, done ? doneColor : -19687, false);
    }

    private void label(GuiGraphicsExtractor g, Component text, int x, int y) {
        Ui.eyebrow(g, font, text.getString().toUpperCase(Locale.ROOT), x, y, -6253699);
    }

    private void section(GuiGraphicsExtractor g, Component text, int x, int y, int w, int color) {
        // The heading is limited to w, and a rule at 30% opacity fills the rest of the width.
        int tw = Ui.eyebrow(g, font, text.getString().toUpperCase(Locale.ROOT), x, y, color, w);
        Ui.rule(g, x + tw + 3, y + 3, w - tw - 3, Ui.alpha(color, 0.3f));
    }

    private static boolean has(String key) {
        // True when the current language has the key, which lets callers choose a fallback before
        // translating.
        return Language.getInstance().has(key);
    }

    private static String fmt(double v) {
        // Values within 1e-6 of a whole number print with no decimal, so 2.0000001 gives "2";
        // others print with one decimal, so 0.75 gives "0.8".
        return Math.abs(v - Math.round(v)) < 1e-6 ? Long.toString(Math.round(v))
                : String.format(Locale.ROOT, "%.1f", v);
    }
}
