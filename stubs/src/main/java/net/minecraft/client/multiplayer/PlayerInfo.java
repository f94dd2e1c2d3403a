// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** An entry of the client's player list: a player on the server, seen or not. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }
}
