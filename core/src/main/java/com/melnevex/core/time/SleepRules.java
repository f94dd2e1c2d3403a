package com.melnevex.core.time;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Bed rules on local time: sleeping never skips the night, sleep lasts while the bed's own sky is
 * dark, naps end at local dawn, and lying down long enough counts as rest.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class SleepRules {

    /** Ticks lying down before the clock counts the night as rest: five seconds, not instant. */
    public static final int REST_TICKS = 100;

    /** Least sleep before dawn wakes a napper, and the ticks after dawn in which it does. */
    public static final int DAWN_WAKE_TICKS = 20;

    private SleepRules() {}

    /**
     * Whether a player may lie down: beds that need the dark ask the local sky, others keep the
     * vanilla answer.
     */
    public static boolean canLieDown(
            final BedRule rule, final Level level, final BlockPos pos, final boolean vanilla) {
        // Only beds that need the dark are moved onto local time; every other rule keeps the
        // vanilla answer.
        if (rule.canSleep() != BedRule.Rule.WHEN_DARK) {
            return vanilla;
        }
        return LocalTime.isDark(level, pos);
    }

    /**
     * Sleep goes on before local dawn, or while it is dark and the sun will still come up; never in
     * fixed-time dimensions.
     */
    public static boolean mayKeepSleeping(final Level level, final BlockPos pos) {
        // With a fixed time there is no dawn to sleep towards, so sleep always stops.
        if (level.dimensionType().hasFixedTime()) {
            return false;
        }
        // The second clause lets sleep run past local dawn while the sky at the bed stays dark, as
        // long as the sun will rise at some point.
        return DayClock.beforeDawn(LocalTime.dayTime(level, pos.getX() + 0.5))
                || (LocalTime.isDark(level, pos) && LocalTime.sunComesUp(level, pos));
    }

    /** The nap: a bed that needs the dark becomes one that can be slept in at any time. */
    public static BedRule napBed(final BedRule rule) {
        if (rule.canSleep() != BedRule.Rule.WHEN_DARK) {
            return rule;
        }
        // ALWAYS lets the player lie down at any hour. The second rule is set to NEVER, and the
        // bed keeps its other flags and message.
        return new BedRule(
                BedRule.Rule.ALWAYS,
                BedRule.Rule.NEVER,
                rule.destroyOnUse(),
                rule.destroyOnLeave(),
                rule.errorMessage());
    }

    /** Layers the nap rule over the straw bed, except in fixed-time dimensions. */
    public static void addNapBedLayer(
            final EnvironmentAttributeSystem.Builder builder,
            final Level level) {
        if (level.dimensionType().hasFixedTime()) {
            return;
        }
        builder.addConstantLayer(EnvironmentAttributes.STRAW_BED_RULE, SleepRules::napBed);
    }

    /** True in the first ticks after local dawn, once the sleeper has slept {@link #DAWN_WAKE_TICKS}. */
    public static boolean dawnWakes(final Level level, final BlockPos pos, final int ticksAsleep) {
        // Without a day clock there is no dawn. The minimum sleep time stops a player who lies
        // down at dawn from being woken at once.
        if (level.dimensionType().hasFixedTime()
                || level.dimensionType().defaultClock().isEmpty()
                || ticksAsleep < DAWN_WAKE_TICKS) {
            return false;
        }
        // Only the first 20 ticks of the local day count, so waking happens once per dawn, not all
        // morning.
        return DayClock.timeOfDay(LocalTime.dayTime(level, pos.getX() + 0.5)) < DAWN_WAKE_TICKS;
    }

    /** Whether lying down resets {@code stat}: all but the time since rest, which {@link #rest} handles. */
    public static boolean restsOnLyingDown(final Stat<?> stat) {
        // The time since rest is left alone here so that rest only clears it after REST_TICKS.
        return !stat.equals(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
    }

    /** Message on lying down: the night is not skipped. */
    public static Component lyingDownLine() {
        return Component.translatable("time.melnevex_core.no_skip");
    }

    @SubscribeEvent
    static void noSkip(final SleepFinishedTimeEvent event) {
        // Cancelling stops the world clock from jumping to morning when everyone sleeps.
        event.setCanceled(true);
    }

    @SubscribeEvent
    static void sleepOn(final CanContinueSleepingEvent event) {
        if (!(event.getEntity() instanceof final Player player)) {
            return;
        }
        final BlockPos pos = player.getSleepingPos().orElse(null);
        if (pos == null) {
            return;
        }
        final Level level = player.level();
        final BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof final AbstractBedBlock bed)) {
            return;
        }
        final BedRule.Rule rule = bed.getBedRule(level, pos).canSleep();
        // Naps only ever end early here; they are never extended past what vanilla allows.
        if (rule == BedRule.Rule.WHEN_DARK) {
            // Dark-rule beds decide sleep from local darkness and can overrule vanilla either way.
            event.setContinueSleeping(mayKeepSleeping(level, pos));
        } else if (rule == BedRule.Rule.ALWAYS
                && event.mayContinueSleeping()
                && dawnWakes(level, pos, player.getSleepTimer())) {
            // A nap ends at local dawn.
            event.setContinueSleeping(false);
        }
    }

    @SubscribeEvent
    static void rest(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof final ServerPlayer player) || !player.isSleeping()) {
            return;
        }
        // Short naps do not count as rest.
        if (player.getSleepTimer() < REST_TICKS) {
            return;
        }
        final Stat<?> sinceRest = Stats.CUSTOM.get(Stats.TIME_SINCE_REST);
        // Checking the value first avoids resetting the stat again on every sleeping tick.
        if (player.getStats().getValue(sinceRest) != 0) {
            player.resetStat(sinceRest);
        }
    }
}
