// Stand-in for Minecraft's net.minecraft.server.players.NameAndId
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

/** A player's id and name, as the server lists know them. */
public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
