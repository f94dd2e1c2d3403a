/*
 * A block tied to one Power. When used on the server it either sets the player's shrine and
 * devotion, or, when the player is sneaking, hallows it by spending favour through Favour.spend
 * and registering with Hallows. The HALLOWED block-state property only mirrors the Hallows record.
 * It is resynced on every use because the record can lapse without the block changing. Breaking a
 * hallowed shrine lifts the record and counts as a taboo against the shrine's power.
 */
package com.melnevex.magic.school.divine;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A power's shrine. Used, it becomes the player's shrine and their devotion;
 * used sneaking, it is hallowed for a day at a price in favour. Breaking a
 * hallowed shrine is a desecration.
 */
public final class ShrineBlock extends Block {

    /** Whether the shrine stands in a hallow. */
    public static final BooleanProperty HALLOWED = BooleanProperty.create("hallowed");

    private final Power power;

    public ShrineBlock(BlockBehaviour.Properties properties, Power power) {
        super(properties);
        this.power = power;
        // Every shrine starts unhallowed.
        this.registerDefaultState(this.stateDefinition.any().setValue(HALLOWED, false));
    }

    public Power power() {
        return power;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALLOWED);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client gets SUCCESS with no effect, because all changes happen on the server.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        // Every use counts as meeting the divine school, whichever branch follows.
        Progression.met(sp, School.DIVINE);
        Hallows hallows = Hallows.get(server);
        boolean hallowed = hallows.at(server, pos) != null;
        // The glow follows the hallow, which may have lapsed since.
        if (state.getValue(HALLOWED) != hallowed) {
            server.setBlock(pos, state.setValue(HALLOWED, hallowed), Block.UPDATE_ALL);
        }
        if (!sp.isShiftKeyDown()) {
            // The position is stored together with its dimension, and made immutable because a
            // BlockPos passed in may be mutable.
            FavourState.set(sp, FavourState.of(sp).withShrine(GlobalPos.of(server.dimension(), pos.immutable()), power));
            sp.sendOverlayMessage(say("devoted", power.title()));
            return InteractionResult.SUCCESS;
        }
        // An existing hallow is neither renewed nor charged a second time.
        if (hallowed) {
            sp.sendOverlayMessage(say("hallowed_already", power.title()));
            return InteractionResult.SUCCESS;
        }
        // The per-player limit is checked before favour, so a player at the limit is told so and
        // spends nothing.
        if (Hallows.keptBy(server, sp.getUUID()) >= Hallows.MOST_PER_PLAYER) {
            sp.sendOverlayMessage(say("hallow_most", Hallows.MOST_PER_PLAYER));
            return InteractionResult.FAIL;
        }
        // The small margin lets favour that sits a rounding error below COST still pay.
        if (Favour.of(sp, power) + 0.0001F < Hallows.COST) {
            sp.sendOverlayMessage(say("hallow_favour", Math.round(Hallows.COST), power.title(),
                    Math.round(Favour.of(sp, power))));
            return InteractionResult.FAIL;
        }
        // Favour is spent before the hallow is registered, and both happen only after every check
        // above has passed.
        Favour.spend(sp, power, Hallows.COST);
        hallows.hallow(server, pos, power, sp.getUUID());
        server.setBlock(pos, state.setValue(HALLOWED, true), Block.UPDATE_ALL);
        server.playSound(null, pos, SoundEvents.BELL_RESONATE, SoundSource.BLOCKS, 0.7F, 1.1F);
        sp.sendOverlayMessage(say("hallowed", power.title(), Hallows.RADIUS));
        return InteractionResult.SUCCESS;
    }

    /** Breaking a hallowed shrine lifts the hallow and costs the breaker favour. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The hallow record, not the HALLOWED property, decides whether breaking counts, so a
        // shrine whose glow is stale still follows the record.
        if (level instanceof ServerLevel server && Hallows.get(server).at(server, pos) != null) {
            // The hallow is lifted for any breaker, creative players included; only the favour
            // penalty is limited to non-creative players.
            Hallows.get(server).lift(pos);
            if (player instanceof ServerPlayer sp && !sp.isCreative()) {
                Deeds.taboo(sp, power, Hallows.DESECRATION);
                sp.sendOverlayMessage(say("desecrated", power.title()));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    private static Component say(String key, Object... args) {
        // Every message key shares the shrine prefix, and args fill the translation's placeholders
        // in order.
        return Component.translatable("message.melnevex_magic.shrine." + key, args);
    }
}
