package com.melnevex.portals.map;

import com.melnevex.core.claim.ClaimGroups;
import com.melnevex.core.claim.Claims;
import com.melnevex.core.claim.Party;
import com.melnevex.core.team.Team;
import com.melnevex.core.team.TeamMember;
import com.melnevex.core.team.Teams;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/** Keeps one party's base plots mirrored as {@linkplain WorldPlaces auto waypoints}. */
final class ClaimWaypoints {
    private ClaimWaypoints() {}

    /** The auto waypoint key of one base slot of {@code party} in {@code dimension}. */
    static String key(Identifier dimension, Party party, int index) {
        return prefix(dimension, party) + index;
    }

    private static String prefix(Identifier dimension, Party party) {
        // Keys are the dimension, the party key and the slot joined by "|", so one party's keys in
        // one dimension share this prefix and can be listed together.
        return dimension + "|" + party.key() + "|";
    }

    /** Reconciles {@code level}'s waypoints with {@code party}'s {@code bases}, reporting whether
     *  anything was added, moved or dropped. */
    static boolean apply(MinecraftServer server, WorldPlaces places, ServerLevel level, Party party,
                         List<ClaimGroups.Base> bases) {
        Identifier dimension = level.dimension().identifier();
        Optional<PlanetChunkGenerator> planet = PlanetWorlds.generator(level);
        boolean changed = false;
        Set<String> keep = new HashSet<>();
        if (planet.isPresent()) {
            PlanetSettings s = planet.get().settings();
            for (ClaimGroups.Base base : bases) {
                String key = key(dimension, party, base.slot());
                // Base coordinates may lie outside the planet's span; floorMod folds them onto it,
                // e.g. x = -5 with blocksX = 1000 gives 995.
                int x = Math.floorMod(base.x(), s.blocksX());
                int z = Math.floorMod(base.z(), s.blocksZ());
                // An existing auto waypoint is kept even when its entry is gone; only its position
                // is checked here.
                Optional<Integer> id = places.autoId(key);
                if (id.isPresent()) {
                    keep.add(key);
                    Optional<WorldPlaces.Entry> entry = places.find(id.get());
                    // Already where the base is: nothing to move.
                    if (entry.isEmpty() || (entry.get().x() == x && entry.get().z() == z)) continue;
                    places.move(id.get(), x, z);
                    changed = true;
                    continue;
                }
                // A waypoint that cannot be made (team or leader missing) is left out of keep, so
                // any stale one under this key is dropped below.
                WorldPlaces.Entry made = make(server, places, level, party, base.slot(), x, z);
                if (made != null) {
                    places.setAuto(key, made.id());
                    keep.add(key);
                    changed = true;
                }
            }
        }
        // Any auto waypoint of this party that no current base accounts for is dropped.
        for (String key : places.autoKeys(prefix(dimension, party))) {
            if (!keep.contains(key)) changed |= places.dropAuto(key);
        }
        return changed;
    }

    /** Registers one base pin, owned by the player or by the team's leader; {@code null} when the team
     *  or its leader cannot be found. */
    private static WorldPlaces.@Nullable Entry make(MinecraftServer server, WorldPlaces places, ServerLevel level,
                                                     Party party, int slot, int x, int z) {
        Identifier dimension = level.dimension().identifier();
        String name = (slot == 1
                ? Component.translatable("melnevex_portals.world_map.base")
                : Component.translatable("melnevex_portals.world_map.base_n", slot)).getString();
        // Slot 1 gets the plain base name; other slots carry their number.
        name = WorldMapService.cleanName(name);
        if (!party.isTeam()) {
            return places.add(dimension, name, x, z, party.player(), Claims.name(server, Claims.data(level), party),
                    WorldPlaces.Kind.PRIVATE, 0, "");
        }
        Optional<Team> team = Teams.get(server).team(party.team());
        if (team.isEmpty()) return null;
        Optional<TeamMember> leader = team.get().leader();
        if (leader.isEmpty()) return null;
        // Team pins are owned by whoever leads now, so the owner follows the leader only when the
        // pin is remade.
        return places.add(dimension, name, x, z, leader.get().id(), leader.get().name(),
                WorldPlaces.Kind.TEAM, party.team(), "");
    }
}
