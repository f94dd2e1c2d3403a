package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.grid.Grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Finds which cards a card reaches over its segments, and delivers frames to them.
 */
public final class NetFabric {
    private NetFabric() { }

    /**
     * What a walk reached: the reachable cards, and whether any segment on the way is unloaded or out of sight.
     */
    public record Walk(List<Nic> cards, boolean open) { }

    /**
     * Stands in for an unloaded segment; a walk that meets it is open.
     */
    public static final Object EDGE = new Object() { @Override public String toString() { return "unloaded edge"; } };

    /**
     * Delivers a frame from a card to every card its walk reaches, linking them, and then to its remembered links where
     * the walk could not vouch for them. Each card hears it at most once; returns how many cards took it.
     */
    static int send(Nic from, Frame frame) {
        // Identity set so two cards that are equal by value still count as distinct receivers.
        var reached = Collections.newSetFromMap(new IdentityHashMap<Nic, Boolean>());
        // Adding the sender first keeps it from hearing its own frame through the walk or its
        // links.
        reached.add(from);
        int heard = 0;
        // An unattached sender skips the walk and reaches only its remembered links.
        boolean loaded = from.owner().attached();
        boolean open = false;
        NetLinks links = from.links();
        if (loaded) {
            Walk walk = walk(from);
            open = walk.open();
            for (Nic nic : walk.cards()) {
                if (!reached.add(nic)) continue;
                // Every card the walk reaches is linked, so it can still be reached later when the
                // walk cannot see it.
                if (links != null) links.link(from, nic);
                if (deliver(nic, frame)) heard++;
            }
        }
        // Remembered links reach cards the walk could not: when the sender is not attached, the walk was open, or the
        // linked card is not attached.
        if (links != null) for (Nic nic : links.of(from)) {
            // Skips only links the walk has already vouched for: sender attached, walk closed and
            // target attached.
            if (loaded && !open && nic.owner().attached()) continue;
            if (!reached.add(nic)) continue;
            if (deliver(nic, frame)) heard++;
        }
        return heard;
    }

    private static boolean deliver(Nic nic, Frame frame) {
        // An offline or non-accepting card counts as not reached, and its owner's arriving() is
        // not called.
        if (!nic.online() || !nic.accepts(frame)) return false;
        nic.deliver(frame);
        return true;
    }

    /**
     * The cards on every segment this card touches, each once, and whether any segment is unloaded or out of sight.
     */
    public static Walk walk(Nic from) {
        ServerLevel level = from.level();
        List<Nic> out = new ArrayList<>();
        Set<Nic> seen = Collections.newSetFromMap(new IdentityHashMap<Nic, Boolean>());
        boolean open = false;
        for (Object segment : from.segments()) {
            // A grid segment counts as open when there is no level or the grid is out of sight,
            // yet its loaded members still join the walk.
            if (segment == EDGE || segment instanceof Grid grid
                    && (level == null || !DataNetwork.inSight(level, grid))) open = true;
            for (Nic nic : members(level, segment)) if (seen.add(nic)) out.add(nic);
        }
        return new Walk(out, open);
    }

    /**
     * The cards on one segment: a host's own cards, or the cards plugged into a grid at loaded positions; empty
     * otherwise.
     */
    public static List<Nic> members(@Nullable ServerLevel level, Object segment) {
        // A host segment returns all its cards (face null), whether or not a level is known.
        if (segment instanceof NetHost host) return host.nics(null);
        if (level == null || !(segment instanceof Grid grid)) return List.of();
        List<Nic> out = new ArrayList<>();
        for (DataNetwork.Plug plug : DataNetwork.plugs(level, grid)) {
            // Unloaded positions are skipped so a walk never loads chunks.
            if (level.isLoaded(plug.pos()) && level.getBlockEntity(plug.pos()) instanceof NetHost host)
                    out.addAll(host.nics(plug.face()));
        }
        return out;
    }
}
