// Stand-in for Minecraft's net.minecraft.gametest.framework.TestData
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;

/** How one test runs: its environment, structure, tick budget and placement. */
public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks,
                                        int setupTicks, boolean required, Rotation rotation) {
}
