// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.RenderSectionRegion
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The 3x3x3 sections around one being meshed, copied so meshing can run off the main thread. */
public class RenderSectionRegion implements BlockAndTintGetter {
    /** Sections along each side of the region. */
    public static final int SIZE = 3;

    private final Level level;
    private final int minSectionX;
    private final int minSectionY;
    private final int minSectionZ;
    private final SectionCopy[] sections;

    public RenderSectionRegion(Level level, int minSectionX, int minSectionY, int minSectionZ, SectionCopy[] sections) {
        this.level = level;
        this.minSectionX = minSectionX;
        this.minSectionY = minSectionY;
        this.minSectionZ = minSectionZ;
        this.sections = sections;
    }

    /** The slot of a section in the region whose lowest corner section is {@code min}. */
    public static int index(int minSectionX, int minSectionY, int minSectionZ, int sectionX, int sectionY,
            int sectionZ) {
        return (sectionX - minSectionX) + (sectionY - minSectionY) * SIZE + (sectionZ - minSectionZ) * SIZE * SIZE;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int i = index(minSectionX, minSectionY, minSectionZ, SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getY()), SectionPos.blockToSectionCoord(pos.getZ()));
        // Positions outside the region fall back to the live level here, while Minecraft's region
        // reads only its copied sections.
        if (i < 0 || i >= sections.length) return level.getBlockState(pos);
        return sections[i].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** The level's light at the position. */
    @Override
    public int getBrightness(net.minecraft.world.level.LightLayer layer, BlockPos pos) {
        return level.getBrightness(layer, pos);
    }

    /** How tall the region's level is, in blocks. */
    @Override
    public int getHeight() {
        return level.getHeight();
    }
}
