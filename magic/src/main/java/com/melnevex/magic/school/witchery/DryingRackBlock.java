/*
 * A witchery practice block that declares pulp as its dry input, yielding three paper per 30
 * seconds, and dried herbs as its reagent. The reagent's output comes from rate, which burns
 * stored fuel. Herbs or bitterbark add that fuel through useExtra, which also hangs pulp. A
 * moonlit rack burns fuel twice as fast and dries twice as much, so fuel per unit of reagent stays
 * the same. why reports the state to the player using the same moon test and the same herb count.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.core.nature.CoreNature;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The drying rack: pulp hung on it dries into paper, and herbs hung on it fuel
 * the drying of its reagent, twice as fast under a full moon.
 */
public final class DryingRackBlock extends PracticeBlock {
    /** Drying fuel one hung herb adds, in ticks. */
    public static final int HERB_TICKS = 640;
    /** Reagent dried a minute, before the moonlight bonus. */
    public static final double DRIED_A_MINUTE = 2;

    /**
     * Full 16-pixel footprint, 14 pixels tall.
     */
    private static final VoxelShape SHAPE = Block.column(16, 0, 14);

    public DryingRackBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override public School school() { return School.WITCHERY; }
    @Override public @Nullable Item dryInput() { return CoreNature.PULP.get(); }
    @Override public Item dryOutput() { return Items.PAPER; }
    @Override public int dryOutputCount() { return 3; }
    @Override public int drySeconds() { return 30; }
    @Override public Item reagent() { return WitcheryContent.DRIED_HERBS.get(); }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** Open to the sky at night under a full moon. */
    public static boolean moonlit(ServerLevel level, BlockPos pos) {
        // A full moon's brightness is 1.0, so the 0.99 threshold admits only the full moon.
        return level.canSeeSky(pos.above()) && KettleBlockEntity.night(level, pos)
                && level.getMoonBrightness(pos) >= 0.99f;
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        boolean moon = moonlit(level, pos);
        // When burning fails, the rate is 0, so nothing dries without fuel. Otherwise the yield is
        // 2 a minute, or 4 under the moon for double the burn.
        if (!practice.burn(moon ? 40 : 20)) return 0;
        return DRIED_A_MINUTE * (moon ? 2 : 1);
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        if (practice.fuel() <= 0) return say("drying_rack.bare", reagentName());
        boolean moon = moonlit(level, pos);
        return say(moon ? "drying_rack.moon" : "drying_rack.drying",
                perMinute(DRIED_A_MINUTE * (moon ? 2 : 1)), reagentName(), (practice.fuel() + HERB_TICKS - 1) / HERB_TICKS);
    }

    /** Herbs and bitterbark both hang on the rack as drying fuel. */
    public static boolean herb(ItemStack stack) {
        return stack.is(Virtue.HERBS) || stack.is(WitcheryContent.BITTERBARK.get());
    }

    @Override
    @Nullable
    protected InteractionResult useExtra(ItemStack stack, ServerLevel level, BlockPos pos, ServerPlayer player, PracticeBlockEntity practice) {
        if (stack.is(CoreNature.PULP.get())) {
            // A full rack still returns SUCCESS, so the click is consumed and the stack kept.
            if (!practice.hang()) { player.sendOverlayMessage(say("drying_rack.full")); return InteractionResult.SUCCESS; }
            // Creative players keep their item; otherwise one pulp is taken only after hang
            // succeeded.
            if (!player.isCreative()) stack.shrink(1);
            level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.BLOCKS, 0.6f, 0.8f);
            player.sendOverlayMessage(say("drying_rack.pulp", practice.wet()));
            return InteractionResult.SUCCESS;
        }
        // Returning null signals this method didn't handle the stack.
        if (!herb(stack)) return null;

        // Fuel goes in whole herbs of 640 ticks. If addFuel refuses, nothing is taken from the
        // stack.
        if (!practice.addFuel(HERB_TICKS)) { player.sendOverlayMessage(say("drying_rack.full")); return InteractionResult.SUCCESS; }
        if (!player.isCreative()) stack.shrink(1);
        level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.BLOCKS, 0.6f, 1.2f);
        player.sendOverlayMessage(say("drying_rack.hung", (practice.fuel() + HERB_TICKS - 1) / HERB_TICKS));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Client-side spore particles show only while the rack is LIT, on one call in four.
        if (!state.getValue(LIT) || random.nextInt(4) != 0) return;
        level.addParticle(ParticleTypes.FALLING_SPORE_BLOSSOM, pos.getX() + 0.2 + random.nextDouble() * 0.6, pos.getY() + 0.8,
                pos.getZ() + 0.2 + random.nextDouble() * 0.6, 0, 0, 0);
    }
}
