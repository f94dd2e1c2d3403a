// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties an owner's states have; {@link #any()} holds each at its first value. */
public final class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;

    private StateDefinition(O owner, List<Property<?>> properties) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
    }

    public O getOwner() {
        return owner;
    }

    /** Every property at its first possible value, as a map. */
    /** A state of the owner with every property at its first value. */
    @SuppressWarnings("unchecked")
    public S any() {
        // Builds a new BlockState on every call, where the game's any() returns one state that was
        // built once when the definition was created.
        return (S) new BlockState((net.minecraft.world.level.block.Block) getOwner(), defaults());
    }

    /** Every state of the owner: each combination of property values. */
    @SuppressWarnings("unchecked")
    public java.util.List<S> getPossibleStates() {
        java.util.List<Map<Property<?>, Comparable<?>>> combos = new java.util.ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            java.util.List<Map<Property<?>, Comparable<?>>> next = new java.util.ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> more = new LinkedHashMap<>(combo);
                    more.put(p, value);
                    next.add(more);
                }
            }
            combos = next;
        }
        java.util.List<S> states = new java.util.ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            // Builds a fresh set of states on each call, unlike the game, which builds every state
            // once and returns the same instances each time.
            states.add((S) new BlockState((net.minecraft.world.level.block.Block) getOwner(), combo));
        }
        return states;
    }

    public Map<Property<?>, Comparable<?>> defaults() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().getFirst());
        return values;
    }

    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> p : added) {
                // Skips a property that was already added. The game's builder instead throws an
                // IllegalArgumentException when a property name repeats.
                if (!properties.contains(p)) properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> create() {
            return new StateDefinition<>(owner, properties);
        }
    }
}
