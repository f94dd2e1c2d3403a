package com.melnevex.tech.computer.host;

import java.lang.reflect.Method;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Tells a dimension that is merely unloaded from one that is gone for good.
 *
 * <p>
 * The answer comes from the {@code Portals} mod's dimension catalog, reached by reflection, so it is an
 * optional integration rather than a dependency. Without it, or whenever anything is unclear, a dimension
 * counts as not deleted.
 * </p>
 */
public final class DeletedWorlds {

    /** Portals' world-state class, named as a string so this class loads without Portals installed. */
    private static final String CATALOG_DATA = "com.melnevex.portals.dim.PortalWorldData";

    private static @Nullable SavedDataType<?> type;
    private static @Nullable Method catalog;
    private static @Nullable Method contains;
    private static boolean looked;

    private DeletedWorlds() {
    }

    /**
     * True when the dimension is known to be deleted rather than idle: it is neither loaded nor registered,
     * and Portals' catalog exists but does not list it.
     */
    public static boolean deleted(MinecraftServer server, ResourceKey<Level> dimension) {
        // A loaded level is never counted as deleted.
        if (server.getLevel(dimension) != null) return false;

        // A dimension still in the level-stem registry exists and has only unloaded.
        if (server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM)
                .containsKey(Registries.levelToLevelStem(dimension))) return false;

        // No answer from the catalog means "not deleted".
        Boolean catalogued = catalogued(server, dimension.identifier());
        // Only a definite "not listed" from the catalog counts as deleted.
        return catalogued != null && !catalogued;
    }

    /** Whether Portals' catalog lists the dimension, or null when that cannot be read. */
    private static @Nullable Boolean catalogued(MinecraftServer server, Identifier dimension) {
        if (!lookUp()) return null;

        try {
            Object data = server.getDataStorage().get(type);
            // Portals may be installed while its world data has not been created yet.
            if (data == null) return null;

            Object entries = catalog.invoke(data);
            return (Boolean) contains.invoke(entries, dimension);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Looks up Portals' catalog accessors once and remembers the outcome either way.
     */
    private static synchronized boolean lookUp() {
        if (!looked) {
            // Set before the attempt, so a failed lookup is not tried again.
            looked = true;
            try {
                // Passing false avoids running Portals' static initialisers just to probe for the
                // class.
                Class<?> data = Class.forName(CATALOG_DATA, false,
                        DeletedWorlds.class.getClassLoader());
                Method catalogMethod = data.getMethod("catalog");
                Method containsMethod = catalogMethod.getReturnType().getMethod("contains", Identifier.class);

                // Commit only once every piece is found, so a partial match reads as "not installed".
                type = (SavedDataType<?>) data.getField("TYPE").get(null);
                catalog = catalogMethod;
                contains = containsMethod;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                type = null;
            }
        }
        return type != null;
    }
}
