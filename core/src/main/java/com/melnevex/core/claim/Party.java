package com.melnevex.core.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * The owner of a land claim: either a team with a positive id, or a solo player identified by uuid.
 */
public record Party(int team, @Nullable UUID player) {
    /**
     * Serialized as the key string, so a team and a solo player with the same digits can never
     * collide: "t:7" versus "p:<uuid>".
     */
    public static final Codec<Party> CODEC = Codec.STRING.comapFlatMap(Party::read, Party::key);

    public Party {
        // Exactly one side must be set; team 0 with a null player, or a positive team with a
        // player, both throw.
        if ((team > 0) == (player != null))
            throw new IllegalArgumentException("a party is a team or a player, not both");
    }

    public static Party team(int team) {
        return new Party(team, null);
    }

    public static Party solo(UUID player) {
        return new Party(0, player);
    }

    public boolean isTeam() {
        return team > 0;
    }

    /** The party's stable serialized key — "t:&lt;id&gt;" for a team, "p:&lt;uuid&gt;" for a solo. */
    public String key() {
        return isTeam() ? "t:" + team : "p:" + player;
    }

    public static DataResult<Party> read(String key) {
        try {
            if (key.startsWith("t:")) {
                int team = Integer.parseInt(key.substring(2));
                // Zero or negative ids fall through to the error, matching the constructor's rule
                // instead of throwing from it.
                if (team > 0) return DataResult.success(team(team));
            } else if (key.startsWith("p:")) {
                return DataResult.success(solo(UUID.fromString(key.substring(2))));
            }
        } catch (IllegalArgumentException malformed) { // NumberFormatException and bad UUIDs extend this
            // fall through to the error below
        }
        return DataResult.error(() -> "not a claim party: " + key);
    }

    @Override
    public String toString() {
        return key();
    }
}
