// Stand-in for Minecraft's net.minecraft.server.level.ChunkResult
package net.minecraft.server.level;

/** A chunk load's outcome: the chunk, or why there is none. */
public interface ChunkResult<T> {
    boolean isSuccess();

    static <T> ChunkResult<T> of(T value) {
        // The value is dropped; Minecraft's result keeps the chunk it was made with.
        return new ChunkResult<>() {
            @Override public boolean isSuccess() { return true; }
        };
    }
}
