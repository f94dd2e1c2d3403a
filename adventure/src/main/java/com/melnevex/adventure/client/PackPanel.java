package com.melnevex.adventure.client;

import com.melnevex.adventure.client.screen.PackScreen;
import com.melnevex.adventure.mixin.pack.SlotPositionAccessor;
import com.melnevex.adventure.pack.Pack;
import com.melnevex.adventure.pack.PackLayout;
import com.melnevex.adventure.pack.PackSlots;
import com.melnevex.core.client.ui.NoSidePanels;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiSlot;
import com.melnevex.core.client.ui.window.PanelPlacement;
import com.melnevex.core.client.ui.window.ScreenWindowConfig;
import com.melnevex.core.client.ui.window.ScreenWindows;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BundleItem;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * The Pack's side panel next to container screens: it shows the pack slots beyond the first 27
 * (open or locked), pages through them, offers a sort strip and a trash slot, and can be folded
 * to a small pad or dragged to another place beside the screen.
 */
public final class PackPanel {

    private PackPanel() {
    }

    private static final int PAD = 4;
    private static final int HEADER = 12;
    private static final int FOOTER = 13;
    private static final int GAP = 3;
    /** Screen margin: the panel keeps off the screen edges. */
    private static final int MARGIN = 4;
    private static final int CELL = 18;
    /** Width of the fold button in the header. */
    private static final int FOLD = 10;

