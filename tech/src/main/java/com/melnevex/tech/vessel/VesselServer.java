/*
 * Server side of vessel interaction. Footing packets become short-lived entries in CLAIMS; claim
 * filters them for freshness, and accepted turns them into Footing holds. Use and break clicks
 * arrive in plot coordinates and are replayed against the vessel's blocks in its yard level, with
 * the player's yaw turned into the vessel frame for the call. When a click opens a menu, PINS
 * remembers it, so pinned can report that block's current world position for the menu.
 */
package com.melnevex.tech.vessel;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

public final class VesselServer {
    /** A client's report of where it stands on a vessel, stamped with the game time it arrived. */
    public record Claim(VesselEntity vessel, Vec3 local, long tick) {}

    /**
     * Weak keys let an entry go once the player object is collected. Each call on the map is
     * synchronized. A player has at most one claim: the latest one that passed the reach check.
     */
    private static final Map<ServerPlayer, Claim> CLAIMS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private VesselServer() {}

    static void control(final VesselControlPayload payload, final IPayloadContext context) {
        if (context.player() instanceof final ServerPlayer player) {
            final VesselEntity v = Vessels.byId(player.level(), payload.vessel());
            // Control packets naming an unknown vessel do nothing.
            if (v != null) v.steer(player, VesselControls.of(payload.keys()));
        }
    }

