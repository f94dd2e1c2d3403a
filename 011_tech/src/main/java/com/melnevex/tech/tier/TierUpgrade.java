package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.TagValueInput;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Moves a block in place to another tier of its family, keeping the properties both blocks share and the data of its
 * block entity.
 *
 * <p>Upgrading swaps the block for the block of the new tier, one tier per step.
 */
public final class TierUpgrade {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** What came of a check or an attempt, with a translation key for each outcome. */
    public enum Result {
        /** Moved up, statistics and all. */
        UPGRADED,
        /** Nothing here is a tiered machine. */
        NOT_A_MACHINE,
        /** It is already that tier. */
        SAME_TIER,
        /** It is already past it; downgrades are not done on a machine. */
        ALREADY_PAST,
        /** Skips a tier; moves go one tier at a time. */
        SKIPS_TIERS,
        /** Its family has no such tier. */
        NO_SUCH_TIER,
        /** Already the top tier; there is nowhere up from here. */
        TOP_TIER,
        /** The machine is mid-rebuild. */
        REBUILDING,
        /** The player may not touch this block. */
        NOT_ALLOWED,
        /** No kit for the tier is at hand. */
        NO_KIT,
        /** Something went wrong putting the new block down. */
        FAILED;

        public String key() {
            // For example, NO_KIT gives "tier.melnevex_tech.upgrade.no_kit".
            return "tier.melnevex_tech.upgrade." + name().toLowerCase(Locale.ROOT);
        }
    }

    public record Outcome(Result result, @Nullable Tier from, @Nullable Tier kit, @Nullable Tier to, int steps) {
        public boolean upgraded() {
            // Counts as upgraded only when at least one step went through, regardless of the
            // result.
            return steps > 0;
        }

        public Component message() {
            // A missing tier or kit counts as 0 in the message arguments. For example, from tier 2
            // gives wanted 3.
            var lowest = from == null ? 0 : from.number();
            var wanted = lowest + 1;
            var top = kit == null ? 0 : kit.number();
            return switch (result) {
                case UPGRADED -> Component.translatable(result.key(), to == null ? Component.empty() : to.label());
                case SAME_TIER, ALREADY_PAST -> Component.translatable(result.key(), lowest, top);
                case SKIPS_TIERS -> Component.translatable(result.key(), lowest, wanted);
                case NO_SUCH_TIER, NO_KIT -> Component.translatable(result.key(), top);
                default -> Component.translatable(result.key());
            };
        }
    }

    private TierUpgrade() {
    }

    /** Whether a block could move to {@code kit} and, if not, why. */
    public static Result check(BlockState state, Tier kit) {
        if (!(state.getBlock() instanceof TieredBlock tiered)) return Result.NOT_A_MACHINE;
        var at = tiered.tier();
        // The order matters: SAME_TIER and ALREADY_PAST are tested before the skip test, and the
        // family lookup comes last. A kit two tiers up therefore reports SKIPS_TIERS even when the
        // family lacks that tier.
        if (kit == at) return Result.SAME_TIER;
        if (!kit.isAbove(at)) return Result.ALREADY_PAST;
        // Exactly one step is allowed: from tier 2 only a tier-3 kit passes, and tier 4 is
        // SKIPS_TIERS.
        if (kit.number() > at.number() + 1) return Result.SKIPS_TIERS;
        if (!tiered.tierFamily().has(kit)) return Result.NO_SUCH_TIER;
        return Result.UPGRADED;
    }

    /**
     * Upgrades the block at {@code pos} by one tier with the kit in {@code stack}, if {@code player} may use it there.
     *
     * <p>{@code stack} must be a kit; it is consumed when the move goes through, and not otherwise.
     */
    public static Outcome apply(ServerLevel level, BlockPos pos, @Nullable Player player, Direction face, ItemStack stack) {
        var from = tierAt(level, pos);
        if (stack.isEmpty() || !(stack.getItem() instanceof TierKitItem kit)) {
            // Here `to` equals `from`, because nothing was changed.
            return new Outcome(Result.NO_KIT, from, null, from, 0);
        }

        var result = step(level, pos, player, face, kit.tier(), stack, true);
        // The kit is spent only on success, so every refusal leaves the stack whole.
        if (result == Result.UPGRADED) stack.consume(1, player);
        return new Outcome(result, from, kit.tier(), tierAt(level, pos), result == Result.UPGRADED ? 1 : 0);
    }

    /**
     * Moves a block up every tier the player's kits allow, drawing them from the hands first and then the inventory,
     * and starts one rebuild at the end.
     *
     * <p>It stops at the top tier, when no kit for the next tier up is found, or at the first step that is refused.
     * The steps already taken are kept.
     */
    public static Outcome applyAll(ServerLevel level, BlockPos pos, Player player, Direction face) {
        var from = tierAt(level, pos);
        if (from == null) return new Outcome(Result.NOT_A_MACHINE, null, null, null, 0);

        var steps = 0;
        var reason = Result.UPGRADED;
        var last = (Tier) null;

        // Each pass re-reads the tier from the world, so it always steps from the block actually
        // placed. A failed swap ends the loop with the steps taken so far kept.
        while (true) {
            var at = tierAt(level, pos);
            if (at == null) {
                reason = Result.FAILED;
                break;
            }

            var wanted = at.next();
            if (wanted.isEmpty()) {
                reason = Result.TOP_TIER;
                break;
            }

            last = wanted.get();
            var kit = findKit(player, last);
            if (kit.isEmpty()) {
                reason = Result.NO_KIT;
                break;
            }

            var result = step(level, pos, player, face, last, kit, false);
            if (result != Result.UPGRADED) {
                reason = result;
                break;
            }

            kit.consume(1, player);
            steps++;
        }

        // The rebuild starts only when at least one step was taken.
        if (steps > 0 && level.getBlockEntity(pos) instanceof TieredMachine machine) {
            machine.rebuild().start(level, pos);
        }

        // Any progress reports UPGRADED, and `last` is the tier the loop stopped at or wanted
        // next. When the loop stops on a refusal, `last` can be a tier that was not reached.
        return new Outcome(steps > 0 ? Result.UPGRADED : reason, from, last, tierAt(level, pos), steps);
    }

