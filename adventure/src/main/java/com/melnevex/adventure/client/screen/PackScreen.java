/*
 * Builds the pack screen on top of UiContainerScreen. init adds the gear, sort, sort-mode and
 * quick-stack buttons. drawBackdrop, drawBody and drawForeground paint the player-model frame, the
 * locked-slot overlays, the trash and backpack glyphs, the level bar, the page tabs, the tooltips
 * and the armour eye toggles. Player state is read fresh each frame from menu.owner() through
 * Pack, PackLayout, AdventureData and ArmorLook, so nothing is cached here. Several methods share
 * fixed menu indices: 10 is the bag slot, pack slots start at 11 and 347 is the trash slot. Eye
 * clicks send HideArmor to the server, while tab clicks and the wheel call menu.setPage.
 */
package com.melnevex.adventure.client.screen;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.client.AdventureKeys;
import com.melnevex.adventure.client.PackClient;
import com.melnevex.adventure.client.TrashClient;
import com.melnevex.adventure.gear.ArmorLook;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.pack.Pack;
import com.melnevex.adventure.pack.PackLayout;
import com.melnevex.adventure.pack.PackMenu;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.EffectsInInventory;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** The pack: backdrop, sort tools, tab strip, level progress, locked slots, and the equipment eyes. */
public final class PackScreen extends UiContainerScreen<PackMenu> {

    /** Where the level-progression card lives on the right. */
    private static final int RIGHT_X = 124;
    /**
     * Unlike the buttons in init, drawBody and drawForeground use these without adding leftPos or
     * topPos.
     */
    private static final int RIGHT_W = 102;
    private static final int NEXT_Y = 84;
    private static final int BAR_Y = 95;

    /** The page tabs on the pack's right edge. */
    private static final int TAB_X = 202;
    /**
     * TAB_STEP is TAB_H plus a one-pixel gap, so tab p spans y 126+p*11 to 136+p*11; tab 2, for
     * example, covers 148 to 158. drawTabs, drawForeground and mouseClicked all repeat this
     * formula.
     */
    private static final int TAB_W = 13;
    private static final int TAB_H = 10;
    private static final int TAB_STEP = 11;

    /** The gear button. */
    private static final int GEAR_X = 98;
    private static final int GEAR_Y = 60;
    private static final int GEAR_W = 18;
    private static final int GEAR_H = 18;

    /** Sort, sort mode and quick-stack buttons down the left edge. */
    private static final int SORT_X = 3;
    /**
     * The sort button spans y 129 to 145, and the mode button starts 19 lower at 148 and ends at
     * 162. Quick-stack then sits at STACK_Y 169.
     */
    private static final int SORT_W = 33;
    private static final int SORT_Y = 129;
    private static final int STACK_Y = 169;

    /** The armour visibility toggles, one per armour row. */
    private static final int EYE_X = 31;
    /**
     * Eye row i has its top at 33+i*18+EYE_DY, so row 3 starts at y 91. eyes() and eyeAt() must
     * keep this formula in step.
     */
    private static final int EYE_W = 11;
    private static final int EYE_H = 9;
    private static final int EYE_DY = 4;

    /** The 9x5 eye sprites, one char per pixel; 'I' is the lit iris. */
    private static final String[] EYE_OPEN = {
            "..ooooo..", ".o..I..o.", "o..III..o", ".o..I..o.", "..ooooo..",
    };
    /**
     * Each sprite is 9 by 5, so it fits inside the 11 by 9 eye box with a 1-pixel inset on each
     * side and 2 pixels from the top. '.' pixels are skipped and 'o' pixels take the ink colour.
     */
    private static final String[] EYE_SHUT = {
            ".........", ".........", "ooooooooo", ".o..o..o.", ".........",
    };

    /**
     * Drawn ahead of the screen in extractRenderState; showsActiveEffects reports its visibility.
     */
    private final EffectsInInventory effects = new EffectsInInventory(this);
    /**
     * Kept as a field so the mode button's own click lambda can relabel it. The field is assigned
     * before any click can run.
     */
    private UiButton modeButton;

