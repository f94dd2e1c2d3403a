package com.melnevex.tech.mine.vent;

import com.melnevex.core.environment.EnvironmentModifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * The venting registry: {@link VentSpace}s per dimension. Spaces are dropped all
 * at once when the server stops, or one by one once they have had no fan share
 * and no asker for longer than {@link #STALE_TICKS}.
 */
public final class VentField {

    /** A share or an unasked space goes stale after this many ticks. */
    static final long STALE_TICKS = 40;

    private static final Map<ResourceKey<Level>, List<VentSpace>> SPACES = new ConcurrentHashMap<>();
    private static boolean installed;

    private VentField() {
    }

    /** Listens for the server stopping and drops all fields (once per process). */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        // The guard keeps the listener from being added twice, which would only clear twice.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> clear());
    }

    public static List<VentSpace> in(Level level) {
        List<VentSpace> list = SPACES.get(level.dimension());
        // A copy, so callers can iterate while ticks change the list.
        return list == null ? List.of() : List.copyOf(list);
    }

    /** The space around `anchor`, built and cached when first asked for; null if there is none. */
    public static @Nullable VentSpace at(ServerLevel level, BlockPos anchor) {
        List<VentSpace> list = SPACES.computeIfAbsent(level.dimension(), k -> new ArrayList<>());
        long now = level.getGameTime();
        // Tidying first means a stale space is not handed back.
        tidy(list, now);
        // Iterates over a copy because refill and absorbOthers can remove entries from the live
        // list.
        for (VentSpace s : List.copyOf(list)) {
            if (list.contains(s) && s.contains(anchor)) { // skip spaces absorbed earlier in this loop
                // Refill the space's shape every 200 ticks so it follows changes in the blocks around it.
                if (now - s.builtAt() >= 200) {
                    s.refill(level, now);
                    absorbOthers(list, s);
                    // After a refill the space may have shrunk away from the anchor; then the
                    // search goes on and may build a fresh space.
                    if (!s.contains(anchor)) {
                        continue;
                    }
                }
                s.asked(now);
                return s;
            }
        }
        if (!VentSpace.isAir(level, anchor)) {
            return null;
        }
        VentSpace made = new VentSpace(level, anchor, now);
        // An empty shape is not cached, so the next ask tries again.
        if (made.shape().volume() == 0) {
            return null;
        }
        list.add(made);
        EnvironmentModifier.register(made.zone);
        // A new space swallows older ones whose seed lies in it, taking their fan shares.
        absorbOthers(list, made);
        return made;
    }

    /**
     * A fan's hand-over each cycle: replace `fan`'s share in every space with the
     * one in `shares` (or remove it where absent), rebalancing each space that changed.
     */
    public static void feed(ServerLevel level, long fan, Map<VentSpace, VentSpace.Share> shares) {
        List<VentSpace> list = SPACES.get(level.dimension());
        if (list == null) {
            return;
        }
        for (VentSpace s : list) {
            VentSpace.Share share = shares.get(s);
            // put returns the old share; equal shares leave the space untouched, so a steady fan
            // causes no rebalance.
            boolean changed = share == null
                    ? s.shares().remove(fan) != null
                    : !share.equals(s.shares().put(fan, share));
            if (changed) {
                s.rebalance();
            }
        }
    }

    /** Tear a fan out of every space (on removal or while it rebuilds). */
    public static void drop(Level level, long fan) {
        List<VentSpace> list = SPACES.get(level.dimension());
        if (list == null) {
            return;
        }
        for (VentSpace s : list) {
            if (s.shares().remove(fan) != null) {
                s.rebalance();
            }
        }
    }

    private static void tidy(List<VentSpace> list, long now) {
        Iterator<VentSpace> it = list.iterator();
        while (it.hasNext()) {
            VentSpace s = it.next();
            // Shares stamped in the future are also dropped, so a game clock that went back cannot
            // keep them alive.
            if (s.shares().values().removeIf(share -> now - share.tick() > STALE_TICKS
                    || share.tick() > now)) {
                s.rebalance();
            }
            if (s.shares().isEmpty() && now - s.asked() > STALE_TICKS) {
                EnvironmentModifier.unregister(s.zone);
                it.remove();
            }
        }
    }

    /** Merge into `keep` every other space whose seed it now contains. */
    private static void absorbOthers(List<VentSpace> list, VentSpace keep) {
        Iterator<VentSpace> it = list.iterator();
        while (it.hasNext()) {
            VentSpace other = it.next();
            if (other != keep && keep.contains(other.seed())) {
                // putIfAbsent keeps the share already in keep if a fan fed both.
                other.shares().forEach(keep.shares()::putIfAbsent);
                EnvironmentModifier.unregister(other.zone);
                it.remove();
            }
        }
        keep.rebalance();
    }

    private static void clear() {
        for (List<VentSpace> list : SPACES.values()) {
            for (VentSpace s : list) {
                EnvironmentModifier.unregister(s.zone);
            }
        }
        SPACES.clear();
    }
}
