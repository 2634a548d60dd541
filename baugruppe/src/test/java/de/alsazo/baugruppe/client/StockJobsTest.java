/*
 * Drives a running game client through the Game helper's text commands to check the material list,
 * storage markers, shared inventory stock and the options screen. It also checks when the client's
 * mirror of the player inventory reports itself ready. Each test places blocks and items with
 * commands and waits real milliseconds for the client and group service to catch up. It then reads
 * the screen, the gizmos, the relay or settings.json. inventoryStatus and sharing both pass
 * through the Options screen and close it afterwards, so later commands act on the world.
 */
package de.alsazo.baugruppe.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 14 to 16 and 19: materials, storage markers, inventory sharing and the options; the inventory mirror's rules. */
class StockJobsTest {
    @TempDir
    Path dir;

    /**
     * Closes whatever screen is open, because the status is read from a freshly opened Options
     * screen; the regex captures the quoted text after Inventory: .
     */
    static String inventoryStatus(Game game) {
        game.run("close");
        game.open("Options");
        String status = game.find("\"Inventory: ([^\"]*)\"");
        game.run("close");
        return status;
    }

    /**
     * Clicking the option toggles it, so calling this twice on one client would switch sharing off
     * again.
     */
    static Game sharing(Game game) {
        game.open("Options").click("Share inventory").run("close");
        return game;
    }

    @Test
    void job14MaterialsAndHighlight() throws IOException {
        // A project shared by Alex, with inventory sharing switched on.
        Game alex = sharing(BuildJobsTest.share(dir));
        alex.run("setblock 2 -60 0 minecraft:chest[facing=south,type=single]");
        alex.run("give 5 minecraft:stone 3");
        alex.run("look 2 -60 0");
        alex.run("wait 300");
        // The menu's button, clicked once the client is not busy with the group service.
        alex.open("Storage").click("Mark target").until("Container marked");
        alex.run("close");
        alex.run("use 2 -60 0");
        // A shift-click on slot 59 moves the three stone into the open chest, which the Materials
        // check below counts as available.
        alex.run("slot 59 0 shift");
        alex.run("close");
        // A transfer is confirmed by reopening; the confirmed contents go with the next tick's heartbeat.
        alex.run("use 2 -60 0");
        alex.run("wait 1000");
        alex.run("close");
        // Find turns active once the chest's contents have come back from the group.
        String screen = alex.open("Materials").until("25x20 tooltip");
        // The project needs 10 of this block and 3 sit in the chest, leaving 10 − 3 = 7 missing.
        assertTrue(screen.contains("3/10 covered · 3 available · 7 missing") && screen.contains("Have 3"), screen);
        alex.click("Find #2").click("Highlight");
        // The label floats at the chest's centre column, x 2.5 and z 0.5, 1.5 blocks above its
        // base at y -60.
        assertTrue(alex.run("gizmos").contains("text \"Storage\" at 2.50 -58.50 0.50"));
        assertTrue(alex.screen().contains("\"Storage · 2 / -60 / 0"));
    }

    @Test
    void job15MarkStorage() throws Exception {
        Game alex = sharing(GroupJobsTest.founder(dir, "Alex"));
        alex.run("close");
        // A double chest whose left half is at x 2 and right half at x 3.
        alex.run("setblock 2 -60 0 minecraft:chest[facing=north,type=left]");
        alex.run("setblock 3 -60 0 minecraft:chest[facing=north,type=right]");
        alex.run("tp 4.5 -60 0.5");
        // The look reply names the block first, so the right half is what gets marked.
        assertTrue(alex.run("look 3 -60 0").startsWith("looking at block 3 -60 0"));
        alex.run("/bg mark");
        alex.run("/bg");
        alex.until("Container marked");
        // The marker is reported at the left half's position, although the right half was looked
        // at.
        alex.click("Storage").until("2 / -60 / 0");
        alex.run("close");
        // The transfer is confirmed by reopening; closed again before the next regular heartbeat, the
        // confirmed contents still reach the group.
        alex.run("give 0 minecraft:stone 5");
        alex.run("use 3 -60 0");
        alex.run("slot 81 0 shift");
        alex.run("close");
        alex.run("use 3 -60 0");
        alex.run("wait 1000");
        alex.run("close");
        alex.run("wait 500");
        try (RelayClient relay = new RelayClient()) {
            // Reads the group straight from the relay and picks its first CHEST source.
            JsonObject chest = relay.call("GET", "groups/" + alex.firstGroup(relay, "Alex"), null).get(10, TimeUnit.SECONDS)
                    .getAsJsonObject("group").getAsJsonArray("sources").asList().stream().map(JsonElement::getAsJsonObject)
                    .filter(source -> source.get("type").getAsString().equals("CHEST")).findFirst().orElseThrow();
            // The source id ends with the left half's coordinates, matching the Storage screen.
            assertTrue(chest.get("id").getAsString().endsWith("|2,-60,0"), chest.toString());
            assertEquals(5, chest.getAsJsonObject("items").get("minecraft:stone").getAsLong(), chest.toString());
        }
        alex.run("/bg mark");
        // Marking the same chest again opens Storage reporting it already marked, and Unmark
        // removes it there.
        alex.open("Storage").until("already marked");
        alex.click("Unmark").until("Marker removed");
    }

