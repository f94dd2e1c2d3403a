package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.workshop.Workmanship;
import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.TagValueInput;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Upgrading a tiered machine to the next rung, and the reason when it cannot be done.
 *
 * <p>Nothing is lost in the moment between: the block entity's contents are read out, the block is
 * replaced, and they are read back in.</p>
 */
public final class TierUpgrade {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * What the upgrade did, or why it did not.
     */
    public enum Result {
        /** Upgraded. */
        UPGRADED,
        /** Not a machine in a tiered family. */
        NOT_A_MACHINE,
        /** Already that tier. */
        SAME_TIER,
        /** Already above it. */
        ALREADY_PAST,
        /** The kit is more than one rung up. */
        SKIPS_TIERS,
        /** The family has not cut that tier. */
        NO_SUCH_TIER,
        /** Already on top. */
        TOP_TIER,
        /** The machine is still rebuilding. */
        REBUILDING,
        /** The level would not allow it: protected, or not yours. */
        NOT_ALLOWED,
        /** No kit. */
        NO_KIT,
        /** The rung being added names a part that is not on hand. */
        NO_PART,
        /** Something refused to take hold. */
        FAILED;

        /** The tooltip's key for this verdict. */
        public String key() {
            return "tier.melnevex_tech.upgrade." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The verdict, with the numbers it came from, so the feedback and the builder both read the one
     * answer. It carries how many rungs were taken and where it started.
     */
    public record Outcome(
            Result result, @Nullable Tier from, @Nullable Tier kit, @Nullable Tier to, int steps,
            @Nullable Item part) {

        public Outcome(Result result, @Nullable Tier from, @Nullable Tier kit, @Nullable Tier to, int steps) {
            this(result, from, kit, to, steps, null);
        }

        /** Whether the tier rose. */
        public boolean upgraded() {
            // The tier rose exactly when at least one rung was taken, whatever the result says; a
            // climb that stopped early still counts.
            return steps > 0;
        }

        /** The line to show the player. */
        public Component message() {
            // A null start or kit reads as tier 0, so the message always has numbers to fill; the
            // next rung is one past the start, e.g. at 2 the skip message asks for 3.
            int at = from == null ? 0 : from.number();
            int next = at + 1;
            int k = kit == null ? 0 : kit.number();
            return switch (result) {
                case UPGRADED -> Component.translatable(result.key(),
                        to == null ? Component.empty() : to.label());
                case SAME_TIER, ALREADY_PAST -> Component.translatable(result.key(), at, k);
                case SKIPS_TIERS -> Component.translatable(result.key(), at, next);
                case NO_SUCH_TIER, NO_KIT -> Component.translatable(result.key(), k);
                case NO_PART -> Component.translatable(result.key(),
                        part == null ? Component.empty() : part.getName(new ItemStack(part)));
                default -> Component.translatable(result.key());
            };
        }
    }

    private TierUpgrade() {
    }

    /** Whether {@code kit} can lift {@code state}, and if not, why. */
    public static Result check(BlockState state, Tier kit) {
        if (!(state.getBlock() instanceof TieredBlock block)) {
            return Result.NOT_A_MACHINE;
        }
        Tier at = block.tier();
        // Order matters: same, below, skip, then family, so a kit two rungs up on a family missing
        // that tier reports the skip first.
        if (kit == at) {
            return Result.SAME_TIER;
        }
        if (!kit.isAbove(at)) {
            return Result.ALREADY_PAST;
        }
        // With the machine at 2, a tier 4 kit gives 4 > 3 and is refused; only the tier 3 kit
        // passes.
        if (kit.number() > at.number() + 1) {
            // One use, one rung.
            return Result.SKIPS_TIERS;
        }
        if (!block.tierFamily().has(kit)) {
            return Result.NO_SUCH_TIER;
        }
        return Result.UPGRADED;
    }

    /**
     * Upgrade the block one rung, spending this kit when it did.
     *
     * @param level   the server level
     * @param pos     the machine
     * @param player  who clicked, or {@code null} for something automated
     * @param face    the face clicked
     * @param stack   the item used on it
     * @return what happened, with the machine at the new tier when it did
     */
    public static Outcome apply(
            ServerLevel level, BlockPos pos, @Nullable Player player, Direction face, ItemStack stack) {
        Tier from = tierAt(level, pos);
        // An empty or non-kit stack is answered before any world change, with the tier left where
        // it was.
        if (stack.isEmpty() || !(stack.getItem() instanceof TierKitItem kit)) {
            return new Outcome(Result.NO_KIT, from, null, from, 0);
        }
        Result result = step(level, pos, player, face, kit.tier(), stack, true);
        if (result == Result.NO_PART) {
            // The outcome names the part as well as the tier: the message asks for it by name.
            return new Outcome(result, from, kit.tier(), from, 0, missingPart(level, pos, player, kit.tier()));
        }
        if (result == Result.UPGRADED) {
            // A lucky roll keeps the kit; the part was already spent inside the step either way.
            if (!Workmanship.lucky(player)) {
                stack.consume(1, player);
            }
            // A replacement block is a fresh block entity, so this watches the new one.
            if (player instanceof ServerPlayer rebuilder) {
                TierFirsts.watch(level, pos, rebuilder);
            }
        }
        // The reported tier is read back from the level rather than assumed, so a failed step
        // shows the unchanged tier.
        return new Outcome(result, from, kit.tier(), tierAt(level, pos), result == Result.UPGRADED ? 1 : 0);
    }

    /**
     * Take every rung the carried kits can reach in one go: the machine climbs one rung per kit.
     * The kits are read from and spent out of {@code player}'s own inventory.
     *
     * @return the outcome of the whole climb, with how many rungs were taken
     */
    public static Outcome applyAll(ServerLevel level, BlockPos pos, Player player, Direction face) {
        // A non-machine is turned away before the loop, so the loop's null check only fires if the
        // block vanished between rungs.
        Tier from = tierAt(level, pos);
        if (from == null) {
            return new Outcome(Result.NOT_A_MACHINE, null, null, null, 0);
        }
        int steps = 0;
        Result last = Result.UPGRADED;
        Tier tried = null;
        // Each pass reads the tier afresh from the level, because every rung replaces the block;
        // the loop ends on the top tier, a missing kit, or any refusal.
        while (true) {
            Tier at = tierAt(level, pos);
            if (at == null) {
                last = Result.FAILED;
                break;
            }
            Optional<Tier> next = at.next();
            if (next.isEmpty()) {
                last = Result.TOP_TIER;
                break;
            }
            tried = next.get();
            ItemStack kit = findKit(player, tried);
            if (kit.isEmpty()) {
                last = Result.NO_KIT;
                break;
            }
            // The rebuild is held back here and started once after the loop.
            Result result = step(level, pos, player, face, tried, kit, false);
            // A part missing after some rungs were taken just ends the climb, and the whole is
            // reported as an upgrade.
            if (result == Result.NO_PART && steps == 0) {
                // Same answer as the single use when nothing moved.
                return new Outcome(result, from, tried, from, 0, missingPart(level, pos, player, tried));
            }
            if (result != Result.UPGRADED) {
                last = result;
                break;
            }
            if (!Workmanship.lucky(player)) {
                kit.consume(1, player);
            }
            steps++;
        }
        // Each rung was a different block entity on the way up, so one rebuild starts for the lot
        // rather than one for every rung.
        if (steps > 0 && level.getBlockEntity(pos) instanceof TieredMachine machine) {
            machine.rebuild().start(level, pos);
        }
        if (steps > 0 && player instanceof ServerPlayer rebuilder) {
            TierFirsts.watch(level, pos, rebuilder);
        }
        // The kit reported is the last one tried, which on a stop is the rung that was not taken.
        return new Outcome(steps > 0 ? Result.UPGRADED : last, from, tried, tierAt(level, pos), steps);
    }

    /** The player's own kit for this tier, wherever it is carried, or empty when they have none. */
    public static ItemStack findKit(Player player, Tier tier) {
        // Hands are searched before the inventory, so a held kit is the one spent.
        for (ItemStack held : new ItemStack[] { player.getMainHandItem(), player.getOffhandItem() }) {
            if (held.getItem() instanceof TierKitItem kit && kit.tier() == tier) {
                return held;
            }
        }
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.getItem() instanceof TierKitItem kit && kit.tier() == tier) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * The part {@code family} adds getting <em>to</em> {@code to}, if its ladder has one there.
     *
     * <p>A machine no part is written for takes its next rung for nothing.</p>
     */
    public static Optional<Item> partFor(TierFamily<?, ?> family, Tier to) {
        return SignaturePart.forFamily(family.id().getPath()).flatMap(part -> part.at(to));
    }

    /**
     * The part this rung asks for, when it is needed and not on hand, or {@code null} when nothing
     * is missing. Creative players need no part.
     */
    static @Nullable Item missingPart(ServerLevel level, BlockPos pos, @Nullable Player player, Tier to) {
        // Automation and creative players never lack a part, so this returns null for them even
        // where a part is written.
        if (player == null || player.isCreative()
                || !(level.getBlockState(pos).getBlock() instanceof TieredBlock block)) {
            return null;
        }
        Item part = partFor(block.tierFamily(), to).orElse(null);
        return part == null || !findPart(player, part).isEmpty() ? null : part;
    }

    /** The stack of this part the player is carrying, or empty. */
    public static ItemStack findPart(Player player, Item part) {
        for (ItemStack held : new ItemStack[] { player.getMainHandItem(), player.getOffhandItem() }) {
            if (held.is(part)) {
                return held;
            }
        }
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(part)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /** The tier of the block here, or {@code null} when it is not one of ours. */
    public static @Nullable Tier tierAt(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof TieredBlock block ? block.tier() : null;
    }

    /** One rung. The kit is only named, never removed: the caller knows whose hand it is in. */
    private static Result step(
            ServerLevel level, BlockPos pos, @Nullable Player player, Direction face, Tier kit, ItemStack stack,
            boolean startRebuild) {
        // An unloaded position is refused before its state is read, so nothing is swapped into a
        // chunk that is not there.
        if (!level.isLoaded(pos)) {
            return Result.FAILED;
        }
        BlockState state = level.getBlockState(pos);
        Result fits = check(state, kit);
        if (fits != Result.UPGRADED) {
            return fits;
        }
        // Both the item use and the interaction must be allowed; automation, with no player, skips
        // this.
        if (player != null && (!player.mayUseItemAt(pos, face, stack) || !level.mayInteract(player, pos))) {
            return Result.NOT_ALLOWED;
        }

        BlockEntity old = level.getBlockEntity(pos);

        // A machine in the middle of rebuilding is not lifted again.
        if (old instanceof TieredMachine machine && machine.rebuild().active()) {
            return Result.REBUILDING;
        }

        TieredBlock tiered = (TieredBlock) state.getBlock();
        // Creative players and automation need no part.
        Item part = player == null || player.isCreative() ? null
                : partFor(tiered.tierFamily(), kit).orElse(null);
        // The part is found but not spent until the swap and load have succeeded.
        ItemStack partStack = part == null ? ItemStack.EMPTY : findPart(player, part);
        if (part != null && partStack.isEmpty()) {
            return Result.NO_PART;
        }

        // Swap the block, carrying its properties and its block entity's save across.
        Block target = tiered.tierFamily().block(kit).orElseThrow().get();
        BlockState next = copyProperties(state, target.defaultBlockState());
        // The save is taken before setBlock, which discards the old block entity.
        CompoundTag saved = old == null ? null : old.saveWithoutMetadata(level.registryAccess());

        int flags = 259;

        // The setBlock result is checked first, because a refused swap must leave the kit and part
        // unspent.
        if (!level.setBlock(pos, next, flags)) {
            // The block is unchanged and the kit is still in the player's hand.
            return Result.FAILED;
        }

        BlockEntity fresh = level.getBlockEntity(pos);
        if (saved != null && fresh != null) {
            try {
                load(fresh, saved, level);
            } catch (RuntimeException e) {
                // The block was already swapped, so it has to be reversed now.
                LOGGER.error(
                        "Tier upgrade of {} at {} could not load its save into {}; putting the old block back",
                        state, pos, next, e);
                // The old state goes back with the same save, so the machine returns as it was and
                // nothing is spent.
                level.setBlock(pos, state, flags);
                BlockEntity back = level.getBlockEntity(pos);
                if (back != null) {
                    load(back, saved, level);
                }
                return Result.FAILED;
            }
        }
        if (fresh != null) {
            // Marked changed so the loaded contents are saved with the new block.
            fresh.setChanged();
        }
        if (!partStack.isEmpty()) {
            partStack.consume(1, player);
        }

        // Menus opened on the old block no longer match it.
        closeStaleMenus(level);

        if (startRebuild && fresh instanceof TieredMachine machine) {
            // Only the block changed, so the rebuild is started here.
            machine.rebuild().start(level, pos);
        }
        return Result.UPGRADED;
    }

    /**
     * Shut menus that no longer match their block.
     */
    private static void closeStaleMenus(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            // The player's own inventory menu is never closed; only open menus that fail their own
            // validity check are.
            if (player.containerMenu != player.inventoryMenu && !player.containerMenu.stillValid(player)) {
                player.closeContainer();
            }
        }
    }

    private static void load(BlockEntity entity, CompoundTag saved, ServerLevel level) {
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(LOGGER)) {
            entity.loadWithComponents(TagValueInput.create(reporter, level.registryAccess(), saved));
        }
    }

    /**
     * Every property both blocks have, carried over. A furnace upgraded while it is burning stays
     * lit.
     */
    public static BlockState copyProperties(BlockState from, BlockState to) {
        BlockState result = to;
        for (Property<?> property : from.getProperties()) {
            if (result.hasProperty(property)) {
                result = copy(from, result, property);
            }
        }
        return result;
    }

    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> property) {
        // The generic helper ties the property's value type to the property, which the wildcard
        // loop cannot do.
        return to.setValue(property, from.getValue(property));
    }
}
