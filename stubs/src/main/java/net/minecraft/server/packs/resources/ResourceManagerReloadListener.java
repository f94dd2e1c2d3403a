// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener
package net.minecraft.server.packs.resources;

/** A listener that reloads at once from the resource manager. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    /**
     * Unlike Minecraft's, this interface extends nothing, so it is not a PreparableReloadListener
     * and has no reload method of its own.
     */
    void onResourceManagerReload(ResourceManager manager);
}
