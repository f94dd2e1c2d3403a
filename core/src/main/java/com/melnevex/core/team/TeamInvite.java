/*
 * Records one pending offer for a player to join a team in a given role until a deadline, with a
 * codec for saving. Expiry is checked against a time the caller supplies, and withPlayerName
 * returns a copy with only the name changed.
 */
package com.melnevex.core.team;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * An invitation is not a team member. It is a pending offer for one player, to one team, for one
 * role, and it expires.
 */
public record TeamInvite(
        int team,
        UUID player,
        String playerName,
        UUID from,
        String fromName,
        TeamRole role,
        long expires
) {

    /**
     * Missing names decode as empty strings and a missing role decodes as MEMBER; team, player,
     * from and expires are required.
     */
    public static final Codec<TeamInvite> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("team").forGetter(TeamInvite::team),
            UUIDUtil.CODEC.fieldOf("player").forGetter(TeamInvite::player),
            Codec.STRING.optionalFieldOf("player_name", "").forGetter(TeamInvite::playerName),
            UUIDUtil.CODEC.fieldOf("from").forGetter(TeamInvite::from),
            Codec.STRING.optionalFieldOf("from_name", "").forGetter(TeamInvite::fromName),
            TeamRole.CODEC.optionalFieldOf("role", TeamRole.MEMBER).forGetter(TeamInvite::role),
            Codec.LONG.fieldOf("expires").forGetter(TeamInvite::expires)
    ).apply(i, TeamInvite::new));

    public boolean expired(long now) {
        // An invite expires at the deadline itself: with expires at 1000, now 1000 already returns
        // true.
        return now >= expires;
    }

    public TeamInvite withPlayerName(String playerName) {
        return new TeamInvite(team, player, playerName, from, fromName, role, expires);
    }
}
