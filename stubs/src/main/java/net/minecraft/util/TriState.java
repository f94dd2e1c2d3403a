// Stand-in for Minecraft's net.minecraft.util.TriState
package net.minecraft.util;

/** Yes, no, or left to the default. */
public enum TriState {
    TRUE, FALSE, DEFAULT;


    public boolean isTrue() {
        return this == TRUE;
    }

    public boolean isFalse() {
        return this == FALSE;
    }

    public boolean isDefault() {
        return this == DEFAULT;
    }
}
