/*
 * Writes a whole kernel into one VoltImage byte array and reads it back into a fresh kernel.
 * save() and load() walk the same fields in the same order: kernel counters and settings, exit
 * codes, processes with their VMs, then windows with their draw ops. The order is the format, so a
 * field added to one must go in at the same place in the other. After reading, load() rebuilds
 * what is not stored: terminals, the heap budget, each VM's links to its process and the kernel,
 * and the theme.
 */
package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Vm;
import com.melnevex.tech.volt.VoltException;
import com.melnevex.tech.volt.VoltImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A running computer saved whole and brought back: its clock and boot state, every process with
 * its program's VM, its events, timers and waits, and the windows with what they last showed.
 * Terminals come back empty but attached; a device call in flight is cut off with an error the
 * program can catch.
 */
public final class KernelImage {

    private KernelImage() {
    }

    /** A suspended program's VM holds what it waits for as its suspend reason. */
    private static final VoltImage.Host WAITS = new VoltImage.Host() {
        // Wait values can sit inside a VM as its suspend reason. This host lets VoltImage store
        // them with the same tags writeWait uses for a process's wait field.
        public boolean handles(Object v) {
            return v instanceof Process.Wait;
        }

        public void write(Object v, VoltImage.Writer w) throws IOException {
            writeWait(w, (Process.Wait) v);
        }

        public Object read(VoltImage.Reader r) throws IOException {
            return readWait(r);
        }
    };

    public static byte[] save(Kernel k) {
        return VoltImage.write(k.builtins, RomImage::source, WAITS, w -> {
            // Enum values are stored by ordinal, so reordering Kernel.State, Process.State or
            // Window.State changes what saved images mean.
            w.writeByte(k.state.ordinal());
            w.writeInt(k.postTicks);
            w.writeLong(k.ticks);
            w.writeInt(k.nextPid);
            w.writeInt(k.nextTty);
            w.writeInt(k.nextTimer);
            w.writeInt(k.lockOwner);
            w.string(k.user);
            w.string(k.clipboard);
            w.writeBoolean(k.seeded);
            w.writeLong(k.random.state());
            w.writeLong(k.instructions);
            w.writeLong(k.trace);
            w.writeLong(k.idleTicks);
            // The theme is saved by id only; load() looks it up again.
            w.string(k.theme.id());
            w.writeInt(k.exitCodes.size());
            for (Map.Entry<Integer, Integer> e : k.exitCodes.entrySet()) {
                w.writeInt(e.getKey());
                w.writeInt(e.getValue());
            }
            w.writeInt(k.processes.size());
            for (Process p : k.processes.values()) {
                w.writeInt(p.pid);
                w.string(p.name);
                w.string(p.path);
                w.writeInt(p.parentPid());
                // Arguments are written as a plain list of objects and read back through
                // String.valueOf.
                w.value(new ArrayList<Object>(p.args));
                w.string(p.cwd);
                w.writeLong(p.started);
                w.writeByte(p.state.ordinal());
                writeWait(w, p.wait);
                w.writeInt(p.exitCode);
                w.string(p.error);
                w.writeLong(p.cpuTotal);
                // Terminals are saved as ids, with 0 meaning none; the terminal itself is not
                // saved.
                w.writeInt(p.tty == null ? 0 : p.tty.id());
                w.value(new HashMap<>(p.modules));
                w.writeInt(p.events.size());
                for (VMap e : p.events) {
                    w.value(e);
                }
                w.writeInt(p.timers.size());
                for (Map.Entry<Integer, long[]> t : p.timers.entrySet()) {
                    w.writeInt(t.getKey());
                    // Each timer is a long array of any length, written after its length.
                    w.writeInt(t.getValue().length);
                    for (long v : t.getValue()) {
                        w.writeLong(v);
                    }
                }
                w.value(new ArrayList<>(p.listens));
                w.value(new ArrayList<Object>(p.watching));
                w.vm(p.vm);
            }
            List<Window> windows = k.display.windows();
            w.writeInt(windows.size());
            for (Window win : windows) {
                w.writeInt(win.id);
                w.writeInt(win.pid());
                w.string(win.title);
                w.string(win.icon);
                w.writeBoolean(win.resizable);
                w.writeBoolean(win.confirmClose);
                w.writeInt(win.minW);
                w.writeInt(win.minH);
                w.writeInt(win.background);
                w.writeByte(win.state.ordinal());
                for (int v : new int[] {win.x, win.y, win.w, win.h, win.normalX, win.normalY, win.normalW, win.normalH}) {
                    w.writeInt(v);
                }
                w.writeInt(win.tty == null ? 0 : win.tty.id());
                // Only the front draw ops, meaning what the window last showed, are saved.
                List<Window.DrawOp> ops = win.front();
                w.writeInt(ops.size());
                for (Window.DrawOp op : ops) {
                    w.writeByte(op.kind());
                    w.writeInt(op.x());
                    w.writeInt(op.y());
                    w.writeInt(op.w());
                    w.writeInt(op.h());
                    w.writeInt(op.color());
                    w.string(op.text());
                }
            }
        });
    }

