// Stand-in for Minecraft's net.minecraft.world.clock.WorldClocks
package net.minecraft.world.clock;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of the game's own world clocks. */
public final class WorldClocks {
    public static final ResourceKey<WorldClock> OVERWORLD =
            ResourceKey.create(Registries.WORLD_CLOCK, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<WorldClock> THE_END =
            ResourceKey.create(Registries.WORLD_CLOCK, Identifier.withDefaultNamespace("the_end"));

    private WorldClocks() {
    }
}
