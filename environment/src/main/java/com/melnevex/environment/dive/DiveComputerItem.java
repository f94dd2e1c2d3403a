package com.melnevex.environment.dive;

import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Units;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.InstrumentItem;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The dive computer: use it to read the dive plan — stop depth, ceiling, no-stop time, time to surface, the safe
 * altitude and the carried gas. Server side: the server owns the tissues and the carried gas. 10-tick use cooldown.
 */
public final class DiveComputerItem extends InstrumentItem {

    public DiveComputerItem(Properties properties) {
        super(Instrument.DIVE_COMPUTER, properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Server side: show the readout as an overlay message
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) player.sendOverlayMessage(readout(sp));
        // The cooldown is set on every server-side use, even when no readout was sent.
        player.getCooldowns().addCooldown(player.getItemInHand(hand), 10);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * The dive computer's readout: under water the depth, the plan (stop or no-stop time) and the gas; above water the
     * owed ceiling, or the safe altitude and the gas. Shows a waking notice until the readout is available.
     */
    static Component readout(ServerPlayer player) {
        String key = "message.melnevex_environment.dive_computer";
        DiveReadout dive = player.getExistingDataOrNull(Diving.READOUT.get());
        Reading reading = player.getExistingData(EnvironmentContent.READING).orElse(null);
        // Bit 1 of the readout must be set and a reading present before any figure is shown.
        if (dive == null || !dive.has(1) || reading == null) {
            return Component.translatable(key + ".waking");
        }
        // Bit 2 selects the gas line; without it the readout shows that no tank is carried.
        Component gas = dive.has(2)
                ? Component.translatable(key + ".gas", dive.gas().name(), Units.atmospheres(dive.tankAtm()), clock(dive.gasS()))
                : Component.translatable(key + ".no_tank");
        // Bit 128 replaces every other line, including the gas, with the fixed 300 m message.
        if (dive.has(128)) return Component.translatable(key + ".hull_only", Units.metres(300.0));
        if (reading.underwater()) {
            Component plan = dive.stopM() > 0
                    ? Component.translatable(key + ".stop", Units.metres(dive.stopM()), Units.metres(Math.max(0.0f, dive.ceilingM())),
                        clock(dive.toSurfaceS()))
                    : Component.translatable(key + ".no_stop", minutes(dive.noStopS()));
            return Component.translatable(key + ".under", Units.metres(reading.depthM()), plan, gas);
        }
        // The 0.3 m margin keeps a ceiling just above zero from showing a debt at the surface.
        if (dive.ceilingM() > 0.3) {
            // Owing deco at the surface: show the ceiling and the safe altitude
            return Component.translatable(key + ".surface_debt", Units.metres(dive.ceilingM()), Units.altitude(dive.safeAltM()));
        }
        // A non-finite safe altitude means no altitude limit is shown, only the gas.
        return Float.isFinite(dive.safeAltM())
                ? Component.translatable(key + ".surface", Units.altitude(dive.safeAltM()), gas)
                : Component.translatable(key + ".clear", gas);
    }

    /** Seconds as m:ss. */
    static String clock(long seconds) {
        // Negative seconds show as 0:00; e.g. 125 gives 2:05.
        long s = Math.max(0L, seconds);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** Whole minutes of a no-stop time, horizon-capped. */
    static String minutes(int seconds) {
        // A time at the horizon shows as 99+, since the planner caps there and the true time may
        // be longer.
        return seconds >= DiveComputer.MAX_S ? "99+" : Integer.toString(seconds / 60);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        String key = "item.melnevex_environment.dive_computer";
        tooltip.accept(Component.translatable(key + ".desc").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(key + ".hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