    /** Finds the kit for {@code tier} on the player, held in a hand first. */
    public static ItemStack findKit(Player player, Tier tier) {
        // Hands are searched before the inventory, in the order main hand then offhand, so a held
        // kit is spent first. An empty result is ItemStack.EMPTY, never null.
        for (var held : new ItemStack[] {player.getMainHandItem(), player.getOffhandItem()}) {
            if (held.getItem() instanceof TierKitItem kit && kit.tier() == tier) return held;
        }

        var inventory = player.getInventory();
        for (var slot = 0; slot < inventory.getContainerSize(); slot++) {
            var stack = inventory.getItem(slot);
            if (stack.getItem() instanceof TierKitItem kit && kit.tier() == tier) return stack;
        }

        return ItemStack.EMPTY;
    }

    /** The tier of the block at {@code pos}, or null when there is no machine there. */
    public static @Nullable Tier tierAt(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof TieredBlock tiered ? tiered.tier() : null;
    }

    private static Result step(
            ServerLevel level, BlockPos pos, @Nullable Player player, Direction face, Tier kit, ItemStack stack,
            boolean startRebuild) {
        // An unloaded position is refused before its state is read.
        if (!level.isLoaded(pos)) return Result.FAILED;

        var state = level.getBlockState(pos);
        var reason = check(state, kit);
        if (reason != Result.UPGRADED) return reason;

        // The permission check only runs when there is a player; a null player skips it.
        if (player != null && (!player.mayUseItemAt(pos, face, stack) || !level.mayInteract(player, pos))) {
            return Result.NOT_ALLOWED;
        }

        var old = level.getBlockEntity(pos);
        // A machine in the middle of a rebuild is never swapped, which keeps its work from being
        // cut off partway.
        if (old instanceof TieredMachine machine && machine.rebuild().active()) return Result.REBUILDING;

        var tiered = (TieredBlock) state.getBlock();
        // check() has already confirmed that the family has this tier, so orElseThrow does not
        // fire here.
        var block = tiered.tierFamily().block(kit).orElseThrow().get();
        var next = copyProperties(state, block.defaultBlockState());

        // The save is taken before the swap, because setBlock replaces the old block entity and
        // its data would be gone afterwards.
        var saved = old == null ? null : old.saveWithoutMetadata(level.registryAccess());

        // The same flags are used for the swap and for putting the old block back, so both
        // placements update the world alike.
        var flags = 259;
        if (!level.setBlock(pos, next, flags)) {
            return Result.FAILED;
        }

        var fresh = level.getBlockEntity(pos);
        // Only when both the old and the new block have a block entity is the data carried over;
        // otherwise the new block starts from its defaults.
        if (saved != null && fresh != null) {
            try {
                load(fresh, saved, level);
            } catch (RuntimeException broken) {
                LOGGER.error(
                        "Tier upgrade of {} at {} could not load its save into {}; putting the old block back",
                        state, pos, next, broken);
                level.setBlock(pos, state, flags);
                var back = level.getBlockEntity(pos);
                if (back != null) load(back, saved, level);
                return Result.FAILED;
            }
        }
        // Marks the block entity dirty so that the loaded data is saved with the chunk.
        if (fresh != null) fresh.setChanged();

        // Runs after every swap, because a menu opened on the replaced block entity would
        // otherwise stay open on a block that is gone.
        closeStaleMenus(level);

        // applyAll passes false and starts a single rebuild after its last step, so a multi-tier
        // climb does not start one rebuild per tier.
        if (startRebuild && fresh instanceof TieredMachine machine) {
            machine.rebuild().start(level, pos);
        }
        return Result.UPGRADED;
    }

    /** Closes every open menu that is no longer valid for its player, such as one opened on the swapped block. */
    private static void closeStaleMenus(ServerLevel level) {
        for (var player : level.players()) {
            if (player.containerMenu == player.inventoryMenu) continue;
            if (!player.containerMenu.stillValid(player)) player.closeContainer();
        }
    }

    /** Loads saved data into a block entity, reporting any problems with it to the log. */
    private static void load(BlockEntity entity, CompoundTag saved, ServerLevel level) {
        try (var reporter = new ProblemReporter.ScopedCollector(LOGGER)) {
            entity.loadWithComponents(TagValueInput.create(reporter, level.registryAccess(), saved));
        }
    }

    /** Copies the value of every property both states define from {@code from} onto {@code to}. */
    public static BlockState copyProperties(BlockState from, BlockState to) {
        // Properties that only one of the two states has are dropped, and those on `to` keep their
        // defaults.
        for (var property : from.getProperties()) {
            if (to.hasProperty(property)) to = copy(from, to, property);
        }
        return to;
    }

    /**
     * The generic helper ties the value's type to the property so that setValue compiles.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }
}
