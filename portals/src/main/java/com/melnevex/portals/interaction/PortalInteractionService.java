package com.melnevex.portals.interaction;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.net.PortalInteractPayload;
import com.melnevex.portals.net.PortalNetwork;
import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;

/**
 * Executes {@link PortalInteractPayload} actions a client forwarded from across a portal.
 *
 * <p>Each action is re-verified on the server: the portal and its open partner are
 * re-resolved, the player's look ray must cross the source aperture, and the target must lie
 * within the remaining reach plus a small slack (1.5 blocks) and inside a narrow view cone.
 *
 * <p>Survival breaks progress server-side each tick for as long as that re-check keeps
 * passing. Block edits run through the player's real
 * {@link net.minecraft.server.level.ServerPlayerGameMode} with its level temporarily set to
 * the destination dimension. Menus opened through a portal are pinned in
 * {@link PortalMenuAnchors} and dropped once their target is no longer reachable through it.
 */
public final class PortalInteractionService implements PortalNetwork.InteractionSink {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Reach slack beyond the reach left after the portal crossing. */
    private static final double REACH_SLACK = 1.5;
    /** Minimum dot of the look direction against the targeted point (~26 degree cone). */
    private static final double MIN_APPROACH_COS = 0.9;
    /**
     * Looser per-tick re-check for in-flight breaks, so a break keeps working while the
     * player turns a little (~37 degrees), but is lost when they look elsewhere.
     */
    private static final double MIN_CONTINUE_COS = 0.8;
    /** Forwarded actions executed per player per second before flooding is assumed. */
    private static final int ACTIONS_PER_SECOND = 20;
    /** Extra range allowed when re-checking a menu opened through a portal. */
    private static final double MENU_BUFFER = 4.0;
    /** How far behind the source aperture the eye may be for a menu to stay reachable. */
    private static final double MENU_BEHIND_TOLERANCE = 0.5;
    /** The player whose proxied entity interaction is currently running, if any. */
    private static ServerPlayer remoteActor;
    /**
     * Set once by the first service constructed, so the static mount listener is never registered
     * twice on the event bus.
     */
    private static final AtomicBoolean MOUNT_GUARD = new AtomicBoolean();

    /** One proxied survival break spanning several server ticks. */
    private static final class RemoteBreak {
        private final BlockPos pos;
        private final ResourceKey<Level> dimension;
        private final PortalInteractPayload request;
        private float progress;

        private RemoteBreak(final BlockPos pos, final ResourceKey<Level> dimension,
                final PortalInteractPayload request) {
            this.pos = pos;
            this.dimension = dimension;
            this.request = request;
        }
    }

    /** A verified interaction mapped into the destination dimension. */
    private record Resolved(
            ServerLevel destinationLevel,
            PortalEndpoint source,
            PortalEndpoint destination,
            Entity entity,
            Vec3d hitPoint) {}

    private final Map<UUID, RemoteBreak> breaks = new HashMap<>();
    /** Per-player {current second, actions executed this second}. */
    private final Map<UUID, int[]> budget = new HashMap<>();

    public PortalInteractionService(final PortalNetwork network) {
        network.setInteractionSink(this);
        // The mount listener is registered once, however many services are created.
        if (MOUNT_GUARD.compareAndSet(false, true)) {
            NeoForge.EVENT_BUS.addListener(PortalInteractionService::refuseRemoteMount);
        }
    }

    @Override
    public void onPortalInteract(final ServerPlayer player, final PortalInteractPayload payload) {
        if (!this.withinBudget(player)) {
            return;
        }
        final Resolved resolved = this.resolve(player, payload, MIN_APPROACH_COS);
        if (resolved == null) {
            return;
        }
        switch (payload.action()) {
            case START_DESTROY, CONTINUE_DESTROY -> this.startBreak(player, resolved, payload);
            case ABORT_DESTROY -> this.abort(player);
            case USE_ITEM_ON -> {
                final AbstractContainerMenu before = player.containerMenu;
                this.useOn(player, resolved, payload);
                this.pinRemoteMenu(player, before, resolved, payload);
            }
            case ATTACK_ENTITY -> this.attack(player, resolved);
            case USE_ENTITY -> {
                final AbstractContainerMenu before = player.containerMenu;
                this.useEntityOn(player, resolved, payload);
                this.pinRemoteMenu(player, before, resolved, payload);
            }
        }
    }

