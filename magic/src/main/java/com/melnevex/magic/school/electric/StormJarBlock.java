/*
 * A practice block that makes charged jars at STORM a minute only when there is a thunderstorm and
 * the space above it can see the sky; lightning strikes are counted elsewhere. why checks the roof
 * first, then the weather, to choose its message.
 */
package com.melnevex.magic.school.electric;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Electric's practice block. It fills with charged jars mostly from lightning:
 * every bolt that lands within {@link ElectricContent#STRIKE_REACH} blocks
 * feeds it (see {@link ElectricContent#struck}). Under open sky in a
 * thunderstorm it also gathers a little charge from the air.
 */
public final class StormJarBlock extends PracticeBlock {

    /** Rate under open sky during a thunderstorm, in reagents a minute. */
    public static final double STORM = 0.5;

    public StormJarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.ELECTRIC;
    }

    @Override
    public Item reagent() {
        return ElectricContent.CHARGED_JAR.get();
    }

    /** The rate from the weather over the jar; bolts are counted separately. */
    static double rateHere(ServerLevel level, BlockPos pos) {
        // Both a thunderstorm and open sky above the block are needed; a rain shower without
        // thunder makes nothing.
        if (!level.isThundering() || !level.canSeeSky(pos.above())) return 0.0;
        return STORM;
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // Only the weather rate is reported here; strikes do not add to this value.
        return rateHere(level, pos);
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // Roofed is reported even during a storm, because a roof alone already makes the rate
        // zero.
        if (!level.canSeeSky(pos.above())) {
            return say("jar.roofed", reagentName());
        }
        if (!level.isThundering()) {
            return say("jar.calm", reagentName());
        }
        return say("jar.storm", perMinute(STORM), reagentName());
    }
}
