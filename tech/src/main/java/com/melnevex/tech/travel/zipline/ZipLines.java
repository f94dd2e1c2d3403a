package com.melnevex.tech.travel.zipline;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.travel.rope.RopeCoilItem;
import com.melnevex.tech.travel.rope.RopeContent;
import com.melnevex.tech.travel.rope.RopeRules;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Stringing, surveying, riding and cutting zip lines.
 */
public final class ZipLines {
    private ZipLines() {}

    /** A first end clicked but not yet paired. */
    private record Start(GlobalPos pos, long tick) {}

    /**
     * Pending starts are stored by player UUID, one per player. A new first click replaces the old
     * one.
     */
    private static final Map<UUID, Start> STARTS = new ConcurrentHashMap<>();

    /** 60 seconds at 20 TPS. */
    private static final long START_TICKS = 1200L;

    /** The line is sampled this many times a metre when checking for blocks. */
    private static final int SAMPLES_PER_M = 4;

    /** An end drop above this is reported as a high arrival. */
    public static final double SAFE_DROP = 3.0;

    /**
     * The result of checking a straight line. When the line is refused, {@code problem} is
     * a translation key suffix and {@code args} its arguments.
     */
    public record Survey(@Nullable String problem, Object[] args, double length,
            ZipPhysics.Slope slope, ZipTier tier, double endDrop) {
        public boolean ok() { return problem == null; }

        /** The translatable explanation of the problem. */
        public Component message() {
            return Component.translatable("message.melnevex_tech.zip." + problem, args);
        }
    }

    // ---- right-click game ---------------------------------------------------

