package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Vm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** One supervised program run by the scheduler. */
public final class Process {

    /** Per-process event backlog; past this the oldest event is dropped. */
    public static final int MAX_EVENTS = 256;

    final int pid;

    final String name;

    final String path;

    final Process parent;

    final List<String> args;

    public String name() {
        return name;
    }

    public String path() {
        return path;
    }

    public int parentPid() {
        // A process with no parent reports pid 0.
        return parent == null ? 0 : parent.pid;
    }

    public enum State { READY, WAITING, DONE }

    /** What a waiting program waits for. */
    sealed interface Wait {}

    record WaitEvents(long deadline) implements Wait {}

    record WaitSleep(long until) implements Wait {}

    record WaitChild(int pid) implements Wait {}

    record WaitLine() implements Wait {}

    record WaitDevice(long ticket) implements Wait {}

    record WaitExit(int code) implements Wait {}

    final Map<String, Object> globals = new HashMap<>();

    final Map<String, Object> modules = new HashMap<>();

    final List<Window> windows = new ArrayList<>();

    final ArrayDeque<VMap> events = new ArrayDeque<>();

    /** Pending timers, keyed by integer id. */
    final Map<Integer, long[]> timers = new TreeMap<>();

    /** Identities this process listens to. */
    final Set<Object> listens = new HashSet<>();

    /**
     * Insertion order is kept for the watched names.
     */
    final Set<String> watching = new LinkedHashSet<>();

    Vm vm;

    String cwd;

    Tty tty;

    State state = State.READY;

    Wait wait;

    int exitCode;

    String error;

    long cpuTotal;

    int cpuRecent;

    /**
     * Set by the scheduler and read through load().
     */
    double load;

    final long started;

    Process(int pid, String name, String path, Process parent, List<String> args, String cwd, long started) {
        this.pid = pid;
        this.name = name;
        this.path = path;
        this.parent = parent;
        // Copied into an unmodifiable list so later changes by the caller do not reach the
        // process.
        this.args = List.copyOf(args);
        this.cwd = cwd;
        this.started = started;
    }

    public int pid() {
        return pid;
    }

    public State state() {
        return state;
    }

    public double load() {
        return load;
    }

    /** Caches the value of a finished import under its path. */
    void returned(Object tag, Object value) {
        // Only import returns are cached; any other tag is ignored.
        if (tag instanceof Vm.Import imp) modules.put(imp.path(), value);
    }

    public String status() {
        if (state == State.DONE) return "done";
        if (state == State.READY) return "running";
        // Only reached while waiting; a null wait still reads as "waiting" rather than failing the
        // switch.
        return switch (wait) {
            case null -> "waiting";
            case WaitEvents e -> "idle";
            case WaitSleep s -> "sleeping";
            case WaitChild c -> "waiting";
            case WaitLine l -> "input";
            case WaitExit x -> "exiting";
            case WaitDevice d -> "device";
        };
    }

    /** Queues an event. Finished processes ignore events, a "remote only" listener skips events Remote marks
     *  as everyone's, and a full queue drops its oldest event. */
    void post(VMap event) {
        if (state == State.DONE) return;
        // A process listening to "remote only" skips events that Remote marks as everyone's.
        if (listens.contains("remote only") && Remote.everyones(event)) return;
        // Drops the oldest event so the queue never exceeds MAX_EVENTS; the newest event is always
        // kept.
        if (events.size() >= MAX_EVENTS) events.pollFirst();
        events.addLast(event);
    }
}
