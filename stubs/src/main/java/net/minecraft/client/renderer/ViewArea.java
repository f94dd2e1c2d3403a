// Stand-in for Minecraft's net.minecraft.client.renderer.ViewArea
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;

/** The render sections around the camera, in a grid that wraps as the camera moves. */
public class ViewArea {
    protected final SectionRenderDispatcher.RenderSection[] sections;
    protected final int sectionGridSizeX;
    protected final int sectionGridSizeY;
    protected final int sectionGridSizeZ;
    private final int minSectionY;

    public ViewArea(SectionRenderDispatcher dispatcher, int viewDistance, int minSectionY, int sectionsTall) {
        this.sectionGridSizeX = viewDistance * 2 + 3;
        this.sectionGridSizeZ = sectionGridSizeX;
        this.sectionGridSizeY = sectionsTall;
        this.minSectionY = minSectionY;
        this.sections = new SectionRenderDispatcher.RenderSection[sectionGridSizeX * sectionGridSizeY * sectionGridSizeZ];
        for (int x = 0; x < sectionGridSizeX; x++)
            for (int y = 0; y < sectionGridSizeY; y++)
                for (int z = 0; z < sectionGridSizeZ; z++) {
                    int i = index(x, y, z);
                    // Each section keeps these grid coordinates, with x and z starting at 0,
                    // because this stub never moves them. The game repositions sections as the
                    // camera moves.
                    sections[i] = dispatcher.new RenderSection(i, SectionPos.asLong(x, y + minSectionY, z));
                }
    }

    private int index(int x, int y, int z) {
        return (z * sectionGridSizeY + y) * sectionGridSizeX + x;
    }

    /** The section holding the block, or null when the block is outside the grid's height. */
    public SectionRenderDispatcher.@Nullable RenderSection getRenderSectionAt(BlockPos pos) {
        int sy = SectionPos.blockToSectionCoord(pos.getY()) - minSectionY;
        if (sy < 0 || sy >= sectionGridSizeY) return null;
        int sx = Math.floorMod(SectionPos.blockToSectionCoord(pos.getX()), sectionGridSizeX);
        int sz = Math.floorMod(SectionPos.blockToSectionCoord(pos.getZ()), sectionGridSizeZ);
        return sections[index(sx, sy, sz)];
    }

    public SectionRenderDispatcher.RenderSection[] sections() {
        return sections;
    }

    /** How many sections out from the camera the grid reaches. */
    public int getViewDistance() {
        return (sectionGridSizeX - 3) / 2;
    }

    /** How many sections the grid holds. */
    public int size() {
        return sections.length;
    }
}
