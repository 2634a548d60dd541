/*
 * Drives a game client through the Game helper to check the schematic preview controls, schematic
 * notes, the count labels over groups of mobs, and the automatic breeder. house loads a local
 * schematic. breeding starts a client from a settings file written beforehand, pen marks a pen and
 * puts two animals in it, and breed runs the breeder in five-tick steps until a status text
 * appears. Results are read from the screen, the gizmo list, and the settings files the client
 * writes for itself and for Litematica.
 */
package de.alsazo.baugruppe.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 17, 18, 20 and 21: preview controls, schematic notes, the mob counter and the breeder. */
class WorldJobsTest {
    @TempDir
    Path dir;

    /**
     * Writes the house schematic into the schematics folder under the game directory and opens it
     * locally, returning only once it has loaded.
     */
    static Game house(Path dir) throws IOException {
        Litematic.house(dir.resolve("schematics/house.litematic"));
        Game game = BuildJobsTest.openLocally(Game.start(dir, "Alex"), "house.litematic");
        game.until("Local schematic loaded");
        return game;
    }

    @Test
    void job17PreviewControls() throws IOException {
        Game game = house(dir);
        // The house is two layers high, so the next-layer button ends at Layer 2 of 2.
        game.click("Preview", "›").until("Layer 1 of 2");
        game.click("›").until("Layer 2 of 2");
        // Holograms turns off the reserved-area overlay, and one click on the distance button
        // raises the note distance from 16 to 24 blocks; both values land in settings.json.
        game.click("Holograms", "Reserved areas in the world", "Note distance: 16 blocks").until("Note distance: 24 blocks");
        String settings = Files.readString(dir.resolve("config/baugruppe/settings.json"));
        assertTrue(settings.contains("\"areaOverlay\": false") && settings.contains("\"noteDistance\": 24"), settings);
        // Entering 3 as the single layer is refused, since only layers 1 and 2 exist.
        game.click("Layer 2 of 2").fill("Single build layer", "3").click("Single layer").until("Build layer must be between 1");
        game.click("Back", "All").until("Preview opacity");
        // find returns the slider's position as x,y; the drag runs from x 560 to the slider's own
        // x, 10 pixels below its y, which pulls the value to 0 %.
        String[] slider = game.find("slider \"Preview opacity: \\d+ %\" at (\\d+,\\d+)").split(",");
        game.run("drag 560 " + (Integer.parseInt(slider[1]) + 10) + " " + slider[0] + " " + (Integer.parseInt(slider[1]) + 10));
        assertTrue(game.screen().contains("slider \"Preview opacity: 0 %\""));
        // Opacity 0 reaches Litematica's config as rendering off and a ghost-block alpha of 0.0.
        String litematica = Files.readString(dir.resolve("config/litematica.json"));
        assertTrue(litematica.contains("\"enableSchematicRendering\":false") && litematica.contains("\"ghostBlockAlpha\":0.0"), litematica);
    }

    @Test
    void job18SchematicNotes() throws IOException {
        Game game = house(dir);
        game.click("Preview", "Notes", "Add").fill("X", "2").fill("Y", "-59").fill("Z", "2");
        game.fill("Note text", "Door here").click("Save").until("Door here");
        // Water adds one more note, so two exist before the export.
        game.click("Water").until("1 notes added");
        game.click("Export").until("Saved as");
        // Removing the second note and then the remaining one empties the list, so Import has to
        // bring back the exported note.
        game.click("× #2").click("×");
        game.until("No notes yet");
        game.click("Import").until("Door here");
        game.click("Embed in schematic copy").until("Saved as");
        game.run("close");
        // Standing four blocks from the note along z and looking at it shows an arrow gizmo and
        // the note text on the HUD.
        game.run("tp 2 -59 6");
        game.run("look 2 -59 2");
        String gizmos = game.run("gizmos");
        assertTrue(gizmos.contains("arrow"), gizmos);
        assertTrue(game.screen().contains("Door here"), "HUD label");
        // Game.launch on the same directory restarts the client, and the note is still listed.
        Game restarted = BuildJobsTest.openLocally(Game.launch(dir, "Alex"), "house.litematic");
        restarted.click("Preview", "Notes").until("Door here");
    }

