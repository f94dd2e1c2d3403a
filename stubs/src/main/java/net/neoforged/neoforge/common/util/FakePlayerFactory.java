// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayerFactory
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** Hands out one fake player per level and profile. */
public final class FakePlayerFactory {
    private static final Map<Object, FakePlayer> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(java.util.List.of(level, profile), k -> new FakePlayer(level, profile));
    }
}
