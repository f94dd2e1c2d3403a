package com.melnevex.core.hazard;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;

/** Game rules governing natural hazards. */
public final class HazardRules {

    /**
     * The hazard level is ordered, so checks compare with < and >= rather than ==.
     */
    public static final int OFF = 0;
    public static final int GENTLE = 1;
    public static final int FULL = 2;

    /**
     * With 24000 ticks a day, game time 71999 is still day 2, so a grace of 3 days ends at tick
     * 72000.
     */
    public static final long TICKS_PER_DAY = 24_000L;

    /** Off / gentle / full. */
    public static final GameRule<Integer> NATURAL_HAZARDS = intRule(FULL, OFF, FULL);

    /** Days at the start of the world during which structural blocks are spared; 0 disables. */
    public static final GameRule<Integer> GRACE_DAYS = intRule(3, 0, 10_000);

    /**
     * Opt-in: sweep chunks nobody was near. Off by default.
     */
    public static final GameRule<Boolean> HAZARDS_UNLOADED = new GameRule<>(
            GameRuleCategory.UPDATES, GameRuleType.BOOL, BoolArgumentType.bool(),
            GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, false, FeatureFlagSet.of());

    private HazardRules() {}

    public static int level(ServerLevel level) {
        return level.getGameRules().get(NATURAL_HAZARDS);
    }

    public static boolean enabled(ServerLevel level) {
        return level(level) > OFF;
    }

    public static long day(ServerLevel level) {
        return level.getGameTime() / TICKS_PER_DAY;
    }

    public static boolean inGrace(ServerLevel level) {
        // A grace of 0 days never applies, since the day is never negative.
        return day(level) < level.getGameRules().get(GRACE_DAYS);
    }

    /** Whether to sweep chunks nobody's near. Off by default; see {@link #HAZARDS_UNLOADED}. */
    public static boolean unloaded(ServerLevel level) {
        return level.getGameRules().get(HAZARDS_UNLOADED);
    }

    /** Leaves count as structural; otherwise anything flood water washes away does not. */
    public static boolean structural(BlockState state) {
        // Leaves pop when pushed but are still structural, which matches washable never treating
        // leaves as washable.
        return state.getBlock() instanceof LeavesBlock || !HazardRating.washable(state);
    }

    /**
     * Whether hazards may touch {@code state} at all.
     *
     * @param direct whether the grace period is ignored
     */
    public static boolean allows(ServerLevel level, BlockState state, boolean direct) {
        // Direct hazards skip the grace period, so a structural block can be hit during grace only
        // when direct is true.
        return allows(level(level), !direct && inGrace(level), structural(state));
    }

    /** Off allows nothing; gentle allows only non-structural blocks; full allows everything outside grace. */
    static boolean allows(int level, boolean grace, boolean structural) {
        // Any level at or below OFF disables hazards, even though the rule's range stops values
        // below zero.
        if (level <= OFF) return false;
        if (!structural) return true;
        // Structural blocks need the full level and no grace; gentle never touches them.
        return level >= FULL && !grace;
    }

    /**
     * The argument parser and the codec share the same bounds, so command input and saved values
     * are checked alike.
     */
    private static GameRule<Integer> intRule(int def, int min, int max) {
        return new GameRule<>(GameRuleCategory.UPDATES, GameRuleType.INT,
                IntegerArgumentType.integer(min, max), GameRuleTypeVisitor::visitInteger,
                Codec.intRange(min, max), i -> i, def, FeatureFlagSet.of());
    }
}
