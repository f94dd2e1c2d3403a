package com.melnevex.tech.computer.kernel;

import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.core.time.DayClock;
import com.melnevex.tech.computer.WorldProbe;
import com.melnevex.tech.computer.bus.BusValues;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.volt.Closure;
import com.melnevex.tech.volt.Cost;
import com.melnevex.tech.volt.Heap;
import com.melnevex.tech.volt.NativeFn;
import com.melnevex.tech.volt.Stdlib;
import com.melnevex.tech.volt.VList;
import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Values;
import com.melnevex.tech.volt.Vm;
import com.melnevex.tech.volt.Volt;
import com.melnevex.tech.volt.VoltException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The platform interface: the {@code host} table handed to every Volt program.
 *
 * <p>
 * Every function is built as a VM {@link NativeFn} that names its {@link NativeFn.Kind}. The calling
 * {@link Process} is read from {@link Vm#host}, so each call acts for the program that made it.
 * Blocking calls {@link Vm#suspend} on one of the process's wait states, which the kernel turns into
 * a parked process.
 *
 * <p>
 * The surface groups into {@code fs}, {@code proc}, {@code win}, {@code draw}, {@code term},
 * {@code event}/{@code timer}, {@code sys}, {@code dev}, {@code net}, {@code chip}, {@code sound},
 * {@code remote} and {@code clip}.
 */
final class Syscalls {

  private final Kernel kernel;

  private Syscalls(Kernel kernel) {
    this.kernel = kernel;
  }

  // ------------------------------------------------------------------ host object

  /** Builds the {@code host} table: the stdlib plus every syscall bound to {@code kernel}. */
  static Map<String, Object> create(Kernel kernel) {

    Map<String, Object> b = new HashMap<>();
    Stdlib.install(b);
    new Syscalls(kernel).install(b);
    return b;
  }

  private static Process proc(Vm vm) {
    return (Process) vm.host;
  }

  private static Object arg(Object[] a, int i) {
    return i < a.length ? a[i] : null;
  }

  /**
   * argument as text
   */
  private static String text(Object[] a, int i, String what) {
    return Values.text(arg(a, i), what);
  }

  private static int integer(Object[] a, int i, String what) {
    // Numbers are floored, not truncated, so -1.5 becomes -2.
    return (int) Math.floor(Values.num(arg(a, i), what));
  }

  private static int integer(Object[] a, int i, int fallback, String what) {
    // Only a missing or null argument takes the fallback. A non-number still raises an error.
    return arg(a, i) == null ? fallback : integer(a, i, what);
  }

  private String path(Process p, Object[] a, int i, String what) {
    return Vfs.normalize(p.cwd, text(a, i, what));
  }

  /**
   * The {@link NativeFn} factory: wraps each implementation's {@link FsException} in {@link VoltException}.
   */
  private static NativeFn fn(String id, NativeFn.Kind kind, NativeFn.Impl impl) {
    // Each file-system error becomes a Volt error carrying only its message. Other exceptions pass
    // through unchanged.
    return new NativeFn(id, kind,
        (vm, a) -> {
          try {
            return impl.call(vm, a);
          } catch (FsException e) {
            throw new VoltException(e.getMessage(), 0);
          }
        });
  }

  // --------------------------------------------------------------------- color

  /**
   * Accepts what a person means by a colour: a number, "#RRGGBB", or a palette name.
   */
  int color(Object v, String what) {

    if (v instanceof Double d) {
      // Numbers are masked to 24 bits, so alpha or higher bits are dropped: 0x12FF8800 becomes
      // 0xFF8800.
      return d.intValue() & 0xffffff;
    }

    if (v instanceof String s) {
      // Named colours are looked up before the hex form. A palette entry named like "#ff0000"
      // would win over the hex literal.
      Object named = kernel.colors().get(s.toLowerCase(Locale.ROOT));

      // Palette entries are returned unmasked, unlike plain numbers.
      if (named instanceof Double d) {
        return d.intValue();
      }

      // Only the exact 7-character "#RRGGBB" form is parsed. Short forms like "#F80" fall through
      // to the error.
      if (s.startsWith("#") && s.length() == 7) {
        try {
          return Integer.parseInt(s.substring(1), 16);
        } catch (NumberFormatException ignored) {
        }
      }
    }

    throw new VoltException(
        what + " needs a colour: a number like 0xFF8800, \"#FF8800\" or a name like \"red\"", 0);
  }

  /**
   * The starting palette. A program can add its own names into this same table.
   */
  private static final Object[][] NAMED = {
    {"black", 0x0B0D12}, {"white", 0xF4F6FA}, {"gray", 0xA3ACBD}, {"darkgray", 0x707A8D},
    {"lightgray", 0xC9CED8}, {"red", 0xE0525A}, {"green", 0x3FBF6A}, {"blue", 0x3D6DF2},
    {"yellow", 0xF2D55C}, {"cyan", 0x36C5D6}, {"magenta", 0xC06BE6}, {"orange", 0xE89A3C},
    {"pink", 0xE7A4FF}, {"purple", 0x8B5CF6}, {"brown", 0x8B5E3C},
  };

  static void namedColors(VMap into) {
    for (Object[] c : NAMED) {
      into.put(c[0], (double) (int) c[1]);
    }
  }

  // ----------------------------------------------------------------- sound

  /**
   * A note's instrument is one of the sounds Minecraft itself has.
   */
  static final List<String> INSTRUMENTS = List.of(
      "harp", "bass", "basedrum", "snare", "hat", "bell", "flute", "chime",
      "guitar", "xylophone", "iron_xylophone", "cow_bell", "didgeridoo", "bit", "banjo", "pling");

  // ---------------------------------------------------------------- modules

  /**
   * Each module table's name, so every function in it gets a qualified id such as "fs.read".
   */
  private final Map<VMap, String> moduleNames = new IdentityHashMap<>();

  private VMap module(Map<String, Object> b, String name) {
    VMap m = new VMap();
    b.put(name, m);
    moduleNames.put(m, name);
    return m;
  }

  private void put(VMap m, String name, NativeFn.Kind kind, NativeFn.Impl f) {
    // The qualified id relies on the module having been created by module(). A table built any
    // other way would yield the id prefix "null.".
    m.put(name, fn(moduleNames.get(m) + "." + name, kind, f));
  }

  // --------------------------------------------------------------- install

  private void install(Map<String, Object> b) {
    {
      b.put("colors", kernel.colors());

      // ----- console I/O
      b.put("print", fn("print", NativeFn.Kind.EFFECT, (vm, a) -> {
        out(vm, join(a) + "\n");
        return null;
      }));

      b.put("write", fn("write", NativeFn.Kind.EFFECT, (vm, a) -> {
        out(vm, join(a));
        return null;
      }));

      b.put("input", fn("input", NativeFn.Kind.EFFECT, Syscalls.this::input));

      // ----- time and control
      b.put("sleep", fn("sleep", NativeFn.Kind.EFFECT,
          (vm, a) -> Vm.suspend(
              new Process.WaitSleep(kernel.ticks()
                  + Math.max(1L, Math.round(
                      (arg(a, 0) == null ? 0.0 : Values.num(a[0], "sleep")) * 20.0))))));

      b.put("time", fn("time", NativeFn.Kind.PURE, (vm, a) -> kernel.ticks() / 20.0));
      b.put("exit", fn("exit", NativeFn.Kind.EFFECT,
          (vm, a) -> Vm.suspend(new Process.WaitExit(integer(a, 0, 0, "exit")))));

      b.put("import", fn("import", NativeFn.Kind.WORLD_READ, Syscalls.this::importModule));

      // ----- files
      installFs(module(b, "fs"));

      // ----- processes
      installProc(module(b, "proc"));

      // ----- windows and drawing
      installWin(module(b, "win"));

      installDraw(module(b, "draw"));

      // ----- terminals
      installTerm(module(b, "term"));

      // ----- events and timers
      installEvents(module(b, "event"), module(b, "timer"));

      installSys(module(b, "sys"));

      // ----- the bus, and the devices on it
      installDev(module(b, "dev"));

      installNet(module(b, "net"));

      installChip(module(b, "chip"));

      // ----- sound
      installSound(module(b, "sound"));

      // ----- operations across the network
      Remote.install(kernel, module(b, "remote"));

      // ----- clipboard
      VMap clip = module(b, "clip");
      put(clip, "get", NativeFn.Kind.PURE, (vm, a) -> kernel.clipboard());
      put(clip, "set", NativeFn.Kind.EFFECT, (vm, a) -> {
        kernel.setClipboard(Values.str(arg(a, 0)));
        return null;
      });
    }
  }

  private static String join(Object[] a) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < a.length; i++) {
      if (i > 0) {
        sb.append(' ');
      }
      sb.append(Values.str(a[i]));
    }
    return sb.toString();
  }

  // --------------------------------------------------------- console

  /**
   * Writes program output to its terminal, or to the operations log if it has none. Charges for the
   * characters emitted.
   */
  private void out(Vm vm, String text) {
    Process p = proc(vm);
    // Output is charged by length even when it goes nowhere, which is the case for a blank line
    // with no terminal.
    vm.charge(Cost.text(text.length()));

    if (p.tty != null) {
      p.tty.write(text);
    } else if (!text.isBlank()) {
      kernel.log(p.name + ": " + text.strip());
    }
  }

  /**
   * Reads a line from the terminal: starts a read, or continues this process's own read, and
   * suspends until a result is ready.
   */
  private Object input(Vm vm, Object[] a) {

    Process p = proc(vm);
    if (p.tty == null) {
      throw new VoltException("input() needs a terminal - run this program from Terminal", 0);
    }

    // A result may already be waiting for this process; take it first.
    Tty.Result held = p.tty.takePending(p);
    if (held != null) {
      return Kernel.readResult(held);
    }

    VMap opts = arg(a, 1) instanceof VMap m ? m : new VMap();

    String text = opts.get("text") == null ? null : Values.str(opts.get("text"));
    int cursor = opts.get("cursor") instanceof Double c ? c.intValue() : -1;

    // This process is already the reader: continue its own read. A paint is applied only when it
    // was made for the text the bar still holds (or names no text at all).
    Tty.Result now;
    if (p.tty.reader() == p) {
      List<String> suggest = null;
      if (opts.get("suggest") instanceof VList list) {
        suggest = new ArrayList<>();
        for (Object o : list) {
          suggest.add(Values.str(o));
        }
      }
      String forText = opts.get("for") == null ? null : Values.str(opts.get("for"));
      int at = opts.get("at") instanceof Double d ? d.intValue() : 0;

      // A paint made for text the user has since changed is dropped, so stale highlighting is
      // never laid over newer input.
      if (opts.get("paint") instanceof String paint && (forText == null || forText.equals(p.tty.input()))) {
        p.tty.paint(paint);
      }
      now = p.tty.continueRead(forText, text, cursor, suggest, at);
    } else {

      // Only one process may read from a terminal at a time. A second reader is refused rather
      // than queued.
      if (p.tty.reader() != null) {
        throw new VoltException("the terminal is already waiting for input", 0);
      }

      now = p.tty.beginRead(p,
          arg(a, 0) == null ? "" : Values.str(a[0]),
          text == null ? "" : text, cursor,
          Values.truthy(opts.get("complete")),
          Values.truthy(opts.get("live")));
    }

    // A read that completes at once returns straight away. Only when the result is null does the
    // process park on WaitLine.
    if (now != null) {
      return Kernel.readResult(now);
    }

    return Vm.suspend(new Process.WaitLine());
  }

  // --------------------------------------------------- module loading

  /**
   * Loads a library by name, once per process: a cached module is returned as it is, and a new one
   * is compiled and run to produce it.
   */
  private Object importModule(Vm vm, Object[] a) {

    Process p = proc(vm);
    String name = text(a, 0, "import");
    String path = findModule(p, name);

    if (path == null) {
      throw new VoltException(
          "cannot find library '" + name + "' (looked in /rom/lib, /lib and here)", 0);
    }

    Object cached = p.modules.get(path);

    // The identity check against the private marker means no value a program produces can be
    // mistaken for an in-progress load.
    if (cached == LOADING) {
      throw new VoltException("'" + name + "' imports itself, or failed to load earlier", 0);
    }

    if (cached != null) {
      return cached;
    }

    String source = kernel.vfs().read(path);
    Closure code = kernel.compile(path, source == null ? "" : source, vm);

    // The entry is marked LOADING only after compile succeeds, so a compile error leaves no marker
    // behind. A second import of the same path while its code is still running hits the LOADING
    // check above and is refused as a cycle. Replacing the marker with the finished module is left
    // to the Vm.Import completion.
    p.modules.put(path, LOADING);
    return new Vm.CallRequest(code, new Object[0], new Vm.Import(path));
  }

  /**
   * The marker a module's cache entry holds while it loads, which is what catches an import cycle.
   */
  static Object loading() {
    return LOADING;
  }

  private static final Object LOADING = new Object();

  private String findModule(Process p, String name) {

    List<String> candidates = new ArrayList<>();
    String file = name.endsWith(".volt") ? name : name + ".volt";

    // A name with a slash is taken only relative to the working directory, first with ".volt"
    // added and then as given. A bare name searches /rom/lib first, then /lib, then the working
    // directory, so a library in the ROM wins over a same-named local file.
    if (name.contains("/")) {
      candidates.add(Vfs.normalize(p.cwd, file));
      candidates.add(Vfs.normalize(p.cwd, name));
    } else {
      candidates.add("/rom/lib/" + file);
      candidates.add("/lib/" + file);
      candidates.add(Vfs.normalize(p.cwd, file));
    }

    for (String c : candidates) {
      // A folder that happens to carry the module's name is skipped, and the search moves on to
      // the next candidate.
      if (kernel.vfs().exists(c) && !kernel.vfs().isDir(c)) {
        return c;
      }
    }

    return null;
  }

  // ------------------------------------------------------------------- fs

  private void installFs(VMap fs) {
    {
      Vfs vfs = kernel.vfs();

      put(fs, "read", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        String p = path(proc(vm), a, 0, "fs.read");

        if (vfs.isDir(p)) {
          throw new FsException(p + " is a folder, not a file");
        }

        String body = vfs.read(p);

        if (body == null) {
          throw new FsException("no such file: " + p);
        }

        // Allocating the result costs in proportion to how much it allocates
        vm.charge(body.length() / 64);

        return body;
      });

      put(fs, "write", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        String p = path(proc(vm), a, 0, "fs.write");
        String body = Values.str(arg(a, 1));

        vfs.write(p, body);
        changed(p);
        chargeWrite(vm, p, body.length());
        return true;
      });

      put(fs, "append", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        String p = path(proc(vm), a, 0, "fs.append");
        // A missing file appends onto empty text. Because the whole file is rewritten, the charge
        // covers the new full length.
        String old = vfs.exists(p) ? vfs.read(p) : "";
        String body = (old == null ? "" : old) + Values.str(arg(a, 1));

        vfs.write(p, body);
        changed(p);
        chargeWrite(vm, p, body.length());
        return true;
      });

      put(fs, "list", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        Process pr = proc(vm);
        String p = arg(a, 0) == null ? pr.cwd : path(pr, a, 0, "fs.list");

        VList out = new VList();
        for (Drive.Entry e : vfs.list(p)) {
          out.add(new VMap()
              .with("name", e.name())
              .with("dir", e.directory())
              .with("size", (double) e.bytes())
              .with("path", Vfs.child(p, e.name())));
        }
        vm.charge(out.size() * 4);
        return out;
      });

      put(fs, "exists", NativeFn.Kind.WORLD_READ, (vm, a) -> vfs.exists(path(proc(vm), a, 0, "fs.exists")));

      put(fs, "isdir", NativeFn.Kind.WORLD_READ, (vm, a) -> vfs.isDir(path(proc(vm), a, 0, "fs.isdir")));

      put(fs, "size", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        String p = path(proc(vm), a, 0, "fs.size");
        String body = vfs.isDir(p) ? null : vfs.read(p);
        return body == null ? 0.0 : (double) body.length();
      });

      put(fs, "mkdir", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        String p = path(proc(vm), a, 0, "fs.mkdir");
        vfs.mkdir(p);
        changed(p);
        chargeWrite(vm, p, 0);
        return true;
      });

      put(fs, "remove", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        String p = path(proc(vm), a, 0, "fs.remove");
        vfs.delete(p);
        changed(p);
        chargeWrite(vm, p, 0);
        return true;
      });

      put(fs, "copy", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        // A file copied onto an existing folder goes into it
        Process pr = proc(vm);
        String to = path(pr, a, 1, "fs.copy");
        String from = path(pr, a, 0, "fs.copy");

        // A file copied onto a folder goes inside it under its own name. A folder onto a folder is
        // passed as given.
        if (vfs.isDir(to) && !vfs.isDir(from)) {
          to = Vfs.child(to, Vfs.name(from));
        }

        vfs.copy(from, to);
        changed(to);
        chargeWrite(vm, to, 0);
        return to;
      });

      put(fs, "move", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        Process pr = proc(vm);
        String from = path(pr, a, 0, "fs.move");
        String to = path(pr, a, 1, "fs.move");

        // A move whose target is a folder lands inside it under the source's name. Moving a path
        // onto itself is left unchanged, so it does not nest inside itself.
        if (vfs.isDir(to) && !from.equals(to)) {
          to = Vfs.child(to, Vfs.name(from));
        }

        vfs.move(from, to);
        // Both ends are marked as changed and both drives are charged, because a move can take an
        // app out of a scanned folder or put one into it.
        changed(from);
        changed(to);
        chargeWrite(vm, from, 0);
        chargeWrite(vm, to, 0);
        return to;
      });

      put(fs, "cwd", NativeFn.Kind.PURE, (vm, a) -> proc(vm).cwd);

      put(fs, "cd", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        Process pr = proc(vm);
        String p = path(pr, a, 0, "fs.cd");

        if (!vfs.isDir(p)) {
          throw new FsException(vfs.exists(p) ? p + " is a file, not a folder" : "no such folder: " + p);
        }

        pr.cwd = p;
        return p;
      });

      put(fs, "resolve", NativeFn.Kind.PURE, (vm, a) -> path(proc(vm), a, 0, "fs.resolve"));

      put(fs, "name", NativeFn.Kind.PURE, (vm, a) -> Vfs.name(Vfs.normalize("/", text(a, 0, "fs.name"))));

      put(fs, "parent", NativeFn.Kind.PURE, (vm, a) -> Vfs.parent(path(proc(vm), a, 0, "fs.parent")));

      put(fs, "join", NativeFn.Kind.PURE, (vm, a) -> {
        List<String> parts = new ArrayList<>();
        for (Object part : a) {
          parts.add(Values.str(part));
        }
        return Vfs.normalize(proc(vm).cwd, String.join("/", parts));
      });

      // Returns each drive's path, what backs it, its label, and its usage.
      put(fs, "drives", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        VList out = new VList();
        for (Vfs.Mount m : vfs.mounts()) {
          Drive d = m.drive();
          out.add(new VMap()
              .with("path", m.path())
              .with("device", d.device())
              .with("kind", d.kind())
              .with("label", d.label())
              .with("used", (double) d.used())
              .with("capacity", (double) d.capacity())
              .with("readonly", d.readOnly()));
        }
        return out;
      });

      // A drive's label. Without a new label it reports the current one; with one the drive is
      // renamed. Given a path it labels the drive that path lives on:
      // label("/mnt/files", "Archive").
      put(fs, "label", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        String p = arg(a, 0) == null ? "/" : path(proc(vm), a, 0, "fs.label");
        // Labelling with no path applies to the drive that holds "/". A rename rescans apps, since
        // app listings may depend on drive labels.
        Drive d = vfs.resolve(p).drive();

        if (arg(a, 1) != null) {
          d.setLabel(Values.str(a[1]));
          kernel.scanApps();
          vm.charge(Cost.write(d.used()));
        }
        return d.label();
      });
    }
  }

  private void changed(String path) {
    // Only writes under a path containing "/apps", or under /bin, trigger an app rescan. Other
    // writes skip that cost.
    if (path.contains("/apps") || path.startsWith("/bin")) {
      kernel.scanApps();
    }
  }

  /**
   * A write costs by what the drive already holds plus what was written - see {@link Cost#write}.
   */
  private void chargeWrite(Vm vm, String path, long written) {
    long held;
    try {
      // A path with no resolvable drive is charged only for what was written.
      held = kernel.vfs().resolve(path).drive().used();
    } catch (FsException e) {
      held = 0;
    }

    vm.charge(Cost.write(held + written));
  }

  private String program(Process p, Object[] a, String what) {
    String p0 = path(p, a, 0, what);
    // ".volt" is added only when the exact path does not exist and the suffixed one does, so an
    // existing file without a suffix wins.
    if (!kernel.vfs().exists(p0) && !p0.endsWith(".volt") && kernel.vfs().exists(p0 + ".volt")) {
      p0 = p0 + ".volt";
    }
    return p0;
  }

  // --------------------------------------------------------------- dev (the bus)

  /**
   * The devices on the bus: listing, describing, calling and watching them.
   */
  private void installDev(VMap dev) {
    {

      put(dev, "list", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        VList out = new VList();
        for (Device d : kernel.devices()) {
          out.add(Syscalls.handle(d));
        }
        vm.charge(out.size());
        return out;
      });

      put(dev, "find", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        String kind = text(a, 0, "device kind");
        for (Device d : kernel.devices()) {
          if (d.info().kind().equals(kind)) {
            return Syscalls.handle(d);
          }
        }
        return null;
      });

      put(dev, "open", NativeFn.Kind.WORLD_READ, (vm, a) -> Syscalls.handle(device(a, 0)));

      put(dev, "info", NativeFn.Kind.WORLD_READ, (vm, a) -> Syscalls.handle(device(a, 0)).with("abi", 1.0));

      put(dev, "ops", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        VList out = new VList();
        for (OpSpec op : device(a, 0).ops()) {
          out.add(new VMap()
              .with("name", op.name())
              .with("args", new VList(op.args()))
              .with("doc", op.doc()));
        }
        vm.charge(out.size());
        return out;
      });

      put(dev, "call", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        Device d = device(a, 0);
        String op = text(a, 1, "operation name");
        List<Object> args = new ArrayList<>();

        try {
          // Each argument is charged before it is converted, so a conversion failure part way
          // still leaves the earlier arguments charged.
          for (int i = 2; i < a.length; i++) {
            vm.charge(Cost.value(a[i]));
            args.add(BusValues.in(a[i]));
          }
        } catch (DeviceException e) {
          throw new VoltException(e.getMessage(), 0);
        }

        long ticket = kernel.requestDevice(proc(vm), d.info().id(), op, args);
        // The call completes asynchronously: the process parks until the kernel answers this
        // ticket.
        return Vm.suspend(new Process.WaitDevice(ticket));
      });

      put(dev, "close", NativeFn.Kind.PURE, (vm, a) -> null);

      put(dev, "watch", NativeFn.Kind.WORLD_READ, (vm, a) -> kernel.watch(proc(vm), device(a, 0)));

      put(dev, "unwatch", NativeFn.Kind.EFFECT, (vm, a) -> kernel.unwatch(proc(vm), deviceId(a, 0)));

      put(dev, "rename", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        Device d = device(a, 0);
        String name = arg(a, 1) == null ? "" : text(a, 1, "name");

        try {
          return d.rename(name);
        } catch (DeviceException e) {
          throw new VoltException(e.getMessage(), 0);
        }
      });
    }
  }

  private static VMap handle(Device d) {
    DeviceInfo info = d.info();
    return new VMap()
        .with("id", info.id())
        .with("kind", info.kind())
        .with("label", info.label());
  }

  private static String deviceId(Object[] a, int i) {
    Object h = arg(a, i);
    // A device is named either by a handle map carrying a String "id" or by the id string itself.
    String id = h instanceof VMap m && m.get("id") instanceof String s
        ? s
        : h instanceof String str ? str : null;

    if (id == null) {
      throw new VoltException("expected a device: its name, its id, or a handle from dev.list", 0);
    }

    return id;
  }

  private Device device(Object[] a, int i) {
    String id = deviceId(a, i);
    Device d = kernel.device(id);

    if (d == null) {
      throw new VoltException("device " + id + " is not connected", 0);
    }

    return d;
  }

  private static java.util.List<String> args(Object[] a, int i) {
    java.util.List<String> out = new ArrayList<>();
    Object v = arg(a, i);

    if (v instanceof VList list) {
      for (Object o : list) {
        out.add(Values.str(o));
      }
    } else if (v != null) {
      out.add(Values.str(v));
    }

    return out;
  }

  // ---------------------------------------------------------------- proc

  private void installProc(VMap proc) {
    {

      put(proc, "pid", NativeFn.Kind.PURE, (vm, a) -> (double) proc(vm).pid);

      put(proc, "name", NativeFn.Kind.PURE, (vm, a) -> proc(vm).name);

      put(proc, "args", NativeFn.Kind.PURE, (vm, a) -> new VList(proc(vm).args));

      put(proc, "spawn", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        Process p = proc(vm);
        return (double) kernel.spawn(program(p, a, "proc.spawn"), args(a, 1), p, p.tty, p.cwd).pid;
      });

      put(proc, "launch", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        Process p = proc(vm);
        return (double) kernel.spawn(program(p, a, "proc.launch"), args(a, 1), p, null, p.cwd).pid;
      });

      put(proc, "run", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        Process p = proc(vm);

        Process child = kernel.spawn(program(p, a, "proc.run"), args(a, 1), p, p.tty, p.cwd);

        return Vm.suspend(new Process.WaitChild(child.pid));
      });

      put(proc, "wait", NativeFn.Kind.EFFECT, (vm, a) -> {
        int pid = integer(a, 0, "proc.wait");

        // Waiting on a pid that is already gone returns 0 at once instead of parking.
        if (kernel.process(pid) == null) {
          return 0.0;
        }

        return Vm.suspend(new Process.WaitChild(pid));
      });

      put(proc, "kill", NativeFn.Kind.EFFECT, (vm, a) -> kernel.kill(integer(a, 0, "proc.kill")));

      put(proc, "exit", NativeFn.Kind.EFFECT,
          (vm, a) -> Vm.suspend(new Process.WaitExit(integer(a, 0, 0, "proc.exit"))));

      put(proc, "list", NativeFn.Kind.PURE, (vm, a) -> {
        VList out = new VList();

        for (Process p : kernel.processes()) {
          out.add(new VMap()
              .with("pid", (double) p.pid)
              .with("name", p.name)
              .with("path", p.path)
              .with("status", p.status())
              .with("cpu", (double) p.load)
              .with("parent", (double) p.parentPid())
              .with("memory", (double) kernel.heap().usedBy(p.vm))
              .with("windows", (double) p.windows.size()));
        }

        return out;
      });
    }
  }

  // ----------------------------------------------------------------- win

  private void installWin(VMap win) {
    {

      put(win, "open", NativeFn.Kind.EFFECT, (vm, a) -> {
        Process p = proc(vm);

        String title = arg(a, 0) == null ? p.name : Values.str(a[0]);

        int w = integer(a, 1, 240, "win.open");
        int h = integer(a, 2, 150, "win.open");

        // Titles are cut to 60 characters, the same limit that win.title applies.
        Window window = kernel.openWindow(p, title.length() > 60 ? title.substring(0, 60) : title, w, h);

        // The default icon; the options may name another.
        window.icon = "app";

        Object optsArg = arg(a, 3);

        if (optsArg instanceof VMap opts) {

          // Optional settings for the new window; keys not listed here are ignored.
          Object iconValue = opts.get("icon");
          if (iconValue instanceof String icon) {
            window.icon = icon;
          }

          if (opts.containsKey("resizable")) {
            window.resizable = Values.truthy(opts.get("resizable"));
          }
          if (opts.containsKey("confirmClose")) {
            window.confirmClose = Values.truthy(opts.get("confirmClose"));
          }

          // Minimum sizes, clamped to a sane range.
          Object minWValue = opts.get("minW");
          if (minWValue instanceof Double d) {
            // Minimum sizes are held within 20..480 wide and 10..270 high.
            window.minW = Display.clamp(d.intValue(), 20, 480);
          }
          Object minHValue = opts.get("minH");
          if (minHValue instanceof Double d) {
            window.minH = Display.clamp(d.intValue(), 10, 270);
          }

          // A background colour, in any form color() accepts.
          if (opts.get("background") != null) {
            window.background = color(opts.get("background"), "background");
          }

          Object xValue = opts.get("x");
          if (xValue instanceof Double x) {
            Object yValue = opts.get("y");
            if (yValue instanceof Double y) {
              kernel.display().move(window, x.intValue(), y.intValue());
            }
          }
          if (Values.truthy(opts.get("center"))) {
            // Centring uses a 254-pixel-high screen. It runs after an explicit x/y, so center
            // overrides a given position.
            kernel.display().move(window, (480 - window.w) / 2,
                (254 - window.h) / 2);
          }
        }

        return (double) window.id;
      });

      put(win, "close", NativeFn.Kind.EFFECT, (vm, a) -> {
        kernel.closeWindow(kernel.windowFor(proc(vm), arg(a, 0)), false);
        return true;
      });

      put(win, "title", NativeFn.Kind.EFFECT, (vm, a) -> {
        Window w = kernel.windowFor(proc(vm), arg(a, 0));

        if (arg(a, 1) != null) {
          String t = Values.str(a[1]);
          w.title = t.length() > 60 ? t.substring(0, 60) : t;
          kernel.display().touch();
        }

        return w.title;
      });

      put(win, "size", NativeFn.Kind.PURE, (vm, a) -> {
        Window w = kernel.windowFor(proc(vm), arg(a, 0));
        return new VMap().with("w", (double) w.contentW()).with("h", (double) w.contentH());
      });

      put(win, "focus", NativeFn.Kind.EFFECT, (vm, a) -> {
        kernel.display().raise(kernel.windowFor(proc(vm), arg(a, 0)));
        return true;
      });

      put(win, "minimize", NativeFn.Kind.EFFECT, (vm, a) -> {
        kernel.display().minimize(kernel.windowFor(proc(vm), arg(a, 0)));
        return true;
      });

      put(win, "maximize", NativeFn.Kind.EFFECT, (vm, a) -> {
        kernel.display().maximize(kernel.windowFor(proc(vm), arg(a, 0)));
        return true;
      });

      put(win, "restore", NativeFn.Kind.EFFECT, (vm, a) -> {
        kernel.display().restore(kernel.windowFor(proc(vm), arg(a, 0)));
        return true;
      });

      // Move takes the top-left of the whole window; resize takes the content size and adds the
      // frame around it.
      put(win, "move", NativeFn.Kind.EFFECT, (vm, a) -> {
        kernel.display().move(kernel.windowFor(proc(vm), arg(a, 0)),
            integer(a, 1, "win.move"), integer(a, 2, "win.move"));
        return true;
      });

      put(win, "resize", NativeFn.Kind.EFFECT, (vm, a) -> {
        Window w = kernel.windowFor(proc(vm), arg(a, 0));
        kernel.display().resize(w, w.x, w.y,
            integer(a, 1, "win.resize") + 2,
            integer(a, 2, "win.resize") + 14 + 1);
        return true;
      });

      put(win, "list", NativeFn.Kind.PURE, (vm, a) -> {
        VList out = new VList();
        for (Window w : kernel.display().windows()) {
          out.add(new VMap()
              .with("id", (double) w.id)
              .with("title", w.title)
              .with("pid", (double) w.pid())
              .with("state", w.state.name().toLowerCase(Locale.ROOT)));
        }
        return out;
      });

      put(win, "screen", NativeFn.Kind.PURE, (vm, a) -> new VMap()
          .with("w", 480.0)
          .with("h", 254.0));
    }
  }

  // ------------------------------------------------------------- draw (immediate-mode)

  /**
   * Replaces control characters with spaces and keeps at most 240 characters.
   */
  private static String clean(String s) {
    StringBuilder sb = new StringBuilder(Math.min(s.length(), 240));
    // The cap is checked per character, so longer text is cut at 240, never rejected.
    for (int i = 0; i < s.length() && sb.length() < 240; i++) {
      char c = s.charAt(i);
      sb.append(c < 32 ? ' ' : c);
    }
    return sb.toString();
  }

  private void installDraw(VMap draw) {
    {

      draw.put("font", new VMap().with("w", 6.0).with("h", 10.0));

      put(draw, "clear", NativeFn.Kind.EFFECT, (vm, a) -> {
        Window w = kernel.windowFor(proc(vm), arg(a, 0));
        w.clearBack();

        // Without a colour: the window's background, where -1 and -2 stand for the theme's
        // window and terminal colours.
        int c = arg(a, 1) != null ? color(a[1], "draw.clear")
            : w.background == -1 ? kernel.theme().color("window")
            : w.background == -2 ? kernel.theme().color("tty_bg")
            : w.background;
        // The clear op covers a fixed 480 by 270 area whatever the window's size.
        return w.add(new Window.DrawOp(0, 0, 0, 480, 270, c, null));
      });

      put(draw, "rect", NativeFn.Kind.EFFECT, (vm, a) -> shape(vm, a, 0, "draw.rect"));

      put(draw, "box", NativeFn.Kind.EFFECT, (vm, a) -> shape(vm, a, 1, "draw.box"));

      put(draw, "line", NativeFn.Kind.EFFECT, (vm, a) -> shape(vm, a, 4, "draw.line"));

      put(draw, "text", NativeFn.Kind.EFFECT, (vm, a) -> {
        Window w = kernel.windowFor(proc(vm), arg(a, 0));
        String s = clean(Values.str(arg(a, 3)));
        int c = arg(a, 4) == null ? kernel.theme().color("text") : color(a[4], "draw.text");
        // Text scale is held between 1 and 4, and the returned width is 6 pixels per character
        // times the scale.
        int scale = Math.clamp(integer(a, 5, 1, "draw.text"), 1, 4);

        w.add(new Window.DrawOp(2, integer(a, 1, "draw.text"), integer(a, 2, "draw.text"),
            scale, 0, c, s));
        return (double) (s.length() * 6 * scale);
      });

      put(draw, "pixels", NativeFn.Kind.EFFECT, this::pixels);

      put(draw, "icon", NativeFn.Kind.EFFECT, (vm, a) -> {
        Window w = kernel.windowFor(proc(vm), arg(a, 0));
        return w.add(new Window.DrawOp(3, integer(a, 1, "draw.icon"), integer(a, 2, "draw.icon"),
            0, 0, 0, clean(text(a, 3, "draw.icon"))));
      });

      // A Minecraft item by its registry id. The id is cleaned as text, and one that is too long
      // is refused.
      put(draw, "item", NativeFn.Kind.EFFECT, (vm, a) -> {
        Window w = kernel.windowFor(proc(vm), arg(a, 0));
        // An item icon's size is held between 8 and 32 pixels, and it is drawn square.
        int size = arg(a, 4) == null ? 16 : Math.clamp(integer(a, 4, "draw.item"), 8, 32);
        String id = clean(text(a, 3, "draw.item"));
        // The length is checked after clean(), which already caps text at 240 characters, so this
        // check refuses ids between 97 and 240 characters long.
        if (id.length() > 96) {
          throw new VoltException("draw.item needs an item id like minecraft:stick", 0);
        }
        return w.add(new Window.DrawOp(5, integer(a, 1, "draw.item"), integer(a, 2, "draw.item"),
            size, size, 0, id));
      });

      put(draw, "present", NativeFn.Kind.EFFECT, (vm, a) -> kernel.windowFor(proc(vm), arg(a, 0)).present());

      // The font is monospaced: a string is 6 pixels wide per character.
      put(draw, "measure", NativeFn.Kind.PURE,
          (vm, a) -> (double) (Values.str(arg(a, 0)).length() * 6));
    }
  }

  // ---------------------------------------------------------- draw.pixels

  /**
   * The biggest frame one call can send: 96 by 96.
   */
  static final int MAX_PIXELS = 9216;

  /**
   * draw.pixels(id, x, y, w, h, data, opts) - blit a pixel frame in one call.
   *
   * <p>data is row-major, top-down. Without a palette each pixel is 6 hex digits ("ff0000" red);
   * opts.palette is a list of up to 16 colour values, and each pixel is then one index character.
   *
   * <p>opts.scale draws each pixel as an n-by-n block (default 1, at most 8).
   */
  private Object pixels(Vm vm, Object[] a) {

    Window w = kernel.windowFor(proc(vm), arg(a, 0));
    int x = integer(a, 1, "draw.pixels");
    int y = integer(a, 2, "draw.pixels");
    int pw = integer(a, 3, "draw.pixels");
    int ph = integer(a, 4, "draw.pixels");

    String data = text(a, 5, "draw.pixels data");

    VMap opts = arg(a, 6) instanceof VMap m ? m : new VMap();

    // The pixel count is checked before either data-length check, so an oversized frame is refused
    // by its size and never by a mismatch message. 96 by 96 is exactly MAX_PIXELS, and 97 by 96 is
    // refused.
    if (pw < 1 || ph < 1 || (long) pw * ph > MAX_PIXELS) {
      throw new VoltException("draw.pixels takes 1 to " + MAX_PIXELS + " pixels", 0);
    }

    int scale = opts.get("scale") instanceof Double d ? Math.clamp(d.intValue(), 1, 8) : 1;

    StringBuilder packed = new StringBuilder();
    int mode;

    if (opts.get("palette") instanceof VList palette) {

      if (palette.size() > 16) {
        throw new VoltException("draw.pixels: a palette holds at most 16 colours", 0);
      }

      // A short palette is padded with black, not rejected: indices past it stay drawable.
      for (int i = 0; i < 16; i++) {
        int c = i < palette.size() ? color(palette.get(i), "draw.pixels palette") : 0;
        packed.append(String.format(Locale.ROOT, "%06x", c));
      }

      // With a palette there is one index character per pixel, so a 4 by 4 frame needs exactly 16
      // characters.
      if (data.length() != pw * ph) {
        throw new VoltException("draw.pixels: " + pw + "x" + ph + " needs " + (pw * ph)
            + " characters, got " + data.length(), 0);
      }

      packed.append(data);
      mode = 0;

    } else {

      // Six characters per pixel: a 2 by 3 frame needs 36 hex digits.
      if (data.length() != pw * ph * 6) {
        throw new VoltException("draw.pixels: without a palette, each pixel is 6 hex digits"
            + " (" + (pw * ph * 6) + " in all)", 0);
      }

      packed.append(data);
      mode = 1; // hex
    }

    // The charge follows the text that was sent, one unit per 32 characters, so hex frames cost
    // six times as much as palette frames of the same size.
    vm.charge(data.length() / 32);

    // The whole image as one op: scale in the low bits, mode above them.
    return w.add(new Window.DrawOp(6, x, y, pw, ph, scale | (mode << 8), packed.toString()));
  }

  private Object shape(Vm vm, Object[] a, int kind, String what) {
    Window w = kernel.windowFor(proc(vm), arg(a, 0));
    return w.add(new Window.DrawOp(kind, integer(a, 1, what), integer(a, 2, what),
        integer(a, 3, what), integer(a, 4, what), color(arg(a, 5), what), null));
  }

  // ---------------------------------------------------------------- term

  // The sixteen terminal colours, indexed as term.color takes them.
  static final String[] TTY_NAMES = {
    "black", "blue", "green", "cyan", "red", "magenta", "orange", "gray",
    "darkgray", "lightblue", "lightgreen", "lightcyan", "lightred", "pink", "yellow", "white",
  };

  /**
   * The window that shows this process its terminal, if it has one.
   */
  private Window ttyWindow(Process p) {
    if (p.tty == null) {
      return null;
    }
    for (Window w : kernel.display().windows()) {
      if (w.tty == p.tty) {
        return w;
      }
    }
    return null;
  }

  /**
   * The size a terminal window opens at.
   */
  private static final int TTY_W = 438;
  private static final int TTY_H = 224;

  private void installTerm(VMap term) {
    {

      put(term, "open", NativeFn.Kind.EFFECT, (vm, a) -> {
        Process p = proc(vm);

        Window existing = ttyWindow(p);
        // A process has at most one terminal window. Calling term.open again returns the existing
        // window's id.
        if (existing != null) {
          return (double) existing.id;
        }

        String title = arg(a, 0) == null ? "Terminal" : Values.str(a[0]);
        Window w = kernel.openWindow(p, title, TTY_W, TTY_H);

        w.icon = "terminal";
        w.minW = 120;
        w.minH = 40;
        kernel.openTerminal(p, w);
        return (double) w.id;
      });

      put(term, "clear", NativeFn.Kind.EFFECT, (vm, a) -> {
        Process p = proc(vm);
        if (p.tty != null) {
          p.tty.clear();
        }
        return null;
      });

      put(term, "color", NativeFn.Kind.EFFECT, (vm, a) -> {
        Process p = proc(vm);
        if (p.tty == null) {
          return null;
        }

        Object c = arg(a, 0);
        // The default is index 7, gray. An unknown name keeps 7. A number is passed through
        // without a range check.
        int index = 7;

        if (c instanceof Double d) {
          index = d.intValue();
        } else if (c instanceof String s) {
          for (int i = 0; i < TTY_NAMES.length; i++) {
            if (TTY_NAMES[i].equalsIgnoreCase(s)) {
              index = i;
            }
          }
        }

        p.tty.setColor(index);
        return null;
      });

      // A terminal is whatever size its window is, derived from the window's content area;
      // without a window, the default grid.
      put(term, "size", NativeFn.Kind.PURE, (vm, a) -> {
        Window w = ttyWindow(proc(vm));
        // Columns are 6 pixels wide and rows 10 pixels high, after a small margin. A 438-pixel
        // content width gives (438 - 6) / 6 = 72 columns. There is always at least one column and
        // one row.
        int cols = w == null ? 72 : Math.max(1, (w.contentW() - 6) / 6);
        int rows = w == null ? 22 : Math.max(1, (w.contentH() - 4) / 10);
        return new VMap().with("cols", (double) cols).with("rows", (double) rows);
      });

      put(term, "has", NativeFn.Kind.PURE, (vm, a) -> proc(vm).tty != null);
    }
  }

  // --------------------------------------------------------------- event

  private void installEvents(VMap event, VMap timer) {
    {

      put(event, "wait", NativeFn.Kind.EFFECT, (vm, a) -> {
        Process p = proc(vm);

        // A queued event is handed over at once without suspending. Suspension happens only when
        // the queue is empty.
        if (!p.events.isEmpty()) {
          return p.events.pollFirst();
        }

        long deadline = arg(a, 0) == null ? -1L
            : kernel.ticks() + Math.max(1L, Math.round(Values.num(a[0], "event.wait") * 20.0));

        return Vm.suspend(new Process.WaitEvents(deadline));
      });

      put(event, "poll", NativeFn.Kind.PURE, (vm, a) -> proc(vm).events.pollFirst());

      put(event, "push", NativeFn.Kind.PURE, (vm, a) -> {
        Object pushed = arg(a, 0);
        if (pushed instanceof VMap m) {
          proc(vm).post(m);
          return null;
        }
        throw new VoltException("event.push needs a map like {type: \"hello\"}", 0);
      });

      // Timers belong to the process that started them
      put(timer, "start", NativeFn.Kind.EFFECT, (vm, a) -> {
        double seconds = Values.num(arg(a, 0), "timer.start");
        // The duration is rounded to whole ticks, so 0.02 seconds becomes 0 ticks. Unlike sleep,
        // there is no one-tick floor here.
        return (double) kernel.startTimer(proc(vm), Math.round(seconds * 20.0),
            Values.truthy(arg(a, 1)));
      });

      put(timer, "stop", NativeFn.Kind.EFFECT,
          (vm, a) -> proc(vm).timers.remove(integer(a, 0, "timer.stop")) != null);
    }
  }

  // ----------------------------------------------------------------- net

  /**
   * The card a call names, counting from 1; card 1 when none is named.
   */
  private Nic card(Object[] a, int i) {

    List<Nic> cards = kernel.machine().nics();

    if (cards.isEmpty()) {
      throw new VoltException("this computer has no network card", 0);
    }

    int n = integer(a, i, 1, "card");

    // Cards are numbered from 1 for programs, so card n is at list index n - 1.
    if (n < 1 || n > cards.size()) {
      throw new VoltException("no network card " + n + " (this computer has " + cards.size() + ")", 0);
    }

    return cards.get(n - 1);
  }

  /**
   * A port is a whole number from 0 to 65535, or "*". Anything else is an error.
   */
  private static Object port(Object v, String what) {
    if ("*".equals(v)) {
      return "*";
    }
    double d = Values.num(v, what);
    // A fractional port such as 80.5 is refused rather than rounded.
    if (d < 0 || d > 65535 || d != Math.floor(d)) {
      throw new VoltException(what + " needs a port from 0 to 65535", 0);
    }
    return d;
  }

  private void installNet(VMap net) {
    {

      put(net, "cards", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        VList out = new VList();
        List<Nic> cards = kernel.machine().nics();

        for (int i = 0; i < cards.size(); i++) {
          Nic nic = cards.get(i);
          out.add(new VMap()
              .with("card", (double) (i + 1))
              .with("hw", nic.hw())
              .with("address", nic.address())
              .with("router", nic.promiscuous())
              .with("sent", (double) nic.sent())
              .with("received", (double) nic.received())
              .with("dropped", (double) nic.dropped()));
        }
        return out;
      });

      put(net, "address", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        Nic nic = card(a, 0);
        if (a.length > 1) {
          try {
            nic.setAddress(Values.str(a[1]));
          } catch (IllegalArgumentException e) {
            throw new VoltException(e.getMessage(), 0);
          }
        }
        return nic.address();
      });

      // net.send({to, port, data}) or net.send(to, port, data).
      put(net, "send", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {

        Object spec = arg(a, 0);
        VMap f = spec instanceof VMap m ? m
            : new VMap().with("to", arg(a, 0)).with("port", arg(a, 1)).with("data", arg(a, 2));

        // The card number is read from the spec map, and card() treats a missing entry as card 1.
        Nic nic = card(new Object[]{f.get("card")}, 0);
        String to = Values.text(f.get("to"), "net.send to");
        // port() returns either "*" or a Double. A "*" here fails the cast to Double, so sending
        // needs a numeric port even though listen accepts "*".
        int port = ((Double) port(f.get("port"), "net.send port")).intValue();
        int fromPort = f.get("from_port") == null ? 0
            : ((Double) port(f.get("from_port"), "net.send from_port")).intValue();

        // A card without an address may only send to "*" or to a hardware address, unless it is a
        // router card.
        if (nic.address().isEmpty() && !nic.promiscuous() && !to.equals("*") && !to.startsWith("hw:")) {
          throw new VoltException("card " + (kernel.machine().nics().indexOf(nic) + 1)
              + " has no address yet - net.address(card, \"...\") or ask a router", 0);
        }

        // The send is charged before the data is converted. A payload the bus rejects has still
        // been charged for.
        kernel.chargeNetSend();
        vm.charge(Cost.value(f.get("data")));

        Object data;
        try {
          data = BusValues.in(f.get("data"));
        } catch (DeviceException e) {
          throw new VoltException("net.send: " + e.getMessage(), 0);
        }

        Object fromValue = f.get("from");
        String from = fromValue instanceof String s ? s : null;
        return (double) nic.send(to, port, fromPort, data, from);
      });

      put(net, "listen", NativeFn.Kind.EFFECT, (vm, a) -> {
        // Ports are stored as the Double or "*" that port() returns. unlisten must pass the same
        // form to remove the entry: 80 and 80.0 are both stored as 80.0.
        proc(vm).listens.add(port(arg(a, 0), "net.listen"));
        return null;
      });

      put(net, "unlisten", NativeFn.Kind.EFFECT, (vm, a) -> {
        proc(vm).listens.remove(port(arg(a, 0), "net.unlisten"));
        return null;
      });
    }
  }

  // ---------------------------------------------------------------- chip

  private void installChip(VMap chip) {
    {

      put(chip, "list", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        VList out = new VList();

        for (int bay = 0; bay < kernel.machine().bays(); bay++) {
          Machine.Chip c = kernel.machine().chip(bay);
          if (c != null) {
            out.add(new VMap()
                .with("bay", (double) (bay + 1))
                .with("capacity", (double) c.capacityBytes())
                .with("program", c.name())
                .with("size", (double) c.source().length()));
          }
        }
        return out;
      });

      put(chip, "read", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        // Same numbering as chip.burn: bay 1 is index 0.
        Machine.Chip c = kernel.machine().chip(integer(a, 0, 1, "chip.read") - 1);
        if (c == null) {
          throw new VoltException("no microcontroller in that bay", 0);
        }
        return new VMap()
            .with("name", c.name())
            .with("source", c.source())
            .with("capacity", (double) c.capacityBytes());
      });

      // Burning replaces the program on a chip. It compiles the source first, so a chip is
      // never left holding something that cannot compile.
      put(chip, "burn", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        // Bays are numbered from 1 for programs and default to bay 1. A bay number that is out of
        // range reaches chip() as given, and a null result is refused with a message.
        int bay = integer(a, 0, 1, "chip.burn") - 1;
        String name = text(a, 1, "chip.burn name");
        String source = text(a, 2, "chip.burn source");

        Machine.Chip c = kernel.machine().chip(bay);
        if (c == null) {
          throw new VoltException("no microcontroller in bay " + (bay + 1), 0);
        }
        // The size check compares characters against the chip's capacity in bytes.
        if (source.length() > c.capacityBytes()) {
          throw new VoltException(name + " is " + source.length() + " bytes; this chip holds "
              + c.capacityBytes(), 0);
        }

        // Compiling is charged and done before burn, so a source that fails to compile leaves the
        // chip's old program in place.
        vm.charge(Cost.compile(source.length()));
        try {
          Volt.compile(source, name);
        } catch (VoltException e) {
          throw new VoltException("it does not compile: " + e.describe(), 0);
        }

        kernel.machine().burn(bay, name, source);
        return (double) source.length();
      });
    }
  }

  // --------------------------------------------------------------- sound

  private void installSound(VMap sound) {
    {

      put(sound, "note", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        String instrument = text(a, 0, "sound.note instrument").toLowerCase(Locale.ROOT);

        if (!INSTRUMENTS.contains(instrument)) {
          throw new VoltException(
              "no instrument called " + instrument + " - see sound.instruments()", 0);
        }

        int note = Math.clamp(integer(a, 1, 12, "sound.note"), 0, 24);
        float volume = arg(a, 2) == null ? 1f
            : (float) Math.clamp(Values.num(a[2], "sound.note volume"), 0, 1);

        return kernel.note(instrument, note, volume);
      });

      // What can be played, so a program does not hard-code names.
      put(sound, "instruments", NativeFn.Kind.PURE, (vm, a) -> new VList(new ArrayList<>(INSTRUMENTS)));

      put(sound, "limit", NativeFn.Kind.PURE, (vm, a) -> 12.0);
    }
  }

  // ------------------------------------------------------------------ sys

  /**
   * The map {@code sys.env()} presents for a reading; null without one.
   */
  static VMap envMap(Reading r) {
    if (r == null) {
      return null;
    }
    return new VMap()
        .with("medium", r.medium().name().toLowerCase(Locale.ROOT))
        .with("pressure", r.pressureKpa())
        .with("atm", r.pressureAtm())
        .with("temperature", r.temperatureC())
        .with("oxygen", r.oxygenKpa())
        .with("depth", r.depthM())
        .with("altitude", r.altitudeM())
        .with("zone", r.zone().name().toLowerCase(Locale.ROOT))
        .with("salt", r.salt())
        .with("floor", r.floorM())
        .with("cover", r.coverM())
        .with("trend", r.trend().name().toLowerCase(Locale.ROOT));
  }

  /**
   * Rounds a reading to the given number of decimal places.
   */
  static double round(double v, int places) {
    double scale = Math.pow(10, places);
    return Math.round(v * scale) / scale;
  }

  /**
   * A bearing rounded to whole degrees, or null when it is not a finite number.
   */
  private static Object degrees(double bearing) {
    // Rounding can produce 360, which the modulo wraps to 0.
    return Double.isFinite(bearing) ? (double) (Math.round(bearing) % 360) : null;
  }

  /**
   * What this computer's own instruments read of the weather here; null without a reading.
   */
  static VMap weatherMap(WorldProbe.WeatherReading w) {
    if (w == null) {
      return null;
    }
    return new VMap()
        .with("local", w.local())
        .with("rain", round(w.rain(), 2))
        .with("wet", w.wet())
        .with("falls", w.falls())
        .with("thunder", round(w.thunder(), 2))
        .with("thundering", w.thundering())
        .with("wind", windMap(w.wind()))
        .with("cloud", round(w.cloud(), 2))
        .with("sky", WorldProbe.sky(w.cloud()))
        .with("pressure", round(w.pressure(), 1))
        .with("tendency", round(w.tendency(), 1))
        .with("trend", w.trend())
        .with("temperature", round(w.temperature(), 1));
  }

  /**
   * The wind: its speed, the Beaufort number and name, and the bearings it comes from. A calm wind
   * has no bearings.
   */
  static VMap windMap(WeatherInstruments.Wind wind) {
    boolean calm = wind.calm();
    return new VMap()
        .with("speed", round(wind.speed(), 1))
        .with("beaufort", (double) wind.beaufort())
        .with("name", wind.id().replace('_', ' '))
        .with("from", calm ? null : degrees(wind.from()))
        .with("compass", calm ? null : WeatherInstruments.compass(wind.from()))
        .with("low", calm ? null : degrees(wind.low()));
  }

  /**
   * The radar picture and the storms on it, each with its position, shape, strength and motion;
   * null without a reading.
   */
  static VMap radarMap(WorldProbe.Radar r) {
    if (r == null) {
      return null;
    }

    VList storms = new VList();

    for (WorldProbe.Storm s : r.storms()) {
      double speed = Math.hypot(s.vx(), s.vz());
      storms.add(new VMap()
          .with("id", (double) s.id())
          .with("kind", s.kind())
          .with("stage", s.stage())
          // Position relative to this computer, the distance to it, and its bearing.
          .with("x", round(s.x(), 1))
          .with("z", round(s.z(), 1))
          .with("distance", round(Math.hypot(s.x(), s.z()), 1))
          .with("bearing", degrees(WeatherInstruments.bearing(s.x(), s.z())))
          // The storm's shape and strength.
          .with("radius", round(s.radius(), 1))
          .with("length", round(s.length(), 1))
          .with("angle", (double) Math.round(s.angle()))
          .with("rain", round(s.rain(), 2))
          .with("thunder", round(s.thunder(), 2))
          // Velocity, speed, and the heading they imply.
          .with("vx", round(s.vx(), 3))
          .with("vz", round(s.vz(), 3))
          .with("speed", round(speed, 3))
          // Stationary has no heading to name.
          .with("heading", speed < 1e-6 ? null : degrees(WeatherInstruments.bearing(s.vx(), s.vz()))));
    }

    return new VMap()
        .with("radius", (double) r.radius())
        .with("size", (double) r.size())
        .with("cell", round(2.0 * r.radius() / r.size(), 2))
        .with("rain", r.rain())
        .with("storms", storms)
        .with("drift", new VMap().with("x", round(r.driftX(), 3)).with("z", round(r.driftZ(), 3)));
  }

  /**
   * Recent lightning: each strike's age, its position relative to this computer, the distance to
   * it, and its bearing; null without a reading.
   */
  static VList strikesList(List<WorldProbe.Strike> strikes) {
    if (strikes == null) {
      return null;
    }

    VList out = new VList();
    for (WorldProbe.Strike s : strikes) {
      out.add(new VMap()
          .with("t", round(s.age(), 1))
          .with("x", round(s.x(), 1))
          .with("z", round(s.z(), 1))
          .with("distance", round(Math.hypot(s.x(), s.z()), 1))
          .with("bearing", degrees(WeatherInstruments.bearing(s.x(), s.z()))));
    }

    return out;
  }

  /**
   * The day, the time of day in ticks, and the clock reading for a tick count. hour/minute
   * pre-derive the reading: tick 0 of a day reads 06:00.
   */
  static VMap timeMap(long ticks) {
    int tick = DayClock.timeOfDay(ticks);
    // A day is 24000 ticks and 1440 minutes, and tick 0 reads 06:00, hence the 360-minute offset
    // before wrapping. Tick 6000 gives 6000 * 1440 / 24000 + 360 = 720, which reads 12:00. Tick
    // 18000 gives 1440, which wraps to 00:00.
    long minutes = (tick * 1440L / 24_000L + 360L) % 1440L;
    return new VMap()
        .with("day", (double) DayClock.day(ticks))
        .with("time", (double) tick)
        .with("hour", (double) (minutes / 60))
        .with("minute", (double) (minutes % 60))
        .with("text", String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60));
  }

  /**
   * Adds the season, the day of the year, the latitude and the day length to a clock map, when the
   * machine has a calendar.
   */
  static VMap withSeason(VMap clock, Machine machine) {
    WorldProbe.Calendar c = WorldProbe.calendar(machine);
    if (c == null) {
      return clock;
    }
    clock.with("season", c.season())
        .with("day_of_year", (double) c.dayOfYear())
        .with("year_days", (double) c.yearDays())
        .with("latitude", round(c.latitude(), 2));
    // Day length is omitted entirely when it is unknown (NaN), rather than being set to null.
    if (!Double.isNaN(c.dayLength())) {
      clock.with("day_length", round(c.dayLength(), 2));
    }
    return clock;
  }

  /**
   * A theme as a program sees it: its id, name, wallpaper, flags, every colour token, and the
   * terminal palette.
   */
  private static VMap themeMap(Theme t) {
    VMap colors = new VMap();
    for (String token : Theme.TOKENS) {
      colors.put(token, (double) t.color(token));
    }
    VList tty = new VList();
    for (int c : t.tty()) {
      tty.add((double) c);
    }
    return new VMap()
        .with("id", t.id())
        .with("name", t.name())
        .with("wallpaper", t.wallpaper())
        .with("flags", t.flags())
        .with("colors", colors)
        .with("tty", tty);
  }

  private void installSys(VMap sys) {
    {

      put(sys, "name", NativeFn.Kind.PURE, (vm, a) -> "Hard Hoof OS");

      // Themes: read the live one, list the installed ones, and switch to one by id.
      put(sys, "theme", NativeFn.Kind.PURE, (vm, a) -> Syscalls.themeMap(kernel.theme()));
      put(sys, "themes", NativeFn.Kind.PURE, (vm, a) -> {
        VList out = new VList();
        for (Theme t : kernel.themes()) {
          out.add(Syscalls.themeMap(t));
        }
        return out;
      });
      put(sys, "set_theme", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        String id = text(a, 0, "sys.set_theme");
        // The keep flag defaults to true. Only an explicit falsy argument turns it off.
        boolean keep = arg(a, 1) == null || Values.truthy(a[1]);
        Theme t = kernel.setTheme(id, keep);
        if (t == null) {
          throw new VoltException("no theme called " + id + " (look in /rom/themes and /etc/themes)", 0);
        }
        return t.name();
      });

      // What the machine knows of the sky around it; null when it has none.
      put(sys, "sky", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        Machine.Sky sky = kernel.machine().sky();

        if (sky == null) {
          return null;
        }

        // The sun: its direction, the light it delivers, and how much of it is visible.
        Machine.Solar light = sky.solar();
        VMap solar = light == null ? null
            : new VMap()
                .with("ready", light.ready())
                .with("epoch_seconds", (double) light.epochSeconds())
                .with("sequence", (double) light.sequence())
                .with("direction", new VMap()
                    .with("east", (double) light.east())
                    .with("up", (double) light.up())
                    .with("south", (double) light.south()))
                .with("normal_w_m2", (double) light.normalFluxWm2())
                .with("horizontal_w_m2", (double) light.horizontalFluxWm2())
                .with("visible_fraction", (double) light.visibleFraction())
                .with("eclipse", 1.0 - light.visibleFraction());

        if (solar != null) {
          SolarText.Labels labels = SolarText.labels();
          solar.with("labels", new VMap()
              .with("horizontal", labels.horizontal())
              .with("normal", labels.normal())
              .with("eclipse", labels.eclipse())
              .with("pending", labels.pending())
              .with("below_horizon", labels.belowHorizon()));
        }

        // This uses the same tick-to-clock conversion as timeMap, so sys.sky and sys.clock agree
        // on the hour.
        long minutes = (sky.dayTime() * 1440L / 24_000L + 360L) % 1440L;
        return new VMap()
            .with("day", (double) sky.day())
            .with("time", (double) sky.dayTime())
            .with("hour", (double) (minutes / 60))
            .with("minute", (double) (minutes % 60))
            .with("moon", (double) sky.moonPhase())
            .with("raining", sky.raining())
            .with("thundering", sky.thundering())
            .with("dimension", sky.dimension())
            .with("biome", sky.biome())
            .with("x", (double) sky.x())
            .with("y", (double) sky.y())
            .with("z", (double) sky.z())
            .with("sky_light", (double) sky.skyLight())
            .with("temperature", (double) sky.temperature())
            // The world clock too, so one sys.sky call has both.
            .with("utc", Syscalls.timeMap(kernel.machine().dayTime()))
            .with("solar", solar);
      });
      // The surrounding medium; null without a reading.
      put(sys, "env", NativeFn.Kind.WORLD_READ, (vm, a) -> Syscalls.envMap(kernel.env()));

      // The weather at this computer; null without a reading.
      put(sys, "weather", NativeFn.Kind.WORLD_READ, (vm, a) -> Syscalls.weatherMap(WorldProbe.weather(kernel.machine())));

      // The radar around this computer, charged by the cells and storms it copies.
      put(sys, "radar", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        WorldProbe.Radar radar = WorldProbe.radar(kernel.machine(), integer(a, 0, 256, "sys.radar"));
        if (radar == null) {
          return null;
        }
        // The charge is a quarter of a unit per radar cell plus 8 per storm, so a 64-cell-wide
        // radar with 3 storms costs 1024 + 24.
        vm.charge(radar.size() * radar.size() / 4 + 8 * radar.storms().size());
        return Syscalls.radarMap(radar);
      });

      // Recent lightning strikes seen from here.
      put(sys, "lightning", NativeFn.Kind.WORLD_READ, (vm, a) -> Syscalls.strikesList(WorldProbe.lightning(kernel.machine())));

      // A survey of the ground around this computer. Pixels come packed as six hex digits per
      // cell - the form draw.pixels takes - and heights run beside them.
      put(sys, "survey", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        int radius = integer(a, 0, 16, "sys.survey");
        Machine.Survey survey = kernel.survey(radius);
        if (survey == null) {
          throw new VoltException("this computer cannot survey", 0);
        }
        StringBuilder pixels = new StringBuilder(survey.colors().length * 6);
        VList heights = new VList();
        for (int i = 0; i < survey.colors().length; i++) {
          pixels.append(String.format(Locale.ROOT, "%06x", survey.colors()[i]));
          heights.add((double) survey.heights()[i]);
        }

        vm.charge(survey.colors().length / 4);
        return new VMap()
            .with("size", (double) survey.size())
            .with("pixels", pixels.toString())
            .with("heights", heights)
            .with("center_y", (double) survey.centerY());
      });

      put(sys, "version", NativeFn.Kind.PURE, (vm, a) -> "Hard Hoof OS 2.0");

      put(sys, "uptime", NativeFn.Kind.PURE, (vm, a) -> kernel.ticks() / 20.0);

      // The clock: local time here, the world time as utc, and the season when it is known.
      put(sys, "clock", NativeFn.Kind.WORLD_READ, (vm, a) -> withSeason(timeMap(WorldProbe.localTime(kernel.machine())).with("utc", timeMap(kernel.machine().dayTime())), kernel.machine()));

      // Power: the draw, the stored and total energy in joules, and whether it is supplied.
      put(sys, "power", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        Machine m = kernel.machine();
        return new VMap()
            .with("watts", m.watts())
            .with("stored", m.storedMillijoules() / 1000.0)
            .with("capacity", m.capacityMillijoules() / 1000.0)
            .with("supplied", m.supplied());
      });

      // The bus ABI version: 1.
      put(sys, "bus_abi", NativeFn.Kind.PURE, (vm, a) -> 1.0);

      put(sys, "cpu", NativeFn.Kind.WORLD_READ, (vm, a) -> new VMap()
          .with("load", kernel.load())
          .with("hz", (double) kernel.machine().clockHz())
          .with("processes", (double) kernel.processes().size()));

      put(sys, "machine", NativeFn.Kind.WORLD_READ, (vm, a) -> new VMap()
          .with("kind", kernel.machine().kind())
          .with("clock_hz", (double) kernel.machine().clockHz())
          .with("ram", (double) kernel.machine().ramBytes())
          .with("cards", (double) kernel.machine().nics().size()));

      put(sys, "lock", NativeFn.Kind.EFFECT, (vm, a) -> {
        kernel.lock(proc(vm));
        return null;
      });

      put(sys, "unlock", NativeFn.Kind.EFFECT, (vm, a) -> {
        // A missing or null argument is sent as the empty string.
        if (!kernel.unlock(proc(vm), a.length > 0 && a[0] != null ? Values.str(a[0]) : "")) {
          throw new VoltException("only the program that locked the screen can unlock it", 0);
        }
        return null;
      });

      put(sys, "locked", NativeFn.Kind.PURE, (vm, a) -> kernel.locked());

      // Who is running this program, as the remote layer sees it.
      put(sys, "user", NativeFn.Kind.PURE, (vm, a) -> kernel.remote().user(proc(vm)));

      // The operator at the desk: name, id and idle seconds; null when there is none.
      put(sys, "operator", NativeFn.Kind.PURE, (vm, a) -> kernel.operator() == null ? null
          : new VMap()
              .with("name", kernel.operatorName())
              .with("id", kernel.operator().toString())
              .with("idle", (double) kernel.operatorIdleSeconds()));

      // The operator's company; null with no operator at the desk.
      put(sys, "company", NativeFn.Kind.WORLD_READ, (vm, a) -> kernel.operator() == null ? null
          : kernel.machine().companyOf(kernel.operator()));

      // Asks to join a company (see Remote.askCompany).
      put(sys, "set_company", NativeFn.Kind.WORLD_WRITE, (vm, a) -> kernel.remote().askCompany(text(a, 0, "sys.set_company")));

      // SHA-256 of a string, as lowercase hex.
      put(sys, "hash", NativeFn.Kind.PURE, (vm, a) -> {
        try {
          byte[] digest = MessageDigest.getInstance("SHA-256")
              .digest(text(a, 0, "sys.hash").getBytes(StandardCharsets.UTF_8));
          return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
          throw new VoltException("no SHA-256 here", 0);
        }
      });

      // The heap, measured first: total, used, free, and what this program uses.
      put(sys, "memory", NativeFn.Kind.PURE, (vm, a) -> {
        Heap heap = kernel.heap();
        // The heap is measured before it is read, so the figures reflect this call's moment.
        heap.measure(vm);
        return new VMap()
            .with("total", (double) heap.capacity())
            .with("used", (double) heap.used())
            .with("free", (double) heap.free())
            .with("mine", (double) heap.usedBy(vm));
      });

      // The root drive's label; given one, it is set first.
      put(sys, "label", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        Drive root = kernel.vfs().resolve("/").drive();

        if (arg(a, 0) != null) {
          root.setLabel(Values.str(a[0]));
        }

        return root.label();
      });

      // Reboot and shutdown both end the calling program.
      put(sys, "reboot", NativeFn.Kind.EFFECT, (vm, a) -> {
        kernel.requestReboot();
        // Both reboot and shutdown end the caller with exit code 0 after making their request.
        return Vm.suspend(new Process.WaitExit(0));
      });

      put(sys, "shutdown", NativeFn.Kind.WORLD_WRITE, (vm, a) -> {
        kernel.machine().switchOff();
        return Vm.suspend(new Process.WaitExit(0));
      });

      put(sys, "log", NativeFn.Kind.EFFECT, (vm, a) -> {
        kernel.log(proc(vm).name + ": " + join(a));
        return null;
      });

      put(sys, "logs", NativeFn.Kind.PURE, (vm, a) -> new VList(kernel.log()));

      put(sys, "notify", NativeFn.Kind.EFFECT, (vm, a) -> {
        kernel.toast(join(a));
        return null;
      });

      // Rescans the installed apps and returns what was found.
      put(sys, "apps", NativeFn.Kind.WORLD_READ, (vm, a) -> {
        kernel.scanApps();

        VList out = new VList();
        for (Kernel.App app : kernel.apps()) {
          out.add(new VMap().with("name", app.name()).with("path", app.path()).with("icon", app.icon()));
        }
        return out;
      });
    }
  }
}
