// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender
package net.minecraft.world.level.levelgen.blending;

/** Blends new terrain into old chunks; the stand-in blends nothing. */
public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() {
        return EMPTY;
    }
}
