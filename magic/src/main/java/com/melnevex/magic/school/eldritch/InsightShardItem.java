/*
 * A consumable item that adds INSIGHT to the user's stored insight when it is used on the server.
 * A player already at the cap gets a message and keeps the shard. Otherwise the player is marked
 * as having met the Eldritch school, insight is added, one shard is used up unless the player is
 * in creative, and a sound and the new total are shown.
 */
package com.melnevex.magic.school.eldritch;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** An insight shard: used, it breaks and stretches the holder's sight a little further. */
public final class InsightShardItem extends Item {

    /** Insight one shard gives. */
    public static final double INSIGHT = 2.0;

    public InsightShardItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On the client the use is reported as a success without any change; all state changes
        // happen on the server.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        // A full player gets FAIL and keeps the shard; the message shows MOST with no decimals.
        if (Insight.get(sp) >= Insight.MOST) {
            sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.insight.full",
                    String.format(Locale.ROOT, "%.0f", Insight.MOST)));
            return InteractionResult.FAIL;
        }
        // Runs before insight is added, so a shard use that gets past the full check always
        // registers progress with the Eldritch school.
        Progression.met(sp, School.ELDRITCH);
        // A shard is used up in full even if only part of it fits: at 39 insight, add returns 40
        // and the shard is still consumed.
        double now = Insight.add(sp, INSIGHT);
        if (!sp.isCreative()) sp.getItemInHand(hand).shrink(1);
        level.playSound(null, sp.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.8f, 0.6f);
        sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.insight.gained",
                String.format(Locale.ROOT, "%.0f", now)));
        return InteractionResult.SUCCESS;
    }
}