    /**
     * Records a client's footing claim if it lies within the vessel's reach. A negative or unknown vessel
     * drops the claim and any unlocked hold.
     */
    static void footing(final VesselFootingPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof final ServerPlayer player)) return;
        // A negative id skips the lookup, so both negative and unknown ids fall into the drop
        // branch below.
        final VesselEntity v = payload.vessel() < 0 ? null : Vessels.byId(player.level(), payload.vessel());
        if (v == null) {
            CLAIMS.remove(player);
            final Footing.Hold h = Footing.of(player);
            // A locked hold survives; only an unlocked one is cleared together with the claim.
            if (h != null && !h.locked) Footing.clear(player);
            return;
        }
        // A spot farther than reach + 3 from the pivot is ignored. Any existing claim is left in
        // place and ages out through claim.
        if (payload.local().distanceTo(v.pivot()) > v.reach() + 3) return;
        // Stamped with the arrival game time. A later packet replaces the earlier claim.
        CLAIMS.put(player, new Claim(v, payload.local(), player.level().getGameTime()));
    }

    /** The client's current claim if recent, else null — removed vessels and stale claims don't count. */
    public static @Nullable Claim claim(final ServerPlayer player) {
        // A claim stamped at tick 100 is returned through tick 102 and is null from tick 103 on. A
        // claim on a removed vessel is null at any age. Stale entries are not removed here.
        final Claim c = CLAIMS.get(player);
        return c != null && !c.vessel().isRemoved()
                && player.level().getGameTime() - c.tick() <= 2 ? c : null;
    }

    /** Apply the client's reported spot: a locked hold on the same vessel keeps its own spot, otherwise
     * the player gets an unlocked hold at the claimed spot. */
    public static void accepted(final ServerPlayer player, final Claim claim) {
        final Footing.Hold h = Footing.of(player);
        // Only an unlocked hold on the same vessel follows the claim. A hold on another vessel, or
        // no hold at all, is replaced by a new unlocked hold at the claimed spot.
        if (h != null && h.vessel == claim.vessel()) {
            if (!h.locked) h.local = claim.local();
        } else {
            Footing.set(player, claim.vessel(), claim.local(), false);
        }
    }

    // Block interaction on a vessel: the click is re-expressed at the block's yard position and run
    // through the usual use and placement calls there; breaks are handled separately.

    static void use(final VesselUsePayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof final ServerPlayer player)) return;
        final VesselEntity vessel = Vessels.byId(player.level(), payload.vessel());
        final ServerLevel yard = vessel == null ? null : vessel.yard();
        if (vessel == null || yard == null) return;

        final BlockPos local = payload.local();
        // Only blocks inside the vessel's plot cube belong to it.
        if (!VesselShape.inReach(local)) return;

        // Reach is measured from the eye to the clicked block's centre in world space.
        final Vec3 world = vessel.pose().toWorld(Vec3.atCenterOf(local));
        // Adds 1.5 blocks of slack to the normal range and compares squares to avoid a square
        // root. With a base range of 4.5 the limit is 6, so a block centre 6.1 away is refused.
        final double range = player.blockInteractionRange() + 1.5;
        if (world.distanceToSqr(player.getEyePosition()) > range * range) return;
        final BlockPos yardPos = vessel.toYard(local);
        if (!yard.isLoaded(yardPos)) return;
        final BlockState state = yard.getBlockState(yardPos);

        // Keeps the hit's offset inside the block. For example, hitLocal (3.5, 1.2, 4.9) on local
        // (3, 1, 4) gives an offset of (0.5, 0.2, 0.9), which is added to the yard block's corner.
        final Vec3 yardHit = Vec3.atLowerCornerOf(yardPos).add(payload.hitLocal().subtract(Vec3.atLowerCornerOf(local)));
        final BlockHitResult hit = new BlockHitResult(yardHit, payload.face(), yardPos, false);

        // Breaks go through the same reach and load checks but skip the hand and yaw handling
        // below.
        if (payload.action() == VesselUsePayload.BREAK) {
            breakBlock(player, vessel, yard, yardPos, local, state);
            return;
        }

        final InteractionHand hand = payload.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        final ItemStack stack = player.getItemInHand(hand);
        // Captured before the call so that a menu opened by this click can be detected afterwards.
        final AbstractContainerMenu before = player.containerMenu;
        // Turn the player into the vessel's frame for the call, so facing-dependent blocks match the deck.
        final float yaw = player.getYRot();
        // Example: a player at yaw 100 on a vessel heading 90 is at yaw 10 during the call. The
        // finally block restores 100 even if a call throws.
        player.setYRot(yaw - vessel.pose().yawDegrees());
        try {
            InteractionResult result = InteractionResult.PASS;
            // With secondary use active (sneaking) and an item in hand, the block's own use is
            // skipped so that the item acts instead.
            if (!player.isSecondaryUseActive() || stack.isEmpty()) {
                result = state.useItemOn(stack, yard, player, hand, hit);
                // The empty-hand fallback is tried only for the main hand.
                if (result instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                    result = state.useWithoutItem(yard, player, hit);
                }
            }
            // If the block did not consume the click, the item gets its turn: block items place,
            // and other items run their use-on logic.
            if (!result.consumesAction() && !stack.isEmpty()) {
                if (stack.getItem() instanceof final BlockItem item) {
                    final BlockPlaceContext place = new BlockPlaceContext(yard, player, hand, stack, hit);
                    // The target may be the clicked block or its neighbour on the clicked face. It
                    // is mapped back to plot coordinates so that nothing is placed outside the
                    // cube.
                    final BlockPos target = place.getClickedPos();
                    // Only place inside the vessel's plot cube.
                    if (VesselShape.inReach(Yard.toLocal(vessel.plot(), target))) {
                        item.place(place);
                    }
                } else {
                    stack.useOn(new UseOnContext(yard, player, hand, stack, hit));
                }
            }
        } finally {
            player.setYRot(yaw);
        }
        // Any newly opened menu other than the player's own inventory is pinned to this block,
        // replacing any earlier pin.
        if (player.containerMenu != before && player.containerMenu != player.inventoryMenu) {
            PINS.put(player, new Pin(player.containerMenu, vessel, yardPos, local));
        }
    }

    /** Breaks a vessel block in the yard, dropping its loot where the block sits in the world. */
    private static void breakBlock(final ServerPlayer player, final VesselEntity vessel, final ServerLevel yard, final BlockPos yardPos, final BlockPos local, final BlockState state) {
        // Air and blocks with a negative destroy speed, which are unbreakable, are left alone.
        if (state.isAir() || state.getDestroySpeed(yard, yardPos) < 0) return;
        // The last helm can't be broken.
        if (state.getBlock() instanceof HelmBlock && vessel.helms().size() <= 1) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.vessel.last_helm"));
            return;
        }
        // Drops spawn where the block was in the world.
        final ServerLevel level = (ServerLevel) vessel.level();
        // The block centre is mapped through the current pose, so drops land at the block even
        // when the vessel is turned.
        final BlockPos dropAt = BlockPos.containing(vessel.pose().toWorld(Vec3.atCenterOf(local)));
        final BlockEntity be = yard.getBlockEntity(yardPos);
        // Creative players get no block drops, but the loop below still empties containers.
        if (!player.isCreative()) {
            for (final ItemStack drop : Block.getDrops(state, yard, yardPos, be, player, player.getMainHandItem())) {
                Block.popResource(level, dropAt, drop);
            }
        }
        // Containers spill whatever the gamemode.
        if (be instanceof final Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                // removeItemNoUpdate takes each stack out of its slot, so nothing is left behind
                // in the block entity.
                final ItemStack s = container.removeItemNoUpdate(i);
                if (!s.isEmpty()) Block.popResource(level, dropAt, s);
            }
        }
        // Replaces the block with its fluid's block, so a waterlogged block leaves water and any
        // other block leaves air.
        yard.setBlock(yardPos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Carried players get the vessel's move delta added to their tracked move baseline. */
    static void carried(final Entity entity, final Vec3 delta) {
        // Entities that aren't server players, and players whose connection lacks the hook, are
        // skipped.
        if (entity instanceof final ServerPlayer sp
                && sp.connection instanceof final VesselListenerAccess access) {
            access.melnevex$shiftGood(delta);
        }
    }

    /**
     * Records a menu opened from a vessel block, together with that block's yard and plot
     * positions.
     */
    record Pin(AbstractContainerMenu menu, VesselEntity vessel, BlockPos yard, BlockPos local) {}

    /**
     * Uses the same weak, synchronized setup as CLAIMS, with at most one pin per player.
     */
    private static final Map<ServerPlayer, Pin> PINS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The world position of the vessel block whose menu this player has open at {@code pos} in the yard.
     * Null when no such menu is pinned or it was opened at another position. */
    public static @Nullable BlockPos pinned(final Entity player, final BlockPos pos) {
        if (!(player instanceof final ServerPlayer sp)) return null;
        final Pin pin = PINS.get(sp);
        if (pin == null) return null;
        // A pin expires once the player has a different menu open or the vessel is gone. It is
        // removed on the first check that finds this.
        if (sp.containerMenu != pin.menu() || pin.vessel().isRemoved()) {
            PINS.remove(sp);
            return null;
        }
        // The world position is recomputed from the current pose on each call, so it follows the
        // vessel as it moves.
        return pin.yard().equals(pos)
                ? BlockPos.containing(pin.vessel().pose().toWorld(Vec3.atCenterOf(pin.local())))
                : null;
    }
}
