// Stand-in for Minecraft's net.minecraft.client.SectionUpdateTracker
package net.minecraft.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;

/** Which render sections are dirty and need compiling again. */
public class SectionUpdateTracker {
    /** One section's dirty flag. */
    public static class SectionDirtyState {
        private final long sectionNode;
        private boolean dirty;
        private boolean playerChanged;

        public SectionDirtyState(long sectionNode) {
            this.sectionNode = sectionNode;
        }

        public long getSectionNode() {
            return sectionNode;
        }

        public boolean isDirty() {
            return dirty;
        }

    }

    private final Long2ObjectOpenHashMap<SectionDirtyState> states = new Long2ObjectOpenHashMap<>();

    /** Marks the section dirty. */
    public void setDirty(int sectionX, int sectionY, int sectionZ, boolean playerChanged) {
        long node = SectionPos.asLong(sectionX, sectionY, sectionZ);
        SectionDirtyState state = states.computeIfAbsent(node, SectionDirtyState::new);
        state.dirty = true;
        state.playerChanged |= playerChanged;
    }

    /** The section's state, or null when the tracker has never seen it. */
    public @Nullable SectionDirtyState getDirtyState(long sectionNode) {
        return states.get(sectionNode);
    }
}
