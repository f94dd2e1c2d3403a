// Stand-in for Minecraft's net.minecraft.client.resources.model.ResolvableModel
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

/** A model that names the other models it needs. */
public interface ResolvableModel {
    void resolveDependencies(Resolver resolver);

    interface Resolver {
        void markDependency(Identifier model);
    }
}
