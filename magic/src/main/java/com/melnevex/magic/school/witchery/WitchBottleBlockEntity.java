/*
 * Holds the UUID and display name of one player bound through a token, and once a second of game
 * time ends every curse-family condition on that player while they are within REACH blocks in the
 * same level. keep sets the binding and marks the entity changed so it gets saved. saveAdditional
 * and loadAdditional carry the owner as a string, and an empty or malformed stored id loads back
 * as no owner.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** A witch bottle's keeping: whose token it holds; it lifts curses from them while they are near. */
public final class WitchBottleBlockEntity extends BlockEntity {

    /** How near the owner must be to be kept, blocks. */
    public static final double REACH = 16.0;

    private @Nullable UUID owner;
    private String name = "";

    public WitchBottleBlockEntity(BlockPos pos, BlockState state) {
        super(WitcheryContent.WITCH_BOTTLE_ENTITY.get(), pos, state);
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public String name() {
        return name;
    }

    /** Bind the bottle to a token's owner. */
    public void keep(Token token) {
        owner = token.who();
        name = token.name();
        setChanged();
    }

    void serverTick(ServerLevel level, BlockPos pos, BlockState state) {
        // Runs only on game ticks divisible by 20, so the check happens once a second: at game
        // time 40 it goes on, at 41 it returns.
        if (owner == null || level.getGameTime() % 20L != 0L) return;
        ServerPlayer kept = level.getServer().getPlayerList().getPlayer(owner);
        // Squared distances avoid a square root: REACH 16 gives 256, so a player 17 blocks from
        // the block's centre (289) is skipped. A player not online (null) or in another level is
        // skipped too.
        if (kept == null || kept.level() != level || kept.distanceToSqr(pos.getCenter()) > REACH * REACH) return;
        Conditions.endFamily(kept, Family.CURSE, EndReason.CURED);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // With no owner the key is left out, which loadAdditional reads back as an empty string
        // and so as null.
        if (owner != null) out.putString("owner", owner.toString());
        out.putString("name", name);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        String id = in.getStringOr("owner", "");
        try {
            owner = id.isEmpty() ? null : UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            owner = null;
        }
        name = in.getStringOr("name", "");
    }
}
