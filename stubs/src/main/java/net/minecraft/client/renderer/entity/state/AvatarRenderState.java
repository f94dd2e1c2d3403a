// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.AvatarRenderState
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

import org.jspecify.annotations.Nullable;

/** What a renderer reads of a player-like body for one frame, with its skin. */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    /**
     * Starts null here; Minecraft starts it at the default skin.
     */
    public @Nullable PlayerSkin skin;
}
