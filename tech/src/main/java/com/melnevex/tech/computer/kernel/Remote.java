package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.computer.bus.BusValues;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.remote.wire.Ida;
import com.melnevex.tech.volt.Cost;
import com.melnevex.tech.volt.NativeFn;
import com.melnevex.tech.volt.VList;
import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Values;
import com.melnevex.tech.volt.Vm;
import com.melnevex.tech.volt.VoltException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/// The computer's side of remote access: channels opened by players, their arrivals turned
/// into events for listening processes and console input, and consoles streamed back through
/// the hub.
public final class Remote {
    static final String LISTENS = "remote";
    static final String ONLY = "remote only";

    /// Channels one computer holds at once.
    public static final int MAX_CHANNELS = 16;
    /// Outbound data messages per tick, across all channels.
    public static final int SENDS_PER_TICK = 32;
    /// Arrivals buffered between ticks, shared by all channels. When full, new ones are refused.
    public static final int INBOX = 256;
    static final int MAX_USER = 32;
    /// How long after the last keystroke the operator still counts as at the keyboard.
    static final int AT_KEYBOARD_SECONDS = 30;

    /// The largest encoded size of one data message.
    public static final int MAX_DATA_BYTES = 1044480;
    /// Console catch-up ships at most this many line bytes per message; the rest follows.
    static final int TTY_BYTES = 256 * 1024;

    /// Where channel messages go.
    static volatile RemoteHub hub = RemoteHub.NONE;

    /// Someone reached out, and the computer declined before anything happened: offline, no
    /// dish, nobody listening, the cap. The code is for the caller; the message is for the player.
    public static final class Refused extends RuntimeException {
        private final String code;

        Refused(String code, String message) {
            super(message, null, false, false);
            this.code = code;
        }

        public String code() { return code; }
    }

    private final Kernel kernel;

    private final Map<Integer, Channel> channels = new TreeMap<>();
    private final ArrayDeque<Arrival> inbox = new ArrayDeque<>();
    private int nextChannel = 1;
    private int sends;
    /// Whether the first tick has hung up orphaned consoles yet.
    private boolean adopted;
    /// The Kernel.operatorAt stamped by the last keystroke that came through remote access,
    /// or never. A different instant means a local keystroke came since.
    private long remoteNoteAt = Long.MIN_VALUE;

    private sealed interface Arrival permits Opened, Data, Key, Typed, Ended {
        int ch();
    }

    private record Opened(int ch) implements Arrival {}
    private record Data(int ch, Object value) implements Arrival {}
    private record Key(int ch, String name, int mods) implements Arrival {}
    private record Typed(int ch, String text) implements Arrival {}
    private record Ended(int ch, String reason) implements Arrival {}

    Remote(Kernel kernel) { this.kernel = kernel; }

    /// The key the hub knows this machine by.
    private String key() { return kernel.machine().machineKey(); }

    // ---------------- sessions ----------------

    public int open(String player, UUID uuid) {
        if (kernel.state() != Kernel.State.RUNNING) throw new Refused("offline", "the computer is switched off or still starting");
        if (!dish()) throw new Refused("no_dish", "the computer reaches no Internet Dish that is online");
        if (!listening()) throw new Refused("nobody_home", "nothing on the computer is listening (remoted is not running)");
        if (channels.size() >= MAX_CHANNELS) throw new Refused("limit", "the computer has " + MAX_CHANNELS + " channels open already");
        // This is checked before the channel exists, so an Opened arrival is always queued. arrive
        // would otherwise refuse it and leave a channel that listeners never hear of.
        if (inbox.size() >= INBOX) throw new Refused("limit", "the computer is busy: try again in a moment");

        int ch = nextChannel;
        while (channels.containsKey(ch)) ch = ch % 0xFFFF + 1;
        nextChannel = ch % 0xFFFF + 1;
        channels.put(ch, new Channel(ch, player, uuid, kernel.ticks()));
        arrive(new Opened(ch));
        return ch;
    }

    public boolean has(int ch) {
        Channel c = channels.get(ch);
        return c != null && !c.ending;
    }

    public int count() { return channels.size(); }

