/*
 * Loads the game's and the mods' classes from the application class path into a loader of their
 * own, so each class passes through the Mixin transformer before it is defined. loadClass splits
 * class names by prefix. Shared names are handed to the launcher's loader, so Mixin, ASM and this
 * package are one set of classes on both sides. All other names are read from this loader's URLs,
 * transformed, and defined here; the platform loader is the fallback. The transformer arrives late
 * through setTransformer, and classes defined before then are defined as read. originalBytes gives
 * Mixin the untransformed bytes.
 */
package com.melnevex.example.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.throwables.IllegalClassLoadError;
import org.spongepowered.asm.mixin.transformer.throwables.MixinTransformerError;

/**
 * Child-first loader over the application class path: defines the game's and the mods' classes itself,
 * each one after the Mixin transformer has applied the mixins that target it. The JDK, Mixin, MixinExtras,
 * ASM, SLF4J, JUnit and this launcher come from the launcher's own loader, so both sides share them.
 */
public final class GameClassLoader extends URLClassLoader {
    static {
        // Lets getClassLoadingLock hand out one lock per class name, so threads loading different
        // classes do not wait on the whole loader.
        registerAsParallelCapable();
    }

    /**
     * Matched with startsWith, so each prefix ends in a dot: "org.slf4j." takes org.slf4j.Logger
     * but not org.slf4jx.Foo. The launcher's own package is shared so that MixinLaunch's static
     * loader field is one field for both sides.
     */
    private static final List<String> SHARED = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "com.llamalad7.", "org.objectweb.asm.", "org.slf4j.", "org.junit.",
            "org.opentest4j.", "org.apiguardian.", GameClassLoader.class.getPackageName() + ".");
    /** Classes Mixin makes up at run time (argument holders of @ModifyArgs); defined here. */
    private static final String SYNTHETIC = "org.spongepowered.asm.synthetic.";

    /**
     * Shared classes are delegated to this loader, and originalBytes falls back to its resources.
     */
    private final ClassLoader launcher;
    /**
     * Filled lazily by domainOf, one entry per class-path root; concurrent because loading runs in
     * parallel.
     */
    private final Map<URL, ProtectionDomain> domains = new ConcurrentHashMap<>();
    /**
     * Written once by MixinLaunch.prepare and read by any loading thread; while it is null,
     * defineGameClass defines bytes untouched and cannot generate synthetic classes.
     */
    private volatile IMixinTransformer transformer;

    GameClassLoader(URL[] classPath, ClassLoader launcher) {
        super("melnevex-game", classPath, ClassLoader.getPlatformClassLoader());
        this.launcher = launcher;
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    /**
     * Mixin passes internal names, so "a/b/C" is turned into "a.b.C" before the lookup.
     */
    boolean isLoaded(String name) {
        return findLoadedClass(name.replace('/', '.')) != null;
    }

    static boolean shared(String name) {
        // Checked first because this prefix also starts with the shared "org.spongepowered.";
        // without it, the generated classes would be asked of the launcher, which has no bytes for
        // them.
        if (name.startsWith(SYNTHETIC)) return false;
        for (String prefix : SHARED) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Holding the per-name lock makes the check and the definition one step, so two threads
        // cannot both define a name; a second defineClass of the same name would fail.
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                if (shared(name)) {
                    type = launcher.loadClass(name);
                } else {
                    type = defineGameClass(name);
                    // Null means this class path has no bytes for the name, so the platform loader
                    // is asked; it throws ClassNotFoundException when it has no such class either.
                    if (type == null) type = getParent().loadClass(name);
                }
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** The class file's bytes as they stand on the class path, before any mixin (null when there is none). */
    byte[] originalBytes(String name) throws IOException {
        // This loader's URLs come first, then the launcher's resources, so shared classes such as
        // Mixin's also have bytes to read.
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) url = launcher.getResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    private Class<?> defineGameClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        byte[] bytes;
        if (url != null) {
            try (InputStream in = url.openStream()) {
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        } else if (name.startsWith(SYNTHETIC) && transformer != null) {
            bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) return null;
        } else {
            return null;
        }
        if (transformer != null) {
            try {
                // The same name is passed as both the raw and the transformed name because no
                // remapping happens here.
                bytes = transformer.transformClassBytes(name, name, bytes);
            } catch (IllegalClassLoadError e) {
                // A mixin class itself: only its targets carry its code.
                NoClassDefFoundError failure = new NoClassDefFoundError(name + ": " + e.getMessage());
                failure.initCause(e);
                throw failure;
            } catch (MixinTransformerError e) {
                // The host goes on with the class as it stands; what its mixins would add is missing.
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                System.err.println("[mixin/ERROR] The mixins of " + name + " could not be applied, loading it without them: " + cause);
            }
        }
        // A class in the unnamed package skips this step; otherwise its package exists, with no
        // manifest attributes, before the class is defined.
        definePackageOf(name);
        // Generated classes have no URL and get a null domain, which defineClass replaces with the
        // default one.
        return defineClass(name, bytes, 0, bytes.length, url != null ? domainOf(url, path) : null);
    }

    private void definePackageOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) return;
        String pkg = name.substring(0, dot);
        if (getDefinedPackage(pkg) == null) {
            try {
                definePackage(pkg, null, null, null, null, null, null, null);
            } catch (IllegalArgumentException raced) {
                // Another thread defined it first.
            }
        }
    }

    /** One protection domain per class-path entry, whose code source is that entry (a jar or a folder). */
    private ProtectionDomain domainOf(URL url, String path) {
        URL root;
        try {
            // For example, jar:file:/x/m.jar!/a/B.class gives the root file:/x/m.jar.
            if (url.getProtocol().equals("jar")) {
                root = ((JarURLConnection) url.openConnection()).getJarFileURL();
            } else {
                String spec = url.toString();
                // In a folder the class path is cut off the end: file:/x/cls/a/B.class minus
                // "a/B.class" leaves file:/x/cls/.
                root = java.net.URI.create(spec.substring(0, spec.length() - path.length())).toURL();
            }
        } catch (IOException e) {
            // A null domain falls back to defineClass's default domain.
            return null;
        }
        // Every class from the same root shares one domain whose code source is that root.
        return domains.computeIfAbsent(root, r -> new ProtectionDomain(new CodeSource(r, (Certificate[]) null), null, this, null));
    }
}
