// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerModelType
package net.minecraft.world.entity.player;

/** A player skin's arm width. */
public enum PlayerModelType {
    WIDE, SLIM
}