    public boolean data(int ch, Object value) { return has(ch) && arrive(new Data(ch, value)); }
    public boolean key(int ch, String name, int mods) { return has(ch) && arrive(new Key(ch, name, mods)); }
    public boolean typed(int ch, String text) { return has(ch) && arrive(new Typed(ch, text)); }

    /// From the hub: the other end of the channel went away.
    public void closed(int ch, String reason) {
        Channel c = channels.get(ch);
        if (c == null || c.ending) return;
        // Once ending is set, has() is false, so data, keys and typing for this channel are
        // refused while the Ended arrival waits in the inbox.
        c.ending = true;
        // This bypasses the INBOX cap on purpose. An end must always be delivered, or the channel
        // would stay in the map, marked ending, with nothing left to remove it.
        inbox.addLast(new Ended(ch, reason));
        kernel.wake();
    }

    private boolean arrive(Arrival a) {
        if (inbox.size() >= INBOX) return false;
        inbox.addLast(a);
        kernel.wake();
        return true;
    }

    // ---------------- the computer's answers about itself ----------------

    /// Its name: the root drive's label, or else the machine kind.
    public String name() {
        try {
            String label = kernel.vfs().resolve("/").drive().label();
            if (!label.isBlank()) return label;
        } catch (RuntimeException e) {
        }
        return kernel.machine().kind();
    }

    /// Whether an attached internet device reports itself online.
    public boolean dish() {
        for (Device d : kernel.devices()) {
            if (!"internet".equals(d.info().kind())) continue;
            // A device that is not loaded cannot answer its status; it still counts as online.
            try {
                if (d.call("status", List.of()) instanceof Map<?, ?> st && Boolean.TRUE.equals(st.get("online"))) return true;
            } catch (DeviceException e) {
                String m = e.getMessage();
                if (m != null && m.startsWith("offline:") && m.endsWith("is not loaded")) return true;
            } catch (RuntimeException ignored) {
            }
        }
        return false;
    }

    // ---------------- the slot in remoted ----------------

    private boolean listening() {
        for (Process p : kernel.processes.values()) if (p.listens.contains(LISTENS)) return true;
        return false;
    }

    /// Nothing left to do: orphans handled, no channels, no arrivals.
    boolean quiet() { return adopted && channels.isEmpty() && inbox.isEmpty(); }

    // ---------------- the tick ----------------

    void beforeTick() {
        sends = 0;
        if (!adopted) {
            // The flag is set before hanging up, so the sweep runs exactly once per Remote, on the
            // first tick after start.
            adopted = true;
            hangUpOrphans();
        }
        while (!inbox.isEmpty()) {
            Arrival a = inbox.pollFirst();
            Channel c = channels.get(a.ch());
            // Arrivals can outlive their channel: end() during this loop, remote.close, or
            // powerOff may already have removed it. Those arrivals are discarded.
            if (c == null) continue;  // already ended
            switch (a) {
                // Channel ids travel as doubles because that is the script's number type. The same
                // holds for every event and map built here.
                case Opened o -> tell(Kernel.event("remote").with("what", "open").with("ch", (double) c.id).with("player", c.player).with("uuid", c.uuid.toString()), 0);
                case Data d -> {
                    Object value;
                    int cost;
                    // Conversion or costing can fail on a value the script side cannot hold. Only
                    // that one message is dropped and logged, and the rest of the inbox still
                    // drains.
                    try { value = BusValues.out(d.value()); cost = Cost.value(value); }
                    catch (RuntimeException e) { kernel.log("remote: dropped data on channel " + c.id + ": " + Kernel.message(e)); break; }
                    tell(Kernel.event("remote").with("what", "data").with("ch", (double) c.id).with("data", value), cost);
                }
                case Key k -> consoleKey(c, k.name(), k.mods());
                case Typed t -> {
                    if (c.console == null) break;     // no console: nothing to type into
                    noteRemoteOperator(c);
                    Process reader = c.console.reader();
                    Tty.Result result = c.console.type(t.text());
                    // The reader is taken before typing, because type() may finish the pending
                    // read and clear it. A null result means the line is not complete yet, so
                    // nobody is resumed.
                    if (reader != null && result != null) kernel.resume(reader, Kernel.readResult(result));
                }
                // The hub reported this close, so nothing is sent back to it (tell is false).
                case Ended e -> end(c, e.reason(), false);
            }
        }
    }

