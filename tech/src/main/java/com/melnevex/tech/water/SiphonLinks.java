/*
 * Handles what players do to siphon ends: tying two ends with hose, priming, reading state,
 * cutting, and the cleanup when an end breaks. A first hose use stores a pending start for that
 * player in a shared concurrent map keyed by UUID. A second use on another end checks the length,
 * takes hose items and links both ends through join. The end linked with the first flag becomes
 * the keeper: it holds the hose count and the primed water. Priming, reading, cutting and breaking
 * all find the keeper first, and pour always hands leftover water back to it.
 */
package com.melnevex.tech.water;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Player-facing siphon handling: tying two siphon ends together with hose, priming a siphon,
 * reading its state, and cutting or breaking it apart again.
 */
public final class SiphonLinks {
    private SiphonLinks() {}

    /**
     * fresh compares elapsed game time against this value, so a start made at tick 5000 still
     * counts through tick 6199.
     */
    private static final long START_TICKS = 1200L; // a started tie expires after a minute

    /**
     * A pending tie: the dimension and position of the first end, plus the game tick it was made.
     * Each player has at most one, which a new start overwrites and a completed tie removes.
     */
    private record Start(GlobalPos pos, long tick) {}
    private static final Map<UUID, Start> STARTS = new ConcurrentHashMap<>();

