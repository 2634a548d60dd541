/*
 * Holds the client's groups keyed by id, filled either wholesale from a group list or one group at
 * a time from a full group state, and bumps a revision counter on every change so readers can tell
 * when to refresh. A per-group timestamp map throttles detail requests: needsDetails asks,
 * requested records the request, and state records the answer.
 */
package de.alsazo.baugruppe.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GroupDirectory {
    private final Map<String, JsonObject> entries = new LinkedHashMap<>();
    private final Map<String, Long> checked = new HashMap<>();
    private long revision;

    public long revision() { return revision; }

    /**
     * Keeps the current selection if that id is still listed; otherwise picks the only group when
     * exactly one exists, else returns an empty id.
     */
    public static String selection(JsonArray groups, String currentSelection) {
        for (var group : groups) if (Wire.text(group.getAsJsonObject(), "id", "").equals(currentSelection)) return currentSelection;
        return groups.size() == 1 ? Wire.text(groups.get(0).getAsJsonObject(), "id", "") : "";
    }

    public void replace(JsonArray groups) {
        var fresh = new LinkedHashMap<String, JsonObject>();
        for (var raw : groups) {
            var group = raw.getAsJsonObject().deepCopy();
            var id = Wire.text(group, "id", "");
            var previous = entries.get(id);
            // A list entry without counts keeps the counts of the earlier entry with the same id,
            // so a list refresh does not drop numbers learned from state.
            if (previous != null) for (var key : List.of("memberCount", "onlineCount", "projectCount")) {
                if (!group.has(key) && previous.has(key)) group.add(key, previous.get(key));
            }
            fresh.put(id, group);
        }
        entries.clear();
        entries.putAll(fresh);
        // Timestamps of groups no longer listed are dropped.
        checked.keySet().retainAll(fresh.keySet());
        revision++;
    }

    /**
     * Sorted by lowercase name; deep copies keep callers from editing cached entries.
     */
    public JsonArray list() {
        var result = new JsonArray();
        entries.values().stream()
                .sorted(Comparator.comparing(group -> Wire.text(group, "name", "").toLowerCase(Locale.ROOT)))
                .forEach(group -> result.add(group.deepCopy()));
        return result;
    }

    public boolean needsDetails(String groupId, long now) {
        // A group never requested has timestamp 0 and needs details; requested at 100000 and asked
        // at 125000 gives 25000, below 30000, so it does not.
        return entries.containsKey(groupId) && now - checked.getOrDefault(groupId, 0L) >= 30_000;
    }

    public void requested(String groupId, long now) { checked.put(groupId, now); }

    public void state(JsonObject state, String own, long now) {
        var id = Wire.text(state, "id", "");
        if (id.isEmpty()) return;
        var summary = new JsonObject();
        summary.addProperty("id", id);
        summary.addProperty("name", Wire.text(state, "name", Lang.t("baugruppe.text.group_b4c022")));
        summary.addProperty("owner", Wire.text(state, "owner", ""));
        var role = "member";
        long online = 0;
        for (var member : Wire.array(state, "members")) {
            var object = member.getAsJsonObject();
            // The own member entry sets the role, defaulting to owner when the state's owner
            // equals own; if own is not among the members it stays member.
            if (Wire.text(object, "id", "").equals(own)) role = Wire.text(object, "role", Wire.text(state, "owner", "").equals(own) ? "owner" : "member");
            // Online means lastSeen is at most 30 seconds before now.
            if (now - Wire.number(object, "lastSeen", 0L) <= 30_000) online++;
        }
        summary.addProperty("role", role);
        summary.addProperty("memberCount", Wire.array(state, "members").size());
        summary.addProperty("onlineCount", online);
        summary.addProperty("projectCount", Wire.array(state, "projects").size());
        // Replaces any list entry for this id outright and marks it as just checked.
        entries.put(id, summary);
        checked.put(id, now);
        revision++;
    }

    public void clear() {
        entries.clear();
        checked.clear();
        revision++;
    }
}
