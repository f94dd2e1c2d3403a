/*
 * Time's practice block, whose rate follows only the time of day. turning reads the level's day
 * time, and rate and why both use it to choose between TURNING and BASE, so the rate and its
 * description agree.
 */
package com.melnevex.magic.school.time;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Time's practice block. Its sand runs while the day turns: steadily by day
 * and night, fastest at dawn and dusk, when the turning is felt most.
 */
public final class HourglassBlock extends PracticeBlock {

    /** Rate through the day and the night. */
    public static final double BASE = 0.5;
    /** Rate at dawn and dusk. */
    public static final double TURNING = 2.0;

    public HourglassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.TIME;
    }

    @Override
    public Item reagent() {
        return TimeContent.HOURGLASS_SAND.get();
    }

    /** Whether the day is turning: the hour about sunrise (tick 23000–1000) or sunset (12000–14000). */
    static boolean turning(ServerLevel level) {
        // floorMod keeps the value in 0 to 23999 even when the day time is negative. For example,
        // 47500 becomes 23500.
        long t = Math.floorMod(level.getDayTime(), 24000L);
        // The dawn window wraps around midnight (23000 to 23999, then 0 to 999), while the dusk
        // window is 12000 to 13999. A time of 23500 or 500 therefore counts as turning, and 6000
        // does not.
        return t >= 23000 || t < 1000 || t >= 12000 && t < 14000;
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        return turning(level) ? TURNING : BASE;
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        boolean turning = turning(level);
        return say(turning ? "hourglass.turning" : "hourglass.running",
                perMinute(turning ? TURNING : BASE), reagentName());
    }
}