    public void onServerTick(final MinecraftServer server) {
        this.sweepRemoteMenus(server);
        if (this.breaks.isEmpty()) {
            return;
        }
        // Iterates over a snapshot because entries are removed inside the loop; removing from the
        // live HashMap view would throw.
        for (final Map.Entry<UUID, RemoteBreak> entry : List.copyOf(this.breaks.entrySet())) {
            final ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            final RemoteBreak remote = entry.getValue();
            if (player == null || !player.isAlive() || player.isRemoved()) {
                this.breaks.remove(entry.getKey());
                continue;
            }
            final Resolved resolved = this.resolve(player, remote.request, MIN_CONTINUE_COS);
            // A portal relinked to a different dimension must not carry progress over to a block
            // with the same coordinates elsewhere.
            if (resolved == null || !resolved.destinationLevel().dimension().equals(remote.dimension)) {
                // The portal closed, or the player moved off it or looked elsewhere.
                this.breaks.remove(entry.getKey());
                continue;
            }
            final ServerLevel destination = resolved.destinationLevel();
            final BlockState state = destination.getBlockState(remote.pos);
            // Air means the block is already gone; the edit guards are re-run every tick because
            // spawn protection, borders or game mode can change mid-break.
            if (state.isAir() || !mayEdit(player, destination, remote.pos, true, false)) {
                this.breaks.remove(entry.getKey());
                continue;
            }
            // Progress accumulates per tick, so a block whose destroy progress is 0.25 per tick
            // breaks on the fourth tick; 0 (unbreakable) never reaches 1.
            remote.progress += state.getDestroyProgress(player, destination, remote.pos);
            if (remote.progress >= 1.0F) {
                // Removed before breaking so the entry is gone even if the break itself fails or
                // throws.
                this.breaks.remove(entry.getKey());
                this.breakBlock(player, destination, remote.pos);
            }
        }
    }

    public void onPlayerLogout(final ServerPlayer player) {
        this.breaks.remove(player.getUUID());
        this.budget.remove(player.getUUID());
        PortalMenuAnchors.forget(player.getUUID());
    }

    public void reset() {
        this.breaks.clear();
        this.budget.clear();
        PortalMenuAnchors.clear();
    }

    /**
     * Returns null whenever any check fails; callers treat null as "do nothing". The cosine
     * argument lets in-flight breaks use a looser cone than new actions.
     */
    private Resolved resolve(final ServerPlayer player, final PortalInteractPayload payload, final double minApproachCos) {
        final MinecraftServer server = player.level().getServer();
        if (server == null) {
            return null;
        }
        final PortalRegistry registry = server.getDataStorage()
                .computeIfAbsent(PortalWorldData.TYPE)
                .portals();
        final PortalEndpoint source = registry.get(payload.portal()).orElse(null);
        if (source == null || !source.open()) {
            return null;
        }
        final PortalEndpoint destination = registry.partnerOf(payload.portal()).orElse(null);
        if (destination == null || !destination.open()) {
            return null;
        }
        // The player must stand in the source portal's dimension; otherwise the look ray would be
        // tested against a frame in another world.
        if (!player.level().dimension().equals(source.dimension())) {
            return null;
        }
        final ServerLevel destinationLevel = server.getLevel(destination.dimension());
        if (destinationLevel == null) {
            return null;
        }
        final double reach = payload.targetsEntity() ? player.entityInteractionRange() : player.blockInteractionRange();
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getViewVector(1.0F);
        final Vec3d eyePoint = Vec3d.of(eye);
        final Optional<PortalCrossingDetector.Hit> crossing = PortalCrossingDetector.detect(
                source.frame(), eyePoint, eyePoint.add(Vec3d.of(look).scale(reach)), 0.06);
        if (crossing.isEmpty()) {
            // The player is not looking at the portal.
            return null;
        }
        // The reach budget shrinks by the distance from the eye to the portal crossing.
        final double travelled = crossing.get().entryPosition().subtract(eyePoint).length();
        // Clamped at zero so a crossing exactly at reach still leaves only the slack, e.g. reach
        // 4.5 and crossing at 3.0 leaves 1.5, allowing a target up to 3.0 from the crossing point.
        final double remaining = Math.max(0.0, reach - travelled);
        final PortalTransform transform = PortalTransform.between(source.frame(), destination.frame());
        final Vec3d mappedEye = transform.mapPosition(eyePoint);
        final Vec3d mappedLook = transform.mapLook(Vec3d.of(look));
        // Placeholder carrying only the level and endpoints; the block path returns it as is, with
        // no entity or hit point.
        final Resolved mapped = new Resolved(destinationLevel, source, destination, null, null);
        if (payload.targetsEntity()) {
            return this.resolveEntity(mapped, payload, mappedEye, mappedLook, travelled, remaining);
        }
        // Block targets are measured to the block centre, so the slack also absorbs the half-block
        // between the centre and a face.
        final Vec3d target = new Vec3d(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5);
        final Vec3d offset = target.subtract(mappedEye);
        if (target.subtract(mappedEye.add(mappedLook.scale(travelled))).length() > remaining + REACH_SLACK) {
            return null;
        }
        // The cone test is skipped when the target is practically at the mapped eye, where
        // normalising the offset would be meaningless.
        if (offset.length() > 1.0e-4 && mappedLook.dot(offset.normalize()) < minApproachCos) {
            return null;
        }
        return mapped;
    }

