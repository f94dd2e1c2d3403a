package com.melnevex.core.team;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

/** Answer to one command: what happened, told in a key and args the client
 *  reads in the player's own language. */
public record TeamResult(boolean ok, String code, int team, Object[] args) {

    static TeamResult done(String code, int team, Object... args) {
        return new TeamResult(true, code, team, args);
    }

    static TeamResult refused(String code, Object... args) {
        // A refusal carries team -1, since it belongs to no team.
        return new TeamResult(false, code, -1, args);
    }

    public Component message() {
        // For example, ok with code "created" gives the key team.melnevex_core.done.created, so
        // each code needs an entry under both prefixes it can be sent with.
        return Component.translatable("team.melnevex_core." + (ok ? "done." : "refused.") + code, args);
    }

    @Override
    public String toString() {
        return (ok ? "done " : "refused ") + code + " " + Arrays.toString(args);
    }
}
