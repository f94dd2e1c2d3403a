// Stand-in for Minecraft's net.minecraft.world.level.storage.DerivedLevelData
package net.minecraft.world.level.storage;

/** A dimension's level data that follows the overworld's: time, weather and spawn. */
public class DerivedLevelData {
    /**
     * Both arguments are ignored in this stub; Minecraft's constructor keeps them and reads
     * through to them.
     */
    public DerivedLevelData(Object worldData, Object overworldData) {
    }

}
