/*
 * Item that stores a DowsingTarget component on its own stack. Clicking a block whose state maps
 * to an ore family tunes it. Using it in the air tunes it from the other hand's item, or, if that
 * names no family and the rod is already tuned, runs Dowsing.pull once. Tuning and pulling happen
 * only on the server, and the client returns the same result so the hand still animates.
 */
package com.melnevex.core.material;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * A dowsing rod: use it on an ore, or with an ore or raw metal in the other hand, to tune it to that
 * metal; held tuned, it pulls towards the nearest such ore.
 */
public class DowsingRodItem extends Item {
    public DowsingRodItem(Item.Properties properties) {
        super(properties);
    }

    /** Used on a block: an ore tunes the rod to its family. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Optional<DowsingTarget> target = DowsingTarget.ofBlock(context.getLevel().getBlockState(context.getClickedPos()));
        // Any block that is not an ore passes, letting the click fall through to other behaviour.
        if (target.isEmpty()) return InteractionResult.PASS;
        if (context.getPlayer() instanceof ServerPlayer player) tune(player, context.getItemInHand(), target.get());
        // Returns SUCCESS on both sides, though only the server changes the stack.
        return InteractionResult.SUCCESS;
    }

    /** Used in the air: tunes to the sample in the other hand, or else dowses at once. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack rod = player.getItemInHand(hand);
        // The hand that does not hold the rod; its item is the sample.
        ItemStack other = player.getItemInHand(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        Optional<DowsingTarget> sample = DowsingTarget.ofItem(other);
        DowsingTarget tuned = rod.get(CoreMaterials.DOWSING_TARGET.get());
        // Passes when there is neither a sample to tune from nor a tuning to dowse with.
        if (sample.isEmpty() && tuned == null) return InteractionResult.PASS;
        if (player instanceof ServerPlayer server) {
            // A sample takes priority over an existing tuning, so holding a new ore retunes the
            // rod instead of dowsing.
            if (sample.isPresent()) tune(server, rod, sample.get());
            else Dowsing.pull(server, tuned);
        }
        return InteractionResult.SUCCESS;
    }

    private static void tune(ServerPlayer player, ItemStack rod, DowsingTarget target) {
        // Overwrites any earlier target on this stack.
        rod.set(CoreMaterials.DOWSING_TARGET.get(), target);
        player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 1.2F);
        player.sendOverlayMessage(Component.translatable("item.melnevex_core.dowsing_rod.tuned", target.name()));
    }
}
