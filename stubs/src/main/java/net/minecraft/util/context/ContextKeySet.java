// Stand-in for Minecraft's net.minecraft.util.context.ContextKeySet
package net.minecraft.util.context;

import java.util.LinkedHashSet;
import java.util.Set;

/** The keys a context must carry and those it may. */
public final class ContextKeySet {
    private final Set<ContextKey<?>> required;
    /**
     * No accessor here, unlike the game, which exposes this set and checks keys against it.
     */
    private final Set<ContextKey<?>> allowed;

    private ContextKeySet(Set<ContextKey<?>> required, Set<ContextKey<?>> allowed) {
        this.required = Set.copyOf(required);
        this.allowed = Set.copyOf(allowed);
    }

    public Set<ContextKey<?>> required() { return required; }

    public static class Builder {
        private final Set<ContextKey<?>> required = new LinkedHashSet<>();
        private final Set<ContextKey<?>> allowed = new LinkedHashSet<>();

        public Builder required(ContextKey<?> key) {
            required.add(key);
            allowed.add(key);
            return this;
        }

        public Builder optional(ContextKey<?> key) {
            allowed.add(key);
            return this;
        }

        public ContextKeySet build() {
            return new ContextKeySet(required, allowed);
        }
    }
}
