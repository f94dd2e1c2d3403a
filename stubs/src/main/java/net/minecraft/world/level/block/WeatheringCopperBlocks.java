// Stand-in for Minecraft's net.minecraft.world.level.block.WeatheringCopperBlocks
package net.minecraft.world.level.block;

/** A copper block in its four stages of weathering. */
public record WeatheringCopperBlocks(Block unaffected, Block exposed, Block weathered, Block oxidized) {
}