    void afterTick() {
        if (channels.isEmpty()) return;
        // Nothing listens for remote any more: close every channel.
        if (!listening()) {
            // A copy is needed because end() removes from channels while the loop iterates.
            for (Channel c : List.copyOf(channels.values())) if (!c.ending) end(c, "nothing on the computer is listening any more", true);
            return;
        }
        for (Channel c : channels.values()) {
            if (c.ending) continue;
            follow(c);
            sendConsole(c);
        }
    }

    /// The console's programs have finished: start the queued follow-up program in the same console.
    private void follow(Channel c) {
        Tty tty = c.console;
        // A follow-up only starts once every program using the console has exited. Clearing then
        // before spawning means a failed spawn is reported once and not retried on every tick.
        if (tty == null || tty.hasUsers() || c.then == null) return;
        String path = c.then;
        c.then = null;
        try { kernel.spawn(path, List.of(), null, tty, c.thenCwd); }
        catch (RuntimeException e) { tty.write("could not start " + Vfs.name(path) + ": " + Kernel.message(e) + "\n"); }
    }

    void powerOff() {
        // Channels already ending were closed from the other side, so they get no closed message.
        for (Channel c : channels.values()) if (!c.ending) hub.send(key(), c.id, message("closed", "reason", "the computer switched off"));
        channels.clear();
        inbox.clear();
    }

    private void end(Channel c, String reason, boolean tell) {
        if (tell) {
            // Any console output not yet sent is flushed before the closed message, so the player
            // sees the last lines.
            sendConsole(c);
            hub.send(key(), c.id, message("closed", "reason", reason));
        }
        channels.remove(c.id);
        // The channel is removed from the map before the hang-up, so user() no longer maps its
        // console to the channel's user.
        hangUp(c.console, null);
        tell(Kernel.event("remote").with("what", "close").with("ch", (double) c.id).with("reason", reason), 0);
    }

    // ---------------- fan-out ----------------

    /// Events go to every process listening for remote, each charged the event's cost.
    private void tell(VMap event, int cost) {
        for (Process p : kernel.processes.values()) {
            if (!p.listens.contains(LISTENS)) continue;
            // Each listener pays the full cost of the event, so with three listeners the charge is
            // made three times.
            if (cost > 0) p.vm.charge(cost);
            p.post(event);
        }
    }

    // ---------------- the console ----------------

    private void hangUp(Tty console, Process keep) {
        if (console == null) return;
        // The caller is spared when a console is reused from remote.console, so the process
        // starting the new program is not killed.
        for (Process p : List.copyOf(kernel.processes.values())) if (p.tty == console && p != keep) kernel.kill(p, "hangup");
    }

    /// Kills every process whose tty is shown neither in a window nor on a channel.
    private void hangUpOrphans() {
        // This runs before any channel exists on this Remote, so only consoles shown in a window
        // survive.
        for (Process p : List.copyOf(kernel.processes.values())) if (p.tty != null && !shown(p.tty)) kernel.kill(p, "hangup");
    }

    private boolean shown(Tty tty) {
        for (Window w : kernel.display().windows()) if (w.tty == tty) return true;
        for (Channel c : channels.values()) if (c.console == tty) return true;
        return false;
    }

    // ---------------- keyboard → console stream ----------------

    /// One key event: Ctrl-C interrupts, Ctrl-L clears, everything else reaches the console.
    private void consoleKey(Channel c, String key, int mods) {
        Tty tty = c.console;
        if (tty == null) return;
        noteRemoteOperator(c);
        // Bit 1 of mods is Ctrl. Other bits are passed to the console only through the ctrl flag.
        boolean ctrl = (mods & 1) != 0;
        if (ctrl && key.equals("c")) {
            interrupt(tty);
        } else if (ctrl && key.equals("l")) {
            tty.clear();
        } else {
            Process reader = tty.reader();
            Tty.Result result = tty.key(key, ctrl);
            if (reader != null && result != null) kernel.resume(reader, Kernel.readResult(result));
        }
    }

