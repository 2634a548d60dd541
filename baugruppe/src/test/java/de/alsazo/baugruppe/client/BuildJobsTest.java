/*
 * End-to-end tests of shared builds that start real game clients through Game, each player in its
 * own folder under the test's temporary directory, and check what every client's screen dump
 * shows. The static helpers chain: share writes the house schematic into Alex's folder, founds
 * "Crew" via GroupJobsTest.founder, opens the file locally and shares it; member reads the
 * founder's invitation code from the screen and joins a new player. The tests then mix clicks with
 * console commands such as setblock, use, tp and wait. The last test reads the group's state from
 * the service through RelayClient.
 */
package de.alsazo.baugruppe.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7 to 13: sharing, showing, opening, moving, areas, progress and completion of a build. */
class BuildJobsTest {
    /**
     * A fresh directory per test; players live in subfolders so their settings, mods and caches
     * stay apart.
     */
    @TempDir
    Path dir;

    /** Opens schematics/house.litematic locally at 1 -60 2 (stone floor, stair at the origin, water above). */
    static Game openLocally(Game game, String file) {
        game.open("Builds").click("File").fill("File name in", file);
        // The origin 1 -60 2 is what later checks rely on: job10 expects "X 1   Y -60   Z 2", and
        // job13 places cell i at (1 + i%3, -60 + i/9, 2 + i/3%3).
        game.fill("World coordinate X", "1").fill("World coordinate Y", "-60").fill("World coordinate Z", "2");
        game.click("Open locally");
        return game;
    }

    /** Alex founds "Crew", opens the house locally and shares it as "House". */
    static Game share(Path dir) throws IOException {
        // The file goes into Alex's own schematics folder, where openLocally looks it up by name
        // (job09 does the same for a player at the root folder).
        Litematic.house(dir.resolve("alex/schematics/house.litematic"));
        Game alex = GroupJobsTest.founder(dir.resolve("alex"), "Alex");
        openLocally(alex, "house.litematic").until("Local schematic loaded");
        // "Back" leaves the file view for the build form, where the name is entered before
        // sharing.
        alex.click("Back").fill("Build name", "House").click("Share selection").until("Schematic shared");
        alex.until("Active builds (1)");
        return alex;
    }

    /** A new player who joins the founder's group with its code, left on the Builds tab. */
    static Game member(Game founder, Path dir, String name, String... extra) throws IOException {
        // The code is read from the value attribute in the screen dump: ten capital letters or
        // digits.
        String code = founder.open("Groups").click("Invite friends").find("value=\"([A-Z0-9]{10})\"");
        founder.run("close");
        // Extra arguments reach the launcher, e.g. "--server LOCALHOST" in job08.
        Game game = Game.start(dir, name, extra).open("Groups");
        // Joining waits for the connection, else the join request has no service to go to.
        game.until("Connected");
        game.click("Join").fill("Paste invitation code", code).click("Join group").until("Joined group.");
        return game.click("Builds");
    }

    @Test
    void job07ShareABuild() throws IOException {
        Game alex = share(dir);
        Game sam = member(alex, dir.resolve("sam"), "Sam");
        sam.until("Active builds (1)");
        assertTrue(sam.screen().contains("\"House\""));
    }

    @Test
    void job08ShowAndHideInItsOwnWorldOnly() throws IOException {
        Game alex = share(dir);
        // Sam starts with --server LOCALHOST and can show the build; Kim below uses another server
        // and is refused.
        Game sam = member(alex, dir.resolve("sam"), "Sam", "--server", "LOCALHOST");
        sam.click("Show").until("Schematic loaded");
        sam.until("visible");
        // Showing downloads the schematic into Sam's shared cache: exactly one .litematic file is
        // found.
        try (Stream<Path> cached = Files.walk(dir.resolve("sam/config/baugruppe/shared"))) {
            assertEquals(1, cached.filter(path -> path.toString().endsWith(".litematic")).count());
        }
        sam.click("Hide").until("Show");
        Game kim = member(alex, dir.resolve("kim"), "Kim", "--server", "other.example");
        kim.click("Show").until("belongs to another server or dimension");
    }

