// Stand-in for Minecraft's net.minecraft.server.players.UserBanList
package net.minecraft.server.players;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** The server's list of banned players. */
public class UserBanList {
    private final Set<UUID> banned = new HashSet<>();

    /**
     * The set is never filled, so this stub always answers false; Minecraft's list is read from
     * the server's ban file and drops bans that have expired.
     */
    public boolean isBanned(NameAndId player) {
        return banned.contains(player.id());
    }

}
