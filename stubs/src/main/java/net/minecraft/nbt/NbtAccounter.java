// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter
package net.minecraft.nbt;

/** Limits how many bytes a tag being read may take. */
public final class NbtAccounter {
    /**
     * The quota is dropped and no bytes are counted, where Minecraft's accounter throws once a
     * read goes past its quota.
     */
    private NbtAccounter(long quota) {
    }

    /** No limit. */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

}
