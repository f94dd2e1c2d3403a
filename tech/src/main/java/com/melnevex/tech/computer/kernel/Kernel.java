package com.melnevex.tech.computer.kernel;

import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.bus.BusValues;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceWatch;
import com.melnevex.tech.computer.net.Frame;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.volt.Closure;
import com.melnevex.tech.volt.Cost;
import com.melnevex.tech.volt.Heap;
import com.melnevex.tech.volt.NativeFn;
import com.melnevex.tech.volt.Unit;
import com.melnevex.tech.volt.VList;
import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Values;
import com.melnevex.tech.volt.Vm;
import com.melnevex.tech.volt.Volt;
import com.melnevex.tech.volt.VoltException;
import com.melnevex.tech.volt.VoltRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The Hard Hoof OS kernel. It owns the machine while it runs: the file system,
 * the disk drives, the processes, the windows and the programs on them.
 *
 * <p>{@link #tick()} advances the computer; each tick carries
 * {@link #tickBudget()} instructions of work.</p>
 */
public final class Kernel {

    public static final String VERSION = "Hard Hoof OS 2.0";
    public static final String NAME = "Hard Hoof OS";
    /** Instructions per tick at the default clock. */
    public static final int TICK_BUDGET = 25_000;
    public static final int CLOCK_HZ = 500_000;
    /** Timeslice: how much one process runs before the scheduler rotates. */
    private static final int SLICE = 5_000;
    /** Most instructions spent pumping event handlers outside a tick. */
    private static final int INPUT_BUDGET = 10_000;
    private static final int MAX_PROCESSES = 32;

    /** Ticks of boot screen before the desktop appears. */
    private static final int POST_TICKS = 44;
    /** How long a status toast stays on screen: four and a half seconds. */
    private static final int TOAST_TICKS = 90;

    public static final int BUS_ABI = 1;

    /** Device calls answered per tick. */
    public static final int DEVICE_CALLS_PER_TICK = 32;
    /** Requests that may wait unanswered before further calls fail. */
    public static final int MAX_PENDING_DEVICE_CALLS = 256;

    public static final int NET_SENDS_PER_TICK = 32;
    /** Frames read off each card per tick; the backlog keeps for the next. */
    public static final int NET_READS_PER_TICK = 64;
    /** Frames sent so far this tick, on all of the computer's cards. */
    int netSends;

    /** The pid of the process holding the console, or 0 when open. */
    int lockOwner;

    public enum State {
        /** Powered off. The screen is dark. */
        OFF,
        /** Booting: the POST page is filling in. */
        POST,
        /** The scheduler runs. */
        RUNNING
    }

    /** Instructions one tick may run: a twentieth of the clock, at least 1000. */
    public int tickBudget() {
        // Example: the default 500000 Hz clock gives 25000; below 20000 Hz the floor of 1000
        // applies.
        return Math.max(1000, machine.clockHz() / 20);
    }

    String user = "";
    UUID operator;
    String operatorName = "";
    long operatorAt = Long.MIN_VALUE / 2;
    static final String DESKTOP_FILE = "/.desktop";

    /** A launcher entry: a program found on a drive, with its icon preference. */
    public record App(String name, String path, String icon, int x, int y) {
    }

    /** A status message floating over the desktop. */
    public record Toast(String text, long until) {
    }

    final Machine machine;
    final Vfs vfs = new Vfs();
    final Display display = new Display();
    final Map<Integer, Process> processes = new LinkedHashMap<>();
    final Map<Integer, Integer> exitCodes = new LinkedHashMap<>();
    /** Compiled-program cache keyed by path plus content hash. */
    final Map<String, Closure> compiled = new LinkedHashMap<>(16, 0.75f, true) {
        /** Least recently used entries age out past 48. */
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Closure> eldest) {
            return size() > 48;
        }
    };
    final Map<String, Object> builtins;
    /** The indexed color table programs read (see {@link Syscalls#namedColors}). */
    final VMap colors = new VMap();
    Theme theme = Theme.DEFAULT;
    long themeRevision = 1;
    List<Theme> themes = List.of(Theme.DEFAULT);

    /** A shell command: its name and a one-line summary. */
    public record Command(String name, String summary) {
    }

    List<Command> commands = List.of();
    long commandsRevision = 1;
    int notesThisTick;
    public static final int NOTES_PER_TICK = 12;
    long lastSurvey = -100;
    State state = State.OFF;
    int postTicks;
    /** The computer's memory pool; sized by the RAM part in {@link #startSystem}. */
    Heap heap = newHeap();

    long ticks;
    /** Instructions run beyond a tick's budget, paid back from the next ones. */
    long owed;
    int nextPid = 1;
    int nextTty = 1;
    int nextTimer = 1;

    String clipboard = "";
    double load;
    boolean rebootRequested;

    long revision = 1;
    long appsRevision = 1;
    long toastRevision = 1;

    /** Last seen media: null means empty, otherwise its kind and label. */
    final List<String> mediaSeen = new ArrayList<>();
    /** Icon placements from the desktop file, keyed by app path. */
    final Map<String, int[]> iconAt = new LinkedHashMap<>();

    final VoltRandom random = new VoltRandom(0L);
    boolean seeded;
    long instructions;
    long trace;
    Reading envReading;
    long envAt = Long.MIN_VALUE / 2;

    public Kernel(Machine machine) {
        this.machine = machine;
        vfs.mount("/", new Drive("flash0", () -> "Internal flash",
                machine::internal, machine::setInternal));
        vfs.mount("/rom", new Drive("rom0", () -> "System ROM", RomImage::filesystem, null));
        for (int bay = 0; bay < machine.bays(); bay++) {
            int b = bay;
            vfs.mount(bayPath(bay), new Drive("fd" + bay, () -> machine.mediaKind(b),
                    () -> machine.media(b), fs -> machine.setMedia(b, fs)));
            mediaSeen.add(null);
            seenMedia.add(null);
        }
        Syscalls.namedColors(colors);
        Theme.DEFAULT.fill(colors);
        builtins = Syscalls.create(this);
    }

    /** Where a media bay is mounted: the first is {@code /disk}, then {@code /disk2}. */
    public static String bayPath(int bay) {
        return bay == 0 ? "/disk" : "/disk" + (bay + 1);
    }

    public Machine machine() {
        return machine;
    }

    public Vfs vfs() {
        return vfs;
    }

    public Display display() {
        return display;
    }

    public Remote remote() {
        return remote;
    }

    public State state() {
        return state;
    }

    public long ticks() {
        return ticks;
    }

    /** Recent CPU load as a fraction of one tick's cycle budget. */
    public double load() {
        return load;
    }

    final List<String> post = new ArrayList<>();
    /** The boot page so far; fills in line by line while {@link #state} is POST. */
    public List<String> post() {
        return post;
    }

    List<App> apps = List.of();
    public List<App> apps() {
        return apps;
    }

    public long appsRevision() {
        return appsRevision;
    }

    final List<Toast> toasts = new ArrayList<>();
    public List<Toast> toasts() {
        return toasts;
    }

    public long toastRevision() {
        return toastRevision;
    }

    public String clipboard() {
        return clipboard;
    }

    public VMap colors() {
        return colors;
    }

    public Theme theme() {
        return theme;
    }

    public long themeRevision() {
        return themeRevision;
    }

    public List<Theme> themes() {
        return themes;
    }

    public List<Command> commands() {
        return commands;
    }

    public long commandsRevision() {
        return commandsRevision;
    }

    /** A sum of every revision the screen shows, windows and terminals included. */
    public long revision() {
        long sum = revision + display.revision() + appsRevision + toastRevision + themeRevision + commandsRevision;
        for (Window w : display.windows()) {
            sum += w.contentRevision;
            if (w.tty != null) {
                sum += w.tty.revision();
            }
        }
        return sum;
    }

    public List<Process> processes() {
        return List.copyOf(processes.values());
    }

    Process process(int pid) {
        return processes.get(pid);
    }

    public void setClipboardFromScreen(String text) {
        setClipboard(text);
    }

    void setClipboard(String text) {
        // The clipboard keeps at most 16000 characters.
        this.clipboard = text.length() > 16000 ? text.substring(0, 16000) : text;
    }

    final java.util.ArrayDeque<String> log = new java.util.ArrayDeque<>();
    /**
     * One line to the kernel log, timestamped in machine time. Keeps the last
     * 200 lines.
     */
    void log(String line) {
        long seconds = ticks / 20;
        // Machine time at 20 ticks a second, hundredths shown in steps of 5. Example: tick 47
        // prints "[   2.35]".
        log.addLast(String.format(Locale.ROOT, "[%4d.%02d] %s", seconds, (ticks % 20) * 5, line));
        while (log.size() > 200) {
            log.removeFirst();
        }
    }

    public java.util.List<String> log() {
        return java.util.List.copyOf(log);
    }

    /** Shows a toast, dropping the oldest past four at once. */
    public void toast(String text) {
        toasts.add(new Toast(
                text.length() > 90 ? text.substring(0, 87) + "..." : text, ticks + TOAST_TICKS));
        while (toasts.size() > 4) {
            toasts.removeFirst();
        }
        toastRevision++;
    }

    /** Switches the power. Turning on runs the POST page before the desktop. */
    public void setPowered(boolean on) {
        if (on && state == State.OFF) {
            powerOn();
        } else if (!on && state != State.OFF) {
            powerOff();
        }
    }

    private void powerOn() {
        if (!seeded) {
            // Seeded once from the machine's key; a restored state is kept.
            random.setState(VoltRandom.seedOf(machine.machineKey()));
            seeded = true;
        }
        state = State.POST;
        postTicks = 0;
        // Machine time restarts at 0 with each power on; timers, waits and toasts use this clock.
        ticks = 0;
        owed = 0;
        nextWake = Long.MIN_VALUE;
        measureDue = true;
        post.clear();
        log.clear();
        loadTheme();
        revision++;
        log("power on");
    }

    /* --- The console login screen -------------------------------------*/

    /** Whether the console is at the login screen. */
    public boolean locked() {
        return lockOwner != 0;
    }

    /** The logged-in user, or empty at the login screen. */
    public String user() {
        return user;
    }

    /** Locks the console to the login screen. */
    void lock(Process p) {
        lockOwner = p.pid;
        user = "";
        revision++;
    }

    /** Unlocks the console for {@code who}, unless another process holds the lock. */
    boolean unlock(Process p, String who) {
        if (lockOwner != 0 && lockOwner != p.pid) {
            return false;
        }
        lockOwner = 0;
        user = who;
        revision++;
        return true;
    }

    /* --- Who is operating ----------------------------------------------*/

    /** Records the player at the console. */
    public void noteOperator(UUID id, String name) {
        operator = id;
        operatorName = name;
        operatorAt = ticks;
    }

    public UUID operator() {
        return operator;
    }

    public String operatorName() {
        return operatorName;
    }

    /** Seconds since the operator was last noted. */
    public double operatorIdleSeconds() {
        // At 20 ticks a second; before any operator is noted the start value makes this very
        // large.
        return (ticks - operatorAt) / 20.0;
    }

    /* --- Powering off --------------------------------------------------*/

    /** Whether the console is closed to {@code w}: locked and not the lock holder's. */
    private boolean blocked(com.melnevex.tech.computer.kernel.Window w) {
        return lockOwner != 0 && (w.owner == null || w.owner.pid != lockOwner);
    }

    /**
     * Cuts power: every process dies and every window closes. The file system
     * survives on its drives.
     */
    private void powerOff() {
        remote.powerOff();
        lockOwner = 0;
        user = "";
        for (Nic nic : machine.nics()) {
            nic.reset();
        }
        for (Process p : List.copyOf(processes.values())) {
            p.vm.kill("power off");
            p.state = Process.State.DONE;
        }
        processes.clear();
        exitCodes.clear();
        deviceQueue.clear();
        deviceAnswers.clear();
        // Forgotten, so every device is announced as attached at the first poll after power on.
        knownDevices = Set.of();
        // No watch survives the power cut.
        for (Watched w : watched.values()) {
            if (w.device instanceof DeviceWatch.Source s) {
                s.signal().forget(bell);
            }
        }
        watched.clear();
        bell.take();
        bus = null;
        owed = 0;
        nextWake = Long.MIN_VALUE;
        for (com.melnevex.tech.computer.kernel.Window w : List.copyOf(display.windows())) {
            display.close(w);
        }
        toasts.clear();
        toastRevision++;
        post.clear();
        state = State.OFF;
        revision++;
    }

    /** Powers off and back on. The disks keep their files. */
    public void reboot() {
        powerOff();
        powerOn();
    }

    /** Reboots at the end of the current tick. */
    void requestReboot() {
        rebootRequested = true;
    }

    /* --- POST ----------------------------------------------------------*/

    private void postLine(String text) {
        post.add(text);
        revision++;
    }

    /** One tick of the boot page. */
    private void tickPost() {
        switch (postTicks) {
            case 0 -> {
                postLine("HOOF BIOS 2.0                      Hard Hoof Industries");
                postLine("");
            }
            case 4 -> {
                String fault = machine.postFault();
                if (fault != null) {
                    postLine("");
                    postLine("Boot halted: " + fault + ".");
                    postLine("Switch off, fit the part, and switch on again.");
                    // Parked past the last step: the desktop never starts.
                    postTicks = POST_TICKS * 2;
                    return;
                }
                postLine("CPU     Volt VM 1.0 @ " + machine.clockHz() / 1000 + " kHz");
            }
            case 8 -> postLine("Memory  " + machine.ramBytes() / 1024 + "K ........ OK");
            case 12 -> postLine("");
            case 13 -> postLine(driveLine("rom0  ", "/rom"));
            case 16 -> postLine(driveLine(
                    machine.rootKind().equals("Flash") ? "flash0" : "hd0   ", "/"));
            case 20 -> {
                for (int bay = 0; bay < machine.bays(); bay++) {
                    postLine(machine.media(bay) == null
                            ? String.format(Locale.ROOT, "fd%d     bay %d      %-8s (empty)",
                                    bay, bay + 1, bayPath(bay))
                            : driveLine("fd" + bay + "   ", bayPath(bay)));
                }
            }
            case 26 -> postLine("");
            case 27 -> postLine("Loading Hard Hoof OS 2.0 ...");
            case 34 -> postLine("Starting the desktop");
            default -> {
            }
        }
        // A halted boot does not advance.
        if (postTicks > POST_TICKS) {
            return;
        }
        if (++postTicks >= POST_TICKS) {
            startSystem();
        }
    }

    /** A drive line: device, kind, mount point, and how much of its capacity the files hold. */
    private String driveLine(String device, String path) {
        Vfs.Resolved r = vfs.resolve(path);
        Drive d = r.drive();
        String label = d.label().isEmpty() ? "" : "  \"" + d.label() + "\"";
        return String.format(Locale.ROOT, "%s  %-13s %-8s %5d/%d bytes%s",
                device, d.kind(), path, d.used(), d.capacity(), label);
    }

    /** A fresh pool sized for this machine's RAM, with every live VM as a root. */
    Heap newHeap() {
        return new Heap(machine == null ? 0 : machine.ramBytes(), () -> {
            List<Vm> vms = new ArrayList<>(processes.size());
            for (Process p : processes.values()) {
                vms.add(p.vm);
            }
            return vms;
        });
    }

    /** The memory manager. Program heap budgets charge against this. */
    public Heap heap() {
        return heap;
    }

    private void startSystem() {
        // A new pool sized for the current RAM, replacing any from an earlier boot.
        heap = newHeap();
        state = State.RUNNING;
        revision++;
        for (int bay = 0; bay < machine.bays(); bay++) {
            // Media present at boot is recorded as seen, so it is not announced as newly inserted
            // on the first tick.
            mediaSeen.set(bay, mediaKey(bay));
        }
        loadIcons();
        scanApps();
        log("Hard Hoof OS 2.0 started");
        try {
            spawn("/rom/sys/init.volt", java.util.List.of(), null, null, "/");
        } catch (RuntimeException e) {
            log("init failed: " + message(e));
            toast("Startup failed: " + message(e));
        }
    }

    /* --- The tick ------------------------------------------------------*/

    /**
     * Runs one tick: media, timers, network and wakes, then the ready
     * processes round-robin on the tick budget.
     */
    public void tick() {
        if (!tickStart()) {
            return;
        }
        runRounds(rounds, false);
        tickEnd();
    }

    /** Whether the next tick may run ahead of the server thread. */
    public boolean aheadable() {
        return state == State.RUNNING && watched.isEmpty() && remote.quiet() && !rebootRequested && !aheadPending;
    }

    /** Starts a tick ahead of the server thread; it parks at the first world access. */
    public void tickAhead() {
        // A tick that ran only POST or idled leaves nothing pending to finish.
        aheadPending = tickStart();
        if (aheadPending) {
            runRounds(rounds, true);
        }
    }

    /** Finishes a tick started by {@link #tickAhead()}. */
    public void tickFinish() {
        if (!aheadPending) {
            return;
        }
        aheadPending = false;
        runRounds(rounds, false);
        tickEnd();
    }

    private final Rounds rounds = new Rounds();
    /** The scheduler's cursor; {@code stopped} holds a process parked at a fence. */
    private static final class Rounds {
        int budget;
        int used;
        int tickBudget;
        boolean progressed;
        List<Process> round;
        int index;
        Process stopped;

        /** Resets the cursor and returns it. */
        Rounds start(int budget, int tickBudget) {
            this.budget = budget;
            this.tickBudget = tickBudget;
            this.used = 0;
            this.progressed = true;
            this.round = null;
            this.index = 0;
            this.stopped = null;
            return this;
        }
    }

    /** Natives an ahead-of-thread tick must not call: world reads and writes. */
    private static final java.util.function.Predicate<NativeFn> SERVER_THREAD_ONLY =
            n -> n.kind() == NativeFn.Kind.WORLD_READ
                    || n.kind() == NativeFn.Kind.WORLD_WRITE;
    /** A tick started ahead is waiting to be finished. */
    private boolean aheadPending;
    /** How often an ahead tick parked at the fence. */
    private long fenceStops;

    public long fenceStops() {
        return fenceStops;
    }

    /**
     * The tick up to the scheduler loop. {@code false}: nothing is left to run
     * this tick.
     */
    private boolean tickStart() {
        if (state == State.OFF) {
            return false;
        }
        if (state == State.POST) {
            tickPost();
            return false;
        }
        // The device list is fetched anew each tick.
        bus = null;
        if (canIdle()) {
            idleTick();
            return false;
        }
        woken = false;
        ticks++;
        netSends = 0;
        notesThisTick = 0;

        remote.beforeTick();
        checkMedia();
        fireTimers();
        pumpNetwork();

        for (Process p : List.copyOf(processes.values())) {
            if (p.state == Process.State.WAITING) {
                tryWake(p);
            }
        }

        int budget = tickBudget();
        long available = budget - owed;
        // The budget left after paying back owed work; 0 when the debt exceeds a whole tick, so
        // the rounds run nothing. Example: budget 25000 with 30000 owed gives 0, with 5000 owed
        // gives 20000.
        this.rounds.start(available > 0 ? (int) available : 0, budget);
        return true;
    }

    private void tickEnd() {
        int budget = rounds.tickBudget;
        int used = rounds.used;
        long spent = owed + used;
        // Overspend carries into the next tick. Example: owed 0, budget 25000, used 27000 leaves
        // 2000 owed; a tick using less than its budget clears the debt to 0.
        owed = Math.max(0, spent - budget);
        // Exponential average over roughly ten ticks; each tick's share is capped at 1, so a
        // heavily overspent tick counts as full load, not more.
        load = load * 0.9 + 0.1 * Math.min(1.0, (double) spent / budget);

        // Heap census once a second, when something may have changed or the
        // idle shortcut is off.
        if (ticks % 20 == 0) {
            if (measureDue || !idleShortcut) {
                heap.measure(null);
                measureDue = false;
            }
            for (Process p : processes.values()) {
                // cpuRecent accumulates over the 20 ticks since the last census, so dividing by 20
                // budgets gives the fraction of a second's capacity. Example: 250000 instructions
                // at a 25000 budget reads as 0.5.
                p.load = Math.min(1.0, p.cpuRecent / (20.0 * budget));
                p.cpuRecent = 0;
            }
        }

        if (toasts.removeIf(t -> t.until() <= ticks)) {
            toastRevision++;
        }
        remote.afterTick();

        if (rebootRequested) {
            rebootRequested = false;
            reboot();
        }
        // Forces the idle check to recompute its next-work tick, since this tick may have changed
        // every wait, timer and toast.
        nextWake = Long.MIN_VALUE;
    }

    boolean measureDue = true;
    boolean woken;
    /** The cached result of {@link #nextWork()}; {@code MIN_VALUE} means recompute. */
    long nextWake = Long.MIN_VALUE;

    /** One skipped tick: machine time passes, nothing runs. */
    private void idleTick() {
        ticks++;
        // Second boundaries are not counted as idle.
        if (ticks % 20 != 0) {
            idleTicks++;
        }
        netSends = 0;
        notesThisTick = 0;
        load = load * 0.9 + 0.0 * 0.1;
    }

    long idleTicks;

    /* --- Idle shortcut ------------------------------------------------*/

    /** Whether the next tick has nothing to do and may be skipped. */
    private boolean canIdle() {
        // Any pending obligation (debt, an outside wake, a reboot, unread frames, a rung bell or
        // queued device calls) means the tick must run.
        if (idleShortcut && state == State.RUNNING && owed == 0 && !woken && !rebootRequested && !netBacklog
                && !bell.rung() && deviceQueue.isEmpty()) {
            if (nextWake == Long.MIN_VALUE) {
                nextWake = nextWork();
            }
            // The next tick is the work tick itself, so it must not be skipped.
            if (ticks + 1 >= nextWake) {
                return false;
            }
            return outsideQuiet();
        }
        return false;
    }

    /** The earliest tick at which a process, timer, toast or second boundary has work. */
    private long nextWork() {
        // Without quiet seconds, each second boundary counts as work so the heap census and device
        // poll run. Example: at tick 45 the next boundary is 60.
        long next = secondsQuiet() ? Long.MAX_VALUE : (ticks / 20 + 1) * 20;
        long now = ticks + 1;
        for (Process p : processes.values()) {
            if (p.state == Process.State.READY) {
                return now;
            }
            if (p.state == Process.State.WAITING) {
                switch (p.wait) {
                    case Process.WaitEvents e -> {
                        if (!p.events.isEmpty()) {
                            return now;
                        }
                        if (e.deadline() >= 0) {
                            next = Math.min(next, e.deadline());
                        }
                    }
                    case Process.WaitSleep s -> next = Math.min(next, s.until());
                    case Process.WaitDevice d -> {
                        if (deviceAnswers.containsKey(d.ticket())) {
                            return now;
                        }
                    }
                    case Process.WaitChild c -> {
                        if (!processes.containsKey(c.pid())) {
                            return now;
                        }
                    }
                    case null, default -> {
                    }
                }
            }
            for (long[] t : p.timers.values()) {
                next = Math.min(next, t[0]);
            }
        }
        for (Toast t : toasts) {
            next = Math.min(next, t.until());
        }
        // Never earlier than the next tick, even when a deadline is already past.
        return Math.max(now, next);
    }

    /** Whether no disk changed and no card received a frame since the last look. */
    private boolean outsideQuiet() {
        for (int bay = 0; bay < seenMedia.size(); bay++) {
            Object fs = machine.media(bay);
            if (fs != seenMedia.get(bay)) {
                // A new filesystem object with the same kind and label counts as no change; only a
                // real swap breaks the quiet, and the same object is then remembered to avoid
                // comparing again.
                if (!Objects.equals(mediaKey(bay, (DiskFilesystem) fs), mediaSeen.get(bay))) {
                    return false;
                }
                seenMedia.set(bay, fs);
            }
        }
        List<Nic> cards = machine.nics();
        // A card added or removed since the last pump ends the quiet.
        if (cards.size() != seenReceived.length) {
            return false;
        }
        for (int i = 0; i < cards.size(); i++) {
            Nic nic = cards.get(i);
            if (nic != seenCards.get(i) || nic.received() != seenReceived[i]) {
                return false;
            }
        }
        return true;
    }

    /** The first tick that needs to run for real. */
    public long idleUntil() {
        if (state == State.OFF) {
            return Long.MAX_VALUE;
        }
        if (!canIdle()) {
            return ticks + 1;
        }
        return nextWake;
    }

    /** Skips up to {@code ticks} idle ticks, stopping at a second boundary; returns how many. */
    public long skipIdle(long ticks) {
        long skipped;
        // Stops one tick short of a second boundary, so the boundary tick runs through the normal
        // tick path.
        for (skipped = 0; skipped < ticks && canIdle() && (this.ticks + 1) % 20 != 0; skipped++) {
            idleTick();
        }
        return skipped;
    }

    /** Moves the clock up to {@code ticks} at once while idle, short of the next work; returns how many. */
    public long skipQuiet(long ticks) {
        if (ticks > 0 && canIdle()) {
            // Moves up to one tick before nextWake, which canIdle has just refreshed, so the work
            // tick itself runs for real.
            long moved = Math.min(ticks, nextWake - this.ticks - 1);
            if (moved <= 0) {
                return 0;
            }
            bus = null;
            // Second boundaries crossed by the jump, subtracted so idleTicks matches idleTick's
            // rule. Example: ticks 18 moved 25 to 43 crosses 20 and 40, so 2 of the 25 are not
            // counted.
            long seconds = (this.ticks + moved) / 20 - this.ticks / 20;
            this.ticks += moved;
            idleTicks += moved - seconds;
            netSends = 0;
            notesThisTick = 0;
            // The same per-tick decay as idleTick, applied once per skipped tick, ending early
            // once load has reached exactly 0.
            for (long i = 0; i < moved && load != 0.0; i++) {
                load = load * 0.9 + 0.0;
            }
            return moved;
        }
        return 0;
    }

    /** Whether quiet ticks may be skipped. */
    boolean idleShortcut = true;

    /** Whether whole quiet seconds may be skipped once the device polls settle. */
    boolean quietSeconds;

    public void quietSeconds(boolean on) {
        if (quietSeconds == on) {
            return;
        }
        quietSeconds = on;
        pollQuiet = false;
        nextWake = Long.MIN_VALUE;
    }

    /** Whether the last device poll found nothing new. */
    public boolean devicesSettled() {
        return quietSeconds && pollQuiet;
    }
    /** The last second's device poll found no change. */
    boolean pollQuiet;

    private boolean secondsQuiet() {
        return quietSeconds && pollQuiet && !measureDue && idleShortcut
                && allCpuQuiet();
    }
    /** No program did CPU work in the last measured second. */
    private boolean allCpuQuiet() {
        for (Process p : processes.values()) {
            if (p.cpuRecent != 0 || p.load != 0) {
                return false;
            }
        }
        return true;
    }

    /** Registers a listener for the device bell. */
    public void onRing(Runnable listener) {
        bell.listen(listener);
    }

    /** Something outside the scheduler changed the computer: the next tick runs. */
    public void wake() {
        woken = true;
        nextWake = Long.MIN_VALUE;
    }

    /** Idle ticks skipped so far. */
    public long idleTicks() {
        return idleTicks;
    }

    /* --- Scheduling ----------------------------------------------------*/

    /**
     * Runs rounds over the ready processes until the budget is spent or no
     * process made progress. {@code false}: a process parked at the fence.
     */
    private boolean runRounds(Rounds r, boolean ahead) {
        // A slice stopped at the fence in an ahead tick resumes here on the server thread; an
        // ahead call leaves it parked.
        if (r.stopped != null) {
            if (ahead) {
                return false;
            }
            Process p = r.stopped;
            r.stopped = null;
            // The fence is lifted before continuing, so the world access that stopped the slice
            // now goes through.
            p.vm.fence = null;
            int ran = p.vm.continueRun();
            ran(r, p, ran);
            // The stopped process has had its slice, so the round moves past it.
            r.index++;
        }
        while (true) {
            if (r.round == null) {
                // Ends when the budget is spent or a whole round ran nothing, so waiting-only
                // processes cannot spin forever.
                if (r.used >= r.budget || !r.progressed) {
                    break;
                }
                r.progressed = false;
                // A snapshot: processes spawned or finished during the round do not disturb the
                // iteration.
                r.round = List.copyOf(processes.values());
                r.index = 0;
            }
            while (r.index < r.round.size()) {
                if (r.used >= r.budget) {
                    r.index = r.round.size();
                    break; // budget exhausted mid-round
                }
                Process p = r.round.get(r.index);
                if (p.state != Process.State.READY) {
                    r.index++;
                    continue;
                }
                // In an ahead tick, world-reading or world-writing natives stop the VM instead of
                // running off the server thread.
                p.vm.fence = ahead ? SERVER_THREAD_ONLY : null;
                // One slice is at most SLICE instructions and never more than the budget left.
                // Example: with 3000 left, the slice is 3000.
                int ran = p.vm.run(Math.min(SLICE, r.budget - r.used));
                if (p.vm.fenced()) {
                    // r.index is left on this process so the resumed run continues from it rather
                    // than skipping or repeating it.
                    r.stopped = p;   // resume here; r.index still names it
                    fenceStops++;
                    return false;
                }
                ran(r, p, ran);
                r.index++;
            }
            r.round = null;
        }
        if (r.used > 0) {
            measureDue = true;
        }
        return true;
    }

    /** One slice's bookkeeping: CPU counters, state handling and the trace hash. */
    private void ran(Rounds r, Process p, int ran) {
        p.cpuTotal += ran;
        p.cpuRecent += ran;
        r.used += ran;
        instructions += ran;
        afterRun(p);
        // A running hash of every slice (tick, pid, instructions, status), so two runs of the same
        // machine can be compared for identical behavior.
        trace = fold(fold(fold(fold(trace, ticks), p.pid), ran),
                p.vm.status().ordinal());
        r.progressed = true;
    }

    private static long fold(long h, long v) {
        h ^= v;
        // Multiply by the 64-bit golden-ratio constant and fold the high bits down to spread each
        // input across the hash.
        h *= 0x9E3779B97F4A7C15L;
        return h ^ (h >>> 29);
    }

    /**
     * Runs processes outside the tick after input, capped by
     * {@link #INPUT_BUDGET} and charged to the following ticks as owed work.
     */
    private void pump() {
        if (state != State.RUNNING) {
            return;
        }
        bus = null;
        for (Process p : List.copyOf(processes.values())) {
            if (p.state == Process.State.WAITING) {
                tryWake(p);
            }
        }
        // Input work is capped both by INPUT_BUDGET and by what a tick could still pay back, so
        // owed never grows past one tick's budget from input alone.
        long allowed = Math.min(INPUT_BUDGET, tickBudget() - owed);
        if (allowed > 0) {
            // A tick budget of 0 marks these as input rounds; tickEnd never reads this cursor.
            Rounds input = new Rounds().start((int) allowed, 0);
            runRounds(input, false);
            // Work done outside a tick is charged to the next ticks through owed.
            owed += input.used;
        }
        bus = null;
        nextWake = Long.MIN_VALUE;
    }

    /**
     * Handles what a VM stopped on.
     */
    private void afterRun(Process p) {
        switch (p.vm.status()) {
            case SUSPENDED -> {
                Object reason = p.vm.suspendReason();
                if (reason instanceof Process.WaitExit) {
                    finish(p, ((Process.WaitExit) reason).code(), null);
                    return;
                }
                p.state = Process.State.WAITING;
                // A suspension without a known wait reason is treated as waiting for events with
                // no deadline.
                p.wait = reason instanceof Process.Wait w ? w : new Process.WaitEvents(-1);
                // Windows are presented before blocking, so drawing done up to the wait reaches
                // the screen.
                presentAll(p);
                // The condition may already hold, for example an event already queued, so the
                // process need not wait for the next tick.
                tryWake(p);
            }
            // A numeric return is the exit code, truncated to int; any other result exits with 0.
            case DONE -> finish(p, p.vm.result() instanceof Double d ? d.intValue() : 0, null);
            case FAILED -> finish(p, 1, p.vm.failure());
            default -> {
            }
        }
    }

    /**
     * Resumes a waiting process if its condition is now met.
     */
    private void tryWake(Process p) {
        switch (p.wait) {
            case Process.WaitEvents w -> {
                if (!p.events.isEmpty()) {
                    resume(p, p.events.pollFirst());
                } else if (w.deadline() >= 0 && ticks >= w.deadline()) {
                    resume(p, null);
                }
            }
            case Process.WaitSleep w -> {
                if (ticks >= w.until()) {
                    resume(p, null);
                }
            }
            case Process.WaitChild w -> {
                if (!processes.containsKey(w.pid())) {
                    // An exit code that has aged out of exitCodes reads as 0.
                    resume(p, (double) exitCodes.getOrDefault(w.pid(), 0));
                }
            }
            case Process.WaitDevice w -> {
                // The answer is removed when read, so each ticket resumes its waiter once.
                DeviceAnswer answer = deviceAnswers.remove(w.ticket());
                if (answer == null) {
                    return; // not answered yet
                }
                if (answer.error() != null) {
                    resumeWithError(p, answer.error());
                } else {
                    resume(p, answer.value());
                }
            }
            case null, default -> {
            }
        }
    }

    /** Resumes a waiting process with {@code value}. */
    void resume(Process p, Object value) {
        // Only a waiting process is resumed; a late or duplicate wake is dropped.
        if (p.state != Process.State.WAITING) {
            return;
        }
        p.state = Process.State.READY;
        p.wait = null;
        p.vm.resume(value);
        nextWake = Long.MIN_VALUE;
    }

    private void resumeWithError(Process p, String message) {
        if (p.state != Process.State.WAITING) {
            return;
        }
        p.state = Process.State.READY;
        p.wait = null;
        p.vm.resumeWithError(message);
        nextWake = Long.MIN_VALUE;
    }

    /* --- The device bus ------------------------------------------------*/

    /** A device call waiting for its turn in the service queue. */
    record DeviceRequest(int pid, long ticket, String deviceId, String op, List<Object> args) {
    }

    /** A device call's answer: a value, or the message the process should throw. */
    record DeviceAnswer(Object value, String error) {
    }

    final java.util.ArrayDeque<DeviceRequest> deviceQueue = new java.util.ArrayDeque<>();
    final Map<Long, DeviceAnswer> deviceAnswers = new HashMap<>();
    /** Device ids seen at the last poll, for attach/detach events. */
    Set<String> knownDevices = Set.of();
    long nextTicket = 1;

    /** Queues a device call and returns its ticket. */
    long requestDevice(Process p, String deviceId, String op, List<Object> args) {
        // Rejected at 256 pending calls; the call throws in the caller rather than queueing.
        if (deviceQueue.size() >= MAX_PENDING_DEVICE_CALLS) {
            throw new VoltException("too many device calls are waiting", 0);
        }
        long ticket = nextTicket++;
        // The arguments are copied into an immutable list when queued.
        deviceQueue.addLast(new DeviceRequest(p.pid, ticket, deviceId, op, List.copyOf(args)));
        return ticket;
    }

    /** The machine's devices, cached until cleared. */
    List<Device> bus;

    List<Device> devices() {
        if (bus == null) {
            bus = machine.bus().devices();
        }
        return bus;
    }

    /** A named device, by id, then label, then kind. */
    Device device(String ref) {
        List<Device> devices = devices();
        for (Device d : devices) {
            if (d.info().id().equals(ref)) {
                return d;
            }
        }
        for (Device d : devices) {
            if (com.melnevex.tech.computer.bus.NetworkNames.matches(d.info().label(), ref)) {
                return d;
            }
        }
        for (Device d : devices) {
            if (d.info().kind().equals(ref)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Runs once per tick while running: the rung watches, then up to
     * {@link #DEVICE_CALLS_PER_TICK} queued calls, each charged to its caller,
     * then once a second the attach/detach announcements and the watch poll.
     */
    public void serviceDevices() {
        if (state != State.RUNNING) {
            return;
        }
        // The once-a-second poll is skipped while quiet seconds are allowed and nothing has
        // changed.
        boolean poll = ticks % 20 == 0 && !secondsQuiet();
        boolean rang = bell.take();
        if (deviceQueue.isEmpty() && !poll && !rang) {
            return; // a quiet tick: nothing rang, nothing queued
        }
        if (rang) {
            checkRungWatches();
        }
        if (deviceQueue.isEmpty() && !poll) {
            return;
        }
        // A fresh device list for this service pass, shared through bus so device() inside the
        // calls sees the same set.
        List<Device> devices = machine.bus().devices();
        bus = devices;
        for (int served = 0; served < DEVICE_CALLS_PER_TICK && !deviceQueue.isEmpty(); served++) {
            DeviceRequest request = deviceQueue.pollFirst();
            Process caller = processes.get(request.pid());
            // The request is dropped; its ticket never gets an answer.
            if (caller == null) {
                continue; // the caller exited while waiting
            }
            Device device = null;
            for (Device d : devices) {
                if (d.info().id().equals(request.deviceId())) {
                    device = d;
                    break;
                }
            }
            if (device == null) {
                // Falls back to label or kind lookup when the id is no longer on the bus.
                device = device(request.deviceId());
            }
            DeviceAnswer answer;
            if (device == null) {
                answer = new DeviceAnswer(null, "device " + request.deviceId()
                        + " is not connected");
            } else {
                try {
                    Object result = device.call(request.op(), request.args());
                    // The result's size is charged to the caller's VM before it is handed back.
                    caller.vm.charge(Cost.value(result));
                    answer = new DeviceAnswer(BusValues.out(result), null);
                } catch (DeviceException e) {
                    answer = new DeviceAnswer(null, e.getMessage());
                } catch (VoltException e) {
                    answer = new DeviceAnswer(null, "device " + device.info().kind()
                            + " answered with " + e.getMessage());
                } catch (RuntimeException e) {
                    log("device " + device.info().kind() + " failed: " + message(e));
                    answer = new DeviceAnswer(null, "device error: " + message(e));
                }
            }
            deviceAnswers.put(request.ticket(), answer);

        }
        if (poll) {
            boolean news = announceDevices(devices);
            news |= pollWatches(devices);
            pollQuiet = !news;
        }
        // The cache is cleared so later lookups fetch the bus again.
        bus = null;
        nextWake = Long.MIN_VALUE;
    }

    /** Diffs the device set against the last poll, broadcasting an event each way. */
    private boolean announceDevices(List<Device> devices) {
        Set<String> now = new LinkedHashSet<>();
        for (Device d : devices) {
            now.add(d.info().id());
        }
        boolean news = false;
        for (String id : now) {
            if (!knownDevices.contains(id)) {
                broadcast(event("device").with("what", "attached").with("id", id));
                news = true;
            }
        }
        for (String id : knownDevices) {
            if (!now.contains(id)) {
                broadcast(event("device").with("what", "detached").with("id", id));
                news = true;
            }
        }
        // The new set replaces the old one, so each attach or detach is announced once.
        knownDevices = now;
        return news;
    }

    /* --- Device watches ------------------------------------------------*/

    /** Per program and across the machine. */
    public static final int MAX_WATCHES = 16;
    public static final int MAX_MACHINE_WATCHES = 64;

    /**
     * One watched device: a signal source tracked by revision, or any other
     * device tracked by its polled status.
     */
    static final class Watched {
        Device device;
        /** Last-seen revision, of a signal source. */
        long revision;
        /** Last-seen status value, of a polled device. */
        Object status;

    }

    /** Watched devices by id. */
    final Map<String, Watched> watched = new LinkedHashMap<>();

    /** Signal sources ring this when their revision moves. */
    final DeviceWatch.Bell bell = new DeviceWatch.Bell();

    final Remote remote = new Remote(this);

    /** Adds {@code device} to {@code p}'s watched set; true once it is watched. */
    boolean watch(Process p, Device device) {
        var id = device.info().id();
        // Watching the same device twice is a no-op and does not count against the limit.
        if (p.watching.contains(id)) {
            return true;
        }
        if (p.watching.size() >= MAX_WATCHES) {
            throw new VoltException("a program watches at most " + MAX_WATCHES
                    + " devices", 0);
        }
        Watched w = watched.get(id);
        if (w == null) {
            // The machine limit applies only when a new device entry is created; processes sharing
            // a watch share one entry.
            if (watched.size() >= MAX_MACHINE_WATCHES) {
                throw new VoltException("this computer watches too many devices ("
                        + MAX_MACHINE_WATCHES + ")", 0);
            }
            w = new Watched();
            follow(w, device);
            watched.put(id, w);
        }
        p.watching.add(id);
        return true;
    }

    /** Removes {@code ref} from {@code p}'s watched set; false if it did not watch it. */
    boolean unwatch(Process p, String ref) {
        // The ref is tried as an id first, then resolved through device() by id, label or kind.
        var id = ref;
        if (!p.watching.contains(id)) {
            Device d = device(ref);
            if (d == null || !p.watching.contains(d.info().id())) {
                return false;
            }
            id = d.info().id();
        }
        p.watching.remove(id);
        dropWatch(id);
        return true;
    }

    /**
     * Drops the watch on {@code id} once no process keeps it.
     */
    private void dropWatch(String id) {
        // The shared entry stays while any other process still watches the id.
        for (Process q : processes.values()) {
            if (q.watching.contains(id)) {
                return;
            }
        }
        Watched w = watched.remove(id);
        if (w != null && w.device instanceof DeviceWatch.Source s) {
            s.signal().forget(bell);
        }
    }

    /**
     * Attaches {@code w} to {@code device}: a signal source registers on the
     * bell; anything else needs a status op and gets a polled status baseline.
     */
    private void follow(Watched w, Device device) {
        // A replaced signal source stops ringing the bell before the new device is attached.
        if (w.device instanceof DeviceWatch.Source old && old != device) {
            old.signal().forget(bell);
        }
        w.device = device;
        if (device instanceof DeviceWatch.Source s) {
            s.signal().listen(bell);
            w.revision = s.signal().revision();
            w.status = null;
        } else {
            // A non-source device without a status op cannot be watched; the exception leaves w
            // unchanged apart from its device.
            if (device.ops().stream().noneMatch(op -> op.name().equals("status"))) {
                throw new VoltException("device " + device.info().id()
                        + " has no status to watch", 0);
            }
            w.status = readStatus(device);
        }
    }

    private static Object readStatus(Device device) {
        try {
            return BusValues.out(device.call("status", java.util.List.of()));
        } catch (RuntimeException e) {
            return null; // a failing status reads as null
        }
    }

    /** Posts a change for every signal source whose revision moved. */
    private void checkRungWatches() {
        for (Map.Entry<String, Watched> e : watched.entrySet()) {
            if (e.getValue().device instanceof DeviceWatch.Source s) {
                long now = s.signal().revision();
                if (now == e.getValue().revision) {
                    continue;
                }

                e.getValue().revision = now;
                changed(e.getKey(), e.getValue().device);
            }
        }
        nextWake = Long.MIN_VALUE;
    }

    /**
     * The once-a-second sweep over watched devices: a replaced device is
     * followed anew, a polled device's status is compared. Returns whether
     * anything happened.
     */
    private boolean pollWatches(List<Device> devices) {
        boolean news = false;
        for (Map.Entry<String, Watched> e : watched.entrySet()) {
            Watched w = e.getValue();
            Device now = null;
            for (Device d : devices) {
                if (d.info().id().equals(e.getKey())) {
                    now = d;
                    break;
                }
            }
            if (now == null) {
                continue;
            }
            // The bus now holds a different object under the same id, for example a device rebuilt
            // after a reload.
            if (now != w.device) {
                news = true;
                // A signal source on either side always counts as a change, since revisions of two
                // sources are not comparable.
                var rang = w.device instanceof DeviceWatch.Source
                        || now instanceof DeviceWatch.Source;
                var before = w.status;
                try {
                    follow(w, now);
                } catch (VoltException ex) {
                    // A replacement without a status is skipped but still counts as news.
                    continue; // a polled device without status: ignored
                }
                // For polled devices, a new object with the same status is not reported.
                if (!rang && Objects.equals(before, w.status)) {
                    continue; // a plain re-wrap is not a change
                }
                changed(e.getKey(), now);
                continue;
            }

            if (!(now instanceof DeviceWatch.Source)) {
                var status = readStatus(now);
                if (!Objects.equals(status, w.status)) {
                    w.status = status;
                    changed(e.getKey(), now);
                    news = true;
                }
            }
        }
        return news;
    }

    /**
     * Posts a change event to every process that watches the device, unless
     * one is already waiting in its queue.
     */
    private void changed(String id, Device device) {
        var kind = device.info().kind();
        for (Process p : processes.values()) {
            if (!p.watching.contains(id)) {
                continue;
            }

            boolean pending = false;
            // At most one pending change event per device per process, so a chatty device cannot
            // flood a queue.
            for (VMap e : p.events) {
                if ("device".equals(e.get("type"))
                        && "changed".equals(e.get("what"))
                        && id.equals(e.get("id"))) {
                    pending = true;
                    break;
                }
            }
            if (!pending) {
                p.post(event("device").with("what", "changed")
                        .with("id", id).with("kind", kind));
            }
        }

        nextWake = Long.MIN_VALUE;
    }

    /* --- Network -------------------------------------------------------*/

    /** Counts one send against the machine's per-tick limit. */
    void chargeNetSend() {
        int limit = machine.netSendsPerTick();
        // The limit comes from the machine, counted across all cards and reset each tick.
        if (netSends >= limit) {
            throw new VoltException("sending too fast ("
                    + limit + " frames a tick)", 0);
        }
        netSends++;
    }

    /** Set when a card had more frames than the per-tick read cap allows. */
    boolean netBacklog;
    /** Cards and receive counts at the last network pump. */
    List<Nic> seenCards = List.of();
    long[] seenReceived = new long[0];
    /**
     * Reads up to {@link #NET_READS_PER_TICK} frames per card and posts each
     * to every process listening on its port (or {@code "*"}), charging each
     * listener the frame's cost. A card read to the cap marks
     * {@link #netBacklog}.
     */
    private void pumpNetwork() {
        List<Nic> cards = machine.nics();
        // Set anew each pump; it is true only if some card was read to the cap this tick.
        netBacklog = false;
        for (int i = 0; i < cards.size(); i++) {
            Nic nic = cards.get(i);
            int n = 0;
            for (; n < NET_READS_PER_TICK; n++) {
                Frame f = nic.poll();
                if (f == null) {
                    break;
                }

                // Ports are stored as Doubles in listens, matching how Volt numbers compare.
                Double port = (double) f.port();
                // The cost is measured once per frame, on the first listener.
                int cost = -1;
                for (Process p : processes.values()) {
                    if (!p.listens.contains(port) && !p.listens.contains("*")) {
                        continue;
                    }
                    if (cost < 0) {
                        // Measured lazily, so frames nobody listens for cost nothing to measure.
                        cost = frameCost(f.data());
                    }
                    p.vm.charge(cost);
                    p.post(event("net")
                            .with("card", (double) (i + 1))
                            .with("from", f.from())
                            .with("hw", f.fromHw())
                            .with("to", f.to())
                            .with("port", port)
                            .with("from_port", (double) f.fromPort())
                            .with("data", BusValues.out(f.data())));
                }
            }
            // Reading exactly the cap means frames may remain, so the next tick must not be
            // skipped as idle.
            if (n == NET_READS_PER_TICK) {
                netBacklog = true;
            }
        }
        // Receive counts after this pump, which outsideQuiet compares against to notice new
        // frames.
        seenCards = cards;
        seenReceived = new long[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
            seenReceived[i] = cards.get(i).received();
        }
    }

    /** A frame's cost; data too large to measure costs a fixed large amount. */
    private static int frameCost(Object data) {
        try {
            return Cost.value(data);
        } catch (VoltException e) {
            // Unmeasurable data costs a large fixed amount, a quarter of the int range so sums
            // stay clear of overflow.
            return Integer.MAX_VALUE / 4;
        }
    }

    /** Posts {@code e} to every live process. */
    private void broadcast(VMap e) {
        for (Process p : processes.values()) {
            p.post(e);
        }
        nextWake = Long.MIN_VALUE;
    }

    private void presentAll(Process p) {
        for (Window w : p.windows) {
            w.present();
        }
    }

    /* --- Timers --------------------------------------------------------*/

    /**
     * Fires any due timers, one event per timer per tick; a repeating timer
     * re-arms from the current tick.
     */
    private void fireTimers() {
        for (Process p : processes.values()) {
            if (p.timers.isEmpty()) {
                continue;
            }
            java.util.Iterator<Map.Entry<Integer, long[]>> it = p.timers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, long[]> e = it.next();
                long[] t = e.getValue();
                if (ticks < t[0]) {
                    continue;
                }
                p.post(event("timer").with("id", (double) e.getKey()));
                if (t[1] > 0) {
                    // A repeating timer re-arms from this tick, so a late fire shifts all later
                    // ones. Example: period 10 fired at tick 25 next fires at 35.
                    t[0] = ticks + t[1];
                } else {
                    it.remove();
                }
            }
        }
    }

    /** Arms a timer for {@code p}, at least one tick out; returns its id. */
    int startTimer(Process p, long delayTicks, boolean repeat) {
        // At most 64 live timers per process.
        if (p.timers.size() >= 64) {
            throw new FsException("too many timers (limit 64)");
        }
        int id = nextTimer++;
        // A zero or negative delay becomes one tick, so a timer never fires in the tick it was
        // set.
        long delay = Math.max(1, delayTicks);
        p.timers.put(id, new long[]{ticks + delay, repeat ? delay : 0});
        return id;
    }

    /* --- Processes -----------------------------------------------------*/

    /**
     * Compiles {@code source}, cached by path and content hash. A fresh
     * compile charges {@code payer} the compile cost, a cache hit the text
     * cost.
     */
    Closure compile(String path, String source, Vm payer) {
        // Keyed by path and content hash, so editing a file compiles anew while the same text at
        // another path is cached separately.
        String key = path + "\0" + HexFormat.of().formatHex(Unit.hash(source, false));
        Closure code = compiled.get(key);
        if (code == null) {
            if (payer != null) {
                // Charged before compiling, so the payer pays even if the compile throws.
                payer.charge(Cost.compile(source.length()));
            }
            code = Volt.compile(source, path);
            compiled.put(key, code);
        } else if (payer != null) {
            payer.charge(Cost.text(source.length()));
        }
        return code;
    }

    /**
     * Spawns a process running the program at {@code path} with {@code args}
     * installed as {@code args}. A {@code parent} pays for the compile;
     * {@code tty} attaches that console.
     */
    Process spawn(String path, List<String> args, Process parent, Tty tty, String cwd) {
        if (!vfs.exists(path)) {
            throw new FsException("no such program: " + path);
        }
        if (vfs.isDir(path)) {
            throw new FsException(path + " is a folder, not a program");
        }
        if (processes.size() >= MAX_PROCESSES) {
            throw new FsException("too many programs are running (limit " + MAX_PROCESSES + ")");
        }
        String source = vfs.read(path);
        // A file that reads as null compiles as an empty program.
        Closure code = compile(path, source == null ? "" : source,
                parent == null ? null : parent.vm);

        String name = Vfs.name(path);
        if (name.endsWith(".volt")) {
            name = name.substring(0, name.length() - 5);
        }
        Process p = new Process(nextPid++, name, path, parent, args, cwd, ticks);
        p.globals.put("args", new VList(args));
        p.vm = new Vm(code, builtins, p.globals);
        p.vm.host = p;
        p.vm.heap = heap;
        p.vm.random = random;
        p.vm.onReturn = p::returned;
        // Registered before admission so the heap's root supplier sees this VM; removed again if
        // admission fails.
        processes.put(p.pid, p);
        measureDue = true;
        nextWake = Long.MIN_VALUE;
        // The program is admitted to the memory pool up front; a full pool
        // refuses the start.
        try {
            heap.admit(p.vm);
        } catch (VoltException e) {
            processes.remove(p.pid);
            throw new FsException("not enough memory to start " + name + ": " + e.getMessage());
        }
        if (tty != null) {
            p.tty = tty;
            tty.attach(p);
        }
        log("started " + name + " (pid " + p.pid + ")");
        return p;
    }

    /**
     * Launches {@code path} from the GUI and immediately pumps so its opening
     * events reach the screen.
     */
    public void launch(String path, List<String> args) {
        if (state != State.RUNNING) {
            return;
        }
        if (locked()) {
            toast("This computer is locked. Log in first.");
            return;
        }
        try {
            spawn(Vfs.normalize("/", path), args, null, null, "/");
        } catch (VoltException e) {
            toast("Could not start " + Vfs.name(path) + ": " + e.describe());
        } catch (RuntimeException e) {
            toast("Could not start " + Vfs.name(path) + ": " + message(e));
        }
        // Runs even when the start failed, so other processes handle their pending input.
        pump();
    }

    /** Kills a process on behalf of the GUI; false if there is no such process. */
    public boolean kill(int pid) {
        Process p = processes.get(pid);
        if (p == null) {
            return false;
        }
        kill(p, "stopped");
        return true;
    }

    /**
     * Kills a process: marks it dead, closes its windows and session, and wakes
     * anything waiting on its exit.
     */
    void kill(Process p, String reason) {
        if (p.state == Process.State.DONE) {
            return;
        }
        p.vm.kill(reason);
        // 130 is the exit code for a killed process.
        finish(p, 130, null);
    }

    /**
     * Moves a process to DONE, closes everything it owned, and wakes any parent
     * waiting on it. A failure is written to its console, or toasted when it
     * has none.
     */
    private void finish(Process p, int code, VoltException failure) {
        // Handled before the DONE check, so a lock holder that is already done still hands the
        // lock on.
        if (p.pid == lockOwner) {
            relockAfter(p);
        }
        if (p.state == Process.State.DONE) {
            return;
        }

        p.state = Process.State.DONE;
        p.exitCode = code;
        if (failure != null) {
            // The failure message goes to the console in color 12, then the previous color is
            // restored.
            p.error = failure.describe();
            log(p.name + " failed: " + p.error);
            if (p.tty != null) {
                byte old = p.tty.color();
                p.tty.setColor(12);
                p.tty.write("error: " + p.error + "\n");
                p.tty.setColor(old);
            } else {
                toast(p.name + " stopped: " + p.error);
            }
        }
        for (Window w : List.copyOf(p.windows)) {
            closeWindow(w, false);
        }
        if (p.tty != null) {
            p.tty.detach(p);
        }
        p.timers.clear();
        p.events.clear();
        // Removed from the table before the watches are dropped, so dropWatch finds no other
        // holder in this process.
        processes.remove(p.pid);
        // Watches nobody else keeps come off.
        for (String id : List.copyOf(p.watching)) {
            p.watching.remove(id);
            dropWatch(id);
        }
        measureDue = true;
        nextWake = Long.MIN_VALUE;
        exitCodes.put(p.pid, code);
        // Only the latest 64 exit codes are kept.
        if (exitCodes.size() > 64) {
            // The oldest insertion goes first, since exitCodes keeps insertion order.
            exitCodes.remove(exitCodes.keySet().iterator().next());
        }
        for (Process q : List.copyOf(processes.values())) {
            if (q.state == Process.State.WAITING
                    && q.wait instanceof Process.WaitChild
                    && ((Process.WaitChild) q.wait).pid() == p.pid) {
                resume(q, (double) code);
            }
        }
    }

    /* --- Terminals and windows (called from tty.* and gui.*) ----------*/

    Tty openTerminal(Process p, Window win) {
        Tty tty = new Tty(nextTty++);
        win.tty = tty;
        win.background = -2;
        p.tty = tty;
        tty.attach(p);
        display.touch();
        return tty;
    }

    Window openWindow(Process p, String title, int w, int h) {
        Window win = display.open(p, title, w, h);
        p.windows.add(win);
        return win;
    }

    /**
     * Closes a window: a terminal window's tty hangs up and every other
     * process attached to it dies. A notified owner left with no window and
     * no terminal is killed.
     */
    void closeWindow(Window w, boolean notifyOwner) {
        display.close(w);
        Process owner = w.owner;
        if (owner != null) {
            owner.windows.remove(w);
        }
        if (w.tty != null) {
            Tty tty = w.tty;
            w.tty = null;
            for (Process p : List.copyOf(processes.values())) {
                // The owner is skipped here; it is handled below and may survive if notified and
                // still holding windows.
                if (p.tty == tty && p != owner) {
                    kill(p, "hangup");
                }
            }
            if (owner != null && owner.tty == tty) {
                owner.tty.detach(owner);
                owner.tty = null;
            }
        }
        if (owner != null && owner.state != Process.State.DONE) {
            if (notifyOwner) {
                owner.post(event("closed").with("win", (double) w.id));
            }
            // A notified owner with no window and no terminal left is killed; internal closes
            // (notifyOwner false) never kill.
            if (notifyOwner && (owner.windows.isEmpty() && owner.tty == null)) {
                kill(owner, "window closed");
            }
        }
    }

    Window windowFor(Process p, Object id) {
        if (id instanceof Double d) {
            Window w = display.byId(d.intValue());
            if (w != null && w.owner == p) {
                return w;
            }
            throw new FsException("window " + d.intValue()
                    + " is not open (or not yours)");
        }
        throw new FsException("expected a window id, got " + Values.describe(id));
    }

    /** The lock holder ended: a new login screen takes the lock. */
    private void relockAfter(Process gone) {
        // -1 keeps the console locked while the login screen starts, and stays if it fails.
        lockOwner = -1;
        try {
            Process login = spawn("/rom/sys/login.volt", List.of(), null, null, "/");
            lockOwner = login.pid;
        } catch (RuntimeException e) {
            log("login screen failed: " + message(e));
        }
    }


    /* --- Input from the GUI -------------------------------------------*/

    /**
     * A key press to a window. Terminals get the input line; GUI windows get
     * a key event for their owner. Then the computer runs so the echo and any
     * resulting events reach the screen.
     */
    public void key(int winId, String key, int mods) {
        Window w = display.byId(winId);
        if (w == null || state != State.RUNNING || blocked(w)) {
            return;
        }
        // Modifier bits: 1 ctrl, 2 shift, 4 alt.
        boolean ctrl = (mods & 1) != 0;
        if (w.tty != null) {
            Tty tty = w.tty;
            if (ctrl && key.equals("c")) {
                interrupt(tty);
            } else if (ctrl && key.equals("l")) {
                tty.clear();
            } else {
                Process reader = tty.reader();
                Tty.Result result = (ctrl && key.equals("v"))
                        ? tty.type(clipboard.replace('\n', ' '))
                        : tty.key(key, ctrl);
                // The reader is taken before the key is handled, since a finished line can clear
                // it.
                if (reader != null && result != null) {
                    resume(reader, readResult(result));
                }
            }
        } else if (w.owner != null) {
            w.owner.post(event("key").with("key", key)
                    .with("ctrl", ctrl)
                    .with("shift", (mods & 2) != 0)
                    .with("alt", (mods & 4) != 0)
                    .with("win", (double) w.id));
        }
        pump();
    }

    /** A finished line, completion, edit or cancellation, as a read resumes. */
    static Object readResult(Tty.Result r) {
        return switch (r) {
            case Tty.Enter e -> e.text();
            case Tty.Tab t -> new VMap().with("tab", true)
                    .with("text", t.text()).with("cursor", (double) t.cursor())
                    .with("choice", t.choice());
            case Tty.Edit e -> new VMap().with("edit", true)
                    .with("text", e.text()).with("cursor", (double) e.cursor());
            case Tty.Cancel c -> null;
        };
    }

    /**
     * A run of typed characters. One event per character, at most 64.
     */
    public void typed(int winId, String text) {
        Window w = display.byId(winId);
        if (w == null || state != State.RUNNING || text.isEmpty() || blocked(w)) {
            return;
        }
        if (w.tty != null) {
            Process reader = w.tty.reader();
            Tty.Result result = w.tty.type(text);
            if (reader != null && result != null) {
                resume(reader, readResult(result));
            }
        } else if (w.owner != null) {
            // At most the first 64 characters become events; the rest are dropped.
            for (int i = 0; i < text.length() && i < 64; i++) {
                w.owner.post(event("char").with("char", String.valueOf(text.charAt(i)))
                        .with("win", (double) w.id));
            }
        }
        pump();
    }

    /**
     * A mouse button. A press raises the window, then the event is queued for
     * the owning process only.
     */
    public void mouse(int winId, int x, int y, int button, boolean down) {
        Window w = display.byId(winId);
        if (w == null || state != State.RUNNING || blocked(w)) {
            return;
        }
        if (down && display.windows().getLast() != w) {
            display.raise(w);
        }
        if (w.tty == null && w.owner != null) {
            w.owner.post(event("mouse")
                    .with("x", (double) x).with("y", (double) y)
                    .with("button", button == 1 ? "right" : button == 2 ? "middle" : "left")
                    .with("action", down ? "down" : "up")
                    .with("win", (double) w.id));
        }
        pump();
    }

    /**
     * Pointer travel with a button held. Nothing is raised, and only the
     * newest drag event for the window stays queued.
     */
    public void drag(int winId, int x, int y, int button) {
        Window w = display.byId(winId);
        if (w == null || state != State.RUNNING || w.tty != null
                || w.owner == null || blocked(w)) {
            return;
        }
        // Older drag events for this window are dropped, so the queue holds only the newest
        // pointer position.
        w.owner.events.removeIf(e -> {
            if ("mouse".equals(e.get("type")) && "drag".equals(e.get("action"))) {
                Object win = e.get("win");
                return win instanceof Double d && d.doubleValue() == w.id;
            }
            return false;
        });
        w.owner.post(event("mouse").with("x", (double) x).with("y", (double) y)
                .with("button", button == 1 ? "right" : button == 2 ? "middle" : "left")
                .with("action", "drag").with("win", (double) w.id));
        pump();
    }

    /** A wheel movement over a window. */
    public void scroll(int winId, int x, int y, int amount) {
        Window w = display.byId(winId);
        if (w == null || state != State.RUNNING || w.tty != null
                || w.owner == null || blocked(w)) {
            return;
        }
        w.owner.post(event("scroll").with("x", (double) x).with("y", (double) y)
                .with("amount", (double) amount).with("win", (double) w.id));
        pump();
    }

    /**
     * A window chrome operation. A change of content size is delivered to the
     * owner as a {@code resize} event.
     */
    public void windowOp(int winId, String op, int a, int b, int c, int d) {
        Window w = display.byId(winId);
        if (w == null || state != State.RUNNING || blocked(w)) {
            return;
        }
        int oldW = w.contentW();
        int oldH = w.contentH();
        switch (op) {
            case "focus" -> display.raise(w);
            case "move" -> display.move(w, a, b);
            case "resize" -> {
                if (w.resizable) {
                    display.resize(w, a, b, c, d);
                }
            }
            case "minimize" -> display.minimize(w);
            case "maximize" -> display.maximize(w);
            case "restore" -> display.restore(w);
            case "toggle" -> {
                if (w.state == Window.State.MAXIMIZED) {
                    display.restore(w);
                } else {
                    display.maximize(w);
                }
            }
            case "close" -> {
                if (w.confirmClose && w.owner != null) {
                    w.owner.post(event("close").with("win", (double) w.id));
                } else {
                    closeWindow(w, true);
                }
            }
            default -> {
            }
        }
        // The window may have closed during the op; only an open window with an owner gets a
        // resize.
        if (display.byId(winId) != null && w.owner != null
                && (oldW != w.contentW() || oldH != w.contentH())) {
            w.owner.post(event("resize").with("win", (double) w.id)
                    .with("w", (double) w.contentW()).with("h", (double) w.contentH()));
        }
        pump();
    }

    /** Power control from the desktop: reboot or shut down. */
    public void power(String action) {
        switch (action) {
            case "reboot" -> reboot();
            case "shutdown" -> machine.switchOff();
            default -> {
            }
        }
    }

    /** Ctrl-C: kill the foreground program, or cancel a pending read. */
    private void interrupt(Tty tty) {
        Process fg = tty.foreground();
        if (fg != null) {
            tty.cancelRead();
            kill(fg, "interrupted");
            // Keeps ^C on a line of its own when the cursor is mid-line.
            if (!tty.lines().getLast().text().isEmpty()) {
                tty.write("\n");
            }
            tty.write("^C\n");
            return;
        }
        Process reader = tty.cancelRead();
        if (reader != null) {
            resume(reader, null);
        }
    }

    /* --- Media detection -----------------------------------------------*/

    final List<Object> seenMedia = new ArrayList<>();

    /** The media identity string, or null for an empty bay. */
    private String mediaKey(int bay) {
        return mediaKey(bay, machine.media(bay));
    }

    private String mediaKey(int bay, DiskFilesystem fs) {
        // Two disks of the same kind and label share a key, so swapping one for the other is not
        // noticed here.
        return fs == null ? null : machine.mediaKind(bay) + ":" + fs.label();
    }

    /**
     * Detects inserted and ejected disks: toasts, logs, broadcasts a disk
     * event to every process and rescans the app list.
     */
    private void checkMedia() {
        for (int bay = 0; bay < machine.bays(); bay++) {
            DiskFilesystem fs = machine.media(bay);
            // Kept in step with checkMedia so outsideQuiet compares against this tick's objects.
            seenMedia.set(bay, fs);
            String now = mediaKey(bay, fs);
            String before = mediaSeen.get(bay);
            if (Objects.equals(now, before)) {
                continue;
            }
            mediaSeen.set(bay, now);
            String path = bayPath(bay);
            boolean inserted = now != null;
            if (inserted) {
                // The kind and label may be unchanged but the object new; the label is read fresh
                // for the toast.
                String label = machine.media(bay).label();
                toast(machine.mediaKind(bay) + (label.isEmpty() ? "" : " \"" + label + "\"")
                        + " in bay " + (bay + 1) + " - open " + path);
            } else {
                toast("Disk removed from bay " + (bay + 1));
            }
            log((inserted ? "disk inserted: " : "disk removed: ") + path);
            VMap e = event("disk").with("action", inserted ? "insert" : "eject")
                    .with("path", path);
            for (Process p : processes.values()) {
                p.post(e);
            }
            scanApps();
        }
    }

    /**
     * Rebuilds the command index and the app list from the {@code .volt}
     * files in {@code /rom/apps}, {@code /apps} and each bay's {@code apps}
     * folder. The revision moves only on change.
     */
    void scanApps() {
        scanCommands();
        java.util.List<App> found = new java.util.ArrayList<>();
        List<String> dirs = new ArrayList<>(List.of("/rom/apps", "/apps"));
        for (int bay = 0; bay < machine.bays(); bay++) {
            dirs.add(bayPath(bay) + "/apps");
        }
        for (String dir : dirs) {
            if (!vfs.isDir(dir)) {
                continue;
            }
            try {
                for (Drive.Entry e : vfs.list(dir)) {
                    if (!e.directory() && e.name().endsWith(".volt")) {
                        String path = Vfs.child(dir, e.name());
                        App info = appInfo(path, vfs.read(path));
                        int[] at = iconAt.get(path);
                        found.add(at == null ? info
                                : new App(info.name(), path, info.icon(), at[0], at[1]));
                    }
                }
            } catch (FsException ignored) {
            }
        }
        if (!found.equals(apps)) {
            apps = java.util.List.copyOf(found);
            appsRevision++;
        }
    }

    /** The shell's command index: {@code /rom/bin} and {@code /bin}, by name. */
    private void scanCommands() {
        Map<String, Command> found = new LinkedHashMap<>();
        for (String dir : List.of("/rom/bin", "/bin")) {
            if (!vfs.isDir(dir)) {
                continue;
            }
            try {
                for (Drive.Entry e : vfs.list(dir)) {
                    if (!e.directory() && e.name().endsWith(".volt")) {
                        String name = e.name().substring(0, e.name().length() - 5);
                        found.put(name, new Command(name, summary(name,
                                vfs.read(Vfs.child(dir, e.name())))));
                    }
                }
            } catch (FsException ignored) {
            }
        }
        List<Command> next = List.copyOf(found.values());
        if (!next.equals(commands)) {
            commands = next;
            commandsRevision++;
        }
    }

    /**
     * A one-line summary from a program's first line: {@code // name -
     * summary.} becomes the summary. Without a dash the name prefix is
     * dropped; a trailing period is trimmed.
     */
    static String summary(String name, String source) {
        if (source == null) {
            return "";
        }
        // Only the first line is read; the summary is cut to 60 characters with "..".
        String first = source.split("\\n", 2)[0].strip();
        if (!first.startsWith("//")) {
            return "";
        }
        String t = first.substring(2).strip();
        int dash = t.indexOf(" - ");
        if (dash >= 0) {
            t = t.substring(dash + 3).strip();
        } else if (t.startsWith(name)) {
            t = t.substring(name.length()).strip();
        }
        if (t.endsWith(".")) {
            t = t.substring(0, t.length() - 1);
        }
        // Longer text keeps 58 characters plus "..", so the result is at most 60.
        return t.length() > 60 ? t.substring(0, 58) + ".." : t;
    }

    /* --- Themes --------------------------------------------------------*/

    /** Wears the theme named in {@code /etc/theme}, or the default. */
    private void loadTheme() {
        scanThemes();
        // The default wanted id; when it matches no theme, the built-in default is worn.
        String wanted = "horn";
        try {
            if (vfs.exists("/etc/theme")) {
                wanted = vfs.read("/etc/theme").strip();
            }
        } catch (FsException ignored) {
        }
        Theme found = find(wanted);
        wear(found == null ? Theme.DEFAULT : found);
    }

    /** Collects the default theme and the {@code .theme} files in the theme folders. */
    void scanThemes() {
        Map<String, Theme> found = new LinkedHashMap<>();
        found.put(Theme.DEFAULT.id(), Theme.DEFAULT);
        for (String dir : List.of("/rom/themes", "/etc/themes")) {
            if (!vfs.isDir(dir)) {
                continue;
            }
            try {
                for (Drive.Entry e : vfs.list(dir)) {
                    if (!e.directory() && e.name().endsWith(".theme")) {
                        // Ids are the file name without ".theme", lower-cased, so a later folder
                        // overrides an earlier one of the same id.
                        String id = e.name().substring(0, e.name().length() - 6).toLowerCase(Locale.ROOT);
                        String source = vfs.read(Vfs.child(dir, e.name()));
                        if (source != null) {
                            found.put(id, Theme.parse(id, source));
                        }
                    }
                }
            } catch (FsException ignored) {
            }
        }
        themes = List.copyOf(found.values());
    }

    /** A theme by id or name, ignoring case; null if none matches. */
    Theme find(String id) {
        String key = id.strip().toLowerCase(Locale.ROOT);
        for (Theme t : themes) {
            // The key is already lower-cased, so ids match exactly and names ignore case.
            if (!t.id().equals(key) && !t.name().equalsIgnoreCase(key)) {
                continue;
            }
            return t;
        }
        return null;
    }

    private void wear(Theme next) {
        theme = next;
        next.fill(colors);
        themeRevision++;
    }

    /**
     * Switches to a theme, saving the choice to {@code /etc/theme} when
     * {@code keep}. Returns null if no such theme exists.
     */
    public Theme setTheme(String id, boolean keep) {
        scanThemes();
        Theme next = find(id);
        if (next == null) {
            return null;
        }
        wear(next);
        if (keep) {
            try {
                if (!vfs.isDir("/etc")) {
                    vfs.mkdir("/etc");
                }
                vfs.write("/etc/theme", next.id() + "\n");
            } catch (FsException e) {
                toast("Could not save the theme: " + e.getMessage());
            }
        }
        broadcast(event("theme").with("name", next.name()).with("id", next.id()));
        return next;
    }

    /** The process a window shows: its terminal's foreground program, or its owner. */
    private Process watched(Window w) {
        if (w.tty != null) {
            Process fg = w.tty.foreground();
            if (fg != null) {
                return fg;
            }
        }
        return w.owner;
    }

    /**
     * The window's activity indicator: 0 idle or none, 1 working, 2 waiting
     * on sleep, a device or a child, 3 busy.
     */
    public int eye(Window w) {
        Process p = watched(w);
        if (p == null) {
            return 0;
        }
        // Over 0.9 load shows busy whatever the state.
        if (p.load > 0.9) {
            return 3;
        }
        // A waiting process still showing more than 0.12 load counts as working.
        if (p.state != Process.State.READY && !(p.load > 0.12)) {
            return switch (p.wait) {
                case Process.WaitSleep s -> 2;
                case Process.WaitDevice d -> 2;
                case Process.WaitChild c -> 2;
                case null, default -> 0;
            };
        }
        return 1;
    }

    /* --- Machine services ----------------------------------------------*/

    /** Plays a note, at most {@link #NOTES_PER_TICK} a tick. */
    boolean note(String instrument, int note, float volume) {
        if (notesThisTick >= NOTES_PER_TICK) {
            return false;
        }
        if (!machine.playNote(instrument, note, volume)) {
            return false;
        }
        notesThisTick++;
        return true;
    }

    /** Surveys the surroundings, at most once a second. */
    Machine.Survey survey(int radius) {
        // One survey per 20 ticks, counted from the last successful call.
        if (ticks - lastSurvey < 20 && ticks >= lastSurvey) {
            throw new FsException("the surveyor is still busy (one survey a second)");
        }
        lastSurvey = ticks;
        return machine.survey(radius);
    }

    /** The environment reading, refreshed at most once a second; null if it failed. */
    Reading env() {
        // ticks < envAt catches a clock reset by power on, which would otherwise hold a stale
        // reading.
        if (envReading == null || ticks - envAt >= 20 || ticks < envAt) {
            try {
                envReading = machine.env();
            } catch (RuntimeException e) {
                envReading = null;
            }
            envAt = ticks;
        }
        return envReading;
    }

    public long randomState() {
        return random.state();
    }

    public boolean seeded() {
        return seeded;
    }

    public void restoreRandom(long state) {
        random.setState(state);
        seeded = true;
    }

    public long trace() {
        return trace;
    }

    public long instructions() {
        return instructions;
    }

    public byte[] image() {
        return KernelImage.save(this);
    }

    public static Kernel restore(Machine machine, byte[] image) {
        Kernel k = new Kernel(machine);
        KernelImage.load(k, image);
        return k;
    }

    /** Runs a command line in a new terminal, cut to 240 characters. */
    public void runCommand(String line) {
        if (state != State.RUNNING || line.isBlank()) {
            return;
        }
        if (locked()) {
            toast("This computer is locked. Log in first.");
            return;
        }
        // Lines longer than 240 characters are cut before launch.
        launch("/rom/apps/terminal.volt", List.of("-c", line.length() > 240 ? line.substring(0, 240) : line));
    }

    /* --- The desktop ---------------------------------------------------*/

    /**
     * A program's launcher entry: a {@code // @app Name | icon} comment in
     * its first five lines when present, else the file name and generic icon.
     */
    static App appInfo(String path, String source) {
        String name = Vfs.name(path).replace(".volt", "");
        String icon = "app";
        if (source != null) {
            int lineNo = 0;
            // Splitting into at most 6 pieces means the first five lines are checked; a later
            // "@app" line wins over an earlier one.
            for (String line : source.split("\n", 6)) {
                if (lineNo++ > 4) {
                    break;
                }

                String t = line.strip();
                if (t.startsWith("// @app ")) {
                    // Text after "// @app " split on '|': name, then optional icon.
                    String[] parts = t.substring(8).split("\\|");
                    if (!parts[0].isBlank()) {
                        name = parts[0].strip();
                    }
                    if (parts.length > 1 && !parts[1].isBlank()) {
                        icon = parts[1].strip();
                    }
                }
            }
        }

        return new App(name, path, icon, -1, -1);
    }

    /**
     * Saves one icon's position and rescans; a negative {@code x} unpins the
     * icon back to the automatic layout.
     */
    public void moveIcon(String path, int x, int y) {
        if (x < 0) {
            if (iconAt.remove(path) == null) {
                return;
            }
        } else {
            // Positions are clamped to the desktop area, 0 to 456 across and 0 to 230 down.
            iconAt.put(path, new int[]{Display.clamp(x, 0, 456), Display.clamp(y, 0, 230)});
        }
        saveIcons();
        scanApps();
    }

    /** Unpins every icon: back to the automatic layout. */
    public void arrangeIcons() {
        if (iconAt.isEmpty()) {
            return;
        }
        iconAt.clear();
        saveIcons();
        scanApps();
    }

    /** The desktop file: {@code x y path} lines at the root drive. */
    private void loadIcons() {
        iconAt.clear();
        try {
            String saved = vfs.exists(DESKTOP_FILE) ? vfs.read(DESKTOP_FILE) : null;
            if (saved == null) {
                return;
            }
            for (String line : saved.split("\n")) {
                // The path is the rest of the line, so it may contain spaces; lines with fewer
                // than three parts, including the header, are skipped.
                String[] parts = line.strip().split(" ", 3);
                if (parts.length < 3) {
                    continue;
                }
                try {
                    iconAt.put(parts[2], new int[]{
                            Integer.parseInt(parts[0]), Integer.parseInt(parts[1])});
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (FsException ignored) {
        }
    }

    /** Rewrites the desktop file from the positions map, or deletes it when empty. */
    private void saveIcons() {
        StringBuilder out = new StringBuilder("# desktop icon positions: x y app\n");
        for (Map.Entry<String, int[]> e : iconAt.entrySet()) {
            out.append(e.getValue()[0]).append(' ').append(e.getValue()[1])
                    .append(' ').append(e.getKey()).append('\n');
        }
        try {
            // An empty map deletes the file rather than leaving a header-only file.
            if (iconAt.isEmpty() && vfs.exists(DESKTOP_FILE)) {
                vfs.delete(DESKTOP_FILE);
            } else if (!iconAt.isEmpty()) {
                vfs.write(DESKTOP_FILE, out.toString());
            }
        } catch (FsException e) {
            toast("Could not save the desktop layout: " + e.getMessage());
        }
    }

    /* --- Shared helpers -------------------------------------------------*/

    static VMap event(String type) {
        return new VMap().with("type", type);
    }

    static String message(Throwable e) {
        return e instanceof VoltException v
                ? v.describe() : e.getMessage() == null ? e.toString() : e.getMessage();
    }

    Map<String, Object> builtins() {
        return builtins;
    }

    /* --- Status for the client screen ----------------------------------*/

    public Map<String, Object> stats() {
        Map<String, Object> out = new HashMap<>();
        out.put("processes", processes.size());
        out.put("windows", display.windows().size());
        out.put("load", load);
        out.put("memory_used", heap.used());
        out.put("memory_total", heap.capacity());
        return out;
    }
}
