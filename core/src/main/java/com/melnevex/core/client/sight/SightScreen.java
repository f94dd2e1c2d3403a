/*
 * Draws a fixed-size ore sight panel and lets the player pick which ores are watched by clicking
 * cards. Each frame, body reads the level, watched list, status and enabled flag from SightClient
 * and SightConfig. It then draws one card per entry of SightOre.ALL, placed by cardX and cardY,
 * plus a stats ticker and the on/off button made in layout. Clicks reach clickedDesign, which
 * hit-tests with the same card geometry, and choose then rewrites the saved ore id list.
 */
package com.melnevex.core.client.sight;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiEye;
import com.melnevex.core.client.ui.UiIcon;
import com.melnevex.core.client.ui.UiScaledScreen;
import com.melnevex.core.sight.SightOre;
import com.melnevex.core.sight.SightPayloads;
import com.melnevex.core.sight.SightRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The ore sight browser: four columns of ore cards to choose which ores are watched,
 * a stats line with the sight's reach and cost, and an on/off button. Reads the
 * synced {@link SightClient} state.
 */
final class SightScreen extends UiScaledScreen {

    static final int W = 390;
    static final int H = 232;
    static final int ACCENT = 0xFFB78CFF;

    private static final int COLS = 4;
    private static final int GRID_X = 12;
    private static final int GRID_Y = 36;
    private static final int CARD_W = 88;
    private static final int CARD_H = 28;
    private static final int GAP = 4;

    private static final int BOTTOM_Y = 206;
    private static final int BUTTON_W = 92;

    /**
     * One eased highlight value per ore, indexed in SightOre.ALL order, kept across frames so
     * highlights fade in and out rather than snapping.
     */
    private final float[] hover = new float[SightOre.ALL.size()];
    private final ItemStack[] icons;
    private UiButton onOff;

    SightScreen(@Nullable Screen parent) {
        super(Component.translatable("melnevex_core.sight.title"), parent, W, H, ACCENT);
        // Icons are resolved once, in the same order as SightOre.ALL, so icons[i] always belongs
        // to card i.
        icons = SightOre.ALL.stream().map(SightArt::item).toArray(ItemStack[]::new);
    }

    @Override
    protected void layout() {
        // Kept in a field because body relabels it every frame, so body needs layout to have run
        // first.
        onOff = addRenderableWidget(new UiButton(286, BOTTOM_Y, BUTTON_W, 18, Component.empty(),
                UiButton.Style.PRIMARY, () -> ACCENT, SightClient::toggle));
    }

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        boolean on = SightConfig.enabled();
        boolean dim = SightClient.dim();
        // The eye shows OFF whenever sight is disabled, even if dim is set; only an enabled sight
        // can show WAITING or WORKING.
        UiEye.draw(g, 14, 11, 1, on ? (dim ? UiEye.Mood.WAITING : UiEye.Mood.WORKING) : UiEye.Mood.OFF,
                0xFF2A2621, 0);
        // The returned width places the state label 8 px after the title.
        int tw = Ui.eyebrow(g, font, title.getString().toUpperCase(Locale.ROOT), 30, 11, ACCENT);
        // Unlike the eye, the label checks dim before on, so a dim state reads as dim even while
        // switched off.
        Ui.eyebrow(g, font, tr(dim ? "state.dim" : on ? "state.on" : "state.off").getString()
                .toUpperCase(Locale.ROOT), 30 + tw + 8, 11, dim ? 0xFFFF6B2C : on ? 0xFF9BE34A : 0xFFA0937D);

        int level = SightClient.level();
        List<SightOre> watched = SightClient.watching();
        List<SightOre> all = SightOre.ALL;
        for (int i = 0; i < all.size(); i++) card(g, i, all.get(i), level, watched, mx, my);

        SightPayloads.Status st = SightClient.status();
        // With no status received yet, the goggles suffix is left off.
        boolean goggles = st != null && st.goggles();
        String stats = Component.translatable("melnevex_core.sight.stats", level,
                reach(),
                SightClient.drainText(watched), watched.size(), SightClient.maxOres()).getString()
                + (goggles ? tr("stats.goggles").getString() : "");
        // The ticker spans x 12 to 276, leaving 10 px before the button at 286.
        Ui.ticker(g, font, stats, GRID_X, BOTTOM_Y + 5, 264, 0xFFCDBFA5);
        tip(GRID_X, BOTTOM_Y, 264, 18, mx, my, ACCENT,
                tr("stats.title"), tr("stats.reach"), tr("stats.tuft"), tr("stats.grow"));

