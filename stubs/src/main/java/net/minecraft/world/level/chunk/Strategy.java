// Stand-in for Minecraft's net.minecraft.world.level.chunk.Strategy
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMapper;

/** How a paletted container numbers its values: through a global id map. */
public final class Strategy<T> {
    private final IdMapper<T> ids;
    private final int size;

    private Strategy(IdMapper<T> ids, int size) {
        this.ids = ids;
        this.size = size;
    }

    /** Sixteen cubed block states. */
    public static <T> Strategy<T> createForBlockStates(IdMapper<T> ids) {
        return new Strategy<>(ids, 16 * 16 * 16);
    }

    IdMapper<T> ids() {
        return ids;
    }

    int size() {
        return size;
    }
}
