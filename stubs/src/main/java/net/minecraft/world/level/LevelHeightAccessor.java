// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor
package net.minecraft.world.level;

import net.minecraft.core.SectionPos;

/** The vertical extent of a level, in blocks and in 16-block sections. */
public interface LevelHeightAccessor {
    int getMinY();

    int getMaxY();

    /** How many blocks tall the level is. */
    default int getHeight() {
        return getMaxY() - getMinY() + 1;
    }

    default int getMinSectionY() {
        return SectionPos.blockToSectionCoord(getMinY());
    }

    default int getMaxSectionY() {
        return SectionPos.blockToSectionCoord(getMaxY());
    }

    default int getSectionsCount() {
        return getMaxSectionY() - getMinSectionY() + 1;
    }

    default int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSectionY();
    }

    default int getSectionYFromSectionIndex(int index) {
        return index + getMinSectionY();
    }

    /** Whether the height lies inside the level's build range. */
    default boolean isInsideBuildHeight(int y) {
        return y >= getMinY() && y <= getMaxY();
    }

    default boolean isInsideBuildHeight(net.minecraft.core.BlockPos pos) {
        return isInsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return !isInsideBuildHeight(y);
    }
}