    @Test
    void job09OpenALocalSchematic() throws IOException {
        Litematic.house(dir.resolve("schematics/house.litematic"));
        Game game = Game.start(dir, "Alex");
        openLocally(game, "missing.litematic").until("missing.litematic");
        // A non-numeric X is rejected before any file is read; the next line puts back a valid X
        // and a real file name.
        game.fill("World coordinate X", "one").click("Open locally").until("Coordinates must be whole numbers.");
        game.fill("World coordinate X", "1").fill("File name in", "house.litematic").click("Open locally");
        game.until("Local schematic loaded");
    }

    @Test
    void job10MoveABuild() throws IOException {
        Game alex = share(dir);
        Game sam = member(alex, dir.resolve("sam"), "Sam");
        sam.click("Show").until("Schematic loaded");
        sam.click("House").until("X 1   Y -60   Z 2");
        // (?s) lets .* span lines, while [^\n]* keeps "inactive" on the same line as the Move
        // button: only the build's creator may move it.
        assertTrue(sam.screen().matches("(?s).*button \"Move\"[^\\n]*inactive.*"));
        // One click on the rotation button moves it from 0° on; Sam sees the result as
        // CLOCKWISE_90.
        alex.open("Builds").click("House").click("Move").fill("World coordinate X", "5").click("Rotation: 0°");
        alex.click("Apply for group").until("Shared position updated.");
        sam.until("X 5   Y -60   Z 2");
        sam.until("Rotation: CLOCKWISE_90");
        // The creator's placement came from his own file; the downloaded copy holds the same bytes.
        alex.open("Builds").click("Hide").until("\"Show\"");
        alex.click("Show").until("Schematic loaded");
    }

    @Test
    void job11Areas() throws IOException {
        Game alex = share(dir);
        alex.click("House").click("Areas: who builds what").click("Reserve for me").until("reserved (a note for your group)");
        // The reserved area covers Y -60 to -59, both layers of the 3x2x3 house.
        alex.until("Y -60–-59 · You");
        alex.click("Show only this").click("Preview").until("y = -60 - -59");
        alex.run("close");
        alex.run("tp 2 -60 3");
        // The house spans x 1..4, y -60..-58 and z 2..5 in block bounds; the reserved cuboid is
        // drawn 0.02 outside each face, e.g. 1 - 0.02 = 0.98.
        assertTrue(alex.run("gizmos").contains("cuboid 0.98 -60.02 1.98 .. 4.02 -57.98 5.02"));
        assertTrue(alex.screen().contains("Y -60–-59 · Reserved by You"));
        alex.open("Builds").click("House").click("Areas: who builds what").click("Release").until("Area released.");
        alex.until("Nothing reserved yet");
    }

    @Test
    void job12ProgressReachesTheGroup() throws IOException {
        Game alex = share(dir);
        Game sam = member(alex, dir.resolve("sam"), "Sam");
        sam.click("Show").until("Schematic loaded");
        // Each game has its own world; Sam's shows the same stone, seen before Alex places it.
        sam.run("setblock 2 -60 2 minecraft:stone");
        // Slot 0 gets stone and is selected, so "use" places stone at 2 -60 2, cell 1 of the house
        // floor, which the schematic wants as stone.
        alex.run("give 0 minecraft:stone 4");
        alex.run("select 0");
        alex.run("use 2 -60 2");
        alex.open("Builds").click("House").click("Areas: who builds what").until("You 1");
        // Sam's count only changes once Alex's progress has reached the group; 5.5 seconds of game
        // time pass first.
        alex.run("wait 5500");
        sam.click("House").click("Areas: who builds what").until("Alex 1");
    }

