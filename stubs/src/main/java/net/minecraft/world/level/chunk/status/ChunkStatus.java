// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus
package net.minecraft.world.level.chunk.status;

/** How far a chunk has generated. */
public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 4);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 8);
    public static final ChunkStatus FULL = new ChunkStatus("full", 11);

    private final String name;

    private ChunkStatus(String name, int index) {
        // The index is dropped, so these statuses cannot be ordered as Minecraft's are.
        this.name = name;
    }



    @Override
    public String toString() {
        return name;
    }

    /** The status's name, such as {@code full}. */
    public String getName() {
        return name;
    }
}
