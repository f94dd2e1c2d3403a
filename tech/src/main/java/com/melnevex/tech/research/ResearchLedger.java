/*
 * Stores each player's research progress as saved data keyed by UUID, loaded once from the
 * overworld's storage. Methods look up or create a player's record, change what is done, what is
 * active, the work or the start time, then call setDirty so the change is saved. A research is
 * locked until its requirements are done, then available. start makes it active. It becomes done
 * when addWork reaches both its points and its minimum time, or when grant is called. Only one
 * research per player is active at a time.
 */
package com.melnevex.tech.research;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Every player's research: what is finished, what is active and how much work
 * it has. Kept once per server, in the overworld's data storage.
 */
public final class ResearchLedger extends SavedData {

    /** One player's research. */
    public static final class PlayerResearch {
        /**
         * The set is insertion-ordered, so the saved list keeps the order in which research was
         * finished.
         */
        private final Set<String> done = new LinkedHashSet<>();
        private String active = "";
        private long work;
        private long startedAt;
        /**
         * Set once by migrateOnce and saved, so the one-time check survives restarts.
         */
        private boolean migrated;

        public Set<String> done() {
            // Returns an unmodifiable copy, so callers cannot change the ledger through it.
            return Set.copyOf(done);
        }

        /** The active research id, or "" when none. */
        public String active() {
            return active;
        }

        public long work() {
            return work;
        }

        /** Game time the active research started at. */
        public long startedAt() {
            return startedAt;
        }

        private record Saved(List<String> done, String active, long work, long startedAt, boolean migrated) {
            /**
             * Every field is optional with a default, so an entry missing any field still loads.
             */
            static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.STRING.listOf().optionalFieldOf("done", List.of()).forGetter(Saved::done),
                    Codec.STRING.optionalFieldOf("active", "").forGetter(Saved::active),
                    Codec.LONG.optionalFieldOf("work", 0L).forGetter(Saved::work),
                    Codec.LONG.optionalFieldOf("started_at", 0L).forGetter(Saved::startedAt),
                    Codec.BOOL.optionalFieldOf("migrated", false).forGetter(Saved::migrated))
                    .apply(i, Saved::new));
        }

        private Saved save() {
            return new Saved(new ArrayList<>(done), active, work, startedAt, migrated);
        }

        private static PlayerResearch load(Saved s) {
            PlayerResearch p = new PlayerResearch();
            p.done.addAll(s.done());
            p.active = s.active();
            p.work = s.work();
            p.startedAt = s.startedAt();
            p.migrated = s.migrated();
            return p;
        }
    }

    /**
     * Saved as a map from UUID text to record; the in-memory map is rebuilt from it on load and
     * flattened back into it on save.
     */
    private static final Codec<ResearchLedger> CODEC = Codec.unboundedMap(Codec.STRING, PlayerResearch.Saved.CODEC)
            .xmap(ResearchLedger::fromSaved, ResearchLedger::toSaved);

    public static final SavedDataType<ResearchLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "research"), ResearchLedger::new, CODEC);

    private final Map<UUID, PlayerResearch> players = new HashMap<>();

    public ResearchLedger() {
    }

    private static ResearchLedger fromSaved(Map<String, PlayerResearch.Saved> saved) {
        ResearchLedger ledger = new ResearchLedger();
        saved.forEach((k, v) -> {
            try {
                ledger.players.put(UUID.fromString(k), PlayerResearch.load(v));
            } catch (IllegalArgumentException ignored) {
                // A malformed key is dropped rather than failing the whole load.
            }
        });
        return ledger;
    }

    private Map<String, PlayerResearch.Saved> toSaved() {
        // A HashMap, so players are saved in no set order; each record's done list keeps its own
        // order.
        Map<String, PlayerResearch.Saved> out = new HashMap<>();
        players.forEach((k, v) -> out.put(k.toString(), v.save()));
        return out;
    }

    public static ResearchLedger of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The player's research record, made empty on first use. */
    public PlayerResearch player(UUID player) {
        // Creating a record does not mark the ledger dirty; the record is saved with the next real
        // change.
        return players.computeIfAbsent(player, k -> new PlayerResearch());
    }

    public boolean done(UUID player, @Nullable String id) {
        if (id == null) return false;
        PlayerResearch p = players.get(player);
        // Reads without creating a record, so asking about an unknown player leaves the map
        // unchanged.
        return p != null && p.done.contains(id);
    }

    /** Marks a research finished; true when it was not already. */
    public boolean grant(UUID player, String id) {
        PlayerResearch p = player(player);
        if (!p.done.add(id)) return false;
        // Granting the active research also clears it and its work, so it is not left running.
        if (p.active.equals(id)) {
            p.active = "";
            p.work = 0;
        }
        setDirty();
        return true;
    }

    /** True exactly once per player: the first time it is asked. */
    public boolean migrateOnce(UUID player) {
        PlayerResearch p = player(player);
        if (p.migrated) return false;
        p.migrated = true;
        setDirty();
        return true;
    }

    /** done, active, available or locked. */
    public String state(UUID player, Research r) {
        PlayerResearch p = player(player);
        if (p.done.contains(r.id())) return "done";
        if (p.active.equals(r.id())) return "active";
        return p.done.containsAll(r.requires()) ? "available" : "locked";
    }

    /** Starts a research, dropping any other in progress; the reason it cannot, or null. */
    public @Nullable String start(UUID player, Research r, long gameTime) {
        PlayerResearch p = player(player);
        if (p.done.contains(r.id())) return "that research is already finished";
        // Restarting the active research does nothing and keeps its work and start time.
        if (p.active.equals(r.id())) return null;
        // Requirements are checked in list order. Only the first missing one is named, by its
        // title when it is a known research.
        for (String need : r.requires()) {
            if (!p.done.contains(need)) {
                Research req = Research.byId(need);
                return "finish " + (req == null ? need : req.title()) + " first";
            }
        }
        p.active = r.id();
        // Switching research discards the old one's work and restarts the clock at gameTime.
        p.work = 0;
        p.startedAt = gameTime;
        setDirty();
        return null;
    }

    /** Stops the active research; its work is lost. */
    public void stop(UUID player) {
        PlayerResearch p = player(player);
        if (p.active.isEmpty()) return;
        p.active = "";
        p.work = 0;
        setDirty();
    }

    /**
     * Adds work to the player's active research. Returns the research when
     * this finished it (enough work and its minimum time has passed), else null.
     */
    public @Nullable Research addWork(UUID player, int points, long gameTime) {
        PlayerResearch p = player(player);
        Research r = Research.byId(p.active);
        if (r == null) return null;
        // Negative points count as zero.
        p.work += Math.max(0, points);
        setDirty();
        // Both limits must hold. With 4800 points and a 600-tick minimum, reaching 4800 at tick
        // 500 does not finish; work keeps adding until gameTime is at least 600 ticks past
        // startedAt. The dirty flag was already set above.
        if (p.work >= r.points() && gameTime - p.startedAt >= r.minTicks()) {
            p.done.add(r.id());
            p.active = "";
            p.work = 0;
            return r;
        }
        return null;
    }
}