    public PackScreen(PackMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 236, 248, 0xFF9BE34A);
    }

    /**
     * Prefixes the pack's translation namespace, so tr("sort") becomes
     * gui.melnevex_adventure.pack.sort, with args filling the translation's placeholders.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_adventure.pack." + key, args);
    }

    @Override
    protected void init() {
        // The base init runs before the buttons are added because every button position is offset
        // by leftPos and topPos.
        super.init();

        // Opens the gear screen.
        addRenderableWidget(new UiButton(leftPos + GEAR_X, topPos + GEAR_Y, GEAR_W, GEAR_H,
                Component.empty(), UiButton.Style.GHOST, () -> 0xFFFFB319, () ->
                ClientPacketDistributor.sendToServer(new AdventureNetwork.OpenGear())));

        // Sort, the sort-mode toggle, and quick-stack.
        addRenderableWidget(new UiButton(leftPos + SORT_X, topPos + SORT_Y, SORT_W, 16,
                tr("sort"), UiButton.Style.SECONDARY, () -> 0xFF9BE34A, PackClient::sort));
        // The label starts as the current sort mode's name.
        modeButton = addRenderableWidget(new UiButton(leftPos + SORT_X, topPos + SORT_Y + 19, SORT_W, 14,
                PackClient.sortName(PackClient.sortMode()), UiButton.Style.GHOST,
                () -> 0xFF9BE34A, () -> {
            // The mode is cycled first and then read back, so the label always shows the new mode
            // rather than the old one.
            PackClient.cycleSortMode();
            modeButton.setMessage(PackClient.sortName(PackClient.sortMode()));
        }));
        addRenderableWidget(new UiButton(leftPos + SORT_X, topPos + STACK_Y, SORT_W, 16,
                tr("quick_stack"), UiButton.Style.SECONDARY, () -> 0xFF9BE34A, PackClient::quickStack)
        );
    }

    /** The help page this screen opens. */
    @Override
    protected String helpTopic() {
        return "adventure";
    }

    private AdventureProfile profile() {
        // If AdventureData has nothing for the owner, the default profile is used, so callers can
        // read level and xp without an empty check.
        return AdventureData.peek(menu.owner()).orElse(AdventureProfile.NEW);
    }

    private int used() {
        // Only the first capacity slots are counted. With a capacity of 9, menu indices 11 through
        // 19 are checked, and a capacity of 0 returns 0.
        int open = Pack.capacity(menu.owner());
        int used = 0;
        for (int i = 0; i < open; i++) {
            // Pack slots start at menu index 11.
            if (menu.slots.get(11 + i).hasItem()) {
                used++;
            }
        }
        return used;
    }

    @Override
    protected UiStatus status() {
        int open = Pack.capacity(menu.owner());
        int used = used();
        int backpack = Pack.backpackSlots(menu.owner());
        int level = profile().level();
        // PackLayout.capacity is called with the level and 0, and its result is shown next to the
        // level in both the backpack and level details.
        int fromLevel = PackLayout.capacity(level, 0);
        Component detail;
        // The detail text is picked in order: no open slots first, then any backpack slots, then
        // level only.
        if (open == 0) {
            // No pack slots open yet.
            detail = tr("status.hotbar", 3);
        } else if (backpack > 0) {
            detail = tr("status.backpack", level, fromLevel, backpack);
        } else {
            detail = tr("status.level", level, fromLevel);
        }
        // The screen is full only when slots exist and all are occupied. Capacity 9 with 9 used
        // turns amber and sets the flag, while capacity 0 is never full.
        boolean full = open > 0 && used >= open;
        return new UiStatus(tr("status", used, open), detail,
                full ? 0xFFFFB319 : 0xFF9BE34A, full);
    }

    @Override
    protected int[] statusBand() {
        return new int[]{37, 111, 162};
    }

    /** Ring colour for the fixed slots; 0 for none. */
    @Override
    protected int slotAccent(Slot slot) {
        // The checks run in order, so the bag (10) and trash (347) win before the ranges. Index 7
        // gets grey, index 3 gets orange, and pack slots from 11 up get 0.
        if (slot.index == 10) {
            return 0xFF9BE34A; // Backpack slot.
        }
        if (slot.index == 347) {
            return 0xFFFF6B2C; // Trash slot.
        }
        if (slot.index >= 5 && slot.index <= 9) {
            return 0xFFB4C2CE;
        }
        if (slot.index < 5) {
            return 0xFFFF6B2C;
        }
        return 0;
    }

    @Override
    protected void drawBackdrop(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Inset frame behind the player model.
        Ui.well(g, 30, 31, 64, 74, 5);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int backpack = Pack.backpackSlots(menu.owner());
        int next = profile().level() + 1;
        // Locked pack slots: the one opening at the next level is tinted brighter, each gets a lock.
        for (Slot slot : menu.slots) {
            // Skips anything that is not a pack slot, is inactive, or is already open, so only
            // locked slots get the overlay.
            if (!(slot instanceof PackMenu.PackSlot pack) || !slot.isActive() || pack.open()) {
                continue;
            }
            // soon is true when the slot opens at exactly level+1. At level 4, a slot that opens
            // at 5 gets amber with 0.18 hatch and 0.85 lock alpha; the other locked slots get tan
            // at 0.08 and 0.45.
            boolean soon = PackLayout.levelToOpen(pack.packIndex, backpack) == next;
            int tint = soon ? 0xFFFFB319 : 0xFFA0937D;
            // The dark fill covers the whole 16 by 16 slot before the hatch and lock are drawn on
            // it.
            g.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0xFF1C1915);
            Ui.hatch(g, slot.x, slot.y, 16, 16, Ui.alpha(tint, soon ? 0.18f : 0.08f), 3);
            AdventureIcons.rpg(g, AdventureIcons.Rpg.LOCK, slot.x + 8, slot.y + 8, 10f,
                    Ui.alpha(tint, soon ? 0.85f : 0.45f));
        }
        // Trash glyph.
        Slot trash = menu.slots.get(347);
        // The glyph is drawn at the slot centre (x and y plus 8) at 55 percent alpha.
        TrashClient.glyph(g, trash.x + 8, trash.y + 8, Ui.alpha(0xFFFF6B2C, 0.55f));

        // Backpack outline while the bag slot is empty.
        Slot bag = menu.slots.get(10);
        // The backpack hint only shows while the bag slot is empty, so it never covers an equipped
        // item.
        if (!bag.hasItem()) {
            AdventureIcons.rpg(g, AdventureIcons.Rpg.BACKPACK, bag.x + 8, bag.y + 8, 12f,
                    Ui.alpha(0xFF9BE34A, 0.28f));
        }

        // A small right-pointing arrow.
        int ax = 167;
        // The shaft is 17 by 2 pixels at y 57 to 58. The loop then adds four 1-pixel columns that
        // shrink from 8 to 6 to 4 to 2 pixels tall, forming the head at x 184 to 187.
        int ay = 58;
        g.fill(ax, ay - 1, ax + 17, ay + 1, 0xFFA0937D);
        for (int i = 0; i < 4; i++) {
            g.fill(ax + 17 + i, ay - 4 + i, ax + 18 + i, ay + 4 - i, 0xFFA0937D);
        }
        // Level progress bar.
        if (!profile().maxed()) {
            // The trough is RIGHT_W by 4 pixels, and the fill is inset one pixel with a width of
            // round(100*progress). Progress 0.37 gives 37 pixels. A maxed profile skips the whole
            // bar.
            float progress = AdventureLevels.progress(profile().xp());
            g.fill(RIGHT_X, BAR_Y, RIGHT_X + RIGHT_W, BAR_Y + 4, 0xFF0E0C0A);
            g.fill(RIGHT_X + 1, BAR_Y + 1, RIGHT_X + 1 + Math.round((RIGHT_W - 2) * progress), BAR_Y + 3, 0xFF8CF03C);
        }
        // Page tabs only when there is more than one page.
        if (menu.pages() > 1) {
            // The same single-page check guards the page numbers in drawForeground and the tab
            // hits in mouseClicked.
            drawTabs(g, mouseX, mouseY);
        }
    }

    /** Page tabs down the pack's right edge. */
    private void drawTabs(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (int p = 0; p < menu.pages(); p++) {
            int y = 126 + p * TAB_STEP;
            // The current page outranks hover: its border is green and its inner fill is shaded
            // green, a hovered tab gets a lighter brown border, and the rest get dark brown.
            boolean on = p == menu.page();
            boolean hover = mouseX >= TAB_X && mouseY >= y && mouseX < TAB_X + TAB_W && mouseY < y + TAB_H;
            Ui.chamfer(g, TAB_X, y, TAB_W, TAB_H, 1, on ? 0xFF9BE34A : hover ? 0xFF5A5046 : 0xFF3A342C);
            g.fill(TAB_X + 1, y + 1, TAB_X + TAB_W - 1, y + TAB_H - 1,
                    on ? Ui.shade(0xFF9BE34A, 0.35f) : 0xFF231F1B);
        }
    }

    /** Draws the player model inside the backdrop frame. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // Skipped when there is no local player to render.
        if (minecraft.player != null) {
            // New stratum so the model draws above the backdrop.
            g.nextStratum();
            // The model fills the inset frame from drawBackdrop.
            InventoryScreen.extractEntityInInventoryFollowsMouse(g,
                    leftPos + 30 + 2, topPos + 31 + 2,
                    leftPos + 30 + 64 - 2,
                    topPos + 31 + 74 - 4, 30, 0.0625F, mouseX, mouseY, minecraft.player);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Effects first, then the screen itself.
        effects.extractRenderState(g, mouseX, mouseY);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    public boolean showsActiveEffects() {
        // Lets other code ask whether the effect list is currently visible beside the screen.
        return effects.canSeeEffects();
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The owner, backpack count and profile are read once and shared by every tooltip drawn
        // this frame.
        Player owner = menu.owner();
        int backpack = Pack.backpackSlots(owner);
        AdventureProfile profile = profile();

        // Right-hand card title.
        section(g, RIGHT_X, 31, RIGHT_W, tr("crafting"), 0xFFA0937D);
        // Ring icon centred on the gear button.
        AdventureIcons.rpg(g, AdventureIcons.Rpg.RING, 107f, 69f, 12f, 0xFFFFB319);

        // A maxed profile gets only the max label with no tooltip. Otherwise, the tooltip over the
        // line shows the xp gained into the level and the level's span, both digit-grouped.
        if (profile.maxed()) {
            Ui.ticker(g, font, tr("next.max").getString(), RIGHT_X, NEXT_Y, RIGHT_W, 0xFFA0937D);
        } else {
            int level = profile.level() + 1;
            // Next level's unlock, with the xp progress in its tooltip.
            Ui.ticker(g, font, tr("next", 3, level).getString(), RIGHT_X, NEXT_Y, RIGHT_W, 0xFFCDBFA5);
            tip(RIGHT_X, NEXT_Y - 1, RIGHT_W, 16, 0xFF8CF03C, tr("next.title"),
                    tr("next.help", Ui.grouped(AdventureLevels.intoLevel(profile.xp())),
                            Ui.grouped(AdventureLevels.spanOfLevel(profile.xp())), level));
        }
        if (menu.pages() > 1) {
            for (int p = 0; p < menu.pages(); p++) {
                int y = 126 + p * TAB_STEP;
                // Page numbers.
                String n = Integer.toString(p + 1);
                // The number is centred in the 13-pixel tab plus one pixel. A 5-pixel-wide glyph
                // lands at 202 + 4 + 1 = 207.
                g.text(font, n, TAB_X + (TAB_W - font.width(n)) / 2 + 1, y + 1,
                        p == menu.page() ? 0xFFF1E6D0 : 0xFFA0937D, false);
                // Range of pack slots on this page, 45 per page.
                int first = p * 45 + 1;
                int last = Math.min((p + 1) * 45, PackLayout.shown(Pack.capacity(owner)));
                tip(TAB_X, y, TAB_W, TAB_H, 0xFF9BE34A,
                        tr("page", p + 1, menu.pages()), tr("page.help", first, last));
            }
        }
        for (Slot slot : menu.slots) {
            // Uses the same filter as drawBody, so every lock overlay has a matching tooltip.
            if (!(slot instanceof PackMenu.PackSlot pack) || !slot.isActive() || pack.open()) {
                continue;
            }
            int at = PackLayout.levelToOpen(pack.packIndex, backpack);
            // A positive levelToOpen result names that level and the player's current level; any
            // other result shows the backpack message instead.
            tip(slot.x - 1, slot.y - 1, 18, 18, 0xFFFFB319, tr("locked"),
                    at > 0
                            ? tr("locked.level", at, profile.level())
                            : tr("locked.backpack"));
        }

        Slot trash = menu.slots.get(347);
        // The trash tooltip is suppressed while an item is carried.
        if (menu.getCarried().isEmpty()) {
            // Trash tooltip only while the cursor holds nothing.
            tip(trash.x - 1, trash.y - 1, 18, 18, 0xFFFF6B2C,
                    TrashClient.name(), TrashClient.help());
        }
        Slot bag = menu.slots.get(10);
        tip(bag.x - 1, bag.y - 1, 18, 18, 0xFF9BE34A, tr("backpack"), tr("backpack.help"));
        tip(GEAR_X, GEAR_Y, GEAR_W, GEAR_H, 0xFFFFB319, tr("gear"), tr("gear.help"));
        tip(SORT_X, SORT_Y, SORT_W, 16, 0xFF9BE34A, tr("sort"),
                tr("sort.help", PackClient.sortName(PackClient.sortMode())));
        tip(SORT_X, SORT_Y + 19, SORT_W, 14, 0xFF9BE34A, tr("sort.mode"), tr("sort.mode.help"));
        // The quick-stack tooltip shows the bound key's name, or a separate message when
        // QUICK_STACK has no key.
        KeyMapping key = AdventureKeys.QUICK_STACK;
        tip(SORT_X, STACK_Y, SORT_W, 16, 0xFF9BE34A, tr("quick_stack.title"),
                tr("quick_stack.help", 6),
                key.isUnbound() ? tr("quick_stack.unbound") : tr("quick_stack.key", key.getTranslatedKeyMessage()));
        eyes(g, mouseX, mouseY);
    }

    /** Which eye, if any, a local point is inside. */
    private static int eyeAt(double mx, double my) {
        // Takes panel-local coordinates and returns the eye row from 0 to 3, or -1 when the point
        // is outside every eye. Local point (35, 60) falls in row 1, which spans y 55 to 63.
        for (int i = 0; i < 4; i++) {
            int y = 33 + i * 18 + EYE_DY;
            if (mx >= EYE_X && mx < EYE_X + EYE_W && my >= y && my < y + EYE_H) {
                return i;
            }
        }
        return -1;
    }

    /** Four eyes beside the armour slots: open while the piece is shown, shut while hidden. */
    private void eyes(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The mask is reread from the owner every frame, so an eye flips as soon as ArmorLook
        // reports a change, with no local toggle state.
        int mask = ArmorLook.mask(menu.owner());
        int over = eyeAt(mouseX, mouseY);
        for (int i = 0; i < 4; i++) {
            int x = EYE_X;
            int y = 33 + i * 18 + EYE_DY;
            boolean hidden = ArmorLook.hidden(mask, i);
            boolean lit = i == over;
            if (lit) {
                // Hover highlight.
                Ui.chamfer(g, x, y, EYE_W, EYE_H, 1, 0xFF5A5046);
                g.fill(x + 1, y + 1, x + EYE_W - 1, y + EYE_H - 1, 0xFF3A342C);
            }
            // Shown pieces use brighter ink than hidden ones, and each brightens further when
            // hovered.
            int ink = hidden ? (lit ? 0xFFCDBFA5 : 0xFFA0937D) : (lit ? 0xFFF1E6D0 : 0xFFB4C2CE);
            String[] shape = hidden ? EYE_SHUT : EYE_OPEN;
            for (int row = 0; row < shape.length; row++) {
                for (int col = 0; col < shape[row].length(); col++) {
                    char k = shape[row].charAt(col);
                    if (k == '.') {
                        continue;
                    }
                    int px = x + 1 + col;
                    int py = y + 2 + row;
                    // Each non-dot character becomes a 1 by 1 fill. The iris is full amber when
                    // hovered and 80 percent alpha otherwise.
                    g.fill(px, py, px + 1, py + 1, k == 'I' ? (lit ? 0xFFFFB319 : Ui.alpha(0xFFFFB319, 0.8f)) : ink);
                }
            }
            // The piece name is nested inside a second translation, so the show/hide title reads
            // the localized armor.<piece> name.
            String piece = ArmorLook.name(i);
            tip(x, y, EYE_W, EYE_H, 0xFFB4C2CE,
                    tr(hidden ? "armor.show" : "armor.hide", tr("armor." + piece)),
                    tr(hidden ? "armor.hidden.help" : "armor.shown.help"));
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Screen coordinates are converted to panel-local ones for eyeAt. Eye clicks are ignored
        // while an item is carried, so a held stack can still drop into the slot below.
        int eye = eyeAt(click.x() - leftPos, click.y() - topPos);
        if (eye >= 0 && menu.getCarried().isEmpty()) {
            // The request inverts the piece's current state; nothing changes locally until the
            // mask read by eyes() changes.
            boolean hide = !ArmorLook.hidden(ArmorLook.mask(menu.owner()), eye);
            ClientPacketDistributor.sendToServer(new AdventureNetwork.HideArmor(eye, hide));
            AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
            // Returning true stops the click from reaching the slots or the base handler.
            return true;
        }
        // Page tabs.
        if (menu.pages() > 1) {
            double mx = click.x() - leftPos;
            double my = click.y() - topPos;
            for (int p = 0; p < menu.pages(); p++) {
                int y = 126 + p * TAB_STEP;
                // This hit test matches drawTabs exactly: x 202 to 215 and y 126+p*11 for 10
                // pixels.
                if (mx >= TAB_X && my >= y && mx < TAB_X + TAB_W && my < y + TAB_H) {
                    menu.setPage(p);
                    return true;
                }
            }
        }
        // Anything not handled above goes to the slots and widgets in the base screen.
        return super.mouseClicked(click, doubled);
    }

    /** The wheel flips pages while the cursor is over the pack grid. */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Widgets and slots get the wheel first.
        if (super.mouseScrolled(x, y, scrollX, scrollY)) {
            return true;
        }
        double mx = x - leftPos;
        double my = y - topPos;
        // The grid area is local x 37 to 215 and y 126 to 216.
        boolean overPack = mx >= 37.0 && mx < 215.0
                && my >= 126.0 && my < 216.0;
        // Scrolling down (negative scrollY) advances a page and scrolling up goes back. page()±1
        // is passed to setPage unclamped.
        if (overPack && scrollY != 0 && menu.pages() >= 2) {
            menu.setPage(menu.page() + (scrollY < 0 ? 1 : -1));
            return true;
        }
        return false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Re-set the current page every tick.
        menu.setPage(menu.page());
    }
}
