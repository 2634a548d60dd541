/*
 * Unit tests of GroupDirectory on JSON built from literal text: how a selection is kept, how one
 * group's state becomes a list entry and survives a list replacement, and when details are due
 * again.
 */
package de.alsazo.baugruppe.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class GroupDirectoryTest {
    static JsonArray json(String text) {
        return JsonParser.parseString(text).getAsJsonArray();
    }

    @Test
    void selectionKeepsListedOrTakesTheOnlyGroup() {
        JsonArray two = json("[{\"id\":\"a\"},{\"id\":\"b\"}]");
        assertEquals("b", GroupDirectory.selection(two, "b"));
        // An id missing from the list clears the selection when more than one group is listed.
        assertEquals("", GroupDirectory.selection(two, "x"));
        assertEquals("a", GroupDirectory.selection(json("[{\"id\":\"a\"}]"), "x"));
    }

    @Test
    void stateCountsRoleAndOnlineAndReplaceKeepsCounts() {
        var directory = new GroupDirectory();
        JsonObject state = JsonParser.parseString("{\"id\":\"a\",\"name\":\"Alpha\",\"owner\":\"me\",\"projects\":[{}],"
                + "\"members\":[{\"id\":\"me\",\"lastSeen\":95000},{\"id\":\"u2\",\"role\":\"admin\",\"lastSeen\":64999},{\"id\":\"u3\"}]}")
                .getAsJsonObject();
        // At time 95000 only "me" counts as online: u2 was seen 30001 ms earlier and u3 has no
        // lastSeen. "me" is the owner, so the role is "owner".
        directory.state(state, "me", 95_000);
        assertEquals(json("[{\"id\":\"a\",\"name\":\"Alpha\",\"owner\":\"me\",\"role\":\"owner\",\"memberCount\":3,"
                + "\"onlineCount\":1,\"projectCount\":1}]"), directory.list());
        // Viewed as u2, the entry takes u2's role from the members list.
        directory.state(state, "u2", 95_000);
        assertEquals("admin", directory.list().get(0).getAsJsonObject().get("role").getAsString());

        // The replaced entry takes the new name and projectCount but keeps the member and online
        // counts from the earlier state; its role and owner drop out, and a comes before b.
        directory.replace(json("[{\"id\":\"b\",\"name\":\"beta\"},{\"id\":\"a\",\"name\":\"alpha\",\"projectCount\":7}]"));
        assertEquals(json("[{\"id\":\"a\",\"name\":\"alpha\",\"projectCount\":7,\"memberCount\":3,\"onlineCount\":1},"
                + "{\"id\":\"b\",\"name\":\"beta\"}]"), directory.list());
    }

    @Test
    void detailsAreDueThirtySecondsAfterARequest() {
        var directory = new GroupDirectory();
        assertFalse(directory.needsDetails("a", 0));
        directory.replace(json("[{\"id\":\"a\"}]"));
        directory.requested("a", 100_000);
        // 129999 is 29999 ms after the request, one short of due.
        assertFalse(directory.needsDetails("a", 129_999));
        assertTrue(directory.needsDetails("a", 130_000));
        // A group that leaves the list loses its request time.
        directory.replace(json("[]"));
        directory.replace(json("[{\"id\":\"a\"}]"));
        assertTrue(directory.needsDetails("a", 100_001));
    }
}
