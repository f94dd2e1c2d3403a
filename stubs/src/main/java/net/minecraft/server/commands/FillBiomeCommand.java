// Stand-in for Minecraft's net.minecraft.server.commands.FillBiomeCommand
package net.minecraft.server.commands;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;

/** The /fillbiome command's work: setting the biome over a box of the level. */
public final class FillBiomeCommand {
    private FillBiomeCommand() {
    }

    /** Sets the biome from corner {@code from} to corner {@code to}; the number of blocks the box spans. */
    public static int fill(ServerLevel level, BlockPos from, BlockPos to, Holder<Biome> biome) {
        BlockPos min = new BlockPos(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()),
                Math.min(from.getZ(), to.getZ()));
        BlockPos max = new BlockPos(Math.max(from.getX(), to.getX()), Math.max(from.getY(), to.getY()),
                Math.max(from.getZ(), to.getZ()));
        level.fillBiome(new AABB(min.getX(), min.getY(), min.getZ(), max.getX(), max.getY(), max.getZ()), biome);
        // Counts blocks, corners included: (0,0,0) to (3,1,2) gives 4*2*3 = 24, whereas the game
        // counts changed biome cells and caps the volume.
        return (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
    }
}
