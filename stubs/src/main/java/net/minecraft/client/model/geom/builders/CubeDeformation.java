// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeDeformation
package net.minecraft.client.model.geom.builders;

/** How much a cube is grown on each axis. */
public record CubeDeformation(float growX, float growY, float growZ) {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    public CubeDeformation extend(float more) {
        return new CubeDeformation(growX + more, growY + more, growZ + more);
    }
}
