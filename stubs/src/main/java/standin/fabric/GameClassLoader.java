// Stand-in for Fabric Loader's game class loader (no registry serves Fabric Loader here).
package standin.fabric;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.CodeSigner;
import java.security.CodeSource;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first loader for game, Fabric API and mod classes: it defines them itself, from the mod
 * jars first and then from the parent's resources, after Mixin has transformed them. The JDK,
 * Mixin, ASM, SLF4J, Gson and the loader's own API stay with the parent.
 */
final class GameClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final String[] PARENT_ONLY = {
        "java.", "javax.", "jdk.", "sun.", "org.spongepowered.", "org.objectweb.asm.", "org.slf4j.",
        "com.google.gson.", "net.fabricmc.api.", "net.fabricmc.loader.", "standin."
    };

    /** Set once Mixin reached its default phase; no game class may load before. */
    volatile IMixinTransformer transformer;

    GameClassLoader(URL[] modJars, ClassLoader parent) {
        super("game", modJars, parent);
    }

    static boolean parentOnly(String name) {
        for (String prefix : PARENT_ONLY) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Where the bytes of a class (binary name) are, looked up the way loadClass does. */
    URL classUrl(String name) {
        String path = name.replace('.', '/') + ".class";
        URL url = parentOnly(name) ? null : findResource(path);
        return url != null ? url : getParent().getResource(path);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentOnly(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = classUrl(name);
                if (url == null || "jrt".equals(url.getProtocol())) {
                    return super.loadClass(name, resolve);
                }
                c = define(name, url);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private Class<?> define(String name, URL url) throws ClassNotFoundException {
        byte[] bytes;
        CodeSource source = null;
        try {
            URLConnection connection = url.openConnection();
            try (InputStream in = connection.getInputStream()) {
                bytes = in.readAllBytes();
            }
            if (connection instanceof JarURLConnection jar) {
                source = new CodeSource(jar.getJarFileURL(), (CodeSigner[]) null);
            }
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        IMixinTransformer mixin = transformer;
        if (mixin == null) {
            throw new IllegalStateException("Game class " + name + " was loaded before Mixin was ready");
        }
        try {
            bytes = mixin.transformClassBytes(name, name, bytes);
        } catch (Throwable t) {
            // May happen on any thread: log, start the exit, and let this thread unwind.
            Launcher.LOG.error("Mixin could not transform {}; stopping", name, t);
            Launcher.exitSoon();
            throw t;
        }
        return defineClass(name, bytes, 0, bytes.length, source);
    }
}
