// Stand-in for Minecraft's net.minecraft.world.level.GameType
package net.minecraft.world.level;

/** How a player plays: survival, creative, adventure or spectator. */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public boolean isCreative() { return this == CREATIVE; }

    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }
}
