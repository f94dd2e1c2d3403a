// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData
package net.minecraft.world.level.saveddata;

/** World data kept by the server between sessions. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
}
