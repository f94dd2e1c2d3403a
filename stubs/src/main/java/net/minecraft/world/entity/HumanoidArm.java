// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm
package net.minecraft.world.entity;

/** A body's left or right arm. */
public enum HumanoidArm {
    LEFT, RIGHT;

}
