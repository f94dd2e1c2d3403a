package com.melnevex.portals.interaction;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Containers a player opened by interacting <em>through</em> a portal.
 *
 * <p>Each anchor records the exact remote target (block or entity), its dimension, the
 * portal it was opened across and the open container's id. A menu is only allowed while
 * the anchor matches and the caller's buffer is at least 2.0 blocks for block menus or
 * 3.5 for entity menus.
 */
public final class PortalMenuAnchors {
    /**
     * Lower bounds on the buffer a caller checks with; buffers below them never allow a menu.
     */
    public static final double MIN_MENU_BLOCK_BUFFER = 2.0;
    public static final double MIN_MENU_ENTITY_BUFFER = 3.5;

    public record Anchor(
            ResourceKey<Level> dimension, Identifier portal, BlockPos pos, UUID entity, int containerId) {}

    /**
     * Concurrent map so lookups from other threads see a consistent entry; each player has at most
     * one anchor, a new pin replacing the old.
     */
    private static final Map<UUID, Anchor> ANCHORS = new ConcurrentHashMap<>();

    private PortalMenuAnchors() {}

    public static void pinBlock(
            final UUID player, final ResourceKey<Level> dimension, final Identifier portal, final BlockPos pos, final int containerId) {
        // Exactly one of pos and entity is set per anchor; the other is null, which is how callers
        // tell block anchors from entity ones.
        ANCHORS.put(player, new Anchor(dimension, portal, pos.immutable(), null, containerId));
    }

    public static void pinEntity(
            final UUID player, final ResourceKey<Level> dimension, final Identifier portal, final UUID entity, final int containerId) {
        ANCHORS.put(player, new Anchor(dimension, portal, null, entity, containerId));
    }

    /** True only when the player's anchor pins this block under the given open container. */
    public static boolean allowsBlock(
            final UUID player, final BlockPos pos, final double buffer, final int openContainerId) {
        final Anchor anchor = ANCHORS.get(player);
        return anchor != null
                && buffer >= MIN_MENU_BLOCK_BUFFER
                && anchor.containerId() == openContainerId
                && pos.equals(anchor.pos());
    }

    /** True only when the player's anchor pins this entity under the given open container. */
    public static boolean allowsEntity(
            final UUID player, final UUID entity, final double buffer, final int openContainerId) {
        final Anchor anchor = ANCHORS.get(player);
        return anchor != null
                && buffer >= MIN_MENU_ENTITY_BUFFER
                && anchor.containerId() == openContainerId
                && entity.equals(anchor.entity());
    }

    public static Optional<Anchor> anchorOf(final UUID player) {
        return Optional.ofNullable(ANCHORS.get(player));
    }

    public static Set<UUID> players() {
        // A copy, so callers can forget anchors while iterating.
        return Set.copyOf(ANCHORS.keySet());
    }

    public static void forget(final UUID player) {
        ANCHORS.remove(player);
    }

    public static boolean isEmpty() {
        return ANCHORS.isEmpty();
    }

    public static void clear() {
        ANCHORS.clear();
    }
}
