/*
 * Reports whether an Iris shader pack is active. The Iris API class, its instance and its query
 * method are resolved by reflection on the first call only, and cached in static fields. When Iris
 * is not loaded or any reflective step fails, the instance and method stay null, and every later
 * call answers false without trying the lookup again.
 */
package com.melnevex.core.client.light;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

import org.jspecify.annotations.Nullable;

/**
 * Asks Iris, when it is installed, whether a shader pack is on; shader packs replace the terrain
 * pipeline, so dynamic light then has to be baked into the chunks instead. Iris is optional, so
 * its API is reached by reflection.
 */
final class IrisCompat {
    private static boolean looked;
    private static @Nullable Object api;
    private static @Nullable Method inUse;

    private IrisCompat() {}

    static boolean shaderPackInUse() {
        if (!looked) {
            looked = true;
            if (ModList.get().isLoaded("iris")) {
                try {
                    Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    api = type.getMethod("getInstance").invoke(null);
                    inUse = type.getMethod("isShaderPackInUse");
                } catch (ReflectiveOperationException | LinkageError e) {
                    api = null;
                    inUse = null;
                }
            }
        }
        if (api == null || inUse == null) return false;
        try {
            // The result is unboxed straight from the reflective call. A failure inside the call,
            // a null result or a non-Boolean result throws, and the catch below turns that into
            // false.
            return (Boolean) inUse.invoke(api);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
