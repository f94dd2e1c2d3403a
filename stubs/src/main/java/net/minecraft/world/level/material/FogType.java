// Stand-in for Minecraft's net.minecraft.world.level.material.FogType
package net.minecraft.world.level.material;

/** What the camera is inside, as far as fog goes. */
public enum FogType {
    LAVA, WATER, POWDER_SNOW, ATMOSPHERIC, NONE
}
