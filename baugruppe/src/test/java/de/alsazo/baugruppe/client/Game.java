package de.alsazo.baugruppe.client;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import standin.host.Launch;
import standin.relay.RelayServer;

/** One player's game as users run it: the mod jar and the Litematica replacement in its mods folder. */
final class Game {
    private static List<Path> mods;
    private static RelayServer relay;
    final Path dir;
    private final Function<String, String> console;

    private Game(Path dir, Function<String, String> console) {
        this.dir = dir;
        this.console = console;
    }

    /** The group service replacement, started once on a free loopback port. */
    static synchronized String relay() throws IOException {
        if (relay == null) relay = RelayServer.start(0);
        return "http://localhost:" + relay.port();
    }

    /** A player whose settings point at the group service; extra arguments go to the launcher. */
    static Game start(Path dir, String name, String... extra) throws IOException {
        Path settings = dir.resolve("config/baugruppe/settings.json");
        if (!Files.exists(settings)) {
            Files.createDirectories(settings.getParent());
            Files.writeString(settings, "{\"relay\":\"" + relay() + "\"}");
        }
        return launch(dir, name, extra);
    }

    static Game launch(Path dir, String name, String... extra) throws IOException {
        Path folder = Files.createDirectories(dir.resolve("mods"));
        synchronized (Game.class) {
            if (mods == null) mods = List.of(jar(BaugruppeClient.class), jar(fi.dy.masa.litematica.data.DataManager.class));
        }
        Files.copy(mods.get(0), folder.resolve("baugruppe.jar"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(mods.get(1), folder.resolve("litematica.jar"), StandardCopyOption.REPLACE_EXISTING);
        List<String> args = new ArrayList<>(List.of("--gameDir", dir.toString(), "--name", name));
        args.addAll(List.of(extra));
        return new Game(dir, Launch.start(args.toArray(String[]::new)));
    }

    /** Runs a console command; a command the console refuses fails the test. */
    String run(String command) {
        String result = console.apply(command);
        if (result.startsWith("error:")) fail(command + " -> " + result);
        return result;
    }

    /** Opens the menu afresh on a tab. */
    Game open(String tab) {
        run("close");
        run("/bg");
        return click(tab);
    }

    /** Clicks the widgets (or texts) with these labels, each once the client is no longer busy. */
    Game click(String... labels) {
        for (String label : labels) {
            for (int i = 0; i < 200 && screen().contains("\"Synchronizing... "); i++) run("wait 50");
            run("click " + label);
        }
        return this;
    }

    /** Replaces the text of the field with that hint. */
    Game fill(String field, String text) {
        run("click " + field);
        run("key END");
        for (int i = 0; i < 64; i++) run("key BACKSPACE");
        if (!text.isEmpty()) run("type " + text);
        return this;
    }

    String screen() {
        return run("screen");
    }

    /** Lets game time pass until the screen dump shows the text; fails after about 20 seconds. */
    String until(String text) {
        String screen = "";
        for (int i = 0; i < 200; i++) {
            screen = screen();
            if (screen.contains(text)) return screen;
            run("wait 100");
        }
        return fail("never showed \"" + text + "\":\n" + screen);
    }

    /** The first group of the pattern in the screen dump. */
    String find(String regex) {
        String screen = screen();
        Matcher matcher = Pattern.compile(regex).matcher(screen);
        return matcher.find() ? matcher.group(1) : fail("no " + regex + " in:\n" + screen);
    }

    /** Signs in to the group service with this player's own key; returns the id of their first group. */
    String firstGroup(RelayClient relay, String name) throws Exception {
        String key = Wire.GSON.fromJson(Files.readString(dir.resolve("config/baugruppe/settings.json")), JsonObject.class)
                .get("clientKey").getAsString();
        relay.connect(relay(), key, name, id -> false).get(10, TimeUnit.SECONDS);
        return relay.call("GET", "groups", null).get(10, TimeUnit.SECONDS).getAsJsonArray("groups").get(0)
                .getAsJsonObject().get("id").getAsString();
    }

    /** A jar of the code source holding the class: the built jar, or one made from its classes folder. */
    private static Path jar(Class<?> type) throws IOException {
        Path source;
        try {
            source = Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        if (!Files.isDirectory(source)) return source;
        Path jar = Files.createTempFile("mod", ".jar");
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file);
             Stream<Path> files = Files.walk(source)) {
            for (Path path : files.filter(Files::isRegularFile).sorted().toList()) {
                out.putNextEntry(new JarEntry(source.relativize(path).toString().replace('\\', '/')));
                Files.copy(path, out);
                out.closeEntry();
            }
        }
        jar.toFile().deleteOnExit();
        return jar;
    }
}