        onOff.setMessage(tr(on ? "turn_off" : "turn_on"));
        tip(286, BOTTOM_Y, BUTTON_W, 18, mx, my, ACCENT,
                tr(on ? "turn_off" : "turn_on"), keyLine());
    }

    /** The synced reach, or the base reach while no status has arrived yet. */
    private static int reach() {
        SightPayloads.Status status = SightClient.status();
        return status == null ? SightRules.reach(0, false) : status.reach();
    }

    private void card(GuiGraphicsExtractor g, int i, SightOre ore, int level, List<SightOre> watched, int mx, int my) {
        int x = cardX(i);
        int y = cardY(i);
        boolean locked = !ore.unlockedAt(level);
        boolean on = watched.contains(ore);
        // Half-open bounds, matching clickedDesign, so a pixel on a shared edge belongs to only
        // one card.
        boolean over = mx >= x && my >= y && mx < x + CARD_W && my < y + CARD_H;
        // Locked cards always ease toward 0; watched cards stay fully lit even without the pointer
        // over them.
        hover[i] = Ui.approach(hover[i], !locked && (over || on) ? 1F : 0F, 18f, dt);
        float h = hover[i];
        // Math.round(-h) is 0 up to h = 0.5 and -1 above it, so a card rises by 1 px once it is
        // more than halfway lit; watched and locked cards never rise.
        int lift = on || locked ? 0 : Math.round(-h);

        // Only unwatched cards cast the offset shadow, so a watched card looks pressed flat.
        if (!on) Ui.chamfer(g, x + 2, y + 2, CARD_W, CARD_H, 1, 0x99000000);
        Ui.chamfer(g, x, y + lift, CARD_W, CARD_H, 1, on ? Ui.mix(0xFF0E0C0A, ore.color(), 0.9f) : 0xFF0E0C0A);
        int face = on ? Ui.mix(0xFF3A342C, ore.color(), 0.22f)
                : locked ? 0xFF1C1915 : Ui.mix(0xFF2A2621, 0xFF3A342C, h);
        g.fill(x + 1, y + lift + 1, x + CARD_W - 1, y + lift + CARD_H - 1, face);
        // The stripe uses y without lift, which matches because lift is always 0 for watched
        // cards.
        if (on) g.fill(x + 1, y + 2, x + 3, y + CARD_H - 2, ore.color());

        // Ore icon, greyed out while locked.
        int iy = y + lift + 6;
        g.item(icons[i], x + 7, iy);
        if (locked) g.fill(x + 7, iy, x + 23, iy + 16, Ui.alpha(0xFF1C1915, 0.7f));

        // The name, room for up to two lines; the right margin holds a state mark.
        int markRoom = (on || locked) ? 14 : 0;
        // Wrap width is 58 px, or 44 px when a check or level number takes the right margin.
        List<FormattedCharSequence> lines = font.split(Component.translatable(ore.nameKey()), CARD_W - 30 - markRoom);
        int n = Math.min(2, lines.size());
        // Centres up to two 10 px lines: one line starts 10 px down, two lines start 5 px down.
        int ty = y + lift + (CARD_H - n * 10) / 2 + 1;
        int nameCol = on ? Ui.mix(0xFFF1E6D0, ore.color(), 0.45f) : locked ? 0xFFA0937D
                : Ui.mix(0xFFCDBFA5, 0xFFF1E6D0, h);
        for (int l = 0; l < n; l++) g.text(font, lines.get(l), x + 27, ty + l * 10, nameCol, false);

        if (on) UiIcon.CHECK.drawScaled(g, x + CARD_W - 11, y + lift + 14.0F, 10f, ore.color());
        else if (locked) {
            String lvl = Integer.toString(ore.unlock());
            g.text(font, lvl, x + CARD_W - 6 - font.width(lvl), y + lift + 10, 0xFFA0937D, false);
        }

        List<Component> tip = new ArrayList<>();
        tip.add(Component.translatable(ore.nameKey()).withColor(ore.color()));
        if (locked) tip.add(Component.translatable("melnevex_core.sight.chip.locked", ore.unlock()));
        else if (on) tip.add(tr("chip.watching"));
        else
            tip.add(watched.size() >= SightClient.maxOres()
                    ? Component.translatable("melnevex_core.sight.chip.full", SightClient.maxOres())
                    : tr("chip.idle"));
        if (ore.id().equals("amethyst")) tip.add(tr("ore.amethyst.tip"));
        tip(x, y, CARD_W, CARD_H, mx, my, ore.color(), tip);
    }

    private static int cardX(int i) {
        // Row-major layout; for i = 5, column 1 gives x = 12 + 92 = 104 and row 1 gives y = 36 +
        // 32 = 68.
        return GRID_X + i % COLS * (CARD_W + GAP);
    }

    private static int cardY(int i) {
        return GRID_Y + i / COLS * (CARD_H + GAP);
    }

    private static Component keyLine() {
        if (SightClient.TOGGLE.isUnbound()) return tr("key.unbound");
        return Component.translatable("melnevex_core.sight.key.bound",
                SightClient.TOGGLE.getTranslatedKeyMessage());
    }

    private static Component tr(String k) {
        return Component.translatable("melnevex_core.sight." + k);
    }

    @Override
    protected boolean clickedDesign(double mx, double my, int button) {
        // Only button 0 picks an ore; every other button is passed on.
        if (button != 0) return false;
        // The GAP keeps cards from overlapping, so at most one card can match a click.
        List<SightOre> all = SightOre.ALL;
        for (int i = 0; i < all.size(); i++) {
            int x = cardX(i);
            int y = cardY(i);
            if (mx >= x && my >= y && mx < x + CARD_W && my < y + CARD_H) {
                choose(all.get(i));
                return true;
            }
        }
        return false;
    }

    /** Flips an ore's membership; the cap is enforced here too, not just by dimming. */
    private void choose(SightOre ore) {
        List<SightOre> watched = SightClient.watching();
        // Membership and the cap are judged from the synced watched list, while the edit is
        // applied to the saved id list from SightConfig.
        List<String> picked = new ArrayList<>(SightConfig.ores());
        // The lock check comes first, so a locked ore cannot be added, and it cannot be removed
        // either, even if it is watched.
        if (!ore.unlockedAt(SightClient.level())) {
            refuse();
            return;
        }
        // removeIf drops every copy of the id, so a duplicated entry is cleared in one click.
        if (watched.contains(ore)) picked.removeIf(id -> id.equals(ore.id()));
        else if (watched.size() >= SightClient.maxOres()) {
            refuse();
            return;
        } else picked.add(ore.id());
        SightConfig.setOres(picked);
        // Pitch 1.5 marks an accepted change; refuse plays the same click at pitch 0.6.
        minecraft.getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.5f, 0.35f));
    }

    private void refuse() {
        minecraft.getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 0.6f, 0.35f));
    }
}