    /// Kills the foreground program, or cancels a pending read when there is none.
    private void interrupt(Tty tty) {
        Process fg = tty.foreground();
        // With no foreground program and no pending read, Ctrl-C falls back to killing the session
        // process.
        if (fg == null && tty.reader() == null) fg = tty.session();
        if (fg != null) {
            tty.cancelRead();
            kernel.kill(fg, "interrupted");
            // This starts ^C on a fresh line when the last line has text. It assumes lines() is
            // never empty.
            if (!tty.lines().getLast().text().isEmpty()) tty.write("\n");
            tty.write("^C\n");
        } else {
            Process reader = tty.cancelRead();
            if (reader != null) kernel.resume(reader, null);
        }
    }

    // ---------------- the console → browser stream ----------------

    private void sendConsole(Channel c) {
        Tty tty = c.console;
        if (tty == null) return;
        boolean ended = !tty.hasUsers();
        // A new tty generation, for example after a clear or after attach set sentGeneration to
        // -1, forces a full resend starting with clear.
        boolean full = c.sentGeneration != tty.generation();
        // Nothing has changed since the last send, so no message goes out. An ended flip alone is
        // still sent.
        if (!full && c.sentRevision == tty.revision() && ended == c.sentEnded) return;
        // Incremental updates carry only the lines changed since the last one sent.
        long since = full ? -1 : c.sentRevision;
        List<Tty.Line> all = tty.lines();
        // Lines are split into messages of about TTY_BYTES each, at line boundaries.
        List<List<Object>> parts = new ArrayList<>();
        List<Object> lines = new ArrayList<>();
        long bytes = 0;
        for (int i = 0; i < all.size(); i++) {
            Tty.Line line = all.get(i);
            // A line is included only when it changed after the last revision sent. On a full
            // send, since is -1 and every line is included.
            if (line.revision() <= since) continue;
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("n", tty.firstLine() + i);
            l.put("s", line.text());
            l.put("c", line.colors());
            // The 40 bytes cover the keys n, s and c, the line number and the punctuation. Every
            // line therefore costs at least 44 bytes, even when empty.
            long size = textBytes(line.text()) + textBytes(line.colors()) + 40;
            // A single line larger than TTY_BYTES still goes out in a message of its own, because
            // a split needs lines to be non-empty.
            if (bytes + size > TTY_BYTES && !lines.isEmpty()) {
                parts.add(lines);
                lines = new ArrayList<>();
                bytes = 0;
            }
            lines.add(l);
            bytes += size;
        }
        // The last part is always added, even when empty, so a change of only input, cursor or
        // ended still sends one message.
        parts.add(lines);
        c.sentGeneration = tty.generation();
        c.sentRevision = tty.revision();
        c.sentEnded = ended;
        for (int i = 0; i < parts.size(); i++) {
            Map<String, Object> m = message("tty", "lines", parts.get(i),
                "input", tty.input(), "cursor", tty.cursor(), "reading", tty.reading(),
                "first", tty.firstLine(), "count", all.size());
            // Only the first part carries clear. The parts that follow append to it.
            if (full && i == 0) m.put("clear", true);
            if (ended) m.put("ended", true);
            hub.send(key(), c.id, m);
        }
    }

    // ---------------- remote at the keyboard ----------------

    /// Input through remote access counts as operator activity, stamped so that it can be
    /// told apart from local typing.
    private void noteRemoteOperator(Channel c) {
        kernel.noteOperator(c.uuid, c.player);
        // operatorAt is stored right after noteOperator stamps it. A later local keystroke changes
        // operatorAt, which turns operatorRemote() false again.
        remoteNoteAt = kernel.operatorAt;
    }

    /// The newest keyboard input came through remote access.
    boolean operatorRemote() { return kernel.operator() != null && kernel.operatorAt == remoteNoteAt; }

