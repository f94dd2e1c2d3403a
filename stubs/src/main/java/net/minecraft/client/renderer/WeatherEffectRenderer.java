// Stand-in for Minecraft's net.minecraft.client.renderer.WeatherEffectRenderer
package net.minecraft.client.renderer;

/** Draws rain and snow: extracts the columns where it falls around the camera and builds them into one mesh (drawing is a no-op). */
public class WeatherEffectRenderer {
    /** The frame's rain and snow columns within the weather radius, where the sky is open. */
    public void extractRenderState(net.minecraft.world.level.Level level, int ticks, float partialTicks,
            net.minecraft.world.phys.Vec3 cameraPos, net.minecraft.client.renderer.state.level.WeatherRenderState state) {
        state.rainColumns.clear();
        state.snowColumns.clear();
        state.intensity = level.getRainLevel(partialTicks);
        if (state.intensity <= 0 || !(level instanceof net.minecraft.client.multiplayer.ClientLevel client)) return;
        state.radius = net.minecraft.client.Minecraft.getInstance().options.weatherRadius().get();
        int cx = net.minecraft.util.Mth.floor(cameraPos.x), cy = net.minecraft.util.Mth.floor(cameraPos.y), cz = net.minecraft.util.Mth.floor(cameraPos.z);
        for (int z = cz - state.radius; z <= cz + state.radius; z++) {
            for (int x = cx - state.radius; x <= cx + state.radius; x++) {
                int ground = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
                int bottom = Math.max(cy - state.radius, ground), top = Math.max(cy + state.radius, ground);
                if (bottom == top) continue;
                var falls = client.getPrecipitationAt(new net.minecraft.core.BlockPos(x, Math.max(cy, ground), z));
                // Every column gets zero texture offsets and zero light here, while Minecraft
                // gives each column a random offset and the light at its spot.
                if (falls == net.minecraft.world.level.biome.Biome.Precipitation.NONE) continue;
                (falls == net.minecraft.world.level.biome.Biome.Precipitation.RAIN ? state.rainColumns : state.snowColumns)
                        .add(new ColumnInstance(x, z, bottom, top, 0, 0, 0));
            }
        }
    }

    /** Builds the extracted columns into one quad mesh, rain first, snow second; drawing it is a no-op. */
    public void render(net.minecraft.world.phys.Vec3 cameraPos, net.minecraft.client.renderer.state.level.WeatherRenderState state) {
        try (var memory = new com.mojang.blaze3d.vertex.ByteBufferBuilder(256)) {
            var builder = new com.mojang.blaze3d.vertex.BufferBuilder(memory,
                    com.mojang.renderpearl.api.pipeline.PrimitiveTopology.QUADS, com.mojang.blaze3d.vertex.DefaultVertexFormat.PARTICLE);
            for (int i = 4 * (state.rainColumns.size() + state.snowColumns.size()); i > 0; i--) builder.addVertex(0, 0, 0);
            var mesh = builder.build();
            // The mesh is closed without being drawn, while Minecraft draws it with the weather
            // textures.
            if (mesh != null) mesh.close();
        }
    }

    /** One rain or snow column to draw. */
    public record ColumnInstance(int x, int z, int bottomY, int topY, float uOffset, float vOffset, int lightCoords) {
    }
}
