/*
 * A practice block that makes insight shards only when the space above it cannot see the sky and
 * has a raw light level of zero. At night it makes NIGHT shards a minute; at other times it makes
 * DARK. why reports which case applies, using the same dark() test that rate uses.
 */
package com.melnevex.magic.school.eldritch;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Eldritch's practice block. In perfect dark, shut from the sky, the stone
 * listens, and what it hears sets into insight shards; fastest at night.
 */
public final class ListeningStoneBlock extends PracticeBlock {

    /** Shards a minute in the dark. */
    public static final double DARK = 0.5;
    /** Shards a minute in the dark at night. */
    public static final double NIGHT = 1.0;

    public ListeningStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.ELDRITCH;
    }

    @Override
    public Item reagent() {
        return EldritchContent.INSIGHT_SHARD.get();
    }

    /** Whether the stone sits in perfect dark, shut from the sky. */
    static boolean dark(ServerLevel level, BlockPos pos) {
        // Both checks look at the block above the stone, so the stone's own position is never
        // tested; a single light source or an opening to the sky stops production.
        return !level.canSeeSky(pos.above()) && level.getMaxLocalRawBrightness(pos.above()) == 0;
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        if (!dark(level, pos)) return 0.0;
        // Night only picks the faster rate; a stone that is not dark makes nothing even at night.
        return level.isDarkOutside() ? NIGHT : DARK;
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        if (!dark(level, pos)) return say("stone.listening_lit", reagentName());
        // The rate shown is computed by the same rate() the practice block uses, so the message
        // and actual production agree.
        return say("stone.listening", perMinute(rate(level, pos, practice)), reagentName());
    }
}
