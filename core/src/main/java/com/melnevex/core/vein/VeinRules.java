/*
 * Decides whether a block break may start a vein, how many extra blocks the held tool or mining
 * hand may pay for, and how the world looks to VeinPlanner. The same rules serve the server and
 * the client preview. plan is the entry point. It clamps the player's settings to the shape's
 * limits under the reach trait, works out the budget, and hands VeinPlanner a Site whose answers
 * come from properTool, the fluid state and the struck block's vein tags. seal runs afterwards on
 * each block actually taken.
 */
package com.melnevex.core.vein;

import com.melnevex.core.trait.PlayerTraits;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jspecify.annotations.Nullable;

/**
 * The vein miner's rules, shared by the server and the client preview: who may start a vein, what the
 * tool can take, how much wear it may spend, and how the world looks to the planner.
 */
public final class VeinRules {
    private VeinRules() {
    }

    /**
     * A tool that pays for its vein in something other than wear (a charge, say) and prices each block.
     */
    public interface PricedTool {
        /** How many more blocks the tool can take beyond the broken one, priced as {@code state}, at most {@code most}. */
        int veinBudget(Player player, ItemStack stack, int most, BlockState state);
    }

    /** How far the player's cuts may reach: 1 by default, raised or lowered by the vein reach trait. */
    public static double reachScale(Player player) {
        return PlayerTraits.value(player, PlayerTraits.VEIN_REACH, 1.0);
    }

    /** Whether the player plugs fluids beside the vein instead of stopping at them. */
    public static boolean sealing(Player player) {
        return PlayerTraits.has(player, PlayerTraits.VEIN_SEALING);
    }

    /** Whether the held tool, or a mining hand, is right for the block. */
    public static boolean properTool(Player player, Level level, BlockPos pos, BlockState state) {
        VeinHands.Hand hand = VeinHands.of(player);
        // A mining hand, when present, fully replaces the held item in both the tool check and the
        // budget.
        if (hand != null) return hand.digs(player, state);
        ItemStack held = player.getMainHandItem();
        // An item with no TOOL component never qualifies, even if isCorrectToolForDrops would
        // accept the block.
        return held.get(DataComponents.TOOL) != null && held.isCorrectToolForDrops(state);
    }