    /** Using a hose on an end: starts a tie there, or finishes the player's pending tie if it can. */
    static InteractionResult useHose(ServerLevel level, BlockPos pos, SiphonEndBlockEntity end, Player player) {
        if (end.linked()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.siphon.has_hose"));
            return InteractionResult.FAIL;
        }
        Start start = STARTS.get(player.getUUID());
        // Using the same end twice restarts the timer instead of tying an end to itself. A stale
        // start, meaning expired, in another dimension, or whose end is gone or already linked, is
        // also replaced.
        if (start == null || !fresh(level, start) || start.pos().pos().equals(pos)) {
            // The position is copied with immutable() because the caller's BlockPos may be a
            // mutable instance that changes later.
            STARTS.put(player.getUUID(), new Start(GlobalPos.of(level.dimension(), pos.immutable()), level.getGameTime()));
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.siphon.started", SiphonRules.MAX_METRES));
            level.playSound(null, pos, SoundEvents.LEAD_TIED, SoundSource.BLOCKS, 0.7f, 1.2f);
            return InteractionResult.SUCCESS_SERVER;
        }

        BlockPos from = start.pos().pos();
        double metres = distance(from, pos);
        if (metres > SiphonRules.MAX_METRES) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.siphon.too_long",
                    oneDecimal(metres), SiphonRules.MAX_METRES));
            return InteractionResult.FAIL;
        }
        // One hose per started metre, never fewer than one: 3.0 m needs 3 hoses and 3.2 m needs 4.
        int hoses = SiphonRules.hoses(metres);
        // Players with infinite materials skip the item check. For everyone else, take counts
        // first, so a failed check leaves the inventory unchanged.
        if (!player.hasInfiniteMaterials() && !take(player.getInventory(), hoses)) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.siphon.need_hose",
                    hoses, held(player.getInventory())));
            return InteractionResult.FAIL;
        }

        // The keeper records zero hoses for players with infinite materials, so cutting that
        // siphon later drops nothing.
        join(level, from, pos, player.hasInfiniteMaterials() ? 0 : hoses);
        STARTS.remove(player.getUUID());
        level.playSound(null, pos, SoundEvents.LEAD_TIED, SoundSource.BLOCKS, 1.0f, 0.9f);
        player.sendOverlayMessage(Component.translatable("message.melnevex_tech.siphon.joined",
                oneDecimal(metres), SiphonRules.volume(metres)));
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Mark two extant, unlinked hose ends as the shores of one siphon. */
    public static boolean join(ServerLevel level, BlockPos firstPos, BlockPos secondPos, int hoses) {
        // Returns false without changing anything unless both positions hold siphon ends that
        // differ, are both unlinked, and lie within MAX_METRES of each other.
        if (!(level.getBlockEntity(firstPos) instanceof SiphonEndBlockEntity first)
                || !(level.getBlockEntity(secondPos) instanceof SiphonEndBlockEntity second)) return false;
        if (first.linked() || second.linked() || firstPos.equals(secondPos)) return false;
        double metres = distance(firstPos, secondPos);
        if (metres > SiphonRules.MAX_METRES) return false;
        // Each end stores the offset to its partner. Only the first gets the keeper flag and the
        // hose count. For example, ends at (0,64,0) and (5,60,2) store (5,-4,2) and (-5,4,-2).
        first.link(secondPos.subtract(firstPos), true, metres, hoses);
        second.link(firstPos.subtract(secondPos), false, metres, 0);
        return true;
    }

    private static boolean fresh(ServerLevel level, Start start) {
        return start.pos().dimension().equals(level.dimension())
                && level.getGameTime() - start.tick() < START_TICKS
                && level.getBlockEntity(start.pos().pos()) instanceof SiphonEndBlockEntity end
                && !end.linked();
    }

    /** Distance between the tie points of two ends. */
    static double distance(BlockPos a, BlockPos b) {
        return SiphonEndBlockEntity.tie(a).distanceTo(SiphonEndBlockEntity.tie(b));
    }

    /**
     * A first-flagged end is its own keeper; otherwise the partner is looked up. Callers treat a
     * null result as the far end not being loaded.
     */
    static @Nullable SiphonEndBlockEntity keeper(ServerLevel level, SiphonEndBlockEntity end) {
        return end.first() ? end : end.other(level);
    }

    /**
     * Wrench an end: if the siphon is already primed, report its state; otherwise try to prime it.
     */
    static void primeOrRead(ServerLevel level, SiphonEndBlockEntity end, Player player) {
        if (!end.linked()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.siphon.no_hose"));
            return;
        }
        SiphonEndBlockEntity keeper = keeper(level, end);
        SiphonEndBlockEntity other = keeper == null ? null : keeper.other(level);
        if (keeper == null || other == null) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.siphon.far_end_unloaded"));
            return;
        }
        // A siphon that is already primed only gets a status report built from a fresh plan.
        // Priming is attempted only while it is unprimed.
        if (keeper.primed()) {
            player.sendOverlayMessage(read(keeper, keeper.plan(WaterWorld.of(level), other)));
            return;
        }
        Component result = prime(level, WaterWorld.of(level), keeper, other);
        player.sendOverlayMessage(result);
    }

    /**
     * Prime a siphon: draw the hose's volume of water from the intake mouth into the keeper,
     * or say why not.
     */
    public static Component prime(ServerLevel level, WaterWorld water, SiphonEndBlockEntity keeper, SiphonEndBlockEntity other) {
        SiphonRules.Plan plan = keeper.plan(water, other);
        if (plan.verdict() == SiphonRules.Verdict.DRY) {
            return Component.translatable("message.melnevex_tech.siphon.no_water");
        }
        if (plan.verdict() == SiphonRules.Verdict.TOO_HIGH) {
            return Component.translatable("message.melnevex_tech.siphon.too_high", oneDecimal(SiphonRules.MAX_LIFT_M));
        }
        // Priming water comes from the intake end's mouth.
        BlockPos intake = plan.intake() == 0 ? keeper.mouth() : other.mouth();
        // Only the shortfall is drawn. For example, 10.4 m gives 520 mB, rounded up to 625 mB;
        // with 200 mB already held, need is 425.
        int need = Math.max(0, SiphonRules.volume(keeper.metres()) - keeper.held());
        int got = need == 0 ? 0 : water.withdraw(intake, need);
        if (got < need) {            // not enough water: put back what was taken, keep what won't go
            // For example, if 300 mB was withdrawn and the mouth takes back only 250 mB, the
            // keeper keeps the other 50 mB and stays unprimed.
            int back = got - water.deposit(intake, got);
            if (back > 0) keeper.addHeld(back);
            return Component.translatable("message.melnevex_tech.siphon.not_enough", need);
        }
        // When need was zero, the keeper is primed with nothing added.
        keeper.prime(got);
        level.playSound(null, intake, SoundEvents.BUCKET_FILL, SoundSource.BLOCKS, 0.6f, 0.8f);
        return plan.verdict() == SiphonRules.Verdict.LEVEL
                ? Component.translatable("message.melnevex_tech.siphon.primed_level", got)
                : Component.translatable("message.melnevex_tech.siphon.primed",
                got, oneDecimal(plan.head()), Math.round(plan.rate()));
    }

    /** Status message from the keeper's state and a flow plan. */
    static Component read(SiphonEndBlockEntity keeper, SiphonRules.Plan plan) {
        // Any state other than RUNNING or LEVEL is shown as primed and waiting, with the current
        // head.
        return switch (keeper.state()) {
            case RUNNING -> Component.translatable("message.melnevex_tech.siphon.running",
                    keeper.flow(), oneDecimal(plan.head()), oneDecimal(keeper.metres()));
            case LEVEL -> Component.translatable("message.melnevex_tech.siphon.level");
            default -> Component.translatable("message.melnevex_tech.siphon.primed_waiting",
                    oneDecimal(plan.head()));
        };
    }

    /** Cut the hose: pour out the held water, drop the hoses, and unlink both ends. */
    static void cut(ServerLevel level, SiphonEndBlockEntity end, Player player) {
        if (!end.linked()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.siphon.no_hose"));
            return;
        }
        SiphonEndBlockEntity keeper = keeper(level, end);
        if (keeper == null) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.siphon.far_end_unloaded"));
            return;
        }
        SiphonEndBlockEntity other = keeper.other(level);
        // Pouring runs before unlinking, because pour looks at the partner's mouth to choose where
        // the water goes. The hoses drop at the end the player used, which may not be the keeper.
        pour(level, keeper, other);
        dropHoses(level, end.getBlockPos(), keeper.takeHoses());
        keeper.unlink();
        // If the far end is not loaded, only the keeper is unlinked here.
        if (other != null) other.unlink();
        level.playSound(null, end.getBlockPos(), SoundEvents.LEAD_UNTIED, SoundSource.BLOCKS, 0.8f, 1f);
        player.sendOverlayMessage(Component.translatable("message.melnevex_tech.siphon.cut"));
    }

    /** Breaking an end takes its siphon with it: water poured out, hoses dropped, the other end unlinked. */
    static void broken(ServerLevel level, SiphonEndBlockEntity end) {
        SiphonEndBlockEntity other = end.other(level);
        // If the broken end is the second end and its partner is not loaded, keeper is null: no
        // water is poured and no hoses drop. The broken end itself is never unlinked here.
        SiphonEndBlockEntity keeper = end.first() ? end : other;
        if (keeper != null) {
            pour(level, keeper, keeper == end ? other : end);
            dropHoses(level, end.getBlockPos(), keeper.takeHoses());
        }
        if (other != null) other.unlink();
    }

    /** Pour out a keeper's water, drop its hoses and unlink it. */
    static void dropAndForget(ServerLevel level, SiphonEndBlockEntity keeper) {
        // With no partner given, the water goes to the keeper's own mouth first.
        pour(level, keeper, null);
        dropHoses(level, keeper.getBlockPos(), keeper.takeHoses());
        keeper.unlink();
    }

    /** Deposit held water at the lower mouth, then above the keeper; what still won't fit stays held. */
    private static void pour(ServerLevel level, SiphonEndBlockEntity keeper, @Nullable SiphonEndBlockEntity other) {
        int water = keeper.takeHeld();
        if (water <= 0) return;
        WaterWorld world = WaterWorld.of(level);
        // The lower of the two mouths gets the water; when they are at equal height, the keeper's
        // mouth is used.
        BlockPos low = other != null && other.mouth().getY() < keeper.mouth().getY() ? other.mouth() : keeper.mouth();
        water -= world.deposit(low, water);
        if (water > 0) water -= world.deposit(keeper.getBlockPos().above(), water);
        if (water > 0) keeper.addHeld(water);   // back into the keeper: nothing is created or lost
    }

    static void dropHoses(Level level, BlockPos pos, int count) {
        // Drops full stacks of 64: 150 hoses drop as 64, 64 and 22, and a count of zero drops
        // nothing.
        for (int left = count; left > 0; left -= 64) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    new ItemStack(WaterControlContent.SIPHON_HOSE.get(), Math.min(64, left)));
        }
    }

    /**
     * Adds up siphon hose items across every slot the inventory reports.
     */
    private static int held(Inventory inventory) {
        int n = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(WaterControlContent.SIPHON_HOSE.get())) n += stack.getCount();
        }
        return n;
    }

    private static boolean take(Inventory inventory, int count) {
        // The total is checked before any stack shrinks, so a failure never removes some of the
        // hoses.
        if (held(inventory) < count) return false;
        int left = count;
        for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(WaterControlContent.SIPHON_HOSE.get())) {
                int take = Math.min(left, stack.getCount());
                stack.shrink(take);
                left -= take;
            }
        }
        inventory.setChanged();
        return true;
    }

    /**
     * Locale.ROOT keeps the decimal point a dot under any system locale, so 12.345 formats as
     * "12.3".
     */
    static String oneDecimal(double value) { return String.format(Locale.ROOT, "%.1f", value); }
}
