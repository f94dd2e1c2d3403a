// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeaconBeamOwner
package net.minecraft.world.level.block.entity;

import java.util.List;

/** A block entity that sends up a beam. */
public interface BeaconBeamOwner {
    List<Section> getBeamSections();

    /** One coloured stretch of the beam. */
    record Section(int color, int height) {
    }
}
