// Stand-in for NeoForge's net.neoforged.neoforge.event.RegisterGameTestsEvent
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on each mod bus to collect test environments and tests. */
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, TestEnvironmentDefinition<?>> environments = new LinkedHashMap<>();
    private final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id, TestEnvironmentDefinition<?> definition) {
        environments.put(id, definition);
        return Holder.direct(definition);
    }

    public void registerTest(Identifier id, GameTestInstance test) {
        tests.put(id, test);
    }

    /** The tests collected, by id. */
    public Map<Identifier, GameTestInstance> tests() {
        return tests;
    }

    /** Registers an environment made of several definitions applied together. */
    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id, TestEnvironmentDefinition<?>... definitions) {
        return registerEnvironment(id, new TestEnvironmentDefinition.AllOf(java.util.List.of(definitions)));
    }
}
