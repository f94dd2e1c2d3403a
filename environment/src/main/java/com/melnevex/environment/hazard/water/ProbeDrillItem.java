package com.melnevex.environment.hazard.water;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Underground;
import com.melnevex.core.environment.Units;
import com.melnevex.environment.hazard.HazardReadouts;
import com.melnevex.environment.hazard.air.MineAirField;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

/**
 * The mine probe drill: bores up to {@link #REACH} blocks into the clicked face and reports at most
 * two findings ahead — aquifer water (with its pressure and head) or its bed, an unopened firedamp or
 * blackdamp pocket, gas in a coal seam, or open water, lava or a void. Each use costs one point of
 * durability and has a 2 s cooldown.
 *
 * Depends on the Core module's {@code Underground} and on {@code MineAirField} for the facts, and on
 * {@code HazardReadouts} for the wording.
 */
public final class ProbeDrillItem extends Item {
    public static final int REACH = 8;

    public ProbeDrillItem(final Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final Player player = context.getPlayer();
        if (context.getLevel() instanceof ServerLevel level) {
            // the probe bores through the clicked face
            final Direction into = context.getClickedFace().getOpposite();
            final List<Component> found = probe(level, context.getClickedPos(), into);
            final Component report;
            if (found.isEmpty()) {
                report = HazardReadouts.message("probe_drill.clear", REACH);
            } else if (found.size() == 1) {
                report = HazardReadouts.message("probe_drill.one", found.getFirst());
            } else {
                report = HazardReadouts.message("probe_drill.two", found.get(0), found.get(1));
            }
            // Without a player the report, cooldown and wear are skipped, but the probe still runs
            // and the sound still plays.
            if (player != null) {
                player.sendOverlayMessage(report);
                // 40 ticks is the 2 s cooldown.
                player.getCooldowns().addCooldown(context.getItemInHand(), 40);
                context.getItemInHand().hurtAndBreak(1, player,
                        context.getHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            }
            level.playSound(null, context.getClickedPos(), SoundEvents.STONE_HIT, SoundSource.PLAYERS, 1f, 0.6f);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }

    /** The report lines for {@code face} drilled along {@code into}; at most two. */
    public static List<Component> probe(final ServerLevel level, final BlockPos face, final Direction into) {
        final List<Component> found = new ArrayList<>(2);
        final Underground under = Underground.of(level);
        // Each flag lets a kind of finding be reported once, so two findings are always of
        // different kinds.
        boolean aquifer = false, pocket = false, seam = false, open = false;
        // i = 0 is the clicked block itself, reported as 1 m; the loop stops at REACH or at two
        // findings.
        for (int i = 0; i < REACH && found.size() < 2; i++) {
            final BlockPos p = face.relative(into, i);
            final String at = Units.metres(i + 1);
            final Underground.Aquifer a = under.aquifer(level, p.getX(), p.getZ());
            // The first cell inside an aquifer's band is reported, as water if it is wet below the
            // head, else as its bed.
            if (!aquifer && a != null && p.getY() >= a.bottom() && p.getY() <= a.top()) {
                aquifer = true;
                // on physical planets the real pressure difference, else the depth proxy
                final boolean physical = PlanetFacts.surfaceOf(level) != null;
                final double pressure = physical
                        ? Math.max(0, PlanetFacts.waterPressureChangeAtm(level, a.headY(), p.getY(), false))
                        : Math.max(0, a.headY() - p.getY()) / 10.33;
                // Head altitude is given against sea level: the level's on a planet, else the
                // local facts'.
                final int sea = physical ? level.getSeaLevel() : Environment.facts(level, p.getX(), p.getZ()).seaLevel();
                found.add(a.water(p.getY()) && a.headY() > p.getY()
                        ? HazardReadouts.message("probe_drill.water", at, Units.atmospheres(pressure),
                        Units.altitude(a.headY() - sea))
                        : HazardReadouts.message("probe_drill.bed", at));
                continue;
            }
            // Once a pocket is reported no further pockets are looked up.
            final Underground.Pocket k = pocket ? null : under.pocket(level, p.getX(), p.getY(), p.getZ());
            // a pocket already opened has nothing left to report
            if (k != null && !MineAirField.INSTANCE.of(level).opened(k)) {
                pocket = true;
                found.add(k.gas() == Underground.Gas.FIREDAMP
                        ? HazardReadouts.message("probe_drill.firedamp", at, HazardReadouts.percent(k.mix().methane()),
                        String.format(Locale.ROOT, "%.0f", k.overpressureKpa()))
                        : HazardReadouts.message("probe_drill.blackdamp", at,
                        HazardReadouts.percent(k.mix().oxygen()), HazardReadouts.percent(k.mix().carbonDioxide())));
                continue;
            }
            // Zero once a seam is reported, so later seams are skipped.
            final double gas = seam ? 0 : under.coalGas(level, p.getX(), p.getY(), p.getZ());
            if (gas > 0) {
                seam = true;
                found.add(HazardReadouts.message("probe_drill.seam", at, String.format(Locale.ROOT, "%.0f%%", gas * 100)));
                continue;
            }
            // past the face itself, the first non-solid block in a loaded chunk is reported
            if (i > 0 && !open && level.hasChunk(p.getX() >> 4, p.getZ() >> 4)) {
                final Reading.Medium m = Environment.medium(level, p);
                if (m != Reading.Medium.SOLID) {
                    open = true;
                    final String word = switch (m) {
                        case WATER -> "open_water";
                        case LAVA -> "lava";
                        // Any medium other than solid, water or lava is reported as a void.
                        default -> "void";
                    };
                    found.add(HazardReadouts.message("probe_drill." + word, at));
                }
            }
        }
        return found;
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context, final TooltipDisplay display,
                                final Consumer<Component> tooltip, final TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.melnevex_environment.probe_drill.desc").withStyle(ChatFormatting.GRAY));
    }
}
