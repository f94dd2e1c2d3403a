// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServer
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/** A server with no local player. */
public class DedicatedServer extends MinecraftServer {
    /**
     * A server whose world is of the type its properties name: the overworld is made from that type's
     * overworld. The stand-in's normal world type is the host's empty pen.
     */
    public DedicatedServer(DedicatedServerProperties properties) {
        DedicatedServerProperties.WorldDimensionData world = properties.worldDimensionData;
        // Unlike Minecraft, which still generates a normal overworld, a normal world type here
        // creates no overworld.
        if (!net.minecraft.resources.Identifier.parse(world.levelType()).equals(WorldPresets.NORMAL.identifier())) {
            world.create(registryAccess()).get(LevelStem.OVERWORLD).ifPresent(this::createOverworld);
        }
    }
}
