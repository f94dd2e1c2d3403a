/*
 * A trolley item whose use in the air only acts on the server, where ZipLines.useAtDistance
 * decides whether it did anything; riding itself is started from ZipAnchorBlock.
 */
package com.melnevex.tech.travel.zipline;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * The zip trolley: used on a line's upper anchor it hooks the rider on (see
 * {@link ZipAnchorBlock}). Used in the air while a line is being strung, it
 * finishes the line at the anchor the player looks at, from afar.
 */
public class ZipTrolleyItem extends Item {
    public ZipTrolleyItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Passes on the client, and whenever useAtDistance reports that nothing was done, leaving
        // the use to other handlers.
        if (level instanceof ServerLevel server && ZipLines.useAtDistance(server, player)) {
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }
}
