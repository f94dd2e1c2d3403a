package com.melnevex.adventure.client.hud;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.magic.NerveEye;
import com.melnevex.core.client.magic.NerveMeter;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiIcon;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.nerve.NerveBand;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The vitals stack at the bottom centre of the screen. Replaces the vanilla
 * health, armour, food, mount and air layers with bars in the same slots, and
 * adds Tuft and Nerve rows above the food row. Every bar eases towards its
 * value through its own {@link UiValue}.
 */
public final class VitalsHud {
    private static final int WIDTH = 86;
    private static final int BAR_H = 9;
    private static final int ROW = 11;
    private static final int BADGE = 8;

    private static final int HEALTH = 0xFFFF4D4D;
    private static final int POISONED = 0xFF7DBE3B;
    private static final int WITHERED = 0xFF5E5868;
    private static final int FROZEN = 0xFF8FD3FF;
    private static final int FOOD = 0xFFFF9A2E;
    private static final int NAUSEOUS_FOOD = 0xFF8BA84A;
    private static final int AIR = 0xFF5FB8FF;
    private static final int MOUNT = 0xFF9BE34A;
    private static final int CHARGE = 0xFFB4C2CE;
    // a Construct's food point shown as this many joules of charge
    public static final int JOULES_PER_POINT = 50_000;
    private static final int OUTLINE = 0xD0000000; // outline behind bar text
    private static final int TUFT = 0xFF9B7BFF;

    // one independently-animating level per row
    private final UiValue health = new UiValue();
    private final UiValue food = new UiValue();
    private final UiValue armor = new UiValue();
    private final UiValue air = new UiValue();
    private final UiValue mount = new UiValue();
    private final UiValue tuft = new UiValue();
    private final UiValue nerve = new UiValue();

    public static void register(RegisterGuiLayersEvent event) {
        // A single instance backs all of the layers, so each UiValue keeps its eased state from
        // frame to frame.
        VitalsHud hud = new VitalsHud();
        // same layer slot ⇒ same position vanilla drew in, just ours now
        event.replaceLayer(VanillaGuiLayers.PLAYER_HEALTH, (g, t) -> hud.health(g));
        event.replaceLayer(VanillaGuiLayers.ARMOR_LEVEL, (g, t) -> hud.armor(g));
        event.replaceLayer(VanillaGuiLayers.FOOD_LEVEL, (g, t) -> hud.food(g));
        event.replaceLayer(VanillaGuiLayers.VEHICLE_HEALTH, (g, t) -> hud.mount(g));
        event.replaceLayer(VanillaGuiLayers.AIR_LEVEL, (g, t) -> hud.air(g));
        // Tuft sits above the food row, Nerve above Tuft
        Identifier tuft = Identifier.fromNamespaceAndPath("melnevex_adventure", "tuft");
        // The nerve layer is registered above the tuft layer, which is above food. This order
        // makes each one read rightHeight after the row below has added to it.
        event.registerAbove(VanillaGuiLayers.FOOD_LEVEL, tuft, (g, t) -> hud.tuft(g));
        event.registerAbove(tuft, Identifier.fromNamespaceAndPath("melnevex_adventure", "nerve"), (g, t) -> hud.nerve(g));
    }

    // ── shared per-frame context ────────────────────────────────────────

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static boolean survivalVisible() {
        return !mc().gui.hud.isHidden() && mc().gameMode != null && mc().gameMode.canHurtPlayer();
    }

    private static Player cameraPlayer() {
        return mc().getCameraEntity() instanceof Player player ? player : null;
    }

    // ── the rows ────────────────────────────────────────────────────────

