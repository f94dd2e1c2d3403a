// Stand-in for NeoForge's net.neoforged.neoforge.client.resources.VanillaClientListeners
package net.neoforged.neoforge.client.resources;

import net.minecraft.resources.Identifier;

/** The ids of the game's own client reload listeners, for ordering against. */
public final class VanillaClientListeners {
    /**
     * Only three of NeoForge's listener ids are declared in this stub.
     */
    public static final Identifier SHADERS = Identifier.withDefaultNamespace("shaders");

    private VanillaClientListeners() {
    }

    public static final Identifier CLOUD_RENDERER = Identifier.withDefaultNamespace("cloud_renderer");
    public static final Identifier LEVEL_EXTRACTOR = Identifier.withDefaultNamespace("level_extractor");
}
