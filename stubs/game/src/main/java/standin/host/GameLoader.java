// Stand-in for the Fabric Loader's game class loader: loads the game and the mods itself, each class through Mixin.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Child-first loader of one game instance. Only the JDK, Mixin/ASM, the shared libraries and the
 * host itself come from the parent; everything else found on its own URLs is defined here after
 * Mixin has transformed it. Classes of mixin packages are never loaded: Mixin reads their bytes.
 */
final class GameLoader extends URLClassLoader {
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.",
        "org.spongepowered.", "org.objectweb.asm.", "com.google.gson.", "com.google.common.",
        "org.joml.", "it.unimi.dsi.fastutil.", "org.apache.logging.", "org.slf4j.",
        "org.junit.", "org.opentest4j.", "org.apiguardian.", "standin.host.",
    };
    private static final ThreadLocal<GameLoader> ACTIVE = new ThreadLocal<>();
    private static volatile GameLoader latest;

    private final List<String> mixinPackages;
    private final List<String> hidden = new ArrayList<>();

    static {
        registerAsParallelCapable();
    }

    /**
     * @param hiddenRoots class path entries holding a mod: the parent may have them, but neither
     *                    their classes nor their resources are seen through this loader
     */
    GameLoader(List<URL> urls, List<URL> hiddenRoots, List<String> mixinPackages, ClassLoader parent) {
        super("game", urls.toArray(URL[]::new), parent);
        this.mixinPackages = List.copyOf(mixinPackages);
        for (URL root : hiddenRoots) {
            String s = root.toString();
            hidden.add(s.endsWith("/") ? s : "jar:" + s + "!/");
        }
        latest = this;
    }

    /** The loader transforming on this thread, or else the one made last. */
    static GameLoader current() {
        GameLoader loader = ACTIVE.get();
        return loader != null ? loader : latest;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && !parentFirst(name)) {
                c = defineGameClass(name);
            }
            if (c == null) {
                if (isHidden(getParent().getResource(name.replace('.', '/') + ".class"))) {
                    throw new ClassNotFoundException(name + " is only in a mod outside the mods folder");
                }
                c = getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private Class<?> defineGameClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        if (url == null) {
            return null;
        }
        for (String pkg : mixinPackages) {
            if (name.startsWith(pkg)) {
                throw new ClassNotFoundException(name + " is a mixin class: Mixin applies it, nothing may load it");
            }
        }
        byte[] bytes = read(url, name);
        GameLoader before = ACTIVE.get();
        ACTIVE.set(this);
        try {
            bytes = Launch.transform(name, bytes);
        } finally {
            ACTIVE.set(before);
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            try {
                definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
            } catch (IllegalArgumentException alreadyDefined) {
                // Another thread defined it first.
            }
        }
        CodeSource source = new CodeSource(root(url, path), (CodeSigner[]) null);
        return defineClass(name, bytes, 0, bytes.length, source);
    }

    /** The class file as it is on disk (own URLs first, then the parent's), or null. */
    byte[] originalBytes(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        if (url == null) {
            url = getParent().getResource(path);
        }
        return url == null ? null : read(url, name);
    }

    private static byte[] read(URL url, String name) throws ClassNotFoundException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private static URL root(URL url, String path) {
        String s = url.toString();
        try {
            if (s.startsWith("jar:") && s.contains("!/")) {
                return URI.create(s.substring(4, s.indexOf("!/"))).toURL();
            }
            return URI.create(s.substring(0, s.length() - path.length())).toURL();
        } catch (IOException | IllegalArgumentException e) {
            return url;
        }
    }

    private boolean isHidden(URL url) {
        if (url != null) {
            String s = url.toString();
            for (String prefix : hidden) {
                if (s.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Own URLs only (a jar's manifest Class-Path counts as own), mods outside the mods folder left out. */
    @Override
    public URL findResource(String name) {
        URL url = super.findResource(name);
        if (!isHidden(url)) {
            return url;
        }
        try {
            Enumeration<URL> all = findResources(name);
            return all.hasMoreElements() ? all.nextElement() : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        List<URL> shown = new ArrayList<>();
        for (URL url : Collections.list(super.findResources(name))) {
            if (!isHidden(url)) {
                shown.add(url);
            }
        }
        return Collections.enumeration(shown);
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        if (url == null) {
            url = getParent().getResource(name);
        }
        return isHidden(url) ? null : url;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Set<URL> all = new LinkedHashSet<>(Collections.list(findResources(name)));
        for (URL url : Collections.list(getParent().getResources(name))) {
            if (!isHidden(url)) {
                all.add(url);
            }
        }
        return Collections.enumeration(new ArrayList<>(all));
    }
}
