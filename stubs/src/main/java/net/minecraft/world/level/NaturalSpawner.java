// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner
package net.minecraft.world.level;

/** Spawns mobs in loaded chunks each tick, by category caps; the stand-in's levels spawn none on their own. */
public final class NaturalSpawner {
    private NaturalSpawner() {
    }
}
