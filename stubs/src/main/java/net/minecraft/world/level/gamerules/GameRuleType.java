// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRuleType
package net.minecraft.world.level.gamerules;

public enum GameRuleType {
    BOOL, INT
}
