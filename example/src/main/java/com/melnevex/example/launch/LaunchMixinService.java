/*
 * Serves Mixin from the game loader that MixinLaunch.prepare made. Classes are found with
 * Class.forName on that loader. The bytecode Mixin analyses comes from originalBytes, so it is
 * never already transformed. Resource reads rewrite each mixin config before Mixin parses it.
 * Mixin offers its transformer factory through offer, and transformer() builds the single
 * transformer that prepare hands to the loader. Every method reading MixinLaunch.loader() needs
 * prepare to have run first, which isValid reports.
 */
package com.melnevex.example.launch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * The Mixin service of this launcher: class bytes come from the {@link GameClassLoader}'s class path,
 * classes are loaded through it, and the transformer Mixin offers is handed to that loader.
 */
public final class LaunchMixinService implements IMixinService, IClassProvider, IClassBytecodeProvider, IClassTracker {
    /**
     * Static, so loggers outlive service instances; each name gets one LaunchLogger.
     */
    private static final Map<String, ILogger> LOGGERS = new ConcurrentHashMap<>();

    private final ReEntranceLock lock = new ReEntranceLock(1);
    /**
     * Has no file behind it; configs are added by MixinLaunch.prepare rather than found in
     * containers, which is why getMixinContainers is empty.
     */
    private final IContainerHandle primary = new ContainerHandleVirtual("melnevex-example");
    private IMixinTransformerFactory factory;
    private IMixinTransformer transformer;

    @Override public String getName() { return "MelneVex example launcher"; }
    /**
     * False until MixinLaunch.prepare has assigned the loader.
     */
    @Override public boolean isValid() { return MixinLaunch.loader() != null; }
    @Override public void prepare() { }
    @Override public Phase getInitialPhase() { return Phase.PREINIT; }
    @Override public void init() { }
    @Override public void beginPhase() { }
    @Override public void checkEnv(Object bootSource) { }
    @Override public ReEntranceLock getReEntranceLock() { return lock; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault"); }
    @Override public IContainerHandle getPrimaryContainer() { return primary; }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    /**
     * "SERVER" or "CLIENT", as fixed by the first prepare.
     */
    @Override public String getSideName() { return MixinLaunch.side(); }
    @Override public CompatibilityLevel getMinCompatibilityLevel() { return CompatibilityLevel.JAVA_8; }
    @Override public CompatibilityLevel getMaxCompatibilityLevel() { return CompatibilityLevel.JAVA_25; }

    @Override
    public void offer(IMixinInternal internal) {
        // Only the transformer factory is kept; other offered internals are ignored.
        if (internal instanceof IMixinTransformerFactory offered) factory = offered;
    }

    /** The transformer, made once Mixin has offered its factory (after the bootstrap). */
    synchronized IMixinTransformer transformer() {
        // Built at most once; being synchronized, concurrent callers get the same instance.
        // Without an offered factory this stays null, prepare passes null to the loader, and
        // classes load without mixins.
        if (transformer == null && factory != null) transformer = factory.createTransformer();
        return transformer;
    }

    @Override
    public ILogger getLogger(String name) {
        return LOGGERS.computeIfAbsent(name, LaunchLogger::new);
    }

    /**
     * Mixin reads its configs here. The mods' configs are written for the real game, where every target
     * exists; on the stand-in a missing target must not stop the host, so each config read from a mod
     * counts its injections as optional ({@code injectors.defaultRequire} 0). Whether a config is required
     * is lifted by the {@code mixin.env.ignoreRequired} option the launcher sets.
     */
    @Override
    public InputStream getResourceAsStream(String name) {
        InputStream in = MixinLaunch.loader().getResourceAsStream(name);
        // Missing resources and anything not named "*.mixins.json" pass through untouched.
        if (in == null || !name.endsWith(".mixins.json")) return in;
        // Closes the original stream once its bytes are read, since a new stream is returned in
        // its place.
        try (in) {
            JsonObject config = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // {"injectors":{"defaultRequire":1,"maxShiftBy":2}} becomes
            // {"injectors":{"defaultRequire":0,"maxShiftBy":2}}. A config without injectors gains
            // {"defaultRequire":0}, and other keys are kept.
            JsonObject injectors = config.has("injectors") ? config.getAsJsonObject("injectors") : new JsonObject();
            injectors.addProperty("defaultRequire", 0);
            config.add("injectors", injectors);
            return new ByteArrayInputStream(config.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // Malformed JSON, a non-object root or a non-object injectors value lands here, and
            // the config then reads as absent.
            getLogger("mixin").error("Could not read mixin config " + name, e);
            return null;
        }
    }

    // IClassProvider

    @Override
    @Deprecated
    public URL[] getClassPath() {
        // Only the game loader's own URLs.
        return MixinLaunch.loader().getURLs();
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, MixinLaunch.loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, MixinLaunch.loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        // Agent classes come from this service's own loader, the launcher side, not the game
        // loader.
        return Class.forName(name, initialize, LaunchMixinService.class.getClassLoader());
    }

    // IClassBytecodeProvider

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        // Mixin may pass internal names, so "a/b/C" becomes "a.b.C".
        String binary = name.replace('/', '.');
        // Bytes are always the untransformed ones, whatever runTransformers says, so targets are
        // read before any mixin touches them.
        byte[] bytes = MixinLaunch.loader().originalBytes(binary);
        if (bytes == null) throw new ClassNotFoundException(binary);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    // IClassTracker

    @Override
    public void registerInvalidClass(String className) {
    }

    @Override
    public boolean isClassLoaded(String className) {
        return MixinLaunch.loader().isLoaded(className);
    }

    @Override
    public String getClassRestrictions(String className) {
        // The empty string means the class has no restrictions.
        return "";
    }
}
