/*
 * Boots Mixin once per JVM and runs the program inside a GameClassLoader. prepare builds the
 * loader over the class path as ModsFolder.classPath returns it, and points Mixin at this
 * package's service and bootstrap through system properties. It then starts Mixin and MixinExtras,
 * registers each mod's configs under its mod id, and moves the environment to DEFAULT. Only after
 * that does it give the loader the transformer. relaunch re-enters Main through that loader; start
 * does the same for Host and wraps the result in Game, which calls it by reflection because the
 * host's classes belong to another loader. The static loader and side are the state the service
 * and bootstrap read.
 */
package com.melnevex.example.launch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigSource;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Starts the host with the mods' mixins applied, as NeoForge's loader does: boots Mixin with this
 * launcher's service, adds the mixin configs the mods name in their {@code META-INF/neoforge.mods.toml},
 * goes to the DEFAULT phase and loads the game, the mods and the host through a {@link GameClassLoader}.
 * One game loader per JVM: Mixin's state is global, and the side is fixed by the first start.
 */
public final class MixinLaunch {
    /**
     * Held as strings so that this class never links Host or Main in the launcher's loader; they
     * are resolved only through the game loader.
     */
    private static final String HOST = "com.melnevex.example.Host";
    private static final String MAIN = "com.melnevex.example.Main";
    /**
     * Matches lines like modId = "abc" and captures the text between the quotes.
     */
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"");

    /**
     * Written under prepare's lock, but read without it by the service and the bootstrap.
     */
    private static volatile GameClassLoader loader;
    /**
     * "SERVER" until the first prepare sets the side.
     */
    private static volatile String side = "SERVER";

    private MixinLaunch() {
    }

    static GameClassLoader loader() {
        return loader;
    }

    static String side() {
        return side;
    }

    /**
     * Called first by {@code Main.main}: when Main runs outside the game loader, runs Main again through
     * it (with the mixins applied) and answers true; inside the game loader answers false.
     */
    public static boolean relaunch(Class<?> main, String[] args) throws Exception {
        // Main's second run happens inside the game loader, so this answers false there and Main
        // carries on normally.
        if (main.getClassLoader() instanceof GameClassLoader) return false;
        boolean client = args.length > 0 && args[0].equals("client");
        GameClassLoader game = prepare(client, System.out::println);
        Thread.currentThread().setContextClassLoader(game);
        // Main as loaded by the game loader is a distinct class from the caller's Main. args is
        // cast to Object so the array is passed as main's single parameter rather than spread as
        // varargs.
        call(Class.forName(MAIN, true, game).getMethod("main", String[].class), null, (Object) args);
        return true;
    }

    /**
     * Starts the host (as {@code Host.start}) through the game loader, for tests: only Java types cross
     * the loader boundary. The game's log lines go to {@code log}.
     */
    public static Game start(boolean client, Consumer<String> log) throws Exception {
        GameClassLoader game = prepare(client, log);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(game);
        try {
            Class<?> hostType = Class.forName(HOST, true, game);
            // Dist is looked up through the game loader, because the caller's Dist would be a
            // different type and start would not match.
            Class<?> distType = Class.forName("net.neoforged.api.distmarker.Dist", true, game);
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object dist = Enum.valueOf((Class) distType, client ? "CLIENT" : "DEDICATED_SERVER");
            // Consumer is a java. class and so shared; the caller's log crosses the boundary
            // unchanged.
            Object host = call(hostType.getMethod("start", distType, Consumer.class), null, dist, log);
            return new Game(host, hostType);
        } finally {
            // Unlike relaunch, the caller's context loader is restored, because tests keep using
            // their thread.
            thread.setContextClassLoader(previous);
        }
    }

    /** A host started through the game loader: apply runs a command line, run ticks once, close stops it. */
    public static final class Game implements Function<String, List<String>>, Runnable, AutoCloseable {
        private final Object host;
        /**
         * The host's methods are looked up once and reused for every call.
         */
        private final Method run;
        private final Method tick;
        private final Method stop;

        private Game(Object host, Class<?> hostType) throws NoSuchMethodException {
            this.host = host;
            this.run = hostType.getMethod("run", String.class);
            this.tick = hostType.getMethod("tick");
            this.stop = hostType.getMethod("stop");
        }

        /** The game loader the host and mods were loaded by. */
        public ClassLoader loader() {
            return host.getClass().getClassLoader();
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<String> apply(String line) {
            // List is a shared java.util type, so the cast holds across the two loaders.
            return (List<String>) unchecked(run, line);
        }

        @Override
        public void run() {
            unchecked(tick);
        }

        @Override
        public void close() {
            unchecked(stop);
        }

        /** Calls the host with the game loader as the thread's context loader, as on the game's own threads. */
        private Object unchecked(Method method, Object... args) {
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            thread.setContextClassLoader(loader());
            try {
                return call(method, host, args);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                thread.setContextClassLoader(previous);
            }
        }
    }

    /** Makes the game loader and boots Mixin into it, once per JVM. */
    static synchronized GameClassLoader prepare(boolean client, Consumer<String> log) throws Exception {
        String wanted = client ? "CLIENT" : "SERVER";
        // A repeat call for the same side reuses the loader. The other side is refused, because
        // Mixin's side was fixed by the first call.
        if (loader != null) {
            if (!side.equals(wanted)) throw new IllegalStateException("Mixin was already started for the " + side + " side");
            return loader;
        }
        ClassLoader launcher = MixinLaunch.class.getClassLoader();
        side = wanted;
        // Assigned before MixinBootstrap.init, because the bootstrap and the service's isValid
        // refuse to run while loader() is null.
        loader = new GameClassLoader(ModsFolder.classPath(classPath(launcher)), launcher);
        System.setProperty("mixin.service", LaunchMixinService.class.getName());
        System.setProperty("mixin.bootstrapService", LaunchMixinBootstrap.class.getName());
        // The mods' configs are "required" for the real game; on the stand-in a mixin that cannot apply is logged and skipped.
        System.setProperty("mixin.env.ignoreRequired", "true");
        MixinBootstrap.init();
        // The transformer first: MixinExtras adds its extensions to the active one.
        IMixinTransformer transformer = ((LaunchMixinService) MixinService.getService()).transformer();
        MixinExtrasBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        Map<String, String> configs = configs(loader, log);
        for (Map.Entry<String, String> config : configs.entrySet()) {
            // The map key is the config name and its value the mod id; the id also names the
            // source in Mixin's messages.
            Mixins.addConfiguration(config.getKey(), new ModSource(config.getValue(), "mod " + config.getValue()));
        }
        // This Mixin build names a config's mod (in its messages) by a decoration.
        for (Config config : Mixins.getConfigs()) {
            String modId = configs.get(config.getName());
            // Only configs found in this launcher's map are decorated, and an existing mod-id
            // decoration is left alone.
            if (modId != null && !config.getConfig().hasDecoration(FabricUtil.KEY_MOD_ID)) {
                config.getConfig().decorate(FabricUtil.KEY_MOD_ID, modId);
                config.getConfig().decorate(FabricUtil.KEY_COMPATIBILITY, FabricUtil.COMPATIBILITY_LATEST);
            }
        }
        // gotoPhase is not public, hence reflection. INIT is entered before DEFAULT, in the
        // phases' own order.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // Done last: every class the loader defined before this point was defined without mixins.
        loader.setTransformer(transformer);
        return loader;
    }

    /**
     * The mixin configs of the mods, each with its mod's id: those named by {@code [[mixins]] config = "..."}
     * in each {@code META-INF/neoforge.mods.toml}, then any other {@code *.mixins.json} at the root of a mod.
     */
    static Map<String, String> configs(ClassLoader game, Consumer<String> log) throws IOException {
        // Insertion-ordered, so configs are registered in the order the tomls and their lines are
        // read.
        Map<String, String> out = new LinkedHashMap<>();
        Map<URL, String> mods = new LinkedHashMap<>();
        for (URL toml : Collections.list(game.getResources("META-INF/neoforge.mods.toml"))) {
            // Holds the latest header line seen, such as [[mods]] or [[mixins]]; it is reset for
            // each toml.
            String section = "";
            String modId = "(unknown)";
            try (InputStream in = toml.openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("[")) section = trimmed;
                    Matcher m;
                    // Only the first modId in a [[mods]] section counts. A [[mixins]] entry that
                    // comes before any modId is recorded under "(unknown)".
                    if (section.equals("[[mods]]") && modId.equals("(unknown)") && (m = MOD_ID.matcher(line)).find()) modId = m.group(1);
                    // When two mods name the same config, the first one read keeps it.
                    if (section.equals("[[mixins]]") && (m = CONFIG.matcher(line)).find()) out.putIfAbsent(m.group(1), modId);
                }
            }
            mods.put(toml, modId);
        }
        for (Map.Entry<URL, String> mod : mods.entrySet()) {
            for (String name : rootFiles(mod.getKey())) {
                // putIfAbsent returns non-null for configs already named in a toml, so only the
                // extra ones are added and logged. For example, an unlisted b.mixins.json in mod
                // abc is added as ("b.mixins.json", "abc").
                if (name.endsWith(".mixins.json") && out.putIfAbsent(name, mod.getValue()) == null) {
                    log.accept("Mixin config " + name + " is not named in " + mod.getValue() + "'s neoforge.mods.toml; adding it");
                }
            }
        }
        return out;
    }

    /** A mod as the source of a mixin config (Mixin names it in its messages). */
    private record ModSource(String getId, String getDescription) implements IMixinConfigSource {
    }

    /** The file names at the root of the class-path entry that holds the given META-INF/neoforge.mods.toml. */
    private static List<String> rootFiles(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            URL jarUrl = ((JarURLConnection) toml.openConnection()).getJarFileURL();
            try (JarFile jar = new JarFile(toFile(jarUrl))) {
                // Root entries are names without a slash; folder entries end in "/", so they are
                // left out.
                jar.stream().map(e -> e.getName()).filter(n -> !n.contains("/")).forEach(names::add);
            }
        } else if (toml.getProtocol().equals("file")) {
            // The toml sits at root/META-INF/neoforge.mods.toml, so going up two parents reaches
            // the root folder.
            Path root = toFile(toml).toPath().getParent().getParent();
            try (Stream<Path> files = Files.list(root)) {
                files.map(p -> p.getFileName().toString()).forEach(names::add);
            }
        }
        return names;
    }

    /** The application class path: the launcher loader's URLs, or java.class.path with manifest Class-Path entries. */
    static URL[] classPath(ClassLoader launcher) throws IOException {
        Set<URL> urls = new LinkedHashSet<>();
        // The JDK's application loader is not a URLClassLoader, so there the list stays empty and
        // java.class.path is read instead.
        if (launcher instanceof URLClassLoader u) Collections.addAll(urls, u.getURLs());
        if (urls.isEmpty()) {
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                if (!entry.isEmpty()) urls.add(Paths.get(entry).toAbsolutePath().toUri().toURL());
            }
        }
        // A manifest-only jar (as the test runner uses) names the real class path in its Class-Path.
        for (URL url : new ArrayList<>(urls)) {
            if (!url.getProtocol().equals("file") || !url.getPath().endsWith(".jar")) continue;
            try (JarFile jar = new JarFile(toFile(url))) {
                Manifest manifest = jar.getManifest();
                String classPath = manifest != null ? manifest.getMainAttributes().getValue("Class-Path") : null;
                if (classPath == null) continue;
                for (String entry : classPath.trim().split("\\s+")) {
                    // Relative entries resolve against the jar's URL: file:/b/run.jar with
                    // "lib/a.jar" gives file:/b/lib/a.jar. Duplicates are dropped by the set.
                    if (!entry.isEmpty()) urls.add(url.toURI().resolve(entry).toURL());
                }
            } catch (IOException | java.net.URISyntaxException | IllegalArgumentException e) {
                // Not a readable jar: it stays as it is.
            }
        }
        return urls.toArray(URL[]::new);
    }

    private static File toFile(URL url) {
        try {
            return new File(url.toURI());
        } catch (java.net.URISyntaxException e) {
            // A URL that is not a valid URI, such as one with raw spaces, is retried with the
            // spaces escaped as %20.
            return new File(URI.create(url.toString().replace(" ", "%20")));
        }
    }

    private static Object call(Method method, Object target, Object... args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the invocation failure so callers see the host's own exception rather than a
            // reflection wrapper.
            if (e.getCause() instanceof Exception cause) throw cause;
            if (e.getCause() instanceof Error cause) throw cause;
            // Any other throwable stays wrapped in the InvocationTargetException.
            throw e;
        }
    }
}
