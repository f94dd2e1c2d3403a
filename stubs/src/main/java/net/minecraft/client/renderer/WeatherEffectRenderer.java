// Stand-in for Minecraft's net.minecraft.client.renderer.WeatherEffectRenderer
package net.minecraft.client.renderer;

/** Draws rain and snow; the stand-in keeps only the column record its state lists. */
public class WeatherEffectRenderer {
    /** One rain or snow column to draw. */
    public record ColumnInstance(int x, int z, int bottomY, int topY, float uOffset, float vOffset, int lightCoords) {
    }
}