    /**
     * Rope use on an anchor: the first click marks the start, a click on a second anchor
     * strings the line.
     */
    static InteractionResult useRope(ServerLevel level, BlockPos pos,
            ZipAnchorBlockEntity anchor, Player player) {
        validate(level, anchor);
        if (anchor.linked()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.has_line"));
            return InteractionResult.FAIL;
        }
        Start start = STARTS.get(player.getUUID());
        // A second click on the same anchor, or a start that has expired, falls through and marks
        // this anchor as a fresh start.
        if (start != null && fresh(level, start) && !start.pos().pos().equals(pos)) {
            return finish(level, start.pos().pos(), pos, player)
                    ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
        }
        STARTS.put(player.getUUID(), new Start(GlobalPos.of(level.dimension(), pos.immutable()),
                level.getGameTime()));
        player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.started",
                anchor.tier().span()));
        level.playSound(null, pos, SoundEvents.LEAD_TIED, SoundSource.BLOCKS, 0.8f, 1.0f);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Strings the second end of a pending line at the anchor the player looks at, within
     * the T2 span plus two blocks.
     *
     * @return {@code true} when a line was pending, whether or not it was finished here
     */
    public static boolean useAtDistance(ServerLevel level, Player player) {
        Start start = STARTS.get(player.getUUID());
        if (start == null || !fresh(level, start)) return false;
        // The reach uses the T2 span whatever tier the anchors are, plus two blocks of slack.
        double reach = ZipTier.of(Tier.T2).span() + 2;
        Vec3 eye = player.getEyePosition();
        Vec3 to = eye.add(player.getLookAngle().scale(reach));
        // Outline shapes, so the ray can hit the anchor block.
        BlockHitResult hit = level.clip(new ClipContext(eye, to, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK
                || !(level.getBlockEntity(hit.getBlockPos()) instanceof ZipAnchorBlockEntity)) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.look_at_anchor"));
            return true;
        }
        // Looking at the start anchor itself does nothing, but the pending line is still reported
        // as handled.
        if (hit.getBlockPos().equals(start.pos().pos())) return true;
        finish(level, start.pos().pos(), hit.getBlockPos(), player);
        return true;
    }

    private static boolean fresh(ServerLevel level, Start start) {
        // A start lapses once it is in another dimension, older than START_TICKS, or its anchor
        // has gone or been linked in the meantime.
        return start.pos().dimension().equals(level.dimension())
                && level.getGameTime() - start.tick() < START_TICKS
                && level.getBlockEntity(start.pos().pos()) instanceof ZipAnchorBlockEntity a
                && !a.linked();
    }

    // ---- stringing ----------------------------------------------------------

    /**
     * Strings the line between two anchors at the weaker anchor's tier, consuming its length
     * in rope unless the player has infinite materials. Problems are reported on the HUD.
     */
    static boolean finish(ServerLevel level, BlockPos a, BlockPos b, Player player) {
        if (!(level.getBlockEntity(a) instanceof ZipAnchorBlockEntity first)
                || !(level.getBlockEntity(b) instanceof ZipAnchorBlockEntity second)) return false;
        validate(level, second);
        if (second.linked()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.has_line"));
            return false;
        }
        // When both ends are at the same height, a is the upper end. Because of this, the rider
        // always starts from the end that stores the rope.
        boolean aUpper = a.getY() >= b.getY();
        BlockPos up = aUpper ? a : b, down = aUpper ? b : a;
        ZipAnchorBlockEntity upper = aUpper ? first : second;
        ZipAnchorBlockEntity lower = aUpper ? second : first;
        Survey survey = survey(level, up, down, ZipTier.of(lowerTier(upper, lower)));
        if (!survey.ok()) {
            player.sendOverlayMessage(survey.message());
            return false;
        }
        // Rope is charged in whole metres, rounded up. For example, 12.3 m costs 13.
        int metres = (int) Math.ceil(survey.length());
        if (!player.hasInfiniteMaterials() && !takeRope(player.getInventory(), metres)) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.need_rope",
                    metres, ropeHeld(player.getInventory())));
            return false;
        }
        BlockPos offset = down.subtract(up);
        // With infinite materials no rope is stored, so cutting refunds nothing.
        upper.link(offset, true, player.hasInfiniteMaterials() ? 0 : metres);
        lower.link(BlockPos.ZERO.subtract(offset), false, 0);
        STARTS.remove(player.getUUID());
        level.playSound(null, up, SoundEvents.LEAD_TIED, SoundSource.BLOCKS, 1.0f, 0.8f);
        level.playSound(null, down, SoundEvents.LEAD_TIED, SoundSource.BLOCKS, 1.0f, 0.8f);
        player.sendOverlayMessage(Component.translatable(
                survey.endDrop() > SAFE_DROP ? "message.melnevex_tech.zip.strung_high"
                        : "message.melnevex_tech.zip.strung",
                metres, oneDecimal(survey.slope().grade() * 100),
                // Cruise speed in this run's own field.
                oneDecimal(ZipPhysics.cruise(survey.slope(), survey.tier().friction(),
                        survey.tier().topSpeed(), ZipAnchorBlockEntity.field(level, ZipAnchorBlockEntity.tie(up),
                                ZipAnchorBlockEntity.tie(down).subtract(ZipAnchorBlockEntity.tie(up))
                                        .normalize()), 1.5)),
                oneDecimal(survey.endDrop())));
        return true;
    }

    /**
     * Surveys the line and, when it is acceptable, links both anchors without taking rope.
     * Throws when either position holds no anchor.
     */
    public static Survey string(ServerLevel level, BlockPos a, BlockPos b) {
        // Unlike finish, this neither checks whether the anchors are already linked nor takes any
        // rope.
        if (!(level.getBlockEntity(a) instanceof ZipAnchorBlockEntity anchorA)
                || !(level.getBlockEntity(b) instanceof ZipAnchorBlockEntity anchorB))
            throw new IllegalArgumentException("no anchors at " + a + " and " + b);
        boolean aUpper = a.getY() >= b.getY();
        BlockPos up = aUpper ? a : b, down = aUpper ? b : a;
        ZipAnchorBlockEntity upper = aUpper ? anchorA : anchorB;
        ZipAnchorBlockEntity lower = aUpper ? anchorB : anchorA;
        Survey survey = survey(level, up, down, ZipTier.of(lowerTier(upper, lower)));
        if (survey.ok()) {
            BlockPos offset = down.subtract(up);
            upper.link(offset, true, (int) Math.ceil(survey.length()));
            lower.link(BlockPos.ZERO.subtract(offset), false, 0);
        }
        return survey;
    }

    /** The line runs at the weaker end's tier. */
    private static Tier lowerTier(ZipAnchorBlockEntity a, ZipAnchorBlockEntity b) {
        Tier ta = a.tier().tier(), tb = b.tier().tier();
        // When both tiers are equal, the first argument's tier is returned.
        return ta.isAbove(tb) ? tb : ta;
    }

    /** The verdict on a line between two anchors, without storing it. */
    public static Survey survey(Level level, BlockPos up, BlockPos down, ZipTier tier) {
        Vec3 from = ZipAnchorBlockEntity.tie(up), to = ZipAnchorBlockEntity.tie(down);
        Vec3 d = to.subtract(from);
        double run = Math.sqrt(d.x * d.x + d.z * d.z);
        double drop = -d.y;
        double length = d.length();
        ZipPhysics.Slope slope = ZipPhysics.Slope.of(run, drop);
        // The end drop is worked out before any refusal so that every Survey, including a failing
        // one, carries it.
        double endDrop = endDrop(level, from, d.normalize(), length);
        // The checks run in a fixed order: length, shortness, rolling, steepness, then
        // obstruction. The obstruction scan, the costliest check, only runs once a line would
        // otherwise pass.
        if (length > tier.span()) return fail("too_long", tier, slope, length, endDrop,
                (int) Math.ceil(length), tier.span());
        if (length < 5) return fail("too_short", tier, slope, length, endDrop);
        if (drop > 0 && ZipPhysics.rolls(slope, tier.friction(),
                ZipAnchorBlockEntity.field(level, from, d.normalize()), 1.5))
        {
            // A grade above 1.0 means the line drops more than it runs, which is steeper than 45
            // degrees.
            if (slope.grade() > 1.0) return fail("too_steep", tier, slope, length, endDrop);
            BlockPos blocked = firstBlocked(level, from, d.normalize(), length);
            if (blocked != null) {
                BlockState state = level.getBlockState(blocked);
                return fail("blocked", tier, slope, length, endDrop, state.getBlock().getName(),
                        blocked.getX(), blocked.getY(), blocked.getZ());
            }
            return new Survey(null, new Object[0], length, slope, tier, endDrop);
        }
        // A flat or uphill line, or one the rider would not roll down, is refused.
        return fail("too_flat", tier, slope, length, endDrop,
                oneDecimal(tier.minGradePercent()),
                oneDecimal(Math.max(0.0, slope.grade()) * 100));
    }

    /** A refusal: the message key and its arguments, with the surveyed numbers. */
    private static Survey fail(String problem, ZipTier tier, ZipPhysics.Slope slope,
            double length, double endDrop, Object... args) {
        return new Survey(problem, args, length, slope, tier, endDrop);
    }

    // ---- collision ----------------------------------------------------------

    /** The space the hanging rider takes up below the tie point. */
    public static AABB riderBox(Vec3 at) {
        return new AABB(at.x - 0.3, at.y - 2.2, at.z - 0.3, at.x + 0.3, at.y - 0.1, at.z + 0.3);
    }

    /** The small box of the trolley around the tie point. */
    public static AABB trolleyBox(Vec3 at) {
        return new AABB(at.x - 0.15, at.y - 0.1, at.z - 0.15, at.x + 0.15, at.y + 0.1, at.z + 0.15);
    }

    /** The first collision block along the line, in either check, or {@code null} if clear. */
    public static @Nullable BlockPos firstBlocked(Level level, Vec3 from, Vec3 dir, double length) {
        // Sample i runs from 0 to n inclusive, so both tie points are tested. For example, a 10 m
        // line gives n = 40, a sample every 0.25 m and 41 samples.
        int n = (int) Math.ceil(length * SAMPLES_PER_M);
        for (int i = 0; i <= n; i++) {
            double s = length * i / n;
            Vec3 at = from.add(dir.scale(s));
            // The rider only hangs on the line between the start and stop points.
            boolean ridden = s >= 1.4 && s <= length - 1.5 + 0.1;
            // The trolley box is skipped only right at the anchors.
            boolean nearEnds = s < 0.75 || s > length - 0.75;
            if (!nearEnds) {
                BlockPos hit = collides(level, trolleyBox(at));
                if (hit != null) return hit;
            }
            if (ridden) {
                BlockPos hit = collides(level, riderBox(at));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The first block whose collision shape overlaps the box, or {@code null}. */
    public static @Nullable BlockPos collides(Level level, AABB box) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Subtracting 1e-7 from the max keeps a box that ends exactly on a block boundary from
        // scanning the next block. For example, maxX 3.0 gives floor(2.9999999) = 2.
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX - 1e-7); x++)
        for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY - 1e-7); y++)
        for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ - 1e-7); z++) {
            p.set(x, y, z);
            // Unloaded blocks count as blocked.
            if (!level.isLoaded(p)) return p.immutable();
            BlockState state = level.getBlockState(p);
            VoxelShape shape = state.getCollisionShape(level, p);
            if (shape.isEmpty()) continue;
            // A block can have several collision boxes, so each one is tested against the box
            // rather than the whole cell.
            for (AABB part : shape.toAabbs())
                if (part.move(p).intersects(box)) return p.immutable();
        }
        return null;
    }

    /** Blocks of free drop between the far stand and the surface below it. */
    static double endDrop(Level level, Vec3 from, Vec3 dir, double length) {
        // The far stand is 1.5 m short of the lower tie, and the feet hang 2.2 m below the line,
        // matching riderBox.
        Vec3 end = from.add(dir.scale(length - 1.5));
        double feet = end.y - 2.2;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Only 16 blocks are searched. An unloaded column reads as no drop, and a column with no
        // surface in range reads as the full 16.
        for (int i = 0; i < 16; i++) {
            p.set(end.x, Math.floor(feet) - i, end.z);
            if (!level.isLoaded(p)) return 0;
            VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
            if (!shape.isEmpty())
                return Math.max(0, feet - (p.getY() + shape.max(Direction.Axis.Y)));
        }
        return 16;
    }

    // ---- rope accounting ----------------------------------------------------

    /** Metres of rope in an inventory, loose and coiled. */
    public static int ropeHeld(Inventory inv) {
        int m = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // A coil counts as 32 metres, the same rate takeRope and cut use.
            if (s.is(RopeContent.ROPE_ITEM.get())) m += s.getCount();
            else if (s.getItem() instanceof RopeCoilItem) m += s.getCount() * 32;
        }
        return m;
    }

    /** Spends {@code metres} of rope, unravelling coils as the loose rope runs short. */
    public static boolean takeRope(Inventory inv, int metres) {
        // Check the total first so nothing is spent when the inventory is short; otherwise loose
        // stacks would already be shrunk when the coils ran out.
        if (ropeHeld(inv) < metres) return false;
        int left = metres;
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(RopeContent.ROPE_ITEM.get())) {
                int n = Math.min(left, s.getCount());
                s.shrink(n);
                left -= n;
            }
        }
        // Coils are only opened after all loose rope is used. Each coil is 32 metres, and the part
        // not needed goes back as loose rope. For example, 40 metres still owed with two coils:
        // the first coil covers 32, leaving 8; the second covers those 8 and returns 24 loose.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!(s.getItem() instanceof RopeCoilItem)) continue;
            while (left > 0 && !s.isEmpty()) {
                s.shrink(1);
                // over is the unused rest of this coil, from 0 to 31. It is never negative because
                // left is capped at 32.
                int over = 32 - Math.min(left, 32);
                left -= 32 - over;
                if (over > 0) inv.placeItemBackInInventory(new ItemStack(RopeContent.ROPE_ITEM.get(),
                        over), net.minecraft.util.Prediction.SERVER_ONLY);
            }
        }
        inv.setChanged();
        return left <= 0;
    }

    // ---- riding -------------------------------------------------------------

    /**
     * Hooks the rider to the line from its upper anchor and lets go, after checking that
     * the starting spot is clear.
     */
    static InteractionResult ride(ServerLevel level, BlockPos pos,
            ZipAnchorBlockEntity anchor, Player player) {
        validate(level, anchor);
        if (!anchor.linked()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.no_line"));
            return InteractionResult.FAIL;
        }
        if (!anchor.upper()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.lower_end"));
            return InteractionResult.FAIL;
        }
        if (player.isPassenger()) return InteractionResult.FAIL;

        net.minecraft.core.BlockPos lowerPos = anchor.partnerPos();
        // If the partner block entity is missing, the line falls back to this anchor's own tier.
        ZipTier tier = level.getBlockEntity(lowerPos) instanceof ZipAnchorBlockEntity b
                ? ZipTier.of(lowerTier(anchor, b)) : anchor.tier();
        Vec3 from = ZipAnchorBlockEntity.tie(pos),
                to = ZipAnchorBlockEntity.tie(lowerPos);
        Vec3 d = to.subtract(from);

        // The rider starts 1.5 blocks past the tie point along the line; that spot must be clear.
        Vec3 start = from.add(d.normalize().scale(1.5));
        BlockPos blocked = collides(level, riderBox(start));
        if (blocked != null) {
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_tech.zip.start_blocked",
                    level.getBlockState(blocked).getBlock().getName()));
            return InteractionResult.FAIL;
        }
        // If the player cannot mount, the trolley is discarded.
        ZipTrolley trolley = ZipTrolley.hook(level, from, d, tier);
        // startRiding can refuse, for example for a player already riding. The new trolley would
        // otherwise be left empty in the world.
        if (!player.startRiding(trolley)) {
            trolley.discard();
            return InteractionResult.FAIL;
        }
        level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.8f, 1.3f);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Hooks any entity onto the line from an upper anchor, for tests. Returns {@code null}
     * when there is no upper anchor or the mount fails.
     */
    public static @Nullable ZipTrolley hookForTest(ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.Entity rider) {
        if (!(level.getBlockEntity(pos) instanceof ZipAnchorBlockEntity anchor)
                || !anchor.upper()) return null;
        Vec3 from = ZipAnchorBlockEntity.tie(pos);
        Vec3 d = ZipAnchorBlockEntity.tie(anchor.partnerPos()).subtract(from);
        ZipTrolley trolley = ZipTrolley.hook(level, from, d, anchor.tier());
        // Forced mount, so riders that would normally refuse still board.
        if (!rider.startRiding(trolley, true, true)) {
            trolley.discard();
            return null;
        }
        return trolley;
    }

    // ---- browser ------------------------------------------------------------

    /** Shows the line's length, grade, cruise speed and ride time, or a tip when unlinked. */
    static void describe(ServerLevel level, ZipAnchorBlockEntity anchor, Player player) {
        validate(level, anchor);
        if (!anchor.linked()) {
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_tech.zip.no_line_tip", anchor.tier().span()));
            return;
        }
        net.minecraft.core.BlockPos up = anchor.upper() ? anchor.getBlockPos() : anchor.partnerPos();
        net.minecraft.core.BlockPos down = anchor.upper() ? anchor.partnerPos() : anchor.getBlockPos();
        // The line runs at the weaker end's tier.
        ZipTier tier = anchor.tier();
        if (level.getBlockEntity(anchor.partnerPos()) instanceof ZipAnchorBlockEntity other)
            tier = ZipTier.of(lowerTier(anchor, other));
        Vec3 from = ZipAnchorBlockEntity.tie(up);
        Vec3 d = ZipAnchorBlockEntity.tie(down).subtract(from);
        double run = Math.sqrt(d.x * d.x + d.z * d.z);
        ZipPhysics.Slope slope = ZipPhysics.Slope.of(run, -d.y);
        // Numbers against this run's current field.
        ZipPhysics.Field field = ZipAnchorBlockEntity.field(level, from, d.normalize());
        double cruise = ZipPhysics.cruise(slope, tier.friction(), tier.topSpeed(), field, 1.5);
        // The ride is timed from the start point 1.5 m along the line to the stop point 1.5 m
        // short of the lower tie.
        double seconds = ZipPhysics.rideSeconds(1.5, d.length() - 1.5, slope, tier.friction(), tier.topSpeed(), field);
        player.sendOverlayMessage(Component.translatable(anchor.upper()
                        ? "message.melnevex_tech.zip.line_top"
                        : "message.melnevex_tech.zip.line_bottom",
                oneDecimal(d.length()), oneDecimal(slope.grade() * 100),
                oneDecimal(cruise), oneDecimal(seconds),
                tier.tier().number()));
    }

    /** Cutting either end cuts the line and returns the rope. */
    static void cut(ServerLevel level, ZipAnchorBlockEntity anchor, Player player) {
        if (!anchor.linked()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.no_line"));
            return;
        }
        // Sum the rope held at both ends and unlink both.
        int rope = anchor.rope();
        net.minecraft.core.BlockPos other = anchor.partnerPos();
        // Only a loaded partner that still points back at this end adds its rope and is unlinked,
        // so a stale partner is not unlinked by mistake.
        if (level.isLoaded(other)
                && level.getBlockEntity(other) instanceof ZipAnchorBlockEntity o
                && o.holds(anchor.getBlockPos().subtract(other))) {
            rope += o.rope();
            o.unlink(false);
        }
        anchor.unlink(false);
        if (rope > 0 && !player.hasInfiniteMaterials()) {
            // The refund is split into 32 m coils plus loose rope. For example, 70 m returns 2
            // coils and 6 loose.
            int coils = rope / 32;
            int rest = rope % 32;
            if (coils > 0) player.getInventory().placeItemBackInInventory(
                    new ItemStack(RopeContent.ROPE_COIL.get(), coils),
                    net.minecraft.util.Prediction.SERVER_ONLY);
            for (int n : RopeRules.stacks(rest, 64)) {
                player.getInventory().placeItemBackInInventory(new ItemStack(RopeContent.ROPE_ITEM.get(), n),
                        net.minecraft.util.Prediction.SERVER_ONLY);
            }
        }
        level.playSound(null, anchor.getBlockPos(), SoundEvents.LEAD_UNTIED, SoundSource.BLOCKS, 1.0f, 1.0f);
        player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.cut", rope));
    }

    /**
     * Drops a link whose loaded partner is gone or no longer holds this end.
     */
    static void validate(ServerLevel level, ZipAnchorBlockEntity anchor) {
        if (!anchor.linked()) return;
        net.minecraft.core.BlockPos other = anchor.partnerPos();
        // An unloaded partner can't be checked, so the link is kept.
        if (!level.isLoaded(other)) return; // can't know yet
        if (level.getBlockEntity(other) instanceof ZipAnchorBlockEntity o
                && o.holds(anchor.getBlockPos().subtract(other))) return;
        anchor.unlink(true);
    }

    /**
     * Whether both ends of a pair still hold each other; an unloaded end counts as holding.
     */
    static boolean stillStrung(Level level, BlockPos up, BlockPos down) {
        // The check fails only when a loaded end is missing its anchor or no longer points at the
        // other end.
        if (level.isLoaded(up) && (!(level.getBlockEntity(up) instanceof ZipAnchorBlockEntity a)
                || !a.holds(down.subtract(up)))) return false;
        return !level.isLoaded(down)
                || level.getBlockEntity(down) instanceof ZipAnchorBlockEntity b
                        && b.holds(up.subtract(down));
    }

    /** One decimal place, dependent on no locale, so HUD reads identically everywhere. */
    static String oneDecimal(double v) {
        // A non-finite value, such as an infinite ride time, is shown as "-".
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%.1f", v) : "-";
    }
}
