// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerSkin
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

import org.jspecify.annotations.Nullable;

/** A player's look: body texture, cape, elytra and arm width. */
public record PlayerSkin(ClientAsset.Texture body, ClientAsset.@Nullable Texture cape, ClientAsset.@Nullable Texture elytra,
                         PlayerModelType model, boolean secure) {
}