    private void health(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        if (p == null || !survivalVisible()) return;
        Hud hudState = mc().gui.hud;
        int left = g.guiWidth() / 2 - 91;
        // leftHeight is the running offset of the left stack. Each row that draws adds ROW, so the
        // next layer sits above it, and layer order decides the stacking.
        int y = g.guiHeight() - hudState.leftHeight;

        // The maximum is floored at 1 so the fill and absorption ratios never divide by zero.
        float max = Math.max(1, p.getMaxHealth());
        float hp = Mth.clamp(p.getHealth(), 0.0F, max);
        float absorb = p.getAbsorptionAmount();
        health.update(hp);

        // poison, wither and frost recolour the fill for their duration.
        int col = p.hasEffect(MobEffects.WITHER)
                ? WITHERED
                : p.hasEffect(MobEffects.POISON)
                        ? POISONED
                        : p.isFullyFrozen() ? FROZEN : HEALTH;
        // low health pulses the bar and the heart together, faster at ≤10%
        boolean danger = hp <= max * 0.25F;
        // Below 25% health the bar pulses. At or below 10% it uses a shorter period of 0.45
        // instead of 0.8, which reads as a faster beat.
        float dPulse = danger ? Ui.pulse(hp <= max * 0.1F ? 0.45F : 0.8F) : 0.0F;
        int bx = left + 8, bw = WIDTH - 8;
        boolean hardcore = p.level().getLevelData().isHardcore();
        bar(g, bx, y, bw, health, max, col, false, danger ? 0.35F + 0.65F * dPulse : 0.0F,
                p.hasEffect(MobEffects.REGENERATION), max <= 60 ? 10 : 20, hardcore ? 0xFF6A1020 : 0);

        // absorption overlays the top of the bar as a gold strip
        int absW = 0;
        if (absorb > 0.0F) {
            // The absorption strip is scaled against max health and capped at the full inner
            // width. It is at least 2 pixels wide, so a small amount stays visible. With 20 max
            // health and 4 absorption on a 76-pixel inner width, the strip is round(76 × 0.2) = 15
            // pixels.
            absW = Math.max(2, Math.round((bw - 2) * Math.min(1.0F, absorb / max)));
            g.fill(bx + 1, y + 1, bx + 1 + absW, y + 3, Ui.alpha(0xFFFFB319, 0.95F));
            g.fill(bx + 1, y + 3, bx + 1 + absW, y + 4, Ui.alpha(0xFFC77F00, 0.7F));
        }

        // the numeral is centred in the room left of the absorption extra;
        // low health makes it pulse
        Font font = mc().font;
        Component value = Component.literal(Mth.ceil(hp) + " / " + Math.round(max));
        Component extra = absorb > 0.0F ? Component.literal("+" + Mth.ceil(absorb)) : null;
        // The room on the right reserves the width of the "+N" text plus 6 pixels, so the centred
        // health numeral never runs under it.
        int room = bw - (extra != null ? font.width(extra) + 6 : 0);
        int textCol = danger ? Ui.mix(0xFFF1E6D0, 0xFFFFB0B0, Ui.pulse(0.8F))
                : 0xFFF1E6D0;
        Ui.textOutlined(g, font, value, bx + (room - font.width(value)) / 2, y + 1, textCol, OUTLINE);
        if (extra != null) {
            Ui.textOutlined(g, font, extra,
                    bx + bw - 3 - font.width(extra), y + 1, 0xFFFFE0A0, OUTLINE);
        }

        float beat = dPulse; // the heart beats with the bar
        badge(g, AdventureIcons.Hud.HEART, left, y - 1, 1.0F + 0.18F * beat);
        // This must run after drawing and only when the row is drawn, or the rows above would
        // overlap or leave gaps.
        hudState.leftHeight += ROW;
    }

    private void armor(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        if (p == null || !survivalVisible()) return;
        Hud hudState = mc().gui.hud;
        int left = g.guiWidth() / 2 - 91;

        float value = p.getArmorValue();
        if (value > 0.0F) {
            int y = g.guiHeight() - hudState.leftHeight;
            // toughness is drawn as a thin strip along the bottom of the bar
            float tough = (float) p.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            armor.update(value);
            int bx = left + 8, bw = WIDTH - 8;
            // The scale is 20 until armour passes 20, then it widens to 30, so high armour values
            // still fit on the bar.
            bar(g, bx, y, bw, armor, value > 20.0F ? 30.0F : 20.0F, CHARGE, false,
                    0.0F, false, 5.0F, 0);
            if (tough > 0.0F) {
                // The toughness strip uses a fixed 20-point scale and is capped at the full width.
                int tw = Math.max(2, Math.round((bw - 2) * Math.min(1.0F, tough / 20.0F)));
                g.fill(bx + 1, y + BAR_H - 3, bx + 1 + tw, y + BAR_H - 1, Ui.alpha(0xFF3FE0D0, 0.95F));
            }
            // armour numeral centred, toughness tucked at the right end
            Font font = mc().font;
            Component main = Component.literal(number(value));
            Component extra = tough > 0.0F ? Component.literal(number(tough)) : null;
            int room = bw - (extra != null ? font.width(extra) + 6 : 0);
            Ui.textOutlined(g, font, main, bx + (room - font.width(main)) / 2, y + 1,
                    0xFFF1E6D0, OUTLINE);
            if (extra != null) {
                Ui.textOutlined(g, font, extra,
                        bx + bw - 3 - font.width(extra), y + 1, 0xFF3FE0D0, OUTLINE);
            }
            badge(g, AdventureIcons.Hud.ARMOR, left, y - 1, 1.0F);
            hudState.leftHeight += ROW;
        }
        // The unspent-points chip runs even with zero armour, so it sits directly above health in
        // that case.
        unspentChip(g, p, left, hudState);
    }

