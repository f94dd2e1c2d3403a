/*
 * Gives bark when an axe strips a log, and lets bark be soaked into pulp at a water cauldron.
 * Right-clicks on a log with an item carrying the axe block transformer are queued in PENDING. On
 * the next server tick each queued position is checked again, and bark drops only where the block
 * became a different log. The queue is emptied after each tick that has entries, and when the
 * server stops. Each soak uses BARK_PER_PULP bark and one cauldron water level to make one pulp.
 */
package com.melnevex.core.nature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.BlockTransformer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockItemTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockTransformers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCauldronInteractionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class BarkAndPulp {

    public static final int PER_STRIP = 1;
    public static final int BARK_PER_PULP = 4;
    public static final int PAPER_PER_PULP = 3;

    public static final TagKey<Item> BARK = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("melnevex_core", "bark"));

    private BarkAndPulp() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(BarkAndPulp::cauldrons);
        NatureGameTests.install(modBus);

        // Lowest priority means cancellations by other listeners are already visible to the
        // isCanceled check in clicked.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BarkAndPulp::clicked);

        NeoForge.EVENT_BUS.addListener(BarkAndPulp::tick);
        // Drops entries that still hold levels from a stopped server.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> PENDING.clear());
    }

    /**
     * Receives the state recorded before stripping, so the birch check looks at the original log.
     */
    public static ItemStack barkFor(BlockState before) {
        return new ItemStack(before.is(BlockItemTags.BIRCH_LOGS.block()) ? CoreNature.BIRCH_BARK.get() : CoreNature.BARK.get(), PER_STRIP);
    }

    // Axe clicks on logs, checked on the next server tick to see whether the log was stripped
    private record Strip(ServerLevel level, BlockPos pos, BlockState before) {}
    private static final List<Strip> PENDING = new ArrayList<>();

    private static void clicked(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;

        ItemStack tool = event.getItemStack();
        Holder<BlockTransformer> transformer = tool.get(DataComponents.BLOCK_TRANSFORMER);
        // Only items whose transformer is the axe one count, so other tools and plain items are
        // ignored.
        if (transformer == null || !transformer.is(BlockTransformers.AXE)) return;

        BlockState state = level.getBlockState(event.getPos());
        if (state.is(BlockTags.LOGS)) {
            // The position is made immutable because the entry must outlive the event.
            PENDING.add(new Strip(level, event.getPos().immutable(), state));
        }
    }

    private static void tick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        for (Strip strip : PENDING) {
            BlockState now = strip.level().getBlockState(strip.pos());
            // An unchanged block means the click did not strip anything. A non-log means the block
            // is gone or was replaced. Neither case drops bark, while oak log turning into
            // stripped oak log does.
            if (now.getBlock() == strip.before().getBlock() || !now.is(BlockTags.LOGS)) continue;

            Block.popResource(strip.level(), strip.pos(), barkFor(strip.before()));
        }
        // Clearing after the loop means each click is checked exactly once.
        PENDING.clear();
    }

    private static void cauldrons(RegisterCauldronInteractionEvent.Interaction event) {
        // Any item in the bark tag used on a water cauldron is routed to soak.
        event.register(Identifier.withDefaultNamespace("water"), BARK, BarkAndPulp::soak);
    }

    private static InteractionResult soak(BlockState state, Level level, BlockPos pos,
                                         Player player, InteractionHand hand,
                                         ItemStack held) {
        // Players with infinite materials skip the count check. A short stack, such as 3 bark when
        // 4 are needed, only shows a message, but still returns SUCCESS, so the click is consumed.
        if (held.getCount() < BARK_PER_PULP && !player.hasInfiniteMaterials()) {
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_core.bark.short", BARK_PER_PULP));
            }
            return InteractionResult.SUCCESS;
        }
        if (!level.isClientSide()) {
            if (!player.hasInfiniteMaterials()) held.shrink(BARK_PER_PULP);

            ItemStack pulp = new ItemStack(CoreNature.PULP.get());
            // Pulp that doesn't fit in the inventory is dropped at the player instead.
            if (!player.getInventory().add(pulp)) player.spawnAtLocation((ServerLevel) level, pulp);

            // Each pulp costs one water level from the cauldron.
            LayeredCauldronBlock.lowerFillLevel(state, level, pos);
            level.playSound(null, pos, SoundEvents.BOAT_PADDLE_WATER, SoundSource.BLOCKS, 0.9F, 0.7F);
        }
        return InteractionResult.SUCCESS;
    }
}