    private static final String PREFS = "melnevex_adventure:pack";
    /** The distance to drag before a press turns into a drag. */
    private static final int DRAG_SLOP = 2;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(PackPanel::onBackground);
        NeoForge.EVENT_BUS.addListener(PackPanel::onForeground);
        NeoForge.EVENT_BUS.addListener(PackPanel::onPressed);
        NeoForge.EVENT_BUS.addListener(PackPanel::onDragged);
        NeoForge.EVENT_BUS.addListener(PackPanel::onReleased);
        NeoForge.EVENT_BUS.addListener(PackPanel::onScrolled);
    }

    /** The panel's current area in visible coordinates, or none. */
    public static List<Rect2i> areas() {
        AbstractContainerScreen<?> screen = current();
        return screen != null ? List.of(ScreenWindows.toVisible(screen,
                new Rect2i(x, y, w + GAP, h + GAP))) : List.of();
    }

    // Layout, recomputed every frame.

    private static @Nullable AbstractContainerScreen<?> laidOut;

    private static int x;
    private static int y;
    private static int w;
    private static int h;
    private static int pages;
    /** Number of pack slots beyond the first 27 that the panel shows, open or locked. */
    private static int shown;
    /** Per row; 0 = folded. */
    private static int cols;
    private static int perPage;
    /** Folded to the small pad. */
    private static boolean compact;
    private static int page;
    /** The side the panel is on right now - decides the fold's arrow. */
    private static boolean onLeft;

    // Drag state.

    private static boolean pressedHeader;
    private static boolean dragging;
    /** The fold state of the moment the drag began, kept for the whole drag. */
    private static boolean dragCompact;

    private static double pressX;
    private static double pressY;
    private static double grabX;
    private static double grabY;
    private static int dragX;
    private static int dragY;
    private static int dragCols;
    private static int dragRows;

    /** The screen the press landed on: a drag that crosses onto another is not ours to move. */
    private static @Nullable AbstractContainerScreen<?> pressedOn;

    /** The displayed screen when free to act on it, else null. */
    private static @Nullable AbstractContainerScreen<?> current() {
        AbstractContainerScreen<?> screen = laidOut;
        return screen != null && Minecraft.getInstance().gui.screen() == screen
                && !ScreenWindows.minimized(screen) ? screen : null;
    }

    private static PanelPlacement prefs() {
        return ScreenWindowConfig.panel(PREFS);
    }

    private static boolean hidden() {
        return prefs().hidden();
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_adventure.pack." + key, args);
    }

    private static int fit(int space) {
        // Columns that fit a strip of room beside the container, capped at 9 and never below 0.
        // With 100 pixels of room: (100 - 3 - 4 - 8) / 18 = 4 columns.
        return Math.clamp((space - GAP - MARGIN - PAD * 2) / CELL, 0, 9);
    }

    /** Lays out the panel for this frame. Called by the background pass. */
    private static void layout(AbstractContainerScreen<?> screen, List<PackSlots.DeepSlot> deep,
                               LocalPlayer player) {
        // cleared first: an early exit below leaves no stale layout behind
        laidOut = null;
        // Slots up to index 27 are not the panel's; a capacity at or under 27 leaves shown at 0,
        // which later folds the panel and hides the fold button.
        shown = Math.max(0, PackLayout.shown(Pack.capacity(player)) - 27);

        // the screen's bounds and the room on either side of the container
        Rect2i bounds = ScreenWindows.bounds(screen);
        int bx0 = bounds.getX();
        int by0 = bounds.getY();
        int bx1 = bx0 + bounds.getWidth();
        int by1 = by0 + bounds.getHeight();
        int left = screen.getLeftPos();
        int top = screen.getTopPos();
        int right = left + screen.getImageWidth();
        int leftCols = fit(left - bx0);
        int rightCols = fit(bx1 - right);

        PanelPlacement place = prefs();
        boolean auto = place.side() == PanelPlacement.Side.AUTO;
        if (auto) {
            // Recipe book screens prefer the right side unless it has too little room.
            onLeft = screen instanceof AbstractRecipeBookScreen
                    ? rightCols < 3 && leftCols > rightCols
                    : leftCols >= 3 || leftCols >= rightCols;
        } else {
            onLeft = place.side() == PanelPlacement.Side.LEFT;
        }
        // The columns of the chosen side.
        int sideCols = onLeft ? leftCols : rightCols;
        if (!auto) {
            // fixed side: fit the columns to the room left of the saved gap, else take the roomiest strip
            int room = onLeft ? left - place.gap() - bx0 - MARGIN : bx1 - MARGIN - right - place.gap();
            int anchored = Math.clamp((room - PAD * 2) / CELL, 0, 9);
            sideCols = anchored > 0 ? anchored : Math.max(sideCols, Math.max(leftCols, rightCols));
        }
        if (dragging) {
            // shape and fold stay as they were when the drag began
            sideCols = dragCompact ? 1 : dragCols;
        }
        int wantCols = Math.min(sideCols, shown);

        // No room on the chosen side: hide the slots and draw nothing.
        if (sideCols <= 0) {
            for (PackSlots.DeepSlot slot : deep) {
                slot.shown = false;
            }
            return;
        }

        // A panel with nothing to show folds even when the user has not folded it, so the trash
        // slot is still offered.
        compact = dragging ? dragCompact : place.hidden() || wantCols <= 0;
        if (compact) {
            for (PackSlots.DeepSlot slot : deep) {
                slot.shown = false;
            }
            cols = 0;
            w = PAD * 2 + CELL;
            h = PAD * 2 + HEADER + CELL;
            position(screen, place, auto, left, right, top, bx0, by0, bx1, by1);
            placeTrash(screen);
            laidOut = screen;
            return;
        }

        cols = wantCols;
        // Height of everything but the slot rows: padding, header, sort strip and trash row.
        // The free height of the bounds caps the rows.
        int chrome = PAD * 2 + HEADER + FOOTER + CELL;
        // Rows needed to show every slot, rounded up: 30 slots in 4 columns need 8 rows. At least
        // one row is kept even when the bounds are too short, so perPage never becomes 0 in the
        // divisions below.
        int rows = Math.min((shown + cols - 1) / cols,
                Math.max(1, (by1 - by0 - PAD * 2 - chrome) / CELL));
        if (dragging) {
            // keep the rows the panel had when the drag began
            rows = Math.min(rows, Math.max(1, dragRows));
        } else if (!auto) {
            // anchored: fit the rows below the saved offset
            int below = (by1 - MARGIN - Math.max(by0 + MARGIN, top + place.dy()) - chrome) / CELL;
            // Below the saved offset with no room for a full row, the bounds limit alone stands
            // rather than dropping to zero rows.
            if (below >= 1) {
                rows = Math.min(rows, below);
            }
        }
        perPage = cols * rows;
        // Rounded-up page count, at least 1 here because shown is above 0; page is clamped so a
        // shrunken pack never leaves the panel on a page past the end.
        pages = (shown + perPage - 1) / perPage;
        // Math.clamp needs pages - 1 to be at least 0, which holds because shown > 0 whenever the
        // layout gets this far.
        page = Math.clamp(page, 0, pages - 1);

        w = PAD * 2 + cols * CELL;
        // header, slot rows, padding, sort strip and trash row
        h = HEADER + rows * CELL + PAD * 2 + FOOTER + CELL;
        position(screen, place, auto, left, right, top, bx0, by0, bx1, by1);

        for (PackSlots.DeepSlot slot : deep) {
            // packIndex counts from the start of the pack; the panel numbers its slots from the
            // 28th.
            int i = slot.packIndex - 27;
            // Slots of other pages and slots beyond the shown count are hidden, so they take no
            // clicks.
            slot.shown = i < shown && i / perPage == page;
            if (!slot.shown) {
                continue;
            }
            int cell = i % perPage;
            SlotPositionAccessor at = (SlotPositionAccessor) (Object) slot;
            // Slot positions are relative to the container's left and top, while x and y are
            // screen coordinates; the +1 puts the 16-pixel item inside the 18-pixel cell.
            at.melnevex$setX(x + PAD + 1 + cell % cols * CELL - left);
            at.melnevex$setY(y + HEADER + PAD + 1 + cell / cols * CELL - top);
        }
        placeTrash(screen);
        laidOut = screen;
    }

    /** Sets the panel's position and claims its area. */
    private static void position(AbstractContainerScreen<?> screen, PanelPlacement place, boolean auto,
                                 int left, int right, int top, int bx0, int by0, int bx1, int by1) {
        if (dragging) {
            x = dragX;
            y = dragY;
        } else if (auto) {
            // Automatic placement sits GAP pixels off the container, aligned with its top.
            x = onLeft ? left - GAP - w : right + GAP;
            y = top;
        } else {
            // anchored: the saved gap beside the screen and offset from its top
            x = onLeft ? left - place.gap() - w : right + place.gap();
            y = top + place.dy();
        }
        // Keep the panel inside the bounds, off their edges.
        x = Math.max(bx0 + MARGIN, Math.min(x, bx1 - MARGIN - w));
        y = Math.max(by0 + MARGIN, Math.min(y, by1 - MARGIN - h));
        // The claimed area includes GAP on the right and bottom, the same rectangle areas()
        // reports.
        ScreenWindows.claim(screen, new Rect2i(x, y, w + GAP, h + GAP));
    }

    /** The trash slot, at the bottom left of the panel. */
    private static int trashX() {
        return x + PAD;
    }

    private static int trashY() {
        return y + h - PAD - CELL;
    }

    private static void placeTrash(AbstractContainerScreen<?> screen) {
        PackSlots.TrashSlot trash = PackSlots.trash(screen.getMenu());
        if (trash == null) {
            return;
        }
        SlotPositionAccessor at = (SlotPositionAccessor) (Object) trash;
        at.melnevex$setX(trashX() + 1 - screen.getLeftPos());
        at.melnevex$setY(trashY() + 1 - screen.getTopPos());
        trash.shown = true;
    }

    // Drawing.

    private static void onBackground(ScreenEvent.Render.Background event) {
        // Reset before any early return, so input handlers stop acting on a screen that this frame
        // did not lay out.
        laidOut = null; // this frame lays out or stays silent
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)
                || screen instanceof PackScreen || screen instanceof NoSidePanels) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        List<PackSlots.DeepSlot> deep = PackSlots.of(screen.getMenu());
        if (player == null || deep.isEmpty()) {
            return;
        }
        PackSlots.TrashSlot trash = PackSlots.trash(screen.getMenu());
        if (trash != null) {
            // Layout shows the trash again only when the panel is placed; a panel with no room
            // leaves it hidden.
            trash.shown = false; // layout shows it again
        }
        // a drag does not carry over to another screen
        if (pressedOn != screen) {
            dragging = false;
            pressedHeader = false;
        }
        layout(screen, deep, player);
        if (laidOut == null) {
            return; // no room for the panel
        }

        GuiGraphicsExtractor g = event.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        Ui.panel(g, x, y, w, h);
        int mx = event.getMouseX();
        int my = event.getMouseY();
        boolean overFold = overFold(mx, my);
        // grip highlight only where a press grabs (header band), not over slots or the controls
        boolean grip = dragging || overHeader(mx, my);
        boolean hidden = hidden();
        // The arrow points away from the screen when open and toward it when folded; the
        // inequality flips it on either condition.
        String arrow = onLeft != hidden ? "<" : ">";

        if (compact) {
            drawGrip(g, x + PAD, y + PAD + 2, grip);
            if (shown > 0) {
                g.text(font, arrow, x + w - PAD - 1 - (FOLD + font.width(arrow)) / 2, y + PAD,
                        overFold ? 0xFFF1E6D0 : 0xFFCDBFA5, false);
            }
            drawTrash(g, font);
            return;
        }

        // header
        if (grip) {
            // highlight the header band left of the fold button
            g.fill(x + PAD, y + PAD - 1, x + w - PAD - FOLD, y + PAD + HEADER - 3, 0xFF3A342C);
        }
        g.text(font, Component.translatable("gui.melnevex_adventure.pack").getString(), x + PAD + 1, y + PAD,
                0xFFCDBFA5, false);
        g.text(font, arrow, x + w - PAD - 1 - (FOLD + font.width(arrow)) / 2, y + PAD,
                overFold ? 0xFFF1E6D0 : 0xFFA0937D, false);
        if (pages > 1) {
            // Pages are counted from 1 for display: page 0 of 3 reads "1/3".
            String n = page + 1 + "/" + pages;
            g.text(font, n, x + w - PAD - FOLD - 2 - font.width(n), y + PAD,
                    0xFFA0937D, false);
        }

        // Sort strip
        boolean overSort = overSort(mx, my);
        int sortTop = sortTop();
        Ui.chamfer(g, x + PAD, sortTop, w - PAD * 2, FOOTER - 2, 1, overSort ? 0xFF9BE34A : 0xFF0E0C0A);
        g.fill(x + PAD + 1, sortTop + 1, x + w - PAD - 1, sortTop + FOOTER - 3, 0xFF231F1B);
        String sortLabel = tr("sort").getString() + " " + PackClient.sortName(PackClient.sortMode()).getString();
        // Falls back to the bare sort label when the label with the mode name would overflow the
        // strip.
        if (font.width(sortLabel) > w - PAD * 2 - 4) {
            sortLabel = tr("sort").getString();
        }
        g.text(font, sortLabel, x + (w - font.width(sortLabel)) / 2, sortTop + 2,
                overSort ? 0xFFF1E6D0 : 0xFFCDBFA5, false);

        drawTrash(g, font);

        // Cells: a slot well for each shown slot; locked ones get a dark fill, hatching and a padlock
        int left = screen.getLeftPos();
        int top = screen.getTopPos();
        int next = Pack.level(player) + 1;
        int backpack = Pack.backpackSlots(player);
        for (PackSlots.DeepSlot slot : deep) {
            if (!slot.shown) {
                continue;
            }
            int sx = left + slot.x;
            int sy = top + slot.y;
            UiSlot.draw(g, sx - 1, sy - 1, 0);
            if (slot.open()) {
                continue;
            }
            // slots opening at the next level are tinted gold, the rest grey
            boolean soon = PackLayout.levelToOpen(slot.packIndex, backpack) == next;
            int tint = soon ? 0xFFFFB319 : 0xFFA0937D;
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF1C1915);
            Ui.hatch(g, sx, sy, 16, 16, Ui.alpha(tint, soon ? 0.18F : 0.08F), 3);
            AdventureIcons.rpg(g, AdventureIcons.Rpg.LOCK, sx + 8, sy + 8, 10F, Ui.alpha(tint, soon ? 0.85F : 0.45F));
        }
    }

    /** The drag grip of the folded pad: two rows of three dots. */
    private static void drawGrip(GuiGraphicsExtractor g, int gx, int gy, boolean hot) {
        int c = hot ? 0xFFF1E6D0 : 0xFFA0937D;
        for (int i = 0; i < 3; i++) {
            g.fill(gx + 1 + i * GAP, gy, gx + 2 + i * GAP, gy + 1, c);
            g.fill(gx + 1 + i * GAP, gy + 3, gx + 2 + i * GAP, gy + 4, c);
        }
    }

    /** The trash slot with its glyph, and its name beside it when there is room. */
    private static void drawTrash(GuiGraphicsExtractor g, Font font) {
        UiSlot.draw(g, trashX(), trashY(), 0xFFFF6B2C);
        TrashClient.glyph(g, trashX() + 9, trashY() + 9, Ui.alpha(0xFFFF6B2C, 0.55F));
        String name = TrashClient.name().getString();
        // no name on a folded or too narrow panel: a clipped name is worse than none
        if (!compact && font.width(name) <= w - PAD * 2 - CELL - 4) {
            g.text(font, name, trashX() + CELL + 4, trashY() + (CELL - font.lineHeight) / 2,
                    0xFFA0937D, false);
        }
    }

    private static void onForeground(ScreenEvent.Render.Foreground event) {
        AbstractContainerScreen<?> screen = current();
        LocalPlayer player = Minecraft.getInstance().player;
        if (screen == null || event.getScreen() != screen || player == null) {
            return;
        }
        int mx = event.getMouseX();
        int my = event.getMouseY();
        // move cursor over the grab area and while dragging
        if (dragging || overHeader(mx, my)) {
            event.getGuiGraphics().requestCursor(CursorTypes.RESIZE_ALL);
        }
        // No tooltips while dragging or carrying an item, so they do not cover the drop target.
        if (dragging || !screen.getMenu().getCarried().isEmpty()) {
            return;
        }
        List<Component> lines = null;
        Component move = Component.translatable("melnevex_core.window.panel.move");
        if (overFold(mx, my)) {
            boolean hidden = hidden();
            lines = List.of(tr(hidden ? "show" : "hide"), tr(hidden ? "show.help" : "hide.help"));
        } else if (overTrash(mx, my)) {
            lines = List.of(TrashClient.name(), TrashClient.help());
        } else if (overHeader(mx, my)) {
            if (compact || pages <= 1) {
                lines = List.of(Component.translatable("gui.melnevex_adventure.pack"), move);
            } else {
                // Shown numbers are 1-based pack positions: with 8 per page, page 1 (the second)
                // covers slots 36 to 43, and the last page stops at 27 + shown.
                int first = 27 + page * perPage + 1;
                int last = 27 + Math.min(shown, (page + 1) * perPage);
                lines = List.of(tr("page", page + 1, pages), tr("page.help", first, last), move);
            }
        } else if (!compact && overSort(mx, my)) {
            lines = List.of(tr("sort"), tr("sort.panel.help", PackClient.sortName(PackClient.sortMode())));
        } else {
            for (PackSlots.DeepSlot slot : PackSlots.of(screen.getMenu())) {
                int sx = screen.getLeftPos() + slot.x;
                int sy = screen.getTopPos() + slot.y;
                if (slot.shown && !slot.open() && mx >= sx - 1 && my >= sy - 1 && mx < sx + 17 && my < sy + 17) {
                    int level = PackLayout.levelToOpen(slot.packIndex, Pack.backpackSlots(player));
                    // a level above 0 opens the slot; otherwise a backpack is needed
                    lines = List.of(tr("locked"), level > 0
                            ? tr("locked.level", level, Pack.level(player)) : tr("locked.backpack"));
                    break;
                }
            }
        }
        if (lines != null) {
            event.getGuiGraphics().setTooltipForNextFrame(Minecraft.getInstance().font,
                    lines.stream().map(Component::getVisualOrderText).toList(), mx, my);
        }
    }

    /** The whole panel. */
    private static boolean inside(double mx, double my) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** The top band: header and fold button. */
    private static boolean inHeaderRow(double mx, double my) {
        // The band stops 2 pixels above the header's bottom edge, matching the highlight drawn
        // there.
        return inside(mx, my) && my < y + PAD + HEADER - 2;
    }

    /** The fold button at the top right. */
    private static boolean overFold(double mx, double my) {
        // With nothing to show there is nothing to unfold, so the fold button is never hit-tested
        // and the header takes its area.
        return shown > 0 && inHeaderRow(mx, my) && mx >= x + w - PAD - FOLD;
    }

    /** The header band except the fold button: the area that starts a drag. */
    private static boolean overHeader(double mx, double my) {
        return inHeaderRow(mx, my) && !overFold(mx, my);
    }

    /** Top edge of the sort strip, above the trash row. */
    private static int sortTop() {
        return y + h - PAD - CELL - FOOTER + 2;
    }

    private static boolean overSort(double mx, double my) {
        int sortTop = sortTop();
        return !compact && inside(mx, my) && my >= sortTop && my < sortTop + FOOTER - 2
                && mx >= x + PAD && mx < x + w - PAD;
    }

    /** The trash slot. */
    private static boolean overTrash(double mx, double my) {
        // Not bounded by inside(), but the trash cell always lies within the panel, so this is
        // equivalent.
        return mx >= trashX() && mx < trashX() + CELL && my >= trashY() && my < trashY() + CELL;
    }

    /** Cursor on one of our active slots: those get the clicks, not the panel. */
    private static boolean overSlot(AbstractContainerScreen<?> screen) {
        Slot hovered = screen.getHoveredSlot();
        return (hovered instanceof PackSlots.DeepSlot || hovered instanceof PackSlots.TrashSlot)
                && hovered.isActive();
    }

    private static void onPressed(ScreenEvent.MouseButtonPressed.Pre event) {
        AbstractContainerScreen<?> screen = current();
        double mx = event.getMouseX();
        double my = event.getMouseY();
        // Presses outside the panel, or while the window is not in screen coordinates, go to the
        // screen untouched.
        if (screen == null || event.getScreen() != screen || !ScreenWindows.screenCoordinates(screen)
                || !inside(mx, my)) {
            return;
        }
        boolean empty = screen.getMenu().getCarried().isEmpty();
        // Folding, docking and sorting only act with an empty cursor, so a held item is never
        // affected by a misclick.
        if (overFold(mx, my) && empty) {
            ScreenWindowConfig.setPanel(PREFS, prefs().withHidden(!hidden()));
        }
        if (overHeader(mx, my)) {
            if (event.getButton() == 1) {
                // dock the panel back to its default place
                if (empty) {
                    ScreenWindowConfig.setPanel(PREFS, prefs().docked());
                }
            } else if (event.getButton() == 0) {
                // A press only arms a drag; onDragged turns it into one past DRAG_SLOP, and
                // onReleased without movement counts it as a tap.
                pressedHeader = true;
                pressedOn = screen;
                dragging = false;
                pressX = mx;
                pressY = my;
                // The grab offset keeps the point under the cursor fixed while the panel moves.
                grabX = mx - x;
                grabY = my - y;
            }
        }
        if (overSort(mx, my) && empty) {
            if (event.getButton() == 1) {
                PackClient.cycleSortMode();
            } else {
                PackClient.sort();
            }
        }
        // the panel's controls and its empty space take the press; active slots pass it on
        if (overFold(mx, my) || overHeader(mx, my) || overSort(mx, my) || !overSlot(screen)) {
            event.setCanceled(true);
        }
    }

    private static void onDragged(ScreenEvent.MouseDragged.Pre event) {
        if (!pressedHeader) {
            return;
        }
        AbstractContainerScreen<?> screen = current();
        if (screen == null || event.getScreen() != screen) {
            // the screen changed during the press: drop the drag
            dragging = false;
            pressedHeader = false;
            return;
        }
        if (!ScreenWindows.screenCoordinates(screen)) {
            return;
        }
        double mx = event.getMouseX();
        double my = event.getMouseY();
        // Cancelled even inside the slop, so the screen does not start its own drag of slots.
        event.setCanceled(true);
        // a press only turns into a drag past the slop distance
        if (!dragging && Math.abs(mx - pressX) + Math.abs(my - pressY) <= DRAG_SLOP) {
            return;
        }
        // remember the shape when the drag begins
        if (!dragging) {
            dragCompact = compact;
            dragCols = cols;
            // Rows are recovered from perPage: 24 per page in 4 columns is 6 rows. A folded panel
            // records 1.
            dragRows = cols > 0 ? perPage / cols : 1;
        }
        dragging = true;
        // The drag position is used as-is by layout and then clamped to the bounds in position().
        dragX = (int) Math.round(mx - grabX);
        dragY = (int) Math.round(my - grabY);
    }

    private static void onReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        AbstractContainerScreen<?> screen = current();
        double mx = event.getMouseX();
        double my = event.getMouseY();
        if (screen != null && !ScreenWindows.screenCoordinates(screen)) {
            return;
        }
        if (pressedHeader && event.getButton() == 0) {
            // Read before clearing, since the state is reset whatever the screen is.
            boolean moved = dragging;
            dragging = false;
            pressedHeader = false;
            // Drag state is cleared even when the screen changed, but nothing is saved for another
            // screen.
            if (screen == null || event.getScreen() != screen) {
                return;
            }
            event.setCanceled(true);
            if (moved) {
                keepWhereDropped(screen);
            } else if (!compact && pages > 1 && screen.getMenu().getCarried().isEmpty()) {
                // Wraps to the first page after the last.
                page = (page + 1) % pages; // header tap turns the page
            }
            return;
        }
        // Releases inside the panel are consumed to match the presses, except over active slots.
        if (screen != null && event.getScreen() == screen && inside(mx, my) && !overSlot(screen)) {
            event.setCanceled(true);
        }
    }

    /**
     * Saves the dropped position: the side nearest the screen center, with the gap to the screen
     * and the offset from its top.
     */
    private static void keepWhereDropped(AbstractContainerScreen<?> screen) {
        int left = screen.getLeftPos();
        int right = left + screen.getImageWidth();
        int top = screen.getTopPos();
        // The side is chosen by comparing the panel's center with the container's center, not by
        // which edge it is nearer.
        boolean leftSide = x + w / 2.0 < (left + right) / 2.0;
        PanelPlacement.Side side = leftSide ? PanelPlacement.Side.LEFT : PanelPlacement.Side.RIGHT;
        // The gap is measured from the clamped position, so the saved place is always one the
        // bounds allowed; a panel overlapping the container saves a negative gap.
        int gap = leftSide ? left - (x + w) : x - right;
        ScreenWindowConfig.setPanel(PREFS, prefs().withPlace(side, gap, y - top));
    }

    private static void onScrolled(ScreenEvent.MouseScrolled.Pre event) {
        AbstractContainerScreen<?> screen = current();
        if (screen == null || event.getScreen() != screen
                || !ScreenWindows.screenCoordinates(screen) || !inside(event.getMouseX(), event.getMouseY())) {
            return;
        }
        // a wheel over a bundle scrolls the bundle's contents
        Slot hovered = screen.getHoveredSlot();
        // Returning without cancelling lets the bundle handle the wheel.
        if (hovered != null && hovered.getItem().getItem() instanceof BundleItem) {
            return;
        }
        // the folded panel does not page
        if (!compact && pages > 1 && event.getScrollDeltaY() != 0) {
            // Scrolling down (negative delta) goes to the next page; the clamp stops at either end
            // without wrapping.
            page = Math.clamp(page + (event.getScrollDeltaY() < 0 ? 1 : -1), 0, pages - 1);
        }
        // Always cancelled inside the panel, so the wheel never reaches the screen underneath,
        // folded or not.
        event.setCanceled(true);
    }
}
