// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestInfo
package net.minecraft.gametest.framework;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.TestInstanceBlockEntity;

import org.jspecify.annotations.Nullable;

/** One placed test as it runs: started or not, its tick, and how it ended. */
public class GameTestInfo {
    private final Identifier id;
    private final ServerLevel level;
    private final TestInstanceBlockEntity block;
    private int tick = -2;
    private boolean done;
    @Nullable Component failure;

    public GameTestInfo(Identifier id, ServerLevel level, TestInstanceBlockEntity block) {
        this.id = id;
        this.level = level;
        this.block = block;
    }

    public Identifier id() { return id; }

    public ServerLevel getLevel() { return level; }

    public TestInstanceBlockEntity getTestInstanceBlockEntity() { return block; }

    /** Ticks since the test started; below -1 while it waits to start. */
    public int getTick() { return tick; }

    public boolean hasStarted() { return tick >= 0; }


    public void tick() { if (hasStarted() && !done) tick++; }

    public boolean isDone() { return done; }

    public void succeed() {
        done = true;
        // Listeners get a null runner here, where Minecraft passes the runner that is running the
        // test.
        for (GameTestListener l : java.util.List.copyOf(listeners)) l.testPassed(this, null);
    }

    public void fail(Component reason) {
        done = true;
        failure = reason;
        for (GameTestListener l : java.util.List.copyOf(listeners)) l.testFailed(this, null);
    }

    private final java.util.List<GameTestListener> listeners = new java.util.ArrayList<>();

    /** Tells the listener how the test goes. */
    public void addListener(GameTestListener listener) {
        listeners.add(listener);
    }

}
