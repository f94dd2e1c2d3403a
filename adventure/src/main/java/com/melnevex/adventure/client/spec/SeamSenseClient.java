/*
 * Keeps a map of ore positions named by the server, each tagged with the game tick it expires at,
 * and draws the combined outline of those blocks through walls as gizmo lines. show merges a new
 * batch into the map and rebuilds the edge list. tick prunes entries every ten ticks, rebuilds the
 * edges only if the set shrank, and fades the colour over the last forty ticks before the latest
 * expiry. The map, the cached edges and the level they belong to are shared static state, and
 * clear resets all three.
 */
package com.melnevex.adventure.client.spec;

import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.vein.VeinOutline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jspecify.annotations.Nullable;

/**
 * Client side of Seam-Sense: the server names ore positions, and their
 * combined outline is drawn through walls until each one expires or is
 * no longer ore.
 */
final class SeamSenseClient {

    private static final int EDGE = Specialization.DELVER.color();

    /** Ticks over which the outline fades out before the last ore expires. */
    private static final int FADE_TICKS = 40;

    /** How often, in ticks, expired or broken ore is dropped. */
    private static final int PRUNE_EVERY = 10;

    /**
     * Holds each block's absolute expiry tick; naming a block again overwrites its expiry with the
     * newer one.
     */
    private static final Map<BlockPos, Long> UNTIL = new HashMap<>();
    /**
     * Derived from UNTIL's keys and must be rebuilt whenever that key set changes, or removed
     * blocks would stay outlined.
     */
    private static List<VeinOutline.Edge> edges = List.of();
    /**
     * The level the stored positions belong to; null means nothing is being shown.
     */
    private static @Nullable ClientLevel level;

    private SeamSenseClient() {
    }

    static void show(AdventureNetwork.KitFx fx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // Positions from a previous level mean nothing in the new one, so they are dropped before
        // merging.
        if (level != mc.level) UNTIL.clear();
        level = mc.level;

        // fx.data() is a lifetime in ticks with a floor of one: at game time 1000, a data value of
        // 200 expires at 1200, and 0 expires at 1001.
        long until = mc.level.getGameTime() + Math.max(1, fx.data());
        for (long v : fx.values()) UNTIL.put(BlockPos.of(v), until);
        // Edges come from every live position, not just this batch, so old and new ore form one
        // outline.
        edges = VeinOutline.edges(new ArrayList<>(UNTIL.keySet()));

        // Pitch rises with batch size, as 0.8 plus size/40 with the extra capped at 0.6: 12
        // positions give 1.1, and 24 or more give 1.4.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F + Math.min(0.6F, fx.values().size() / 40.0F), 0.6F));
    }

    static void clear() {
        UNTIL.clear();
        edges = List.of();
        level = null;
    }

    static void tick(Minecraft mc) {
        ClientLevel shown = level;
        if (shown == null) return;
        // A level change or an empty map resets everything, so later calls return at the null
        // check until show runs again.
        if (mc.level != shown || UNTIL.isEmpty()) {
            clear();
            return;
        }

        long now = shown.getGameTime();
        // Block state lookups run only on ticks divisible by ten, so a broken or expired block can
        // stay outlined for up to nine more ticks.
        if (now % PRUNE_EVERY == 0L) {
            // a named block that is no longer ore has been broken — there
            // is no outline around air
            int before = UNTIL.size();
            UNTIL.entrySet().removeIf(e -> e.getValue() <= now || !shown.getBlockState(e.getKey()).is(Tags.Blocks.ORES));
            if (UNTIL.isEmpty()) {
                clear();
                return;
            }
            // The edge computation is skipped when no entry was removed.
            if (UNTIL.size() != before) edges = VeinOutline.edges(new ArrayList<>(UNTIL.keySet()));
        }

        // The fade follows the latest expiry: with 20 ticks left, alpha is 20/40 = 0.5. With more
        // than 40 left it is full, and the clamp holds it at zero if every entry has passed its
        // expiry between prunes.
        long last = 0L;
        for (long u : UNTIL.values()) last = Math.max(last, u);
        int color = Ui.alpha(EDGE, Math.clamp((last - now) / (float) FADE_TICKS, 0.0F, 1.0F));
        // An IllegalStateException from the gizmo calls is swallowed, so a tick that cannot take
        // gizmos just draws nothing.
        try {
            for (VeinOutline.Edge e : edges) {
                Gizmos.line(start(e), end(e), color, 2.0F).setAlwaysOnTop();
            }
        } catch (IllegalStateException ignored) {
        }
    }

    private static Vec3 start(VeinOutline.Edge e) {
        return new Vec3(e.x(), e.y(), e.z());
    }

    /**
     * Each edge runs from its corner for length blocks in the positive direction of its axis.
     */
    private static Vec3 end(VeinOutline.Edge e) {
        return switch (e.axis()) {
            case X -> new Vec3(e.x() + e.length(), e.y(), e.z());
            case Y -> new Vec3(e.x(), e.y() + e.length(), e.z());
            case Z -> new Vec3(e.x(), e.y(), e.z() + e.length());
        };
    }
}