    @Test
    void job13CompletionExpiresAndIsVoidedByChanges() throws IOException {
        Game alex = share(dir);
        int[] cells = Litematic.house();
        // Air cells are skipped. Example: cell 13 (water) lands at x 1 + 13%3 = 2, y -60 + 13/9 =
        // -59, z 2 + 4%3 = 3.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == 0) continue;
            alex.run("setblock " + (1 + i % 3) + " " + (-60 + i / 9) + " " + (2 + i / 3 % 3) + " " + Litematic.PALETTE.get(cells[i]));
        }
        Path file = dir.resolve("alex/schematics/house.litematic");
        // Same blocks but Version 5, so Alex's local file no longer matches the group's copy and
        // the verifier reports a mismatch.
        var changed = Litematic.tag(3, 2, 3, Litematic.PALETTE, cells);
        changed.putInt("Version", 5);
        Litematic.write(file, changed);
        alex.click("House").click("Complete").click("Run verifier").until("does not match the group's schematic");
        // Rewriting the original house makes the file match again.
        Litematic.house(file);
        alex.click("Run verifier").until("The entire schematic matches");
        // A section update (BlockPacketsMixin on handleChunkBlocksUpdate) voids the result too.
        alex.run("fill 3 -59 4 3 -59 4 minecraft:stone");
        alex.until("Blocks in the verification area changed");
        // 3 -59 4 is cell 17 (x 2, y 1, z 2), air in the schematic, so clearing it restores a
        // matching world.
        alex.run("setblock 3 -59 4 minecraft:air");
        alex.click("Run verifier").until("The entire schematic matches");
        // 31 seconds of game time pass without changes, long enough for the verified result to
        // expire.
        alex.run("wait 31000");
        alex.until("Verification expired");
        alex.click("Run verifier").until("The entire schematic matches");
        alex.click("Done").until("Build completed for the whole group");
        alex.open("Builds").until("Completed (1)");
        // Reopening a completed build brings back the Complete button and the active count of one.
        alex.click("Completed (1)").click("Open").click("Reopen").until("Complete");
        alex.open("Builds").until("Active builds (1)");
    }

    /** 5000 cells are scanned faster than heartbeats go: each carries at most 2000, the rest follow. */
    @Test
    void heartbeatsCarryAtMostTwoThousandObservations() throws Exception {
        // 20 x 10 x 25 = 5000 cells, all stone, far more than one heartbeat may carry.
        int[] cells = new int[20 * 10 * 25];
        java.util.Arrays.fill(cells, 1);
        Litematic.write(dir.resolve("alex/schematics/big.litematic"), Litematic.tag(20, 10, 25, Litematic.PALETTE, cells));
        Game alex = GroupJobsTest.founder(dir.resolve("alex"), "Alex");
        openLocally(alex, "big.litematic").until("Local schematic loaded");
        try (RelayClient relay = new RelayClient()) {
            // The test signs in to the service as Alex with his key to read the group's raw
            // observations.
            String group = alex.firstGroup(relay, "Alex");
            alex.click("Back").fill("Build name", "Big").click("Share selection").until("Schematic shared");
            // Starts at 0 and records each new total, so consecutive entries show what a heartbeat
            // added.
            List<Integer> counts = new ArrayList<>(List.of(0));
            // At most 300 polls, 100 ms of game time apart, stopping once all 5000 cells are
            // reported.
            for (int i = 0; i < 300 && counts.getLast() < cells.length; i++) {
                alex.run("wait 100");
                JsonObject observations = relay.call("GET", "groups/" + group, null).get(10, TimeUnit.SECONDS)
                        .getAsJsonObject("group").getAsJsonObject("observations");
                // The total is the sum of the sizes of all arrays under "observations".
                int count = observations.entrySet().stream()
                        .mapToInt(entry -> entry.getValue().getAsJsonArray().size()).sum();
                if (count != counts.getLast()) counts.add(count);
            }
            assertEquals(cells.length, counts.getLast(), counts.toString());
            List<Integer> steps = new ArrayList<>();
            for (int i = 1; i < counts.size(); i++) steps.add(counts.get(i) - counts.get(i - 1));
            // At least one step is exactly 2000 and none is larger, e.g. 0, 2000, 4000, 5000
            // passes.
            assertTrue(steps.contains(2_000) && steps.stream().allMatch(step -> step <= 2_000), counts.toString());
        }
    }
}