    @Test
    void job20MobCounter() throws IOException {
        Game game = Game.start(dir, "Alex");
        // The three cows stand a block apart; the two pigs stand ten blocks apart and get no count
        // label.
        game.run("spawn minecraft:cow 4 -60 4");
        game.run("spawn minecraft:cow 5 -60 4");
        game.run("spawn minecraft:cow 4 -60 5");
        game.run("spawn minecraft:pig 8 -60 8");
        game.run("spawn minecraft:pig 8 -60 18");
        game.run("tick 10");
        String gizmos = game.run("gizmos");
        assertTrue(gizmos.contains("3 × Cow"), gizmos);
        assertFalse(gizmos.contains("× Pig"), gizmos);
    }

    /** A player whose breeder aims at 3 animals a pen. */
    static Game breeding(Path dir) throws IOException {
        Path settings = dir.resolve("config/baugruppe/settings.json");
        Files.createDirectories(settings.getParent());
        // Written before the client starts, so it comes up with the relay address and a target of
        // 3 animals a pen.
        Files.writeString(settings, "{\"relay\":\"" + Game.relay() + "\",\"breedTarget\":3}");
        return Game.start(dir, "Alex");
    }

    /** Marks the floor looked at from x -61 0 as a pen with two of the mob on it. */
    static void pen(Game game, int x, String mob) {
        // The look reply reads looking at block X Y Z, so words 3 and 5 are the floor's x and z; a
        // reply of looking at block 3 -61 0 spawns the animals at 3.5 -60 0.5.
        String[] floor = game.run("look " + x + " -61 0").split(" ");
        String pen = (Integer.parseInt(floor[3]) + 0.5) + " -60 " + (Integer.parseInt(floor[5]) + 0.5);
        game.run("key N");
        game.run("spawn minecraft:" + mob + " " + pen);
        game.run("spawn minecraft:" + mob + " " + pen);
    }

    /** Starts the breeder and lets it run until the screen shows the text. */
    static void breed(Game game, String end) {
        game.run("key B");
        String screen = "";
        // Gives up after 120 rounds of 5 ticks, 600 ticks in all, and then fails with the last
        // screen.
        for (int i = 0; i < 120 && !screen.contains(end); i++) {
            game.run("tick 5");
            screen = game.screen();
        }
        assertTrue(screen.contains(end), screen);
    }

    @Test
    void job21Breeder() throws IOException {
        Game game = breeding(dir);
        pen(game, 3, "cow");
        assertTrue(game.screen().contains("Pen added (1 pens)"));
        game.run("give 0 minecraft:wheat 8");
        // Two cows against a target of three show as 2/3 on pen 1's label.
        assertTrue(game.run("gizmos").contains("#1  2/3"));
        breed(game, "Done: every pen has 3 animals");
        assertTrue(game.run("gizmos").contains("#1  3/3"));
    }

    @Test
    void breederUsesChestFoodFetchedForAnotherPen() throws IOException {
        Game game = breeding(dir);
        // The chest, filled with the wheat by a shift-click, is marked with key N while looked at.
        game.run("setblock 0 -60 3 minecraft:chest[facing=north,type=single]");
        game.run("give 0 minecraft:wheat 8");
        game.run("use 0 -60 3");
        game.run("slot 54 0 shift");
        game.run("close");
        game.run("look 0 -60 3");
        game.run("key N");
        // Pen 1 holds pigs, whose food nobody has; pen 2 holds cows, whose wheat is in the chest.
        pen(game, 3, "pig");
        pen(game, -3, "cow");
        // The run ends once the chest holds no food any pen needs, yet the cow pen still reaches
        // 3/3 from that chest's wheat.
        breed(game, "The food chest holds no needed food");
        assertTrue(game.run("gizmos").contains("#2  3/3"));
    }
}
