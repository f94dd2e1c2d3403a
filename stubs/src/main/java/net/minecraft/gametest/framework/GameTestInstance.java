// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestInstance
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;

/** A registered test: its data, and how to run it. */
public abstract class GameTestInstance {
    private final TestData<Holder<TestEnvironmentDefinition<?>>> info;

    protected GameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        this.info = info;
    }

    public TestData<Holder<TestEnvironmentDefinition<?>>> info() { return info; }

    public abstract void run(GameTestHelper helper);
}