    /** A small chip above the left stack while there are unspent upgrade points. */
    private static void unspentChip(GuiGraphicsExtractor g, Player p, int left, Hud hudState) {
        // With no adventure data, the point count is 0 and no chip is drawn.
        int points = AdventureData.peek(p).map(pf -> pf.unspent()).orElse(0);
        if (points <= 0) return;
        Font font = mc().font;
        Component text = Component.translatable(points == 1
                ? "hud.melnevex_adventure.point_short"
                : "hud.melnevex_adventure.points_short", points);
        int y = g.guiHeight() - hudState.leftHeight;
        int w = font.width(text) + 17;
        float glow = Ui.pulse(1.6F); // the star breathes slowly
        Ui.roundRect(g, left, y, w, 9, 4, Ui.alpha(0xFFC77F00, 0.9F));
        Ui.roundGradient(g, left + 1, y + 1, w - 2, 7, 3,
                0xF0302410, 0xF01A1408);
        UiIcon.STAR.drawScaled(g, left + 2 + 5.5F, y + 4.5F, 9.0F, Ui.mix(0xFFFFB319, 0xFFFFE0A0, glow));
        g.text(font, text, left + 13, y + 1, 0xFFFFE0A0, false);
        hudState.leftHeight += ROW;
    }

    private void food(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        if (p == null || !survivalVisible()) return;
        Hud hudState = mc().gui.hud;
        int right = g.guiWidth() / 2 + 91;
        int y = g.guiHeight() - hudState.rightHeight;

        FoodData data = p.getFoodData();
        int level = data.getFoodLevel();
        float saturation = data.getSaturationLevel();
        food.update(level);

        boolean low = level <= 6;
        int bx = right - BAR_H - 77;
        int bw = WIDTH - 8;
        Font font = mc().font;
        // A Construct draws its own charge row and returns early, so it gets no saturation strip.
        if (SpeciesData.species(p) == Species.CONSTRUCT) {
            // a Construct reads its food level as stored charge, shown in joules
            bar(g, bx, y, bw, food, 20.0F, CHARGE, true, low ? 0.3F + 0.5F * Ui.pulse(1.1F) : 0.0F, false, 4.0F, 0);
            // The joule figure is the food level times JOULES_PER_POINT; a level of 20 shows
            // 1,000,000 J.
            Component text = UiUnits.joules((double) level * JOULES_PER_POINT);
            Ui.textOutlined(g, font, text, bx + (bw - font.width(text)) / 2, y + 1,
                    0xFFF1E6D0, OUTLINE);
            badge(g, AdventureIcons.Hud.CHARGE, right - 11, y - 1, 1.0F);
            hudState.rightHeight += ROW;
            return;
        } else bar(g, bx, y, bw, food, 20.0F,
                p.hasEffect(MobEffects.HUNGER) ? NAUSEOUS_FOOD : FOOD, true, low ? 0.3F + 0.5F * Ui.pulse(1.1F) : 0.0F, false, 4.0F, 0);
        // saturation is a thin strip along the bottom, growing from the right
        if (saturation > 0.0F) {
            // The saturation strip is scaled against 20, like the food level, and is drawn from
            // the right edge leftward.
            int sw = Math.max(2, Math.round((bw - 2) * Math.min(1.0F, saturation / 20.0F)));
            g.fill(bx + bw - 1 - sw, y + BAR_H - 3, bx + bw - 1, y + BAR_H - 1, Ui.alpha(0xFFFFE0A0, 0.9F));
        }

        Component value = Component.literal(level + " / 20");
        Ui.textOutlined(g, font, value, bx + (bw - font.width(value)) / 2, y + 1,
                0xFFF1E6D0, OUTLINE);
        badge(g, AdventureIcons.Hud.FOOD, right - 11, y - 1, 1.0F);
        hudState.rightHeight += ROW;
    }