    private Resolved resolveEntity(
            final Resolved mapped,
            final PortalInteractPayload payload,
            final Vec3d mappedEye,
            final Vec3d mappedLook,
            final double travelled,
            final double remaining) {
        final Entity target = mapped.destinationLevel().getEntity(payload.entity());
        if (target == null || target.isRemoved() || !target.isAlive()) {
            return null;
        }
        // Entity hit test run through the transform: inflate the bounding box by the pick
        // radius and ray-clip the remaining reach in the destination frame.
        final Vec3 from = mappedEye.add(mappedLook.scale(travelled)).toMinecraft();
        final Vec3 to = from.add(mappedLook.scale(remaining).toMinecraft());
        final AABB bounds = target.getBoundingBox().inflate(target.getPickRadius());
        final Optional<Vec3> clip = bounds.clip(from, to);
        if (clip.isEmpty()) {
            return null;
        }
        return new Resolved(
                mapped.destinationLevel(), mapped.source(), mapped.destination(),
                target, Vec3d.of(clip.get()));
    }

    private boolean withinBudget(final ServerPlayer player) {
        // Buckets by the player's own tick counter, 20 ticks per second; the counter resets when
        // the bucket changes, so a burst straddling a boundary can reach up to twice the limit.
        final int second = player.tickCount / 20;
        final int[] state = this.budget.computeIfAbsent(player.getUUID(), id -> new int[] {-1, 0});
        if (state[0] != second) {
            state[0] = second;
            state[1] = 0;
        }
        state[1]++;
        // Every call counts, including rejected ones, so a flood of invalid actions also exhausts
        // the budget.
        return state[1] <= ACTIONS_PER_SECOND;
    }

    private void startBreak(final ServerPlayer player, final Resolved resolved, final PortalInteractPayload payload) {
        final RemoteBreak existing = this.breaks.get(player.getUUID());
        if (existing != null && existing.pos.equals(payload.pos())
                && existing.dimension.equals(resolved.destinationLevel().dimension())) {
            // Continue packets and the positional start packet name the same block — one
            // break, not a restart.
            return;
        }
        // Any other in-flight break is dropped before a new one starts; a player has at most one
        // remote break.
        this.abort(player);
        if (!mayEdit(player, resolved.destinationLevel(), payload.pos(), true, true)) {
            return;
        }
        // Creative breaks finish here and are never entered into the tick map.
        if (player.gameMode.getGameModeForPlayer() == GameType.CREATIVE) {
            // Creative breaks instantly.
            this.breakBlock(player, resolved.destinationLevel(), payload.pos());
            return;
        }
        this.breaks.put(player.getUUID(),
                new RemoteBreak(payload.pos().immutable(), resolved.destinationLevel().dimension(), payload));
    }

