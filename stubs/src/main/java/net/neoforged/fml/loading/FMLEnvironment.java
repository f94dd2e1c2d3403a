// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }

    public static Dist getDist() { return dist; }

    /** Set by the loader before any mod is constructed. */
    public static void setDist(Dist side) { dist = side; }
}
