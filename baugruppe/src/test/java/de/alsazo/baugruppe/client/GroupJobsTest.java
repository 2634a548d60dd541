/*
 * End-to-end tests of the group features that drive real game clients through Game: startup and
 * key bindings, the menu, the service address, groups, invitations, members and roles. founder
 * creates a player with a group named "Crew" and is reused by BuildJobsTest. Each player gets its
 * own folder under the temporary directory, and Game.start writes settings pointing at the shared
 * test service unless a settings file already exists. Steps wait on screen text with until rather
 * than fixed delays, so each action sees the state the previous one produced.
 */
package de.alsazo.baugruppe.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 to 6: loading, the menu, the connection, groups, invitations, members and roles. */
class GroupJobsTest {
    @TempDir
    Path dir;

    /** A founder with a new group named "Crew", left on the Groups tab. */
    static Game founder(Path dir, String name) throws IOException {
        Game game = Game.start(dir, name).open("Groups");
        game.until("Connected");
        // The first "Create" opens the form and the second submits it.
        game.click("Create").fill("Name, e.g. Shulker farm", "Crew").click("Create");
        // The invite button only appears once the new group is shown.
        game.until("button \"Invite friends\"");
        return game;
    }

    @Test
    void job01LoadTheMod() throws IOException {
        // launch, unlike start, writes no settings, so the mod must create the file itself, with a
        // clientKey.
        Game fresh = Game.launch(dir.resolve("fresh"), "Alex");
        assertTrue(Files.readString(dir.resolve("fresh/config/baugruppe/settings.json")).contains("clientKey"));
        // Pressed keys report the binding they trigger: N for the breeder mark, F8 for the menu.
        assertTrue(fresh.run("key N").contains("key.baugruppe.breeder_mark"));
        assertTrue(fresh.run("key F8").contains("key.baugruppe.open"));
        assertTrue(fresh.screen().contains("BaugruppeScreen \"Schemates\""));
        // Each command is run with no screen open, and the console answers "ran /" for every
        // alias.
        for (String command : new String[] {"/bg", "/baugruppe", "/schemates", "/bg mark"}) {
            fresh.run("close");
            assertTrue(fresh.run(command).startsWith("ran /"), command);
        }

        Path broken = dir.resolve("broken/config/baugruppe/settings.json");
        Files.createDirectories(broken.getParent());
        // Unparseable settings: the mod reports the error, refuses actions that would save, and
        // leaves the file byte for byte as it was.
        Files.writeString(broken, "{broken");
        Game game = Game.launch(dir.resolve("broken"), "Alex").open("Options");
        game.until("Could not load settings");
        game.click("Share inventory").until("Fix the invalid settings first");
        assertEquals("{broken", Files.readString(broken));
    }

    @Test
    void job02OpenTheMenu() throws IOException {
        Game game = Game.start(dir, "Alex");
        game.run("key F8");
        String screen = game.screen();
        for (String tab : new String[] {"Builds", "Groups", "Materials", "Preview", "Storage", "Options"}) {
            assertTrue(screen.contains("button \"" + tab), tab);
        }
        game.click("Options").until("Connected");
        game.click("x");
        // The "x" button closes the menu entirely.
        assertTrue(game.screen().startsWith("screen: none"));
        game.run("key F8");
        game.run("key ESCAPE");
        assertTrue(game.screen().startsWith("screen: none"));
    }

    @Test
    void job03ConnectAndServiceAddress() throws IOException {
        Path settings = Files.createDirectories(dir.resolve("config/baugruppe")).resolve("settings.json");
        // Port 1 on loopback is not the test service, so the client starts out not connected.
        Files.writeString(settings, "{\"relay\":\"http://localhost:1\"}");
        Game game = Game.start(dir, "Alex").open("Options");
        game.until("Not connected");
        game.click("Custom group service");
        // A plain http address of a public host is refused, while the loopback address of the test
        // service is accepted below.
        game.fill("Group service address", "http://example.com").click("Apply");
        game.until("requires https");
        // An address with a path such as /v1 is refused.
        game.click("Custom group service").fill("Group service address", Game.relay() + "/v1").click("Apply");
        game.until("without a subpath");
        game.click("Custom group service").fill("Group service address", Game.relay()).click("Apply");
        game.until("Connected");
        // The working address is written back to the settings file.
        assertTrue(Files.readString(settings).contains(Game.relay()));
    }

    @Test
    void job04CreateJoinAndSwitchGroups() throws IOException {
        Game alex = founder(dir.resolve("alex"), "Alex");
        // The code is taken from the invitation view before Alex leaves it.
        String code = alex.click("Invite friends").find("value=\"([A-Z0-9]{10})\"");
        alex.click("Back").click("Crew #2").until("Alex (you)");

        Game sam = Game.start(dir.resolve("sam"), "Sam").open("Groups");
        sam.until("Connected");
        sam.click("Join").fill("Paste invitation code", code).click("Join group").until("Joined group.");
        // After Sam joins, Crew lists two players.
        sam.click("Back").until("2 players");
        // Sam founds a second group, so switching between groups can be checked.
        sam.click("Create").fill("Name, e.g. Shulker farm", "Annex").click("Create").until("Group created");
        sam.click("Back").until("Annex");
        sam.click("Crew").until("Alex");
        assertTrue(sam.screen().contains("button \"Crew"));
    }

    @Test
    void job05Invitations() throws IOException {
        Game alex = founder(dir.resolve("alex"), "Alex");
        String oldCode = alex.click("Invite friends").find("value=\"([A-Z0-9]{10})\"");
        // Making a new code voids the old one; Sam's join with it fails below.
        alex.click("New code").until("The previous code is invalid");
        // A name with a space is not a valid player name.
        alex.fill("Minecraft name, e.g. Steve", "no way").click("Invite").until("Invalid player name.");
        alex.fill("Minecraft name, e.g. Steve", "Sam").click("Invite").until("invited");

        Game sam = Game.start(dir.resolve("sam"), "Sam").open("Groups");
        sam.click("Join").fill("Paste invitation code", oldCode).click("Join group").until("Unknown invitation code");
        // Alex's invitation by name reaches Sam as a pending invitation, apart from any code.
        sam.until("Invitations (1)");
        sam.click("Invitations (1)").click("Accept").until("Welcome to");
        sam.click("Back").until("Crew");
    }

    @Test
    void job06MembersAndRoles() throws IOException {
        Game alex = founder(dir.resolve("alex"), "Alex");
        String code = alex.click("Invite friends").find("value=\"([A-Z0-9]{10})\"");
        Game sam = Game.start(dir.resolve("sam"), "Sam").open("Groups");
        sam.until("Connected");
        sam.click("Join").fill("Paste invitation code", code).click("Join group").until("Joined group.");

        alex.click("Back").click("Crew #2").until("Sam");
        // The founder is offered no Leave button.
        assertFalse(alex.screen().contains("button \"Leave\""));
        alex.click("Manage").click("Admin").until("Promoted to admin.");
        // After 600 ms of game time the Admin button shows as inactive, since Sam already holds
        // that role.
        alex.run("wait 600");
        alex.find("button \"Admin\"[^\n]*(inactive)");
        // Handing the group to Sam demotes Alex to admin.
        alex.click("Make founder").click("Yes, transfer").until("You are now an admin");
        // As founder now, Sam may delete the group.
        sam.open("Groups").click("Crew #2").click("More").until("Delete group");
        sam.click("Delete group").click("Yes, delete").until("deleted");
        // Alex is left with no groups.
        alex.open("Groups").click("Crew").until("No groups yet");
    }
}
