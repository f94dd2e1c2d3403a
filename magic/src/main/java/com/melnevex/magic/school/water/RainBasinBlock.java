/*
 * Picks a salt rate from the weather over the basin and explains that rate in a status message.
 * rate and why both go through rateHere, so the number shown and the number used always agree.
 */
package com.melnevex.magic.school.water;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Water's practice block. It gathers salt from the rain that falls in it,
 * faster in a storm; under a roof or in dry weather it makes nothing.
 */
public final class RainBasinBlock extends PracticeBlock {

    /** Rate in rain. */
    public static final double RAIN = 1.0;

    /** Rate in a thunderstorm. */
    public static final double STORM = 2.0;

    public RainBasinBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.WATER;
    }

    @Override
    public Item reagent() {
        return ElementsContent.SPRING_SALT.get();
    }

    /** The rate for the weather over the basin. */
    static double rateHere(ServerLevel level, BlockPos pos) {
        // isRainingAt looks at the block above the basin, so a roof, clear weather or a biome
        // where it does not rain all give 0.
        if (!level.isRainingAt(pos.above())) return 0.0;
        // Thunder only raises the rate once rain is already falling here. A storm over a dry biome
        // still gives 0, and a storm with rain gives 2.0.
        return level.isThundering() ? STORM : RAIN;
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        return rateHere(level, pos);
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // The sky is checked before the rate, so a covered basin reports being roofed rather than
        // merely dry, even while it rains.
        if (!level.canSeeSky(pos.above())) {
            return say("basin.roofed", reagentName());
        }
        double rate = rateHere(level, pos);
        if (rate <= 0) {
            return say("basin.dry", reagentName());
        }
        return say(level.isThundering() ? "basin.storm" : "basin.rain", perMinute(rate), reagentName());
    }
}
