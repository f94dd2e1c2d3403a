// Stand-in for Minecraft's net.minecraft.gametest.framework.TestData
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;

/** How one test runs: its environment, structure, tick budget and placement. */
public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks,
                                        int setupTicks, boolean required, Rotation rotation) {

    /** The full form; the stand-in runs every test in the overworld, once, so the rest is not kept. */
    public TestData(EnvironmentType environment, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                    Identifier structure, int maxTicks, int setupTicks, boolean required, Rotation rotation,
                    boolean manualOnly, int maxAttempts, int requiredSuccesses, boolean skyAccess, int padding) {
        this(environment, structure, maxTicks, setupTicks, required, rotation);
    }
}
