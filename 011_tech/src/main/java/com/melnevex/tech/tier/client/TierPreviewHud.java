package com.melnevex.tech.tier.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiTier;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TierKitItem;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierUpgrade;
import com.melnevex.tech.tier.TieredBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * A panel for the upgrade of the tiered block the player is pointing at, shown while a kit is in hand.
 *
 * <p>It shows the tiers the move goes between and how each statistic changes, or why the move would be refused. While
 * sneaking it climbs every tier the player's kits allow, and stops with the reason where the upgrade itself would.
 */
public final class TierPreviewHud {

    private static final int PAD = 5;
    private static final int LINE = 10;

    private TierPreviewHud() {
    }

    /** Draws above the crosshair, where the eye already is. */
    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(
                VanillaGuiLayers.CROSSHAIR,
                Identifier.fromNamespaceAndPath("melnevex_tech", "tier_preview"),
                TierPreviewHud::draw);
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (mc.level == null || player == null) return;
        // Hidden while any screen is open or the HUD is turned off.
        if (mc.gui.screen() != null || mc.gui.hud.isHidden()) return;

        var kit = heldKit(player);
        if (kit == null) return;
        // A miss or an entity hit draws nothing, as does anything that is not a block.
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;

        var state = mc.level.getBlockState(hit.getBlockPos());
        if (!(state.getBlock() instanceof TieredBlock tiered)) return;

        var at = tiered.tier();
        var to = at;
        var family = tiered.tierFamily();

        var outcome = TierUpgrade.Result.UPGRADED;
        // The sneaking preview mirrors applyAll, climbing while both the next tier exists and a
        // kit for it is found. Permission and rebuild refusals are not predicted here.
        if (player.isShiftKeyDown()) {
            // Climbing every tier the inventory can feed, as the upgrade will — and stopping where it will stop:
            // the kit found for the next tier, and that tier there in the family.
            while (to.next()
                    .filter(family::has)
                    .map(tier -> !TierUpgrade.findKit(player, tier).isEmpty())
                    .orElse(false)) to = to.next().get();
            // The loop stopped without moving, so the reason is top tier, a missing kit, or a tier
            // the family lacks.
            if (to == at) outcome = to.next().isEmpty()
                    ? TierUpgrade.Result.TOP_TIER
                    : family.has(to.next().get()) ? TierUpgrade.Result.NO_KIT : TierUpgrade.Result.NO_SUCH_TIER;
        } else {
            // Without sneaking, the preview uses the held kit's own tier, just as apply does.
            outcome = TierUpgrade.check(state, kit.tier());
            if (outcome == TierUpgrade.Result.UPGRADED) to = kit.tier();
        }

        var deltas = new ArrayList<Line>();
        if (outcome == TierUpgrade.Result.UPGRADED) {
            var from = family.spec(at);
            var spec = family.spec(to);
            var stats = from.stats();
            var statsTo = spec.stats();
            // Statistics are paired by index, and only the shared length is compared. Unchanged
            // values are left out.
            for (var i = 0; i < Math.min(stats.size(), statsTo.size()); i++) {
                if (stats.get(i).value() != statsTo.get(i).value()) {
                    var goodness = TierStat.verdict(stats.get(i), statsTo.get(i));
                    // Green marks a better value, orange a worse one, and neutral a change with no
                    // verdict.
                    var color = goodness > 0 ? 0xFF9BE34A : goodness < 0 ? 0xFFFF6B2C : 0xFFCDBFA5;
                    deltas.add(new Line(TierStat.change(stats.get(i), statsTo.get(i)), color));
                }
            }
        } else {
            // Say why the upgrade would be refused, instead of going quiet.
            var kitTier = player.isShiftKeyDown() ? to.next().orElse(to) : kit.tier();
            deltas.add(new Line(new TierUpgrade.Outcome(outcome, at, kitTier, at, 0).message(), 0xFFFF4D4D));
        }

        panel(g, mc.font, family, at, to, deltas);
    }

    /** The tier kit in the player's hands, if there is one. */
    private static TierKitItem heldKit(Player player) {
        // The main hand is checked before the offhand, like findKit.
        for (var hand : new ItemStack[] {player.getMainHandItem(), player.getOffhandItem()}) {
            if (hand.getItem() instanceof TierKitItem kit) return kit;
        }
        return null;
    }

    private record Line(net.minecraft.network.chat.Component text, int color) {
    }

    private static void panel(
            GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, TierFamily<?, ?> family, Tier at, Tier to,
            List<Line> lines) {
        var name = to != at
                ? Component.translatable("tier.melnevex_tech.preview.heading", family.name(), to.label())
                : family.name();

        // The heading width is made of the chip widths, the arrow's 14 and the 6 gap before the
        // name; the same offsets are used when drawing below.
        var heading = UiTier.width(at) + 14 + (to != at ? UiTier.width(to) : 0) + 6 + font.width(name);
        var width = Math.max(heading, 0);
        for (var line : lines) width = Math.max(width, font.width(line.text));
        width += 2 * PAD;

        // Pads the top and bottom, then adds one heading line and one line per row, with the last
        // pad trimmed by 2.
        var height = PAD * 2 + LINE + lines.size() * LINE + PAD - 2;
        var x = (g.guiWidth() - width) / 2;
        // The panel sits 14 below the screen's centre, under the crosshair.
        var y = g.guiHeight() / 2 + 14;

        // A darker border 1 pixel wide is drawn before the fill inside it.
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, Ui.alpha(0xFF0E0C0A, 0.9f));
        g.fill(x, y, x + width, y + height, Ui.alpha(0xFF231F1B, 0.92f));

        // The two tiers the move goes between.
        var tx = x + PAD;
        var ty = y + PAD;
        tx += UiTier.chip(g, at, tx, ty);
        if (to != at) {
            g.text(font, "→", tx + 3, ty + 2, 0xFFCDBFA5, false);
            tx += 14 + UiTier.chip(g, to, tx + 14, ty);
        } else tx += 14;

        g.text(font, name, tx + 6, ty + 2, 0xFFF1E6D0, false);

        // Rows start 15 below the top pad, clear of the heading chips.
        var line = ty + 11 + 4;
        for (var row : lines) {
            g.text(font, row.text, x + PAD, line, row.color, false);
            line += LINE;
        }
    }
}
