// Stand-in for Minecraft's net.minecraft.world.entity.MoveSimulationType
package net.minecraft.world.entity;

/** Who steps an entity's movement: the server alone, or the server and its clients alike. */
public enum MoveSimulationType {
    SERVER_ONLY,
    SERVER_AND_CLIENT
}
