package com.melnevex.core.client.ui;

import com.melnevex.core.client.help.DocumentationScreen;
import com.melnevex.core.tier.Tier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * Shared shell for the mod's menu screens: the chamfered panel, the accent
 * header with its status chip, even slot frames, panel-relative drawing, the
 * example preview ghosts, and the blueprint leaf — a second parchment sheet
 * that unfolds beside the window on demand.
 *
 * <p>Labels render in {@link #extractLabels}; the subclass supplies the
 * behaviour through the hooks below rather than by drawing its own.
 */
public abstract class UiContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    protected static final int HEADER = 26;

    /** Size of the latch tab that toggles the leaf. */
    private static final int LATCH_W = 8;
    private static final int LATCH_H = 24;
    private static final int LEAF_GAP = 7;

    /** Screen classes whose leaf the player has left open; kept for the whole run. */
    private static final Set<Class<?>> OPEN = new HashSet<>();

    protected final int accent;
    /**
     * Seconds since the previous frame, capped at 0.1 and 0 on the first frame after init.
     */
    protected float dt;

    private long lastFrame;
    private final List<Tip> tips = new ArrayList<>();

    // The blueprint leaf.
    private boolean hasBlueprint;
    /**
     * Leaf openness from 0 (shut) to 1 (fully out), eased toward its target each frame.
     */
    private float leaf;
    private boolean forceOpen;
    private int homeLeft;
    /**
     * Where the panel and its widgets currently sit; placeForLeaf shifts widgets by the difference
     * from this.
     */
    private int placedLeft;
    private @Nullable UiBlueprint shownPrint;

    private record Tip(int x, int y, int w, int h, int accent, List<Component> lines) {
    }

    protected UiContainerScreen(final M menu, final Inventory inventory, final Component title,
                                final int width, final int height, final int accent) {
        super(menu, inventory, title, width, height);
        this.accent = accent;
    }

    // --- The subclass ---

    /** What the header chip shows. */
    protected abstract UiStatus status();

    /** Panel-relative, under the slots. */
    protected void drawBackdrop(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
    }

    /** Panel-relative — the informative dynamic body, around the slots. */
    protected abstract void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY);

    /** Panel-relative, over the slot contents, under the held stack. */
    protected void drawForeground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
    }

    // --- Slots and examples ---

    /** The accent colour for that slot's frame, or 0 for none. */
    protected int slotAccent(final Slot slot) {
        return 0;
    }

    /** An example stack shown dimmed in that slot while it is empty, or EMPTY for none. */
    protected ItemStack slotExample(final Slot slot) {
        return ItemStack.EMPTY;
    }

    /** The leaf starts open when there is a blueprint and it is remembered or forced open. */
    @Override
    protected void init() {
        super.init();
        // Zero makes the next frame's dt 0, so reopening never animates over the time the screen
        // was away.
        lastFrame = 0;
        // Home is taken right after super.init() has centred the panel, before any leaf offset.
        homeLeft = leftPos;
        placedLeft = homeLeft;
        hasBlueprint = blueprint() != null;
        // Starting at 1 skips the slide-in when the leaf is already remembered open.
        leaf = hasBlueprint && leafOpen() ? 1f : 0f;
        if (helpTopic() != null) {
            addRenderableWidget(new UiButton(leftPos + imageWidth - 25, topPos + 5, 16, 16,
                    Component.literal("?"), UiButton.Style.SECONDARY, () -> accent,
                    this::openHelp));
        }
    }

    private void openHelp() {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        // Close the container, then open the documentation in its place.
        minecraft.player.closeContainer();
        minecraft.gui.setScreen(new DocumentationScreen(null,
                helpTopic()));
    }

    /** The documentation topic this slice explains, or null for none. */
    protected String helpTopic() {
        return null;
    }

    // --- The leaf ---

    /** The parchment to layer beside this slice's panel, or null for none. */
    protected @Nullable
    UiBlueprint blueprint() {
        return null;
    }

    /** The tier shown in the header, or null for none. */
    protected @Nullable
    Tier tier() {
        return null;
    }

    /** Extra lines for the tier chip's tooltip. */
    protected List<Component> tierDetails() {
        return List.of();
    }

    private boolean leafOpen() {
        // Forcing open wins over the remembered set until the player toggles the latch.
        return forceOpen || OPEN.contains(((Object) this).getClass());
    }

    /** Opens this screen's leaf from the start, whatever the remembered state. */
    public UiContainerScreen<M> withBlueprintOpen() {
        forceOpen = true;
        leaf = 1f;
        return this;
    }

    private boolean leafOnRight() {
        // Right when the whole group fits on screen, or when there is room beside the panel's home position.
        return groupWidth() <= width - 8 || homeLeft + imageWidth + LEAF_GAP + 156 + 4 <= width;
    }

    /** Width of the panel and the leaf side by side. */
    private int groupWidth() {
        // For example, a 176-wide panel gives 176 + 7 + 156 + 3 = 342.
        return imageWidth + LEAF_GAP + 156 + 3;
    }

    /** Centres the group when it would overflow from home but fits the gui, eased with the leaf; otherwise the panel keeps home. */
    private void placeForLeaf() {
        int target = homeLeft;
        // Recentres only when the group would overflow from home yet fits with a 4-pixel margin
        // each side.
        if (hasBlueprint && homeLeft + groupWidth() > width - 4 && groupWidth() <= width - 8) {
            target = Math.max(4, (width - groupWidth()) / 2);
        }
        // With leaf at 0 this is home and at 1 the target, so the panel slides in step with the
        // leaf.
        final int left = Math.round(homeLeft + (target - homeLeft) * Ui.easeOutCubic(leaf));
        if (left == placedLeft) {
            return;
        }
        final int delta = left - placedLeft;
        // Widgets were placed in absolute coordinates in init, so they must move by the same delta
        // as leftPos.
        for (final GuiEventListener child : children()) {
            if (child instanceof AbstractWidget w) {
                w.setX(w.getX() + delta);
            }
        }
        leftPos = left;
        placedLeft = left;
    }

    private int[] latch() {
        // On the right the tab overlaps the panel edge by one pixel; on the left it mirrors that.
        final int x = leafOnRight() ? imageWidth - 1 : -LATCH_W + 1;
        return new int[]{x, HEADER + 6, LATCH_W, LATCH_H};
    }

    /** Screen areas the leaf covers: the latch always, the leaf itself while it is out. */
    public List<Rect2i> extraAreas() {
        final List<Rect2i> out = new ArrayList<>();
        if (!hasBlueprint) {
            return out;
        }
        final int[] l = latch();
        // The extra 2 covers the drop shadow drawn two pixels down and right.
        out.add(new Rect2i(leftPos + l[0], topPos + l[1], l[2] + 2, l[3] + 2));
        // Below 0.02 the leaf is treated as shut and reserves no area.
        if (leaf > 0.02f) {
            final int lx = leafOnRight() ? leftPos + imageWidth + LEAF_GAP : leftPos - LEAF_GAP - 156;
            out.add(new Rect2i(lx, topPos, 156 + 3, imageHeight + 3));
        }
        return out;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // The parchment takes clicks only while open; the latch is checked
        // directly behind it.
        if (hasBlueprint && leaf > 0.9f && shownPrint != null
                && shownPrint.click(event.x() - leftPos, event.y() - topPos)) {
            return true;
        }
        if (hasBlueprint) {
            final int[] l = latch();
            final double mx = event.x() - leftPos;
            final double my = event.y() - topPos;
            if (mx >= l[0] && my >= l[1] && mx < l[0] + l[2] && my < l[1] + l[3]) {
                // Any manual toggle drops the forced state so the remembered set rules from then
                // on.
                forceOpen = false;
                // Remove returns false when the class was absent, so this pair toggles membership.
                if (!OPEN.remove(((Object) this).getClass())) {
                    OPEN.add(((Object) this).getClass());
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    // --- Drawing ---

    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
                                  final float a) {
        super.extractBackground(g, mouseX, mouseY, a);
        final long now = System.nanoTime();
        // Capped at 0.1 s so a stall does not jump the leaf animation in one frame.
        dt = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        // Tips are rebuilt each frame; extractRenderState reads the ones added during this frame.
        tips.clear();

        leaf = Ui.approach(leaf, leafOpen() ? 1f : 0f, 18f, dt);
        // Placement must run before the pose translate, which uses the updated leftPos.
        placeForLeaf();

        final Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(leftPos, topPos);

        // The leaf slides out behind the panel (clipped at its edge), on the
        // right when the window has room, on the left only when it does not.
        if (hasBlueprint) {
            // Drawn before the panel so the panel covers the leaf where the two overlap.
            drawLeaf(g, mouseX - leftPos, mouseY - topPos);
        }

        // The panel itself.
        Ui.panel(g, 0, 0, imageWidth, imageHeight, 7,
                -15856630, -14014943, -14014943);

        // Header: accent mark and a divider.
        g.fill(6, 7, 9, HEADER - 7, accent);
        g.fill(6, HEADER, imageWidth - 6, HEADER + 1, -15856630);
        g.fill(6, HEADER + 1, imageWidth - 6, HEADER + 2, -12962772);

        drawBackdrop(g, mouseX - leftPos, mouseY - topPos);

        // Slot frames.
        for (final Slot slot : menu.slots) {
            if (slot.isActive()) {
                // The frame sits one pixel outside the 16-pixel item area.
                UiSlot.draw(g, slot.x - 1, slot.y - 1, slotAccent(slot));
            }
        }

        drawBody(g, mouseX - leftPos, mouseY - topPos);
        drawExamples(g);

        pose.popMatrix();
    }

    /**
     * Draws each empty slot's example stack with a tooltip, then dims the
     * examples in a later stratum.
     */
    private void drawExamples(final GuiGraphicsExtractor g) {
        final List<Slot> shown = new ArrayList<>();
        for (final Slot slot : menu.slots) {
            if (!slot.isActive() || slot.hasItem()) {
                continue;
            }
            final ItemStack example = slotExample(slot);
            if (example.isEmpty()) {
                continue;
            }
            g.fakeItem(example, slot.x, slot.y);
            shown.add(slot);
            // Every example carries its own tooltip.
            tip(slot.x - 1, slot.y - 1, 18, 18, slotAccent(slot) != 0 ? slotAccent(slot) : accent,
                    example.getHoverName(), Component.translatable("gui.melnevex_core.example")
                            .withColor(-6253699));
        }
        if (shown.isEmpty()) {
            return;
        }
        // The dim fill goes in a later stratum so it covers the fake items drawn above.
        g.nextStratum();
        for (final Slot slot : shown) {
            g.fill(slot.x, slot.y, slot.x + 16, slot.y + 16,
                    Ui.alpha(-15396081, 0.62f));
        }
    }

    /** The leaf while it is out, and the latch that toggles it. */
    private void drawLeaf(final GuiGraphicsExtractor g, final int mx, final int my) {
        final boolean right = leafOnRight();
        // The paper slides in from behind the panel; a scissor keeps it off the panel.
        if (leaf > 0.01f) {
            final UiBlueprint print = blueprint();
            if (print != null) {
                final int home = right ? imageWidth + LEAF_GAP : -156 - LEAF_GAP;
                // At leaf 0 the offset is the full 163 pixels, pulling the sheet back behind the
                // panel; at 1 it is 0.
                final int slide = Math.round((1f - Ui.easeOutCubic(leaf)) * (156 + LEAF_GAP)) * (right ? -1 : 1);
                // Scissor in gui coordinates: the paper must not paint onto a neighbour.
                final int clipX0 = right ? imageWidth : -leftPos;
                final int clipX1 = right ? width - leftPos : 0;
                g.enableScissor(clipX0, -topPos, clipX1, height - topPos);
                print.draw(g, font, home + slide, 0, imageHeight);
                g.disableScissor();
                // Remembered for mouseClicked, which only hit-tests the last sheet actually drawn.
                shownPrint = print;
            }
        }

        final int[] l = latch();
        final boolean hover = mx >= l[0] && my >= l[1] && mx < l[0] + l[2] && my < l[1] + l[3];
        final UiBlueprint print = blueprint();
        final int missing = print == null ? 0 : print.stepsMissing();

        // The latch: lit while hovered or open, pulsing while steps are missing and it is shut.
        Ui.chamfer(g, l[0] + 2, l[1] + 2, l[2], l[3], 1, -1728053248);
        Ui.chamfer(g, l[0], l[1], l[2], l[3], 1, -15856630);
        // The pulse only calls for attention while steps are missing and the leaf is shut.
        final boolean calling = missing > 0 && !leafOpen();
        final int face = hover || leafOpen() ? -15581574
                : calling ? Ui.mix(-3703040, -19687, Ui.pulse(1.8f)) : -12962772;
        g.fill(l[0] + 1, l[1] + 1, l[0] + l[2] - 1, l[1] + l[3] - 1, face);
        // The missing step count, "+" above nine.
        if (calling && !hover) {
            // Counts above nine collapse to a single "+" so the text fits the 8-pixel tab.
            final String n = missing > 9 ? "+" : Integer.toString(missing);
            g.text(font, n, l[0] + (l[2] - font.width(n)) / 2 + 1, l[1] + 2, -15856630, false);
        }

        // The arrow points the way the leaf will move.
        final boolean pointRight = right != leafOpen();
        final int cx = l[0] + l[2] / 2;
        // With the count shown, the arrow drops to the lower part of the tab beneath it.
        final int cy = l[1] + (calling && !hover ? l[3] - 7 : l[3] / 2);
        for (int i = 0; i < 4; i++) {
            final int dx = pointRight ? i - 2 : 1 - i;
            g.fill(cx + dx, cy - 3 + i, cx + dx + 1, cy - 2 + i, -923952);
            g.fill(cx + dx, cy + 3 - i, cx + dx + 1, cy + 4 - i, -923952);
        }

        if (missing > 0) {
            tip(l[0], l[1], l[2], l[3], -19687,
                    Component.translatable("gui.melnevex_core.blueprint"),
                    Component.translatable("gui.melnevex_core.blueprint.tip"),
                    Component.translatable(missing == 1 ? "gui.melnevex_core.blueprint.missing_one"
                            : "gui.melnevex_core.blueprint.missing", missing).withColor(-19687));
        } else {
            tip(l[0], l[1], l[2], l[3], -12948304, Component.translatable("gui.melnevex_core.blueprint"),
                    Component.translatable("gui.melnevex_core.blueprint.tip"));
        }
    }

    /** Draws the header labels, the foreground and the status line. */
    protected void extractLabels(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        final int mx = mouseX - leftPos;
        final int my = mouseY - topPos;
        final UiStatus status = status();

        // Leaves 20 pixels for the help button when there is one.
        final int chipRight = imageWidth - 8 - (helpTopic() != null ? 20 : 0);
        final int chipW = chip(g, status, chipRight);
        // The tier chip takes the header's corner; the name moves past it.
        int nameX = 14;
        final Tier tier = tier();
        if (tier != null) {
            final int tw = UiTier.chip(g, tier, 13, 7);
            final Component next = tier.next()
                    .map(n -> (Component) Component.translatable("gui.melnevex_core.tier.next",
                            n.label()))
                    .orElse(Component.translatable("gui.melnevex_core.tier.top"));
            final List<Component> lines = new ArrayList<>(List.of(tier.label(),
                    Component.translatable("gui.melnevex_core.tier.tip"), next));
            lines.addAll(tierDetails());
            tip(13, 7, tw, 11, tier.style().trim(), lines.toArray(Component[]::new));
            // The name starts 4 pixels past the tier chip.
            nameX = 13 + tw + 4;
        }
        // Clipped, never overlapping: a long title must not paint through the
        // chip it shares the header with.
        final String name = title.getString().toUpperCase(Locale.ROOT);
        // Room between the name start and the status chip, with an 8-pixel gap.
        final int room = chipRight - chipW - 8 - nameX;
        if (Ui.eyebrowWidth(font, name) <= room) {
            Ui.eyebrow(g, font, name, nameX, 9, -923952);
        } else {
            g.text(font, Ui.clip(font, name, room), nameX, 9, -923952, false);
        }

        drawForeground(g, mx, my);

        // The status line sits above the player's inventory slots, if the menu shows any.
        final int[] band = statusBand();
        if (band != null) {
            statusLine(g, band[0], band[1], band[2]);
        }
    }

    /**
     * The x, y and width of the status line: just above the player's
     * inventory slots, or null when the menu shows none of them.
     */
    protected int @Nullable [] statusBand() {
        int top = Integer.MAX_VALUE;
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        for (final Slot slot : menu.slots) {
            // Container slots below 36 are the main inventory and hotbar, which excludes armour
            // and offhand.
            if (slot.container instanceof Inventory && slot.getContainerSlot() < 36
                    && slot.isActive()) {
                top = Math.min(top, slot.y);
                left = Math.min(left, slot.x);
                right = Math.max(right, slot.x + 16);
            }
        }
        // No qualifying slot left top untouched, so the menu shows no player inventory.
        if (top == Integer.MAX_VALUE) {
            return null;
        }
        // The line sits 15 pixels above the topmost slot and spans the slots plus a one-pixel
        // border each side.
        return new int[]{left - 1, top - 15, right - left + 2};
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
                                   final float a) {
        super.extractRenderState(g, mouseX, mouseY, a);
        if (helpTopic() != null) {
            tip(imageWidth - 25, 5, 16, 16, accent, Component.translatable("gui.melnevex_core.help"),
                    Component.translatable("gui.melnevex_core.help.tip"));
        }
        // Slot item tooltips and a held stack take precedence over these tips.
        if ((hoveredSlot == null || !hoveredSlot.hasItem()) && menu.getCarried().isEmpty()) {
            final int mx = mouseX - leftPos;
            final int my = mouseY - topPos;
            // Latest first, so tips added later win.
            for (int i = tips.size() - 1; i >= 0; i--) {
                final Tip t = tips.get(i);
                if (mx >= t.x && my >= t.y && mx < t.x + t.w && my < t.y + t.h) {
                    // A later stratum keeps the tooltip above everything drawn so far.
                    g.nextStratum();
                    UiTooltip.draw(g, font, t.lines, mouseX, mouseY, t.accent, width, height);
                    break;
                }
            }
        }
    }

    protected void tip(final int x, final int y, final int w, final int h, final int accent,
                       final Component... lines) {
        tips.add(new Tip(x, y, w, h, accent, List.of(lines)));
    }

    /** An eyebrow label in the given colour, followed by a rule. */
    protected void section(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                           final Component label, final int color) {
        // The inventory's own label is left out.
        final String text = label.getString();
        // Matches both the screen's own inventory title and the default translation.
        if (text.equals(playerInventoryTitle.getString())
                || text.equals(Component.translatable("container.inventory").getString())) {
            return;
        }
        final String caps = text.toUpperCase(Locale.ROOT);
        final int tw = Ui.eyebrow(g, font, caps, x, y, color, w);
        Ui.rule(g, x + tw + 3, y + 3, w - tw - 3, Ui.alpha(color, 0.3f));
    }

    /**
     * The shared status line.
     *
     * <p>The strip is the detail's <em>first sentence</em>, read as a ticker —
     * a slice that wants a different lane sentence writes a shorter detail, and
     * the tooltip always carries the whole thing.
     */
    protected void statusLine(final GuiGraphicsExtractor g, final int x, final int y, final int w) {
        final UiStatus status = status();
        if (status.detail() == null) {
            return;
        }
        final String full = status.detail().getString();
        // Requiring a space after the period keeps decimals like "1.5" from splitting; index 0 or
        // none keeps the whole text.
        final int stop = full.indexOf(". ");
        final String line = stop > 0 ? full.substring(0, stop + 1) : full;
        final int h = 11;
        g.fill(x, y, x + w, y + h, -15856630);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, -923952);
        g.fill(x + 1, y + 1, x + 4, y + h - 1, status.color()); // the lane stripe
        Ui.ticker(g, font, line, x + 7, y + 2, w - 9, -15856630);
        tip(x, y, w, h, status.color(), status.text(), status.detail());
    }

    /** Draws the chip and returns its width; its hover zone is the drawn area, panel-relative. */
    private int chip(final GuiGraphicsExtractor g, final UiStatus status, final int right) {
        final String text = status.text().getString();
        final int eyeW = 22;
        final int w = font.width(text) + 6 + eyeW;
        final int x = right - w;
        final int y = 6;
        g.text(font, text, x, y + 4, status.color(), false);
        // The class hash gives each screen class a stable, distinct seed for the eye.
        UiEye.draw(g, right - eyeW, y, 2, status.mood(), -14014943, getClass().hashCode());
        if (status.detail() != null) {
            tip(x, y - 1, w, 16, status.color(), status.text(), status.detail());
        }
        return w;
    }
}
