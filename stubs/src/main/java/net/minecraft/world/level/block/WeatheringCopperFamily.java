// Stand-in for Minecraft's net.minecraft.world.level.block.WeatheringCopperFamily
package net.minecraft.world.level.block;

/** A copper block kind, reached through its weathering stages. */
public record WeatheringCopperFamily(WeatheringCopperBlocks weathering) {
}
