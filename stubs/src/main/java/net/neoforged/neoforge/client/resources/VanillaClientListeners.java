// Stand-in for NeoForge's net.neoforged.neoforge.client.resources.VanillaClientListeners
package net.neoforged.neoforge.client.resources;

import net.minecraft.resources.Identifier;

/** The ids of the game's own client reload listeners, for ordering against. */
public final class VanillaClientListeners {
    public static final Identifier SHADERS = Identifier.withDefaultNamespace("shaders");

    private VanillaClientListeners() {
    }
}
