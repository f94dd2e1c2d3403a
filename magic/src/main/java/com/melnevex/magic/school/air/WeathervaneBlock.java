package com.melnevex.magic.school.air;

import com.melnevex.core.environment.LocalWeather;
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
 * Air's practice block. It only works under open sky; its rate grows with
 * altitude above sea level and doubles in wind (rain or thunder), up to a cap.
 *
 * <p>See also {@link PracticeBlock}.
 */
public final class WeathervaneBlock extends PracticeBlock {

    /** Base rate at sea level in calm weather. */
    public static final double BASE = 0.25;

    /** Rate added for each block above sea level. */
    public static final double PER_METRE_UP = 0.005;

    /** Upper bound on the rate. */
    public static final double MOST = 3.0;

    public WeathervaneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.AIR;
    }

    @Override
    public Item reagent() {
        return ElementsContent.STILL_FEATHER.get();
    }

    /**
     * Blocks above sea level (y 63), never negative.
     */
    static int altitude(BlockPos pos) {
        // Below sea level counts as 0, so deep positions still get the base rate instead of a
        // negative one.
        return Math.max(0, pos.getY() - 63);
    }

    /**
     * The rate for a given altitude and weather, doubled in wind and capped
     * at {@link #MOST}.
     */
    public static double rateAt(int altitude, boolean wind) {
        // Example: at y 163 the altitude is 100, giving 0.25 + 0.5 = 0.75, or 1.5 in wind. The cap
        // of 3.0 is reached at altitude 550 in calm and at altitude 250 in wind.
        return Math.min(MOST, (BASE + PER_METRE_UP * altitude) * (wind ? 2 : 1));
    }

    /**
     * Whether it is windy here: uses the local weather reading from
     * {@link LocalWeather#of(net.minecraft.server.level.ServerLevel, BlockPos)}
     * if there is one, otherwise the level's global rain and thunder.
     */
    static boolean wind(ServerLevel level, BlockPos pos) {
        // A local reading overrides the level's global weather whenever one exists.
        LocalWeather.Conditions here = LocalWeather.of(level, pos);
        if (here != null) {
            // Thunder counts as wind only at half strength or more; wet alone is enough.
            return here.wet() || here.thunder() >= 0.5F;
        }
        // No local reading: fall back to the level's own weather.
        return level.isRaining() || level.isThundering();
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // The sky check is on the block above, so anything placed directly on top roofs the vane
        // and gives a rate of 0.
        return level.canSeeSky(pos.above()) ? rateAt(altitude(pos), wind(level, pos)) : 0.0;
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        if (!level.canSeeSky(pos.above())) {
            return say("vane.roofed", reagentName());
        }
        // Wind is read once and reused so the message and its rate agree.
        boolean wind = wind(level, pos);
        return say(wind ? "vane.wind" : "vane.calm",
                perMinute(rateAt(altitude(pos), wind)), reagentName(), altitude(pos));
    }
}
