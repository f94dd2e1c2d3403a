/*
 * A Necromancy practice block that earns Grave Dust in two ways. Each call to rate first takes
 * every remain within REACH for a whole Grave Dust of progress each. It then reports a per-minute
 * rate only while bone fuel burns. useExtra is how that fuel arrives, and why turns the fuel state
 * into a status message.
 */
package com.melnevex.magic.school.necromancy;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Necromancy's practice block. It grinds the dead: every remain within reach
 * is drawn in and becomes a Grave Dust at once, and fed bone it grinds on
 * slowly by itself.
 */
public final class OssuaryBlock extends PracticeBlock {

    /** How far the ossuary draws remains from, blocks. */
    public static final double REACH = 4.0;
    /** Grave Dust a minute while grinding bone. */
    public static final double BONE_A_MINUTE = 0.5;
    /** Fuel ticks one bone gives. */
    public static final int BONE_TICKS = 1_200;

    public OssuaryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.NECROMANCY;
    }

    @Override
    public Item reagent() {
        return NecroContent.GRAVE_DUST.get();
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // The dead nearby are drawn in first, a whole Grave Dust each.
        for (Remains.Remain remain : Remains.near(level, Vec3.atCenterOf(pos), REACH)) {
            // Once the store is full the loop stops. Remains not yet reached stay in the list for
            // later calls.
            if (practice.stored() >= PracticeBlockEntity.MAX_STORED) break;
            // take returns false if the remain was already removed elsewhere. Progress is
            // therefore only added for a remain this call actually spent.
            if (Remains.take(level, remain)) practice.addProgress(1.0);
        }
        // Progress from remains above is kept even when there is no fuel. With no fuel the bone
        // rate is 0 and only remains count.
        return practice.burn(20) ? BONE_A_MINUTE : 0.0;
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // With no fuel, the message reports REACH rounded to whole blocks (4).
        if (practice.fuel() <= 0) return say("ossuary.empty", reagentName(), Math.round(REACH));
        // Integer division turns fuel ticks into seconds. For example, 2,400 ticks is shown as
        // 120.
        return say("ossuary.grinding", perMinute(BONE_A_MINUTE), reagentName(), practice.fuel() / 20);
    }

    /** Bones and bone blocks feed the grinding. */
    @Override
    protected @Nullable InteractionResult useExtra(ItemStack stack, ServerLevel level, BlockPos pos,
            ServerPlayer player, PracticeBlockEntity practice) {
        // A bone block is worth three bones, 3,600 ticks. Any other item gives 0.
        int ticks = stack.is(Items.BONE) ? BONE_TICKS : stack.is(Items.BONE_BLOCK) ? BONE_TICKS * 3 : 0;
        // Null means the item is not bone fuel, so this method claims nothing for the use.
        if (ticks == 0) return null;
        // When the fuel cannot be added, nothing is consumed. The click still reports SUCCESS, so
        // it counts as handled.
        if (!practice.addFuel(ticks)) {
            player.sendOverlayMessage(say("ossuary.full"));
            return InteractionResult.SUCCESS;
        }
        // Creative players keep the item they fed in.
        if (!player.isCreative()) stack.shrink(1);
        level.playSound(null, pos, SoundEvents.BONE_BLOCK_PLACE, SoundSource.BLOCKS, 0.7f, 0.8f);
        player.sendOverlayMessage(say("ossuary.fed", practice.fuel() / 20));
        return InteractionResult.SUCCESS;
    }
}
