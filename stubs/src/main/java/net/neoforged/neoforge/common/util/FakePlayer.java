// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayer
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client behind it, for machines and tests acting as a player. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        // No network handler is attached here, unlike NeoForge's fake player.
        super(level.getServer(), level, profile, ClientInformation.createDefault());
    }
}