    @Test
    void job16InventorySharing() throws IOException {
        Game alex = BuildJobsTest.share(dir);
        Game sam = BuildJobsTest.member(alex, dir.resolve("sam"), "Sam");
        // Sam joins as a member and loads the shared schematic before Alex's stock is checked.
        sam.click("Show").until("Schematic loaded");
        alex.run("give 3 minecraft:stone 5");
        assertTrue(inventoryStatus(sharing(alex)).startsWith("Player stock from server"));
        // Five and a half seconds give Alex's client time to send the stock to the group before
        // Sam reads it.
        alex.run("wait 5500");
        sam.click("Materials").until("Have 5");
        // Unchanged stock of a player who is still online stays usable past the 30 s freshness.
        alex.run("wait 31000");
        sam.run("wait 3000");
        // The check comes 31 s + 3 s = 34 s after the stock reached Sam.
        assertTrue(sam.screen().contains("Have 5"));
    }

    @Test
    void inventoryMirrorWaitsForCursorAndReopenedContainer() throws IOException {
        Game alex = Game.start(dir, "Alex");
        alex.run("setblock 2 -60 0 minecraft:chest[facing=south,type=single]");
        alex.run("setblock 0 -60 2 minecraft:barrel");
        alex.run("give 0 minecraft:stone 10");
        alex.run("wait 300");
        // With nothing pending, the status reads the server's stock.
        assertEquals("Player stock from server", inventoryStatus(alex));
        // Clicking slot 36 lifts its stone onto the cursor; a second click on the same slot puts
        // it back, and the status returns.
        alex.run("slot 36");
        alex.run("wait 300");
        assertEquals("Cursor holds an item; synchronization is waiting.", inventoryStatus(alex));
        alex.run("slot 36");
        alex.run("wait 300");
        assertEquals("Player stock from server", inventoryStatus(alex));
        // A stack moved into the crafting grid still counts, so the transfer is confirmed.
        alex.run("give 1 minecraft:dirt 1");
        alex.run("slot 37");
        alex.run("slot 1");
        alex.run("wait 300");
        assertEquals("Player stock from server", inventoryStatus(alex));

        String unresolved = "Unresolved transfer; reopen the marked container.";
        // The bar separates several commands in one step. Clicking slot 54 in the chest leaves a
        // transfer open, opening the barrel keeps it open, and reopening the chest settles it.
        for (String step : new String[] {"use 2 -60 0|slot 54", "use 0 -60 2", "use 2 -60 0"}) {
            for (String command : step.split("\\|")) alex.run(command);
            alex.run("wait 300");
            alex.run("close");
            alex.run("wait 300");
            assertEquals(step.equals("use 2 -60 0") ? "Player stock from server" : unresolved, inventoryStatus(alex), step);
        }
        // Transfers left open in two containers cannot be told apart any more.
        for (String container : new String[] {"2 -60 0", "0 -60 2"}) {
            alex.run("use " + container);
            alex.run("slot 54");
            alex.run("close");
        }
        alex.run("wait 300");
        assertEquals("Several unresolved containers; discard old markers.", inventoryStatus(alex));
    }

    @Test
    void job19OptionsAndHud() throws IOException {
        Game alex = GroupJobsTest.founder(dir, "Alex");
        // Each of the three options flips from its default, as the saved file shows.
        alex.open("Options").click("Share inventory", "Player head HUD", "Storage markers");
        // The options are already in settings.json under the client's config directory right after
        // the clicks.
        JsonObject settings = Wire.GSON.fromJson(Files.readString(dir.resolve("config/baugruppe/settings.json")), JsonObject.class);
        assertEquals(true, settings.get("shareInventory").getAsBoolean());
        assertEquals(false, settings.get("groupHud").getAsBoolean());
        assertEquals(false, settings.get("chestMarkers").getAsBoolean());
        assertTrue(alex.screen().contains("Inventory: "));
        // Switching the HUD back on puts the member's name on screen once the menu closes.
        alex.click("Player head HUD").run("close");
        assertTrue(alex.screen().contains("Alex"), "member name on the HUD");
    }
}
