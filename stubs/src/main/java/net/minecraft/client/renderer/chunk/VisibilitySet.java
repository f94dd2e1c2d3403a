// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.VisibilitySet
package net.minecraft.client.renderer.chunk;

import java.util.BitSet;

import net.minecraft.core.Direction;

/** Which faces of a section can be seen from which other faces through it. */
public class VisibilitySet {
    private static final int FACES = Direction.values().length;
    private final BitSet data = new BitSet(FACES * FACES);

    public void setAll(boolean visible) {
        data.set(0, data.size(), visible);
    }
}
