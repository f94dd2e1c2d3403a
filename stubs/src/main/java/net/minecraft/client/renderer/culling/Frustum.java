// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The camera's view volume; without a projection the stand-in's frustum holds everything. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