    private static void writeWait(VoltImage.Writer w, Process.Wait wait) throws IOException {
        switch (wait) {
            // Tags: 0 none, 1 events with a deadline, 2 sleep with an until tick, 3 a child pid, 4
            // a line with no data, 5 a device ticket, 6 an exit code.
            case null -> w.writeByte(0);
            case Process.WaitEvents e -> {
                w.writeByte(1);
                w.writeLong(e.deadline());
            }
            case Process.WaitSleep s -> {
                w.writeByte(2);
                w.writeLong(s.until());
            }
            case Process.WaitChild c -> {
                w.writeByte(3);
                w.writeInt(c.pid());
            }
            case Process.WaitLine l -> w.writeByte(4);
            case Process.WaitDevice d -> {
                w.writeByte(5);
                w.writeLong(d.ticket());
            }
            case Process.WaitExit x -> {
                w.writeByte(6);
                w.writeInt(x.code());
            }
        }
    }

    private static Process.Wait readWait(VoltImage.Reader r) throws IOException {
        return switch (r.readByte()) {
            case 1 -> new Process.WaitEvents(r.readLong());
            case 2 -> new Process.WaitSleep(r.readLong());
            case 3 -> new Process.WaitChild(r.readInt());
            case 4 -> new Process.WaitLine();
            case 5 -> new Process.WaitDevice(r.readLong());
            case 6 -> new Process.WaitExit(r.readInt());
            // Tag 0 and any unknown tag both read back as no wait.
            default -> null;
        };
    }

