// Stand-in for the Fabric Loader's launcher: reads the mods folder, boots Mixin and starts the game with the mods.
package standin.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Starts one game instance: {@code --gameDir <dir>} (default {@code run}), {@code --name <player>}
 * (default {@code Player}), {@code --server <address>} (default {@code localhost}).
 */
public final class Launch {
    private static final String CONSOLE = "standin.console.Console";

    /** A mod found in the mods folder. */
    private record Mod(String id, Path jar, List<String> clientEntrypoints, List<String> mixinConfigs,
                       List<String> mixinPackages) {
    }

    private static IMixinTransformer transformer;
    private static List<String> mixinConfigs;

    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        GameLoader loader = boot(args);
        call(loader, "loop", new Class<?>[] {InputStream.class, PrintStream.class}, System.in, System.out);
        // The game closes with its input, even if a mod left threads running.
        System.exit(0);
    }

    /**
     * Starts a game instance in this JVM with its own class loader and returns its command runner
     * (Console.run). May be called again for another player.
     */
    public static Function<String, String> start(String... args) {
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        GameLoader loader;
        try {
            loader = boot(args);
        } finally {
            thread.setContextClassLoader(before);
        }
        return line -> {
            ClassLoader previous = thread.getContextClassLoader();
            Thread.currentThread().setContextClassLoader(loader);
            try {
                return (String) call(loader, "run", new Class<?>[] {String.class}, line);
            } finally {
                Thread.currentThread().setContextClassLoader(previous);
            }
        };
    }

    private static GameLoader boot(String[] args) {
        Path gameDir = Path.of("run");
        String name = "Player";
        String server = "localhost";
        for (int i = 0; i < args.length; i++) {
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value after " + args[i]);
            }
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--name" -> name = args[++i];
                case "--server" -> server = args[++i];
                default -> throw new IllegalArgumentException("unknown argument " + args[i]
                        + " (use --gameDir <dir>, --name <player>, --server <address>)");
            }
        }
        gameDir = gameDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(gameDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Mod> mods = readMods(gameDir.resolve("mods"));
        List<URL> urls = new ArrayList<>();
        List<URL> hidden = new ArrayList<>();
        // Mods on the JVM class path are hidden from the game, so only the mods folder supplies
        // mods. The Fabric Loader also loads mods it finds on the class path.
        for (Path entry : classPath()) {
            (isMod(entry) ? hidden : urls).add(toUrl(entry));
        }
        List<String> mixinPackages = new ArrayList<>();
        for (Mod mod : mods) {
            urls.add(toUrl(mod.jar()));
            mixinPackages.addAll(mod.mixinPackages());
        }
        GameLoader loader = new GameLoader(urls, hidden, mixinPackages, Launch.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        bootMixin(mods.stream().flatMap(m -> m.mixinConfigs().stream()).toList());
        System.err.println("[host] " + mods.size() + " mod(s) from " + gameDir.resolve("mods") + ": "
                + String.join(", ", mods.stream().map(Mod::id).toList()));

        call(loader, "boot", new Class<?>[] {Path.class, String.class, String.class}, gameDir, name, server);
        for (Mod mod : mods) {
            for (String entrypoint : mod.clientEntrypoints()) {
                try {
                    Class<?> type = Class.forName(entrypoint, true, loader);
                    Object instance = type.getDeclaredConstructor().newInstance();
                    // Only client entrypoints run here, each through a no-argument constructor.
                    // The Fabric Loader also runs the main entrypoints (onInitialize) before them.
                    type.getMethod("onInitializeClient").invoke(instance);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("client entrypoint " + entrypoint + " of mod " + mod.id()
                            + " failed", e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("client entrypoint " + entrypoint + " of mod " + mod.id()
                            + " cannot be created", e);
                }
            }
        }
        call(loader, "started", new Class<?>[0]);
        return loader;
    }

    /** Mixin is global to the JVM: it is booted once, and every later start must bring the same configs. */
    private static synchronized void bootMixin(List<String> configs) {
        if (transformer != null) {
            if (!configs.equals(mixinConfigs)) {
                throw new IllegalStateException("Mixin is booted once per JVM with the configs " + mixinConfigs
                        + "; another game instance in this JVM cannot use " + configs);
            }
            return;
        }
        MixinBootstrap.init();
        // The side is fixed to CLIENT, where the Fabric Loader sets it from the environment it
        // runs in.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        configs.forEach(Mixins::addConfiguration);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot move Mixin to its DEFAULT phase", e);
        }
        if (HostMixinService.factory == null) {
            throw new IllegalStateException("Mixin did not offer a transformer factory to the host service");
        }
        transformer = HostMixinService.factory.createTransformer();
        mixinConfigs = List.copyOf(configs);
    }

    /** Passes a class's bytes through Mixin (before Mixin is booted, they stay as they are). */
    static byte[] transform(String name, byte[] bytes) {
        IMixinTransformer t;
        synchronized (Launch.class) {
            t = transformer;
        }
        if (t == null) {
            return bytes;
        }
        synchronized (t) {
            return t.transformClassBytes(name, name, bytes);
        }
    }

    private static Object call(ClassLoader loader, String method, Class<?>[] types, Object... args) {
        try {
            return Class.forName(CONSOLE, true, loader).getMethod(method, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(CONSOLE + "." + method + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + CONSOLE + "." + method, e);
        }
    }

    private static List<Mod> readMods(Path modsDir) {
        List<Mod> mods = new ArrayList<>();
        if (!Files.isDirectory(modsDir)) {
            return mods;
        }
        List<Path> jars;
        try (Stream<Path> files = Files.list(modsDir)) {
            // Only .jar files directly in the mods folder are read, in path order. Dependencies
            // and jars nested in a mod are not handled, unlike the Fabric Loader, which resolves
            // both.
            jars = files.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Path jar : jars) {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                JsonObject json = readJson(zip, "fabric.mod.json");
                if (json == null) {
                    continue;
                }
                List<String> entrypoints = new ArrayList<>();
                JsonObject points = json.getAsJsonObject("entrypoints");
                if (points != null && points.has("client")) {
                    // Each entry must be a string. The Fabric Loader also accepts an object naming
                    // a value and an adapter, which getAsString rejects here with an exception.
                    points.getAsJsonArray("client").forEach(e -> entrypoints.add(e.getAsString()));
                }
                List<String> configs = new ArrayList<>();
                List<String> packages = new ArrayList<>();
                if (json.has("mixins")) {
                    for (JsonElement e : json.getAsJsonArray("mixins")) {
                        // A mixin config entry must be a plain name too. The Fabric Loader also
                        // takes an object with a config and an environment.
                        configs.add(e.getAsString());
                        JsonObject config = readJson(zip, e.getAsString());
                        if (config == null) {
                            throw new IllegalStateException("mod jar " + jar + " names the missing mixin config "
                                    + e.getAsString());
                        }
                        if (config.has("package")) {
                            packages.add(config.get("package").getAsString() + ".");
                        }
                    }
                }
                mods.add(new Mod(json.get("id").getAsString(), jar, entrypoints, configs, packages));
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read mod jar " + jar, e);
            }
        }
        return mods;
    }

    private static JsonObject readJson(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** The JVM's class path, with the Class-Path of manifest-only jars (as test runners write them) expanded. */
    private static Set<Path> classPath() {
        Set<Path> entries = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                addEntry(Path.of(entry), entries);
            }
        }
        return entries;
    }

    private static void addEntry(Path path, Set<Path> entries) {
        path = path.toAbsolutePath().normalize();
        if (!Files.exists(path) || !entries.add(path) || Files.isDirectory(path)) {
            return;
        }
        try (JarFile jar = new JarFile(path.toFile())) {
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath != null) {
                for (String item : classPath.trim().split("\\s+")) {
                    if (!item.isEmpty()) {
                        addEntry(Path.of(path.toUri().resolve(item)), entries);
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // Not a jar or a bad Class-Path item: the entry is kept as it is.
        }
    }

    private static boolean isMod(Path entry) {
        if (Files.isDirectory(entry)) {
            return Files.isRegularFile(entry.resolve("fabric.mod.json"));
        }
        try (ZipFile zip = new ZipFile(entry.toFile())) {
            return zip.getEntry("fabric.mod.json") != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static URL toUrl(Path path) {
        try {
            return path.toUri().toURL();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