    /**
     * Re-implementation of the ServerPlayerGameMode edit guards for dimensions other than
     * the player's own (reach is checked separately through the transform).
     */
    private static boolean mayEdit(
            final ServerPlayer player,
            final ServerLevel level,
            final BlockPos pos,
            final boolean breaking,
            final boolean tell) {
        if (level.isOutsideBuildHeight(pos)) {
            return false;
        }
        if (level.getServer().isUnderSpawnProtection(level, pos, player)) {
            if (tell) {
                player.sendSpawnProtectionMessage(pos);
            }
            return false;
        }
        if (!level.mayInteract(player, pos) || !level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }
        // Build height, spawn protection, interaction permission and world border apply to every
        // edit; the game-mode restriction only to breaking.
        return !breaking || !player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer());
    }

    private void abort(final ServerPlayer player) {
        this.breaks.remove(player.getUUID());
    }

    private void attack(final ServerPlayer player, final Resolved resolved) {
        final Entity target = resolved.entity();
        final ItemStack weapon = player.getMainHandItem();
        if (player.isSpectator()
                || !weapon.isItemEnabled(resolved.destinationLevel().enabledFeatures())
                || player.cannotAttackWithItem(weapon, 5)
                || target == player
                || target instanceof ItemEntity
                || target instanceof ExperienceOrb
                || (target instanceof AbstractArrow arrow && !arrow.isAttackable())) {
            return;
        }
        player.resetLastActionTime();
        player.attack(target);
    }

    /**
     * Entity right-click proxied from across a portal. The interaction point is where the
     * reach ray clipped the target's bounds; mounting is refused while the interaction runs,
     * and a player who ends up on a new vehicle anyway is dismounted and put back.
     */
    private void useEntityOn(final ServerPlayer player, final Resolved resolved, final PortalInteractPayload payload) {
        final Entity target = resolved.entity();
        final ServerLevel level = resolved.destinationLevel();
        // The border is checked against the target's block position in the destination level, not
        // the player's.
        if (!level.getWorldBorder().isWithinBounds(target.blockPosition())) {
            return;
        }
        final InteractionHand hand = payload.hand();
        final ItemStack tool = player.getItemInHand(hand);
        if (!tool.isItemEnabled(level.enabledFeatures())) {
            return;
        }
        player.resetLastActionTime();
        // interactOn expects the hit location relative to the target's position, not in world
        // coordinates.
        final Vec3 location = resolved.hitPoint().toMinecraft().subtract(target.position());
        final Entity vehicleBefore = player.getVehicle();
        final Vec3 standing = player.position();
        // Set only for the duration of the call so the static mount listener can recognise this
        // interaction; cleared in finally so a throw cannot leave it set.
        remoteActor = player;
        final InteractionResult result;
        try {
            result = player.interactOn(target, hand, location);
        } finally {
            remoteActor = null;
        }
        final Entity vehicle = player.getVehicle();
        // A vehicle in another level than the player, or a new one, means a cross-dimension mount
        // slipped past the listener; the player is dismounted and sent back to where they stood.
        if (vehicle != null && (vehicle != vehicleBefore || vehicle.level() != player.level())) {
            LOGGER.warn("{} mounted {} through a doorway despite the mount guard; dismounting",
                    player.getName().getString(), vehicle);
            player.stopRiding();
            player.connection.teleport(standing.x, standing.y, standing.z, player.getYRot(), player.getXRot());
            return;
        }
        if (result instanceof InteractionResult.Success) {
            final ItemStack awarded = result instanceof InteractionResult.Success success && success.wasItemInteraction()
                    ? tool.copy() : ItemStack.EMPTY;
            CriteriaTriggers.PLAYER_INTERACTED_WITH_ENTITY.trigger(player, awarded, target);
        }
    }

    /** Cancels any mount involving the player whose proxied entity interaction is running. */
    private static void refuseRemoteMount(final EntityMountEvent event) {
        final ServerPlayer actor = remoteActor;
        if (actor != null && event.isMounting()
                && (event.getEntityMounting() == actor || event.getEntityBeingMounted() == actor)) {
            event.setCanceled(true);
        }
    }

    /** Pins a menu the interaction just opened to the remote block or entity it came from. */
    private void pinRemoteMenu(final ServerPlayer player, final AbstractContainerMenu before, final Resolved resolved,
            final PortalInteractPayload payload) {
        // No new menu, or only the player's own inventory, means nothing was opened and nothing is
        // pinned.
        if (player.containerMenu == before || player.containerMenu == player.inventoryMenu) {
            return;
        }
        final ResourceKey<Level> dimension = resolved.destinationLevel().dimension();
        final int containerId = player.containerMenu.containerId;
        if (resolved.entity() != null) {
            PortalMenuAnchors.pinEntity(player.getUUID(), dimension, payload.portal(), resolved.entity().getUUID(),
                    containerId);
        } else {
            PortalMenuAnchors.pinBlock(player.getUUID(), dimension, payload.portal(), payload.pos(), containerId);
        }
    }

    /**
     * Drops anchors whose menu is gone or whose target is no longer reachable through the
     * portal; the menu itself is closed when the player is in another dimension than it.
     */
    private void sweepRemoteMenus(final MinecraftServer server) {
        if (PortalMenuAnchors.isEmpty()) {
            return;
        }
        PortalRegistry registry = null;
        for (final UUID id : PortalMenuAnchors.players()) {
            final ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue;
            }
            final PortalMenuAnchors.Anchor anchor = PortalMenuAnchors.anchorOf(id).orElse(null);
            if (anchor == null || player.containerMenu == player.inventoryMenu
                    || player.containerMenu.containerId != anchor.containerId()) {
                PortalMenuAnchors.forget(id);
                continue;
            }
            // The registry is looked up lazily, once per sweep, and only when an anchor actually
            // needs checking.
            if (registry == null) {
                registry = server.getDataStorage()
                        .computeIfAbsent(PortalWorldData.TYPE)
                        .portals();
            }
            if (stillReachable(server, registry, player, anchor)) {
                continue;
            }
            PortalMenuAnchors.forget(id);
            // The menu is closed only across dimensions; in the same dimension the anchor is
            // dropped and the container's own range checks take over.
            if (!player.level().dimension().equals(anchor.dimension())) {
                player.closeContainer();
            }
        }
    }

    private static boolean stillReachable(final MinecraftServer server, final PortalRegistry registry,
            final ServerPlayer player, final PortalMenuAnchors.Anchor anchor) {
        final PortalEndpoint source = registry.get(anchor.portal()).filter(PortalEndpoint::open).orElse(null);
        final PortalEndpoint destination = source == null ? null
                : registry.partnerOf(source.id()).filter(PortalEndpoint::open).orElse(null);
        if (destination == null || !destination.dimension().equals(anchor.dimension())
                || !player.level().dimension().equals(source.dimension())) {
            return false;
        }
        final ServerLevel level = server.getLevel(anchor.dimension());
        if (level == null) {
            return false;
        }
        if (anchor.pos() != null) {
            return withinReachThrough(player, source, destination, new AABB(anchor.pos()),
                    player.blockInteractionRange() + MENU_BUFFER);
        }
        final Entity entity = level.getEntity(anchor.entity());
        return entity != null && !entity.isRemoved() && withinReachThrough(player, source, destination,
                entity.getBoundingBox(), player.entityInteractionRange() + MENU_BUFFER);
    }

    /**
     * Whether the player's eye is not too far behind the source aperture, lies within range
     * of it, and, mapped through the portal, lies within range of the target.
     */
    static boolean withinReachThrough(final ServerPlayer player, final PortalEndpoint source,
            final PortalEndpoint destination, final AABB target, final double range) {
        final Vec3d eye = Vec3d.of(player.getEyePosition());
        final Vec3d local = source.frame().localOf(eye);
        // Local z below zero means the eye is behind the aperture plane; a half-block tolerance
        // covers a player stepping through.
        if (local.z() < -MENU_BEHIND_TOLERANCE) {
            return false;
        }
        // Clamping local x and y to 0..1 picks the closest point of the aperture rectangle, so
        // range is measured to the portal edge, not its centre.
        final Vec3d onAperture = source.frame().pointOf(
                Math.clamp(local.x(), 0.0, 1.0), Math.clamp(local.y(), 0.0, 1.0), 0.0);
        if (eye.subtract(onAperture).length() > range) {
            return false;
        }
        final Vec3d mappedEye = PortalTransform.between(source.frame(), destination.frame()).mapPosition(eye);
        // Squared distances are compared to avoid a square root; the target box counts as in range
        // when its nearest point is inside the range.
        return target.distanceToSqr(mappedEye.toMinecraft()) < range * range;
    }

    /**
     * Breaks the block through the player's real game mode, with its level temporarily
     * switched to the destination dimension.
     */
    private void breakBlock(final ServerPlayer player, final ServerLevel level, final BlockPos pos) {
        // Re-checked here because a tick-driven break may finish long after the checks done at its
        // start.
        if (!mayEdit(player, level, pos, true, false)) {
            return;
        }
        final ServerPlayerGameMode mode = player.gameMode;
        final ServerLevel previous = player.level();
        // The game mode is pointed at the destination level only for this call and restored in
        // finally, so the player's own level is never left replaced.
        mode.setLevel(level);
        try {
            mode.destroyBlock(pos);
        } finally {
            mode.setLevel(previous);
        }
    }

    /**
     * Replicates {@link ServerPlayerGameMode#useItemOn} for a block in another dimension:
     * the same event, the same first-use pass and the same sneak/hand rules — reach was
     * already checked against the crossing point in {@link #resolve}.
     */
    private void useOn(final ServerPlayer player, final Resolved resolved, final PortalInteractPayload payload) {
        final ServerLevel level = resolved.destinationLevel();
        // The hit location comes from the payload and is used as sent; only the block position was
        // reach-checked.
        final BlockHitResult hit = new BlockHitResult(payload.location().toMinecraft(), payload.face(), payload.pos(), false);
        final InteractionHand hand = payload.hand();
        final ItemStack itemStack = player.getItemInHand(hand);
        final BlockPos pos = hit.getBlockPos();
        final BlockState state = level.getBlockState(pos);
        if (!itemStack.isItemEnabled(level.enabledFeatures()) || !state.getBlock().isEnabled(level.enabledFeatures())) {
            return;
        }
        if (!mayEdit(player, level, pos, false, true)) {
            return;
        }
        player.resetLastActionTime();
        final PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, hand, pos, hit);
        if (event.isCanceled()) {
            return;
        }
        if (player.isSpectator()) {
            final MenuProvider menuProvider = state.getMenuProvider(level, pos);
            if (menuProvider != null) {
                player.openMenu(menuProvider);
            }
            return;
        }
        final UseOnContext context = new UseOnContext(level, player, hand, itemStack, hit);
        // Item-first use runs unless the event denies item use; any result other than PASS ends
        // the interaction.
        if (event.getUseItem() != TriState.FALSE) {
            final InteractionResult first = itemStack.onItemUseFirst(context);
            if (first != InteractionResult.PASS) {
                return;
            }
        }
        final boolean handsFull = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        // Sneaking with something in either hand suppresses block use unless both held items
        // bypass sneaking.
        final boolean suppressUsingBlock = player.isSecondaryUseActive() && handsFull
                && (!player.getMainHandItem().doesSneakBypassUse(level, pos, player)
                        || !player.getOffhandItem().doesSneakBypassUse(level, pos, player));
        // Copied before use so the advancement trigger sees the stack as it was, not as consumed.
        final ItemStack usedItemStack = itemStack.copy();
        if (event.getUseBlock().isTrue() || event.getUseBlock().isDefault() && !suppressUsingBlock) {
            final InteractionResult itemUse = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (itemUse.consumesAction()) {
                CriteriaTriggers.ITEM_USED_ON_BLOCK.trigger(player, pos, usedItemStack);
                return;
            }
            // An item that defers to empty-hand interaction falls through to plain block use, but
            // only for the main hand.
            if (itemUse instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                final InteractionResult use = state.useWithoutItem(level, player, hit);
                if (use.consumesAction()) {
                    CriteriaTriggers.DEFAULT_BLOCK_USE.trigger(player, pos);
                    return;
                }
            }
        }
        if (event.getUseItem().isTrue() || !itemStack.isEmpty() && !player.getCooldowns().isOnCooldown(itemStack)) {
            if (event.getUseItem().isFalse()) {
                return;
            }
            final InteractionResult result;
            // Infinite-material players keep their stack count whatever the use consumed.
            if (player.hasInfiniteMaterials()) {
                final int count = itemStack.getCount();
                result = itemStack.useOn(context);
                itemStack.setCount(count);
            } else {
                result = itemStack.useOn(context);
                if (result instanceof InteractionResult.Success success) {
                    final ItemStack transformed = Objects.requireNonNullElseGet(
                            success.heldItemTransformedTo(), () -> player.getItemInHand(hand));
                    // Replaces the held item only when the use produced a different stack
                    // instance.
                    if (transformed != itemStack) {
                        player.setItemInHand(hand, transformed);
                    }
                }
            }
            if (result.consumesAction()) {
                CriteriaTriggers.ITEM_USED_ON_BLOCK.trigger(player, pos, usedItemStack);
            }
        }
    }
}