    @SuppressWarnings("unchecked")
    public static void load(Kernel k, byte[] image) {
        // Reading back needs the same builtins, ROM source lookup and wait host that save() used.
        VoltImage.read(image, k.builtins, RomImage::source, WAITS, r -> {
            k.state = Kernel.State.values()[r.readByte()];
            k.postTicks = r.readInt();
            k.ticks = r.readLong();
            k.nextPid = r.readInt();
            k.nextTty = r.readInt();
            k.nextTimer = r.readInt();
            k.lockOwner = r.readInt();
            k.user = r.string();
            k.clipboard = r.string();
            k.seeded = r.readBoolean();
            k.random.setState(r.readLong());
            k.instructions = r.readLong();
            k.trace = r.readLong();
            k.idleTicks = r.readLong();
            String themeId = r.string();
            k.exitCodes.clear();
            for (int n = r.readInt(); n > 0; n--) {
                k.exitCodes.put(r.readInt(), r.readInt());
            }
            // A fresh heap is made before any VM is read; the VMs are admitted to it only after
            // all processes are in place.
            k.heap = k.newHeap();
            Map<Integer, Tty> ttys = new HashMap<>();
            for (int n = r.readInt(); n > 0; n--) {
                int pid = r.readInt();
                String name = r.string();
                String path = r.string();
                int parent = r.readInt();
                List<String> args = new ArrayList<>();
                for (Object a : (List<Object>) r.value()) {
                    args.add(String.valueOf(a));
                }
                String cwd = r.string();
                long started = r.readLong();
                Process.State state = Process.State.values()[r.readByte()];
                Process.Wait wait = readWait(r);
                // The parent is looked up among processes already in the map, so it is linked only
                // when it came earlier in the image; otherwise the process gets a null parent.
                Process p = new Process(pid, name, path, k.processes.get(parent), args, cwd, started);
                p.state = state;
                p.wait = wait;
                p.exitCode = r.readInt();
                p.error = r.string();
                p.cpuTotal = r.readLong();
                int ttyId = r.readInt();
                p.modules.putAll((Map<String, Object>) r.value());
                for (int e = r.readInt(); e > 0; e--) {
                    p.events.addLast((VMap) r.value());
                }
                for (int t = r.readInt(); t > 0; t--) {
                    int id = r.readInt();
                    long[] timer = new long[r.readInt()];
                    for (int i = 0; i < timer.length; i++) {
                        timer[i] = r.readLong();
                    }
                    p.timers.put(id, timer);
                }
                p.listens.addAll((List<Object>) r.value());
                for (Object watched : (List<Object>) r.value()) {
                    p.watching.add(String.valueOf(watched));
                }
                // The VM is read into the process's own globals. Its host, heap, the kernel's
                // shared random and the return callback are not in the image and are attached
                // here.
                p.vm = r.vmInto(k.builtins, p.globals);
                p.vm.host = p;
                p.vm.heap = k.heap;
                p.vm.random = k.random;
                p.vm.onReturn = p::returned;
                if (ttyId != 0) {
                    // Processes and windows with the same terminal id share one new, empty Tty
                    // through this map.
                    Tty tty = ttys.computeIfAbsent(ttyId, Tty::new);
                    p.tty = tty;
                    tty.attach(p);
                }
                // The process is set ready, and its VM resumes with an error in place of the
                // answer.
                if (p.wait instanceof Process.WaitDevice) {
                    // The answer it waited for died with the old server.
                    p.wait = null;
                    p.state = Process.State.READY;
                    p.vm.resumeWithError("the device call was cut off by a restart");
                }
                k.processes.put(pid, p);
            }
            // Windows are read after all processes so the owner pid can be resolved. A pid with no
            // process leaves the window unowned, held by the display only.
            for (int n = r.readInt(); n > 0; n--) {
                int id = r.readInt();
                Process owner = k.processes.get(r.readInt());
                Window win = new Window(id, owner, r.string(), 0, 0, 0, 0);
                win.icon = r.string();
                win.resizable = r.readBoolean();
                win.confirmClose = r.readBoolean();
                win.minW = r.readInt();
                win.minH = r.readInt();
                win.background = r.readInt();
                win.state = Window.State.values()[r.readByte()];
                win.x = r.readInt();
                win.y = r.readInt();
                win.w = r.readInt();
                win.h = r.readInt();
                win.normalX = r.readInt();
                win.normalY = r.readInt();
                win.normalW = r.readInt();
                win.normalH = r.readInt();
                int ttyId = r.readInt();
                if (ttyId != 0) {
                    win.tty = ttys.computeIfAbsent(ttyId, Tty::new);
                }
                for (int ops = r.readInt(); ops > 0; ops--) {
                    win.add(new Window.DrawOp(r.readByte(), r.readInt(), r.readInt(), r.readInt(), r.readInt(),
                            r.readInt(), r.string()));
                }
                // present() runs after the ops are added, so they are what the window shows again.
                win.present();
                if (owner != null) {
                    owner.windows.add(win);
                }
                // adopt keeps the saved id, and windows come back in saved order, bottom first.
                k.display.adopt(win);
            }
            for (Process p : k.processes.values()) {
                try {
                    // Admission charges each VM against the new heap. A VM that no longer fits is
                    // killed, and the rest of the load goes on.
                    k.heap.admit(p.vm);
                } catch (VoltException e) {
                    p.vm.kill("not enough memory after the restart");
                }
            }
            k.scanThemes();
            Theme theme = k.find(themeId);
            // A theme that no longer exists falls back to the default. The colours are refilled
            // and the revision bumped so the change is seen.
            k.theme = theme == null ? Theme.DEFAULT : theme;
            k.theme.fill(k.colors);
            k.themeRevision++;
            // Apps are scanned only for a kernel that was running when it was saved.
            if (k.state == Kernel.State.RUNNING) {
                k.scanApps();
            }
        });
    }
}