    /** Whether a break of this block may start a vein. */
    public static boolean canStart(Player player, Level level, BlockPos pos, BlockState state, VeinSettings settings) {
        // The cheap settings checks come first, and the sneak check applies only when sneaking is
        // set to mean a single block. A negative destroy speed marks an unbreakable block, which
        // never starts a vein.
        if (!settings.enabled() || player.isSpectator()) return false;
        if (settings.sneakSingle() && player.isShiftKeyDown()) return false;
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0) return false;
        return properTool(player, level, pos, state);
    }

    /** The blocks beyond the broken one that the tool may take, priced as stone. */
    public static int budget(Player player) {
        return budget(player, false, null);
    }

    /**
     * The blocks beyond the broken one that the hand or tool may take. Wear keeps one point back, and
     * the broken block's own point comes out of it unless {@code firstPaid}.
     */
    public static int budget(Player player, boolean firstPaid, @Nullable BlockState state) {
        // Starts from the most blocks the reach scale allows. Every branch below caps its answer
        // at this figure.
        int most = VeinPlanner.maxBlocks(reachScale(player));
        VeinHands.Hand hand = VeinHands.of(player);
        if (hand != null) return hand.budget(player, most, firstPaid);
        ItemStack held = player.getMainHandItem();
        // A priced tool with no block given is charged as if the blocks were default stone.
        if (held.getItem() instanceof PricedTool tool) {
            return tool.veinBudget(player, held, most, state == null ? Blocks.STONE.defaultBlockState() : state);
        }
        // An item that takes no wear is limited only by reach.
        if (!held.isDamageableItem()) return most;
        int left = held.getMaxDamage() - held.getDamageValue();
        // With 10 points left and firstPaid false, the result is 10 - 2 = 8 extra blocks: one
        // point pays for the struck block and one is held back. With firstPaid it is 9. Below zero
        // it clamps to 0, and above most it clamps to most.
        return Math.clamp(left - (firstPaid ? 1 : 2), 0, most);
    }

    /** Whether the tool is down to its last point and must not take the block. */
    public static boolean worn(Player player, BlockState state) {
        VeinHands.Hand hand = VeinHands.of(player);
        if (hand != null) return hand.worn(player);
        ItemStack held = player.getMainHandItem();
        // Asks a priced tool for a budget of at most 1, so worn means it cannot pay for even one
        // block of this state.
        if (held.getItem() instanceof PricedTool tool) return tool.veinBudget(player, held, 1, state) <= 0;
        // A tool with exactly one point left counts as worn, which matches the point that budget
        // holds back.
        return held.isDamageableItem() && held.getMaxDamage() - held.getDamageValue() <= 1;
    }

    /** The plan for a preview: the broken block not yet paid. */
    public static VeinPlan plan(Player player, Level level, BlockPos pos, BlockState state, Direction face,
                                VeinSettings settings) {
        return plan(player, level, pos, state, face, settings, false);
    }

    /** The plan for a swing at {@code pos}, within the player's reach and the tool's budget. */
    public static VeinPlan plan(Player player, Level level, BlockPos pos, BlockState state, Direction face,
                                VeinSettings settings, boolean firstPaid) {
        VeinShape shape = settings.shape();
        double scale = reachScale(player);
        // The stored reach and width may be outside the shape's range, so they are clamped here
        // before planning. The reach uses the player's current scale, and the width becomes 1 or
        // 3.
        VeinSettings held = new VeinSettings(settings.enabled(), shape, shape.clampReach(settings.reach(), scale),
                shape.clampWidth(settings.width()), settings.sneakSingle());
        // The last two arguments are the struck block's height relative to the player's feet
        // (positive when it is above) and the budget. The budget is priced on the struck state and
        // follows the same firstPaid choice.
        return VeinPlanner.plan(site(player, level, state), pos, face, player.getDirection(),
                pos.getY() - player.getBlockY(), held, budget(player, firstPaid, state));
    }

    /** The world as the planner sees it for this player and struck block. */
    public static VeinPlanner.Site site(Player player, Level level, BlockState origin) {
        // Both the sealing trait and the origin's vein tags are read once, so the returned Site
        // does not notice later changes to either.
        boolean seals = sealing(player);
        Set<TagKey<Block>> kinds = kinds(origin);
        return new VeinPlanner.Site() {
            @Override
            public VeinPlanner.Cell cell(BlockPos p) {
                // Unloaded chunks stop the planner rather than being read.
                if (!level.isLoaded(p)) return VeinPlanner.Cell.STOP;
                BlockState state = level.getBlockState(p);
                if (state.isAir()) return VeinPlanner.Cell.PASS;
                // A cell holding fluid always stops the cut, even for a sealing player. Sealing
                // only changes the answer from fluid().
                if (!level.getFluidState(p).isEmpty() || state.getDestroySpeed(level, p) < 0) {
                    return VeinPlanner.Cell.STOP;
                }
                return properTool(player, level, p, state) ? VeinPlanner.Cell.MINE : VeinPlanner.Cell.STOP;
            }

            @Override
            public boolean fluid(BlockPos p) {
                // A sealing player plugs the fluid instead.
                return !seals && level.isLoaded(p) && !level.getFluidState(p).isEmpty();
            }

            @Override
            public boolean sameVein(BlockPos p) {
                if (!level.isLoaded(p)) return false;
                BlockState state = level.getBlockState(p);
                // Two blocks are in the same vein if they are the same block, or if they share any
                // ore or log tag taken from the origin.
                return state.is(origin.getBlock()) || kinds.stream().anyMatch(state::is);
            }
        };
    }

    /** Plugs every fluid beside a taken block with stone, so the opening stays dry. */
    public static void seal(Level level, BlockPos pos, BlockState state) {
        // A taken block that is overworld base stone plugs with its own state, so granite plugs
        // with granite. Anything else plugs with default stone.
        BlockState plug = state.is(BlockTags.BASE_STONE_OVERWORLD) ? state : Blocks.STONE.defaultBlockState();
        for (Direction d : Direction.values()) {
            BlockPos p = pos.relative(d);
            // Blocks that can be waterlogged are left alone, so the block holding the fluid is not
            // replaced.
            if (!level.getFluidState(p).isEmpty()
                    && !level.getBlockState(p).hasProperty(BlockStateProperties.WATERLOGGED)) {
                level.setBlockAndUpdate(p, plug);
            }
        }
    }

    /** The tags that make two blocks one vein: ore kinds ({@code c:ores/...}) and wood kinds ({@code ..._logs}). */
    private static Set<TagKey<Block>> kinds(BlockState state) {
        // && binds tighter than ||. A tag therefore counts if it is in namespace c with a path
        // starting "ores/", or if its path ends in "_logs" in any namespace.
        return state.tags()
                .filter(t -> t.location().getNamespace().equals("c") && t.location().getPath().startsWith("ores/")
                        || t.location().getPath().endsWith("_logs"))
                .collect(Collectors.toSet());
    }
}
