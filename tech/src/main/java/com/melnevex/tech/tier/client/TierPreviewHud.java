package com.melnevex.tech.tier.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiTier;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TierKitItem;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierUpgrade;
import com.melnevex.tech.tier.TieredBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The upgrade, before it is committed: aim a machine with a tier kit and see what the rise will
 * do and what it will cost, without doing it.
 *
 * <p>Hold a {@link TierKitItem} and look at a machine to see how its stats change at the kit's tier,
 * or why the kit cannot be used. Shift shows the whole climb instead: every rung the carried kits
 * would take, and whether each part it needs is carried.</p>
 */
public final class TierPreviewHud {

    private static final int PAD = 5;
    private static final int LINE = 10;

    private TierPreviewHud() {
    }

    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CROSSHAIR,
                Identifier.fromNamespaceAndPath("melnevex_tech", "tier_preview"),
                TierPreviewHud::draw);
    }

    /** A line and its colour. */
    private record Row(Component text, int color) {
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        // Drawn only in play with the HUD shown and no screen open.
        if (mc.level == null || player == null || mc.gui.screen() != null || mc.gui.hud.isHidden()) {
            return;
        }
        // The held kit decides only whether the panel shows; with shift held the climb uses
        // whatever kits are carried.
        TierKitItem kit = heldKit(player);
        if (kit == null) {
            return;
        }
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        BlockState state = mc.level.getBlockState(hit.getBlockPos());
        if (!(state.getBlock() instanceof TieredBlock block)) {
            return;
        }

        Tier at = block.tier();
        Tier to = at;
        TierFamily<?, ?> family = block.tierFamily();
        TierUpgrade.Result refusal;
        if (player.isShiftKeyDown()) {
            // The whole climb in one figure: how far the carried kits would take it, not what this
            // one click does. Stops where the family has no next tier or a kit is missing.
            while (to.next().filter(family::has).map(t -> !TierUpgrade.findKit(player, t).isEmpty())
                    .orElse(false)) {
                to = to.next().get();
            }
            // A stopped climb is explained by its first rung: top tier, no kit for it, or the
            // family lacks it.
            refusal = to != at ? TierUpgrade.Result.UPGRADED
                    : to.next().isEmpty() ? TierUpgrade.Result.TOP_TIER
                    : family.has(to.next().get()) ? TierUpgrade.Result.NO_KIT
                    : TierUpgrade.Result.NO_SUCH_TIER;
        } else {
            // A kit from further up cannot be taken here in one go; a skip gets its one line instead.
            refusal = TierUpgrade.check(state, kit.tier());
            if (refusal == TierUpgrade.Result.UPGRADED) {
                to = kit.tier();
            }
        }

        List<Row> rows = new ArrayList<>();
        // Creative players need no part, so their panel lists none.
        if (refusal == TierUpgrade.Result.UPGRADED && !player.isCreative()) {
            // What the climb costs in parts first, marked by whether each is carried.
            Tier step = at;
            // Walks every rung between, so a shift climb of three rungs lists each rung's part.
            while (step != to && step.next().isPresent()) {
                step = step.next().get();
                TierUpgrade.partFor(family, step).ifPresent(part -> {
                    boolean carried = !TierUpgrade.findPart(player, part).isEmpty();
                    rows.add(new Row(
                            Component.translatable("tier.melnevex_tech.preview.takes",
                                    part.getName(new ItemStack(part))),
                            carried ? -6560950 : -45747));
                });
            }
        }
        if (refusal == TierUpgrade.Result.UPGRADED) {
            TierSpec from = family.spec(at);
            TierSpec next = family.spec(to);
            List<TierStat> before = from.stats();
            List<TierStat> after = next.stats();
            // Stats are compared by position; only the shared length is shown, and unchanged stats
            // are left out.
            for (int i = 0; i < Math.min(before.size(), after.size()); i++) {
                if (before.get(i).value() != after.get(i).value()) {
                    int verdict = TierStat.verdict(before.get(i), after.get(i));
                    rows.add(new Row(TierStat.change(before.get(i), after.get(i)),
                            verdict > 0 ? -6560950 : verdict < 0 ? -38100 : -3293275));
                }
            }
        } else {
            // The refusal, and why.
            Tier kitsTier = player.isShiftKeyDown() ? to.next().orElse(to) : kit.tier();
            rows.add(new Row(
                    new TierUpgrade.Outcome(refusal, at, kitsTier, at, 0).message(),
                    -45747));
        }
        panel(g, mc.font, family, at, to, rows);
    }

    private static TierKitItem heldKit(Player player) {
        for (ItemStack stack : new ItemStack[] {player.getMainHandItem(), player.getOffhandItem() }) {
            if (stack.getItem() instanceof TierKitItem kit) {
                return kit;
            }
        }
        return null;
    }

    /**
     * The panel below the crosshair: the tier chips, the heading, and the rows.
     */
    private static void panel(GuiGraphicsExtractor g, Font font, TierFamily<?, ?> family,
            Tier at, Tier to, List<Row> rows) {
        Component name = to != at
                ? Component.translatable("tier.melnevex_tech.preview.heading",
                        family.name(), to.label())
                : family.name();
        // 14 is the arrow's width, kept even without the second chip so the heading sits at the
        // same place.
        int chips = UiTier.width(at) + 14 + (to != at ? UiTier.width(to) : 0);
        // The heading's width is the floor; any longer row widens the panel.
        int w = Math.max(chips + 6 + font.width(name), 0);
        for (Row row : rows) {
            w = Math.max(w, font.width(row.text()));
        }
        w += PAD + PAD;
        int h = PAD + LINE + rows.size() * LINE + PAD - 2;

        int x = (g.guiWidth() - w) / 2;
        // Placed 14 below the screen's centre, so it sits under the crosshair.
        int y = g.guiHeight() / 2 + 14;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, Ui.alpha(-15856630, 0.9f));
        g.fill(x, y, x + w, y + h, Ui.alpha(-14475493, 0.92f));

        int cx = x + PAD;
        int cy = y + PAD;
        cx += UiTier.chip(g, at, cx, cy);
        if (to != at) {
            g.text(font, "→", cx + 3, cy + 2, -3293275, false);
            cx += 14;
            cx += UiTier.chip(g, to, cx, cy);
        } else {
            cx += 14;
        }
        g.text(font, name, cx + 6, cy + 2, -923952, false);

        int ry = cy + 11 + 4;
        for (Row row : rows) {
            g.text(font, row.text(), x + PAD, ry, row.color(), false);
            ry += LINE;
        }
    }

}