    private void mount(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        // The mount row checks only whether the HUD is hidden, not the game mode, so it also shows
        // outside survival.
        if (p == null || mc().gui.hud.isHidden()) return;
        if (!(p.getVehicle() instanceof LivingEntity ride) || !ride.showVehicleHealth()) {
            // Setting shown to -1 marks the easing as stale, so the next mount's bar starts at its
            // real health instead of sliding over from the last ride's value.
            mount.shown = -1.0F; // easing rebases on the next mount
            return;
        }
        Hud hudState = mc().gui.hud;
        int right = g.guiWidth() / 2 + 91;
        int y = g.guiHeight() - hudState.rightHeight;

        // The mount bar is floored and clamped like health, and its cells scale the same way.
        float max = Math.max(1, ride.getMaxHealth());
        float hp = Mth.clamp(ride.getHealth(), 0.0F, max);
        mount.update(hp);
        int bx = right - BAR_H - 77;
        int bw = WIDTH - 8;
        // a mount nearing "gone" pulses like any other dying value
        boolean danger = hp <= max * 0.25F;
        bar(g, bx, y, bw, mount, max, MOUNT, true, danger ? 0.3F + 0.5F * Ui.pulse(0.9F) : 0.0F, false, max <= 60 ? 10.0F : 20.0F, 0);
        Font font = mc().font;
        Component value = Component.literal(Mth.ceil(hp) + " / " + Math.round(max));
        Ui.textOutlined(g, font, value, bx + (bw - font.width(value)) / 2, y + 1,
                0xFFF1E6D0, OUTLINE);
        badge(g, AdventureIcons.Hud.MOUNT, right - 11, y - 1, 1.0F);
        hudState.rightHeight += ROW;
    }

    private void air(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        if (p == null || !survivalVisible()) return;
        int maxAir = Math.max(1, p.getMaxAirSupply());
        int supply = Mth.clamp(p.getAirSupply(), 0, maxAir);
        if (supply >= maxAir) {
            // hidden at full air; easing rebases on the next dive
            air.shown = -1.0F;
            return;
        }
        Hud hudState = mc().gui.hud;
        int right = g.guiWidth() / 2 + 91;
        int y = g.guiHeight() - hudState.rightHeight;

        air.update(supply);
        // a dying breath flashes like every other dying vital
        int bx = right - BAR_H - 77;
        int bw = WIDTH - 8;
        // Air supply is counted in ticks. The bar flashes below 100 ticks, about 5 seconds, and
        // each 60-tick cell is about 3 seconds. The label converts ticks to whole seconds,
        // rounding up.
        bar(g, bx, y, bw, air, maxAir, AIR, true, supply < 100 ? 0.35F + 0.65F * Ui.pulse(0.5F) : 0.0F, false, 60.0F, 0);
        Font font = mc().font;
        Component value = Component.translatable("hud.melnevex_adventure.air",
                Mth.ceil(supply / 20.0F));
        Ui.textOutlined(g, font, value, bx + (bw - font.width(value)) / 2, y + 1,
                0xFFF1E6D0, OUTLINE);
        badge(g, AdventureIcons.Hud.AIR, right - 11, y - 1, 1.0F);
        hudState.rightHeight += ROW;
    }

    /**
     * The Tuft row: current and maximum points, with the Tuft icon at the
     * right end. The bar shines while it is not full.
     */
    private void tuft(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        if (p == null || !survivalVisible()) return;
        Hud hudState = mc().gui.hud;
        int right = g.guiWidth() / 2 + 91;
        int y = g.guiHeight() - hudState.rightHeight;

        float max = Math.max(1.0F, Tuft.max(p));
        float value = Mth.clamp(Tuft.get(p), 0.0F, max);
        tuft.update(value);
        // The sheen shows whenever Tuft is below its maximum. Below 15% the bar also pulses.
        boolean mundane = value < max;
        float crisis = value < max * 0.15F ? 0.25F + 0.35F * Ui.pulse(1.2F) : 0.0F;
        int bx = right - BAR_H - 77;
        int bw = WIDTH - 8;
        // Cells are 10 points each up to 100 max Tuft and 25 above that.
        bar(g, bx, y, bw, tuft, max, TUFT, true, crisis, mundane, max <= 100 ? 10 : 25, 0);
        Font font = mc().font;
        // The current value is floored, so the bar never claims a point that hasn't fully
        // refilled.
        Component text = Component.literal(Mth.floor(value) + " / " + Math.round(max));
        Ui.textOutlined(g, font, text, bx + (bw - font.width(text)) / 2, y + 1,
                0xFFF1E6D0, OUTLINE);
        AdventureIcons.rpg(g, AdventureIcons.Rpg.TUFT, right - BADGE + 2.5F, y + 4.5F, 10.0F, TUFT);
        hudState.rightHeight += ROW;
    }

