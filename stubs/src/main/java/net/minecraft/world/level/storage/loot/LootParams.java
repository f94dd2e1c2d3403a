// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;

import org.jspecify.annotations.Nullable;

/** What a loot roll knows: the level, the named parameters and the luck. */
public class LootParams {
    private final ServerLevel level;
    private final Map<ContextKey<?>, Object> params;
    private final float luck;

    private LootParams(ServerLevel level, Map<ContextKey<?>, Object> params, float luck) {
        this.level = level;
        this.params = Map.copyOf(params);
        this.luck = luck;
    }

    public ServerLevel getLevel() { return level; }


    public static class Builder {
        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }


        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /** The parameters, checked against the set: every required key must be given. */
        public LootParams create(ContextKeySet set) {
            // Only required keys are checked here; Minecraft also throws for given parameters that
            // the set does not allow.
            for (ContextKey<?> key : set.required()) {
                if (!params.containsKey(key)) throw new IllegalArgumentException("Missing required parameter " + key);
            }
            return new LootParams(level, params, luck);
        }
    }
}
