// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource
package net.minecraft.world.level.storage;

/** A well-known file or folder inside a world's save folder. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource DATA = new LevelResource("data");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
