// Stand-in for Minecraft's net.minecraft.SharedConstants
package net.minecraft;

/** Constants of the running game version. */
public final class SharedConstants {
    /** A game version: its name and the data version its saves carry. */
    public record Version(String name, DataVersion dataVersion) {
    }

    /** The version number saved data is stamped with. */
    public record DataVersion(int version) {
    }

    /**
     * Fixed here; the game reads its own version from its build.
     */
    private static final Version CURRENT = new Version("stand-in", new DataVersion(4554));

    private SharedConstants() {
    }

    public static Version getCurrentVersion() {
        return CURRENT;
    }
}
