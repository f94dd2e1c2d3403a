// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource
package net.minecraft.world.level.storage;

import java.nio.file.Path;

/** The saves directory. */
public class LevelStorageSource {
    /** One world's save directory, held open while the world runs. */
    public static class LevelStorageAccess {
        /**
         * The path is ignored here; Minecraft's access keeps it and locks the world folder.
         */
        public LevelStorageAccess(Path root) {
        }

    }
}