    /// Someone typed at the computer itself within the last AT_KEYBOARD_SECONDS.
    private boolean typistHere() { return kernel.operator() != null && kernel.operatorIdleSeconds() <= AT_KEYBOARD_SECONDS && !operatorRemote(); }

    // ---------------- weight ----------------

    /// An upper estimate of the value's size as JSON.
    public static long jsonBytes(Object v) {
        if (v == null) return 4;
        if (v instanceof Boolean) return 5;
        // 24 bytes is an upper bound for any printed double.
        if (v instanceof Number) return 24;
        if (v instanceof CharSequence s) return textBytes(s);
        if (v instanceof Map<?, ?> m) {
            long n = 2;
            for (Map.Entry<?, ?> e : m.entrySet()) n += textBytes(String.valueOf(e.getKey())) + 2 + jsonBytes(e.getValue());
            return n;
        }
        if (v instanceof Iterable<?> list) {
            long n = 2;
            // The +1 per element covers the comma. It overcounts by one, which fits an upper
            // estimate.
            for (Object o : list) n += jsonBytes(o) + 1;
            return n;
        }
        return textBytes(String.valueOf(v));
    }

    /// The size of one string as a quoted, escaped JSON string in UTF-8.
    static long textBytes(CharSequence s) {
        long n = 2;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') n += 2;
            else if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) n += 6;
            else if (ch < 0x80) n += 1;
            else if (Character.isSurrogate(ch) || ch < 0x800) n += 2;  // each surrogate half counts two
            else n += 3;
        }
        return n;
    }

    // ---------------- wire shapes ----------------

    private static Map<String, Object> message(String type, Object... fields) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", type);
        // Fields come in name/value pairs. An odd trailing field is ignored.
        for (int i = 0; i + 1 < fields.length; i += 2) m.put((String) fields[i], fields[i + 1]);
        return m;
    }

    /// Disk and theme events, and device events other than changed.
    static boolean everyones(VMap event) {
        Object type = event.get("type");
        if ("device".equals(type)) return !"changed".equals(event.get("what"));
        return "disk".equals(type) || "theme".equals(type);
    }

    /// A process whose tty is a channel's console runs as that channel's user; any other as
    /// the kernel's.
    String user(Process p) {
        if (p.tty != null) {
            for (Channel c : channels.values()) if (c.console == p.tty) return c.user;
        }
        return kernel.user();
    }

    // ---------------- remote.* ----------------

    static void install(Kernel kernel, VMap m) {
        Remote r = kernel.remote();
        put(m, "ida", NativeFn.Kind.WORLD_READ, (vm, a) -> hub.ida(r.key()));
        put(m, "info", NativeFn.Kind.WORLD_READ, (vm, a) -> r.info());
        put(m, "pair", NativeFn.Kind.WORLD_WRITE, (vm, a) -> r.pair());

        put(m, "listen", NativeFn.Kind.EFFECT, (vm, a) -> {
            Process p = proc(vm);
            p.listens.add(LISTENS);
            // Calling listen without a truthy argument clears any earlier "remote only".
            if (a.length > 0 && Values.truthy(a[0])) p.listens.add(ONLY);
            else p.listens.remove(ONLY);
            return null;
        });
        put(m, "unlisten", NativeFn.Kind.EFFECT, (vm, a) -> {
            proc(vm).listens.remove(LISTENS);
            proc(vm).listens.remove(ONLY);
            return null;
        });

        put(m, "send", NativeFn.Kind.WORLD_WRITE, (vm, a) -> r.send(vm, channel(a, "remote.send"), a.length > 1 ? a[1] : null));

        put(m, "close", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
            Channel c = r.channels.get(channel(a, "remote.close"));
            if (c == null || c.ending) return false;
            // Reasons from scripts are cut to 200 characters before they reach the hub and the
            // close event.
            r.end(c, a.length > 1 && a[1] != null ? cut(Values.str(a[1]), 200) : "closed by the computer", true);
            return true;
        });

        put(m, "sessions", NativeFn.Kind.WORLD_READ, (vm, a) -> {
            VList out = new VList();
            for (Channel c : r.channels.values()) {
                if (c.ending) continue;
                Process session = c.console == null ? null : c.console.session();
                out.add(new VMap().with("ch", (double) c.id).with("player", c.player).with("uuid", c.uuid.toString())
                    .with("since", c.since / 20.0)
                    .with("console", session == null ? null : (double) session.pid)
                    .with("user", c.user)
                    .with("company", r.companyOf(c.uuid)));
            }
            return out;
        });

        put(m, "console", NativeFn.Kind.EFFECT, (vm, a) -> r.console(proc(vm), channel(a, "remote.console"), a));

        put(m, "attach", NativeFn.Kind.EFFECT, (vm, a) -> r.attach(channel(a, "remote.attach")));

        put(m, "user", NativeFn.Kind.EFFECT, (vm, a) -> {
            Channel c = r.channels.get(channel(a, "remote.user"));
            if (c == null) throw new VoltException("remote.user: no channel " + Values.str(a[0]), 0);
            // A null or missing name resets the channel to the empty user. Longer names are cut to
            // MAX_USER.
            c.user = a.length > 1 && a[1] != null ? cut(Values.str(a[1]), MAX_USER) : "";
            return c.user;
        });
    }

    private static void put(VMap module, String name, NativeFn.Kind kind, NativeFn.Impl impl) {
        module.put(name, new NativeFn("remote." + name, kind, (vm, args) -> {
            // Filesystem errors raised inside a remote.* call reach the script as ordinary script
            // errors.
            try { return impl.call(vm, args); }
            catch (FsException e) { throw new VoltException(e.getMessage(), 0); }
        }));
    }

    private static Process proc(Vm vm) { return (Process) vm.host; }

    /**
     * Channel numbers are floored, so 3.7 names channel 3. A missing argument goes to Values.num
     * with a null value.
     */
    private static int channel(Object[] a, String what) { return (int) Math.floor(Values.num(a.length > 0 ? a[0] : null, what + " channel")); }

    private static String cut(String s, int max) { return s.length() > max ? s.substring(0, max) : s; }

    private VMap info() {
        RemoteHub.Where where = hub.where();
        String ida = hub.ida(key());
        // Someone typing at the computer itself is remembered by the hub.
        if (ida != null && typistHere()) hub.remember(key(), kernel.operator());
        String url = ida != null && !where.host().isEmpty() ? new Ida.Address(where.host(), where.port(), ida).url() : null;
        int open = 0;
        for (Channel c : channels.values()) if (!c.ending) open++;
        return new VMap().with("ida", ida).with("url", url).with("host", where.host()).with("port", (double) where.port())
            .with("fingerprint", where.fingerprint()).with("enabled", where.enabled())
            .with("dish", dish()).with("sessions", (double) open);
    }

    /// A pairing code goes to the player typing at the computer itself, never over remote access.
    private VMap pair() {
        if (kernel.operator() == null || kernel.operatorIdleSeconds() > AT_KEYBOARD_SECONDS)
            throw new VoltException("nobody is at the keyboard: a pairing code is for the player typing at this computer", 0);
        // This is checked after the idle test, so a recent remote keystroke is refused even though
        // someone counts as at the keyboard.
        if (operatorRemote())
            throw new VoltException("a pairing code is only for a player typing at the computer itself, not over remote access", 0);
        int minutes;
        try { minutes = hub.pair(key(), name(), kernel.operator(), kernel.operatorName()); }
        catch (RuntimeException e) { throw new VoltException(e.getMessage() == null ? "pairing failed" : e.getMessage(), 0); }
        return new VMap().with("sent", true).with("minutes", (double) minutes);
    }

    /// A company is named by the player at the keyboard.
    String askCompany(String name) {
        if (kernel.operator() == null || kernel.operatorIdleSeconds() > AT_KEYBOARD_SECONDS)
            throw new VoltException("nobody is at the keyboard: a company is named by the player typing", 0);
        try { return hub.askCompany(key(), name(), kernel.operator(), kernel.operatorName(), name); }
        catch (RuntimeException e) { throw new VoltException(e.getMessage() == null ? "the company could not be named" : e.getMessage(), 0); }
    }

    /// The player's company, or null when it cannot be looked up.
    private String companyOf(UUID player) {
        try { return kernel.machine().companyOf(player); }
        catch (RuntimeException e) { return null; }
    }

    private boolean send(Vm vm, int ch, Object value) {
        Channel c = channels.get(ch);
        if (c == null || c.ending) return false;
        // The rate check comes before charging and conversion, so a refused send costs nothing.
        // sends is reset in beforeTick.
        if (sends >= SENDS_PER_TICK) throw new VoltException("sending too fast (" + SENDS_PER_TICK + " messages a tick)", 0);
        // The cost is charged before the size check, so an oversized value is still paid for.
        vm.charge(Cost.value(value));
        Object plain;
        try { plain = wire(BusValues.in(value)); }
        catch (DeviceException e) { throw new VoltException("remote.send: " + e.getMessage(), 0); }
        long size = jsonBytes(plain);
        if (size > MAX_DATA_BYTES) throw new VoltException("remote.send: that value takes up to " + size + " bytes; one message holds at most " + MAX_DATA_BYTES, 0);
        sends++;
        hub.send(key(), ch, message("data", "d", plain));
        return true;
    }

    /// Plain maps with string keys and plain lists, all the way down.
    private static Object wire(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(e.getKey() instanceof String s ? s : Values.str(e.getKey()), wire(e.getValue()));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>(l.size());
            for (Object o : l) out.add(wire(o));
            return out;
        }
        return v;
    }

    private double console(Process caller, int ch, Object[] a) {
        Channel c = channels.get(ch);
        if (c == null || c.ending) throw new VoltException("remote.console: no channel " + ch, 0);
        String path = program(caller, a.length > 1 ? a[1] : null, "remote.console program");
        String then = a.length > 3 && a[3] != null ? program(caller, a[3], "remote.console then") : null;
        if (then != null && (!kernel.vfs().exists(then) || kernel.vfs().isDir(then)))
            throw new VoltException("remote.console: no such program " + then, 0);
        List<String> args = new ArrayList<>();
        Object given = a.length > 2 ? a[2] : null;
        if (given instanceof VList list) for (Object o : list) args.add(Values.str(o));
        else if (given != null) args.add(Values.str(given));
        // then is cleared before the hang-up and spawn, so a failed spawn leaves no stale
        // follow-up behind.
        c.then = null;
        // A channel's console is created once and reused by later remote.console calls. Its
        // earlier programs are hung up, except the caller.
        if (c.console == null) c.console = new Tty(kernel.nextTty++);
        else hangUp(c.console, caller);
        // The working directory is the caller's at the time of the call. The same directory is
        // kept for the follow-up.
        double pid = kernel.spawn(path, args, caller, c.console, caller.cwd).pid;
        c.then = then;
        c.thenCwd = caller.cwd;
        return pid;
    }

    private String program(Process caller, Object given, String what) {
        String path = Vfs.normalize(caller.cwd, Values.text(given, what));
        // ".volt" is added only when the exact path does not exist and the .volt file does.
        if (!kernel.vfs().exists(path) && !path.endsWith(".volt") && kernel.vfs().exists(path + ".volt")) path += ".volt";
        return path;
    }

    private Object attach(int ch) {
        Channel c = channels.get(ch);
        if (c == null || c.ending) throw new VoltException("remote.attach: no channel " + ch, 0);
        if (c.console == null || !c.console.hasUsers()) return null;
        // Forcing a mismatch makes the next sendConsole send the whole console with clear.
        c.sentGeneration = -1;
        Process session = c.console.session();
        return session == null ? null : (double) session.pid;
    }

    /// One open channel and what of its console has been sent.
    private static final class Channel {
        final int id;
        final String player;
        final UUID uuid;
        final long since;
        String user = "";
        Tty console;
        String then;
        String thenCwd = "/";
        /**
         * -1 never matches a tty generation, so the first sendConsole is always a full one.
         */
        int sentGeneration = -1;
        long sentRevision = -1;
        boolean sentEnded;
        boolean ending;

        Channel(int id, String player, UUID uuid, long since) { this.id = id; this.player = player; this.uuid = uuid; this.since = since; }
    }
}
