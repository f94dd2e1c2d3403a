// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext
package net.minecraft.world.level.storage.loot;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/** One roll of loot: its parameters and random source. */
public class LootContext {
    private final LootParams params;

    private LootContext(LootParams params, RandomSource random) {
        this.params = params;
    }

    public static class Builder {
        private final LootParams params;

        public Builder(LootParams params) {
            this.params = params;
        }

        public LootContext create(Optional<Identifier> sequence) {
            // The sequence id and the level random are ignored in this stub; Minecraft rolls from
            // the named random sequence when one is given.
            return new LootContext(params, params.getLevel().getRandom());
        }
    }
}