    /**
     * The Nerve row, drawn only while {@link NerveMeter#shown} allows it. Shows
     * the band name when overwhelmed, otherwise the points and band, with the
     * nerve eye at the right end.
     */
    private void nerve(GuiGraphicsExtractor g) {
        Player p = cameraPlayer();
        // The eased value is reset whenever the row is hidden, so the bar reappears at the current
        // Nerve instead of animating in from an old level.
        if (p == null || !survivalVisible() || !NerveMeter.shown(p)) { nerve.shown = -1.0F; return; }
        Hud hudState = mc().gui.hud;
        int right = g.guiWidth() / 2 + 91;
        int y = g.guiHeight() - hudState.rightHeight;
        float max = Math.max(1.0F, Nerve.max(p)), value = Mth.clamp(Nerve.get(p), 0.0F, max);
        NerveBand band = Nerve.band(p);
        int bx = right - BAR_H - 77, bw = WIDTH - 8;
        NerveMeter.bar(g, bx, y, bw, BAR_H, nerve, value, max, true);
        Font font = mc().font;
        // When overwhelmed, only the band name is shown, replacing the points readout.
        Component text = band == NerveBand.OVERWHELMED ? Component.translatable(band.langKey())
                : NerveMeter.valueAndBand(Nerve.points(p), band);
        Ui.textOutlined(g, font, text, bx + (bw - font.width(text)) / 2, y + 1, 0xFFF1E6D0, OUTLINE);
        // dark plate behind the eye
        g.fill(right - 11, y - 1, right, y + 10, 0xFF0E0C0A);
        NerveEye.draw(g, right - 11, y + 1, 1, band, 0xFF231F1B,
                ConditionConfig.reducedMotion());
        hudState.rightHeight += ROW;
    }

    // ── primitives ──────────────────────────────────────────────────────

    /** One bar at the standard height, painted by the shared {@link UiBar} primitive. */
    private static void bar(GuiGraphicsExtractor g, int x, int y, int width, UiValue anim, float max,
                            int color, boolean fromRight, float lowGlow, boolean sheen, float cells,
                            int rim) {
        UiBar.draw(g, x, y, width, BAR_H, anim, max, color, fromRight, lowGlow, sheen, cells, rim);
    }

    /** A row's icon, scaled about its centre when the scale is not 1. */
    private static void badge(GuiGraphicsExtractor g, AdventureIcons.Hud icon, int x, int y, float scale) {
        // A scale within 0.01 of 1 draws the icon directly, so the common unscaled case skips the
        // pose push and pop entirely.
        if (Math.abs(scale - 1.0F) < 0.01F) {
            AdventureIcons.hud(g, icon, x, y, -1);
            return;
        }
        var pose = g.pose();
        pose.pushMatrix();
        // Scaling happens about the icon's centre, 5.5 pixels in, by moving the origin there,
        // scaling, and moving back; the icon is then drawn at 0,0 inside that transform. The heart
        // at its peak beat, scale 1.18, grows about 1 pixel on each side without drifting.
        pose.translate(x + 5.5F, y + 5.5F);
        pose.scale(scale, scale);
        pose.translate(-5.5F, -5.5F);
        AdventureIcons.hud(g, icon, 0, 0, -1);
        pose.popMatrix();
    }

    private static String number(float v) {
        // Values within 0.05 of a whole number print without a decimal, so armour 7.98 shows "8"
        // and 7.5 shows "7.5". Locale.ROOT keeps the decimal point a dot in every language.
        return Math.abs(v - Math.round(v)) < 0.05F
                ? Integer.toString(Math.round(v))
                : String.format(Locale.ROOT, "%.1f", v);
    }
}
