// Replacement for the group service the mod talks to: HTTP/JSON under /v1/ on loopback, state in memory.
package standin.relay;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.alsazo.baugruppe.model.GroupRoles;
import de.alsazo.baugruppe.model.MaterialLedger;
import de.alsazo.baugruppe.model.Records;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Serves every call of the mod's RelayClient. Roles follow GroupRoles, input is validated through
 * the mod's Records, and stock snapshots go through one MaterialLedger per group and world.
 * Observations are kept here per project, because this side never sees the plan's targets.
 */
public final class RelayServer {
    private static final Gson GSON = new Gson();
    private static final long ONLINE_MILLIS = 30_000;
    private static final int MAX_BODY = 24 << 20;
    private static final int MAX_SCHEMATIC = 16 * 1_048_576;
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Pattern HASH = Pattern.compile("[a-f0-9]{64}");
    private static final Pattern ENUM_NAME = Pattern.compile("[A-Z][A-Z0-9_]{0,31}");
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** A failure answered with its HTTP status and {"error": message}. */
    private static final class Problem extends RuntimeException {
        final int code;

        Problem(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Actor {
        final String id;
        String name;
        long lastSeen;

        Actor(String id) { this.id = id; }
    }

    private record Invite(String id, String name, String by, long at) {}

    private record Claim(String id, String actor, int minY, int maxY, long at) {}

    private static final class Project {
        String id, name, createdBy, rotation, mirror, schematicHash, schematicName, status = "active";
        Records.World world;
        Records.Pos origin;
        Map<String, Long> required;
        long total, revision = 1, createdAt;
        byte[] schematic;
        JsonObject verification;
        final Map<String, Claim> claims = new LinkedHashMap<>();
    }

    private static final class Group {
        String id, name, owner, inviteCode;
        long revision = 1;
        final Map<String, String> roles = new LinkedHashMap<>();
        final Map<String, Invite> invites = new LinkedHashMap<>();
        final Map<String, Project> projects = new LinkedHashMap<>();
        final Map<Records.World, MaterialLedger> ledgers = new HashMap<>();
        final Map<String, Map<Records.Pos, Records.Observation>> observations = new HashMap<>();
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Actor> actors = new HashMap<>();
    private final Set<String> challenges = new HashSet<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();

    private RelayServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on loopback; port 0 picks a free port. */
    public static RelayServer start(int port) throws IOException {
        return new RelayServer(port);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = 8787;
        for (int index = 0; index < args.length; index++) {
            if (args[index].equals("--port") && index + 1 < args.length && args[index + 1].matches("\\d{1,5}")) {
                port = Integer.parseInt(args[++index]);
            } else {
                System.err.println("usage: java -jar standin-relay.jar [--port N]");
                System.exit(2);
            }
        }
        RelayServer server = start(port);
        System.out.println("Group service listening on http://localhost:" + server.port() + "/");
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) {
        int code = 200;
        JsonObject reply;
        try {
            byte[] raw;
            try (InputStream input = exchange.getRequestBody()) {
                raw = input.readNBytes(MAX_BODY + 1);
            }
            if (raw.length > MAX_BODY) throw new Problem(413, "Request too large");
            String text = new String(raw, StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String path = exchange.getRequestURI().getRawPath();
            if (!path.startsWith("/v1/")) throw new Problem(404, "Unknown path");
            List<String> parts = new ArrayList<>();
            for (String part : path.substring(4).split("/")) parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = dispatch(exchange.getRequestMethod(), parts, body, bearer);
            }
        } catch (Problem problem) {
            code = problem.code;
            reply = error(problem.getMessage());
        } catch (RuntimeException exception) {
            // Malformed JSON, wrong field types and validation failures from Records.
            code = 400;
            reply = error(exception.getMessage() == null ? "Invalid request" : exception.getMessage());
        } catch (IOException exception) {
            code = 400;
            reply = error("Could not read the request");
        }
        try (exchange) {
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    private static JsonObject error(String message) {
        JsonObject object = new JsonObject();
        object.addProperty("error", message);
        return object;
    }

    private static boolean is(List<String> parts, String method, String actual, String... pattern) {
        if (!method.equals(actual) || parts.size() != pattern.length) return false;
        for (int index = 0; index < pattern.length; index++) {
            if (!pattern[index].equals("*") && !pattern[index].equals(parts.get(index))) return false;
        }
        return true;
    }

    private JsonObject dispatch(String method, List<String> p, JsonObject body, String bearer) {
        long now = System.currentTimeMillis();
        if (is(p, "POST", method, "session", "challenge")) return challenge();
        if (is(p, "POST", method, "session")) return login(body, now);
        String actorId = bearer != null && bearer.startsWith("Bearer ") ? tokens.get(bearer.substring(7)) : null;
        if (actorId == null) throw new Problem(401, "Sign in first");
        Actor me = actors.get(actorId);
        me.lastSeen = now;

        if (is(p, "GET", method, "groups")) return listGroups(me);
        if (is(p, "POST", method, "groups")) return createGroup(me, body, now);
        if (is(p, "POST", method, "groups", "join")) return joinByCode(me, body, now);
        if (is(p, "GET", method, "invites")) return listInvites(me);
        if (is(p, "POST", method, "invites", "*", "accept")) return acceptInvite(me, p.get(1), now);
        if (is(p, "DELETE", method, "invites", "*")) return declineInvite(me, p.get(1));
        if (p.size() < 2 || !p.get(0).equals("groups")) throw new Problem(404, "Unknown path");

        Group g = groups.get(p.get(1));
        if (g == null || !g.roles.containsKey(me.id)) throw new Problem(404, "Unknown group");
        String role = g.roles.get(me.id);
        if (is(p, "GET", method, "groups", "*")) return wrap("group", view(g, now));
        if (is(p, "DELETE", method, "groups", "*")) return deleteGroup(g, role);
        if (is(p, "POST", method, "groups", "*", "invites")) return invite(g, me, role, body, now);
        if (is(p, "DELETE", method, "groups", "*", "invites", "*")) return withdrawInvite(g, role, p.get(3));
        if (is(p, "POST", method, "groups", "*", "invite")) return newCode(g, role);
        if (is(p, "PATCH", method, "groups", "*", "members", "*")) return changeRole(g, role, p.get(3), body, now);
        if (is(p, "POST", method, "groups", "*", "owner")) return transferOwner(g, me, role, body, now);
        if (is(p, "DELETE", method, "groups", "*", "members", "*")) return removeMember(g, me, role, p.get(3), now);
        if (is(p, "POST", method, "groups", "*", "projects")) return share(g, me, body, now);
        if (is(p, "DELETE", method, "groups", "*", "sources", "*")) return removeSource(g, me, role, p.get(3));
        if (is(p, "POST", method, "groups", "*", "snapshots")) return snapshot(g, me, body);
        if (p.size() < 4 || !p.get(2).equals("projects")) throw new Problem(404, "Unknown path");

        Project project = g.projects.get(p.get(3));
        if (project == null) throw new Problem(404, "Unknown build");
        if (is(p, "GET", method, "groups", "*", "projects", "*", "schematic")) return schematic(project);
        if (is(p, "PATCH", method, "groups", "*", "projects", "*")) return move(g, me, role, project, body);
        if (is(p, "PATCH", method, "groups", "*", "projects", "*", "status")) return status(g, me, role, project, body, now);
        if (is(p, "POST", method, "groups", "*", "projects", "*", "claims")) return claim(g, me, project, body, now);
        if (is(p, "DELETE", method, "groups", "*", "projects", "*", "claims", "*")) return release(g, me, role, project, p.get(5));
        throw new Problem(404, "Unknown path");
    }

    // ---- Sessions ----

    private JsonObject challenge() {
        // No sign-in service can confirm a join here; the id is handed out and later only consumed.
        if (challenges.size() > 10_000) challenges.clear();
        String serverId = randomHex(20);
        challenges.add(serverId);
        return wrap("serverId", serverId);
    }

    private JsonObject login(JsonObject body, long now) {
        String clientKey = text(body, "clientKey", 256);
        String name = text(body, "name", 64).trim();
        // Validates the name the way the mod's actor record does.
        new Records.Actor("check", name, now, true);
        if (body.has("serverId") && !body.get("serverId").isJsonNull()) challenges.remove(body.get("serverId").getAsString());
        String id = sha256(("actor|" + clientKey).getBytes(StandardCharsets.UTF_8)).substring(0, 32);
        Actor actor = actors.computeIfAbsent(id, Actor::new);
        if (!name.equals(actor.name)) {
            actor.name = name;
            for (Group g : groups.values()) if (g.roles.containsKey(id)) touch(g);
        }
        actor.lastSeen = now;
        String token = randomHex(32);
        tokens.put(token, id);
        JsonObject who = new JsonObject();
        who.addProperty("id", id);
        who.addProperty("name", name);
        who.addProperty("verified", false);
        JsonObject result = wrap("token", token);
        result.add("actor", who);
        return result;
    }

    // ---- Groups ----

    private JsonObject listGroups(Actor me) {
        JsonArray list = new JsonArray();
        for (Group g : groups.values()) {
            String role = g.roles.get(me.id);
            if (role == null) continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", g.id);
            item.addProperty("name", g.name);
            item.addProperty("role", role);
            list.add(item);
        }
        return wrap("groups", list);
    }

    private JsonObject createGroup(Actor me, JsonObject body, long now) {
        Group g = new Group();
        g.id = randomHex(8);
        g.name = text(body, "name", 64).trim();
        g.owner = me.id;
        g.inviteCode = newInviteCode();
        groups.put(g.id, g);
        addMember(g, me, "owner", now);
        JsonObject result = wrap("inviteCode", g.inviteCode);
        result.add("group", view(g, now));
        return result;
    }

    private JsonObject joinByCode(Actor me, JsonObject body, long now) {
        String code = text(body, "inviteCode", 64).trim().toUpperCase(Locale.ROOT);
        Group g = groups.values().stream().filter(group -> group.inviteCode.equals(code)).findFirst()
                .orElseThrow(() -> new Problem(404, "Unknown invitation code"));
        if (!g.roles.containsKey(me.id)) addMember(g, me, "member", now);
        return wrap("group", view(g, now));
    }

    private JsonObject deleteGroup(Group g, String role) {
        if (!role.equals("owner")) throw new Problem(403, "Only the founder may delete the group");
        groups.remove(g.id);
        return new JsonObject();
    }

    private void addMember(Group g, Actor actor, String role, long now) {
        g.roles.put(actor.id, role);
        g.invites.values().removeIf(invite -> invite.name.equalsIgnoreCase(actor.name));
        for (MaterialLedger ledger : g.ledgers.values()) ledger.putActor(new Records.Actor(actor.id, actor.name, now, true));
        touch(g);
    }

    // ---- Invitations ----

    private JsonObject invite(Group g, Actor me, String role, JsonObject body, long now) {
        if (!GroupRoles.manages(role)) throw new Problem(403, "Only founders and admins can invite");
        String name = text(body, "name", 64).trim();
        if (!PLAYER_NAME.matcher(name).matches()) throw new Problem(400, "Invalid player name");
        for (String member : g.roles.keySet()) {
            if (actors.get(member).name.equalsIgnoreCase(name)) throw new Problem(409, name + " is already a member");
        }
        Invite invite = g.invites.values().stream().filter(existing -> existing.name.equalsIgnoreCase(name)).findFirst()
                .orElse(null);
        if (invite == null) {
            invite = new Invite(randomHex(8), name, me.name, now);
            g.invites.put(invite.id, invite);
            touch(g);
        }
        return wrap("invite", inviteJson(invite));
    }

    private JsonObject withdrawInvite(Group g, String role, String inviteId) {
        if (!GroupRoles.manages(role)) throw new Problem(403, "Only founders and admins can withdraw invitations");
        if (g.invites.remove(inviteId) == null) throw new Problem(404, "Unknown invitation");
        touch(g);
        return new JsonObject();
    }

    private JsonObject newCode(Group g, String role) {
        if (!GroupRoles.manages(role)) throw new Problem(403, "Only founders and admins can create invitation codes");
        g.inviteCode = newInviteCode();
        touch(g);
        return wrap("inviteCode", g.inviteCode);
    }

    private JsonObject listInvites(Actor me) {
        JsonArray list = new JsonArray();
        for (Group g : groups.values()) {
            if (g.roles.containsKey(me.id)) continue;
            for (Invite invite : g.invites.values()) {
                if (!invite.name.equalsIgnoreCase(me.name)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("groupId", g.id);
                item.addProperty("groupName", g.name);
                item.addProperty("by", invite.by);
                item.addProperty("at", invite.at);
                list.add(item);
            }
        }
        return wrap("invites", list);
    }

    private JsonObject acceptInvite(Actor me, String groupId, long now) {
        Group g = groups.get(groupId);
        boolean invited = g != null && g.invites.values().stream().anyMatch(invite -> invite.name.equalsIgnoreCase(me.name));
        if (!invited) throw new Problem(404, "No invitation to this group");
        if (!g.roles.containsKey(me.id)) addMember(g, me, "member", now);
        return wrap("group", view(g, now));
    }

    private JsonObject declineInvite(Actor me, String groupId) {
        Group g = groups.get(groupId);
        if (g == null || !g.invites.values().removeIf(invite -> invite.name.equalsIgnoreCase(me.name))) {
            throw new Problem(404, "No invitation to this group");
        }
        touch(g);
        return new JsonObject();
    }

    // ---- Members ----

    private JsonObject changeRole(Group g, String role, String target, JsonObject body, long now) {
        if (!role.equals("owner")) throw new Problem(403, "Only the founder changes roles");
        String current = g.roles.get(target);
        if (current == null) throw new Problem(404, "Unknown member");
        if (current.equals("owner")) throw new Problem(409, "Transfer the founder role instead");
        String next = text(body, "role", 16);
        if (!List.of("admin", "builder", "member").contains(next)) throw new Problem(400, "Invalid role");
        g.roles.put(target, next);
        touch(g);
        return wrap("group", view(g, now));
    }

    private JsonObject transferOwner(Group g, Actor me, String role, JsonObject body, long now) {
        if (!role.equals("owner")) throw new Problem(403, "Only the founder can transfer the group");
        String target = text(body, "actorId", 128);
        if (!g.roles.containsKey(target)) throw new Problem(404, "Unknown member");
        if (target.equals(me.id)) throw new Problem(409, "You already are the founder");
        g.roles.put(target, "owner");
        g.roles.put(me.id, "admin");
        g.owner = target;
        touch(g);
        return wrap("group", view(g, now));
    }

    private JsonObject removeMember(Group g, Actor me, String role, String target, long now) {
        String targetRole = g.roles.get(target);
        if (targetRole == null) throw new Problem(404, "Unknown member");
        if (target.equals(me.id)) {
            if (role.equals("owner")) throw new Problem(409, "The founder cannot leave; transfer the founder role first");
        } else if (!GroupRoles.removes(role, targetRole)) {
            throw new Problem(403, "You may only remove members of a lower rank");
        }
        g.roles.remove(target);
        for (MaterialLedger ledger : g.ledgers.values()) ledger.removeActor(target);
        touch(g);
        return target.equals(me.id) ? new JsonObject() : wrap("group", view(g, now));
    }

    // ---- Projects ----

    private JsonObject share(Group g, Actor me, JsonObject body, long now) {
        Project project = new Project();
        project.id = randomHex(8);
        project.name = text(body, "name", 64).trim();
        project.world = GSON.fromJson(required(body, "world"), Records.World.class);
        project.origin = GSON.fromJson(required(body, "origin"), Records.Pos.class);
        project.rotation = enumName(body, "rotation");
        project.mirror = enumName(body, "mirror");
        project.schematicHash = text(body, "schematicHash", 64);
        if (!HASH.matcher(project.schematicHash).matches()) throw new Problem(400, "Invalid schematic hash");
        project.schematicName = text(body, "schematicName", 255);
        if (project.schematicName.contains("/") || project.schematicName.contains("\\")) throw new Problem(400, "Invalid schematic name");
        byte[] bytes = Base64.getDecoder().decode(text(body, "schematicBase64", MAX_BODY));
        if (bytes.length > MAX_SCHEMATIC) throw new Problem(413, "Schematic exceeds 16 MiB");
        if (!sha256(bytes).equals(project.schematicHash)) throw new Problem(400, "The schematic does not match its hash");
        project.schematic = bytes;
        project.required = Records.itemMap(GSON.fromJson(required(body, "required"), new TypeToken<Map<String, Long>>() {}.getType()));
        project.total = number(body, "total");
        if (project.total < 0 || project.total > Records.MAX_TARGETS) throw new Problem(400, "Invalid block total");
        project.createdBy = me.id;
        project.createdAt = now;
        g.projects.put(project.id, project);
        touch(g);
        return wrap("project", projectJson(project));
    }

    private static JsonObject schematic(Project project) {
        JsonObject result = wrap("base64", Base64.getEncoder().encodeToString(project.schematic));
        result.addProperty("sha256", project.schematicHash);
        result.addProperty("name", project.schematicName);
        return result;
    }

    private JsonObject move(Group g, Actor me, String role, Project project, JsonObject body) {
        if (!GroupRoles.moves(role, me.id.equals(project.createdBy))) throw new Problem(403, "You may not move this build");
        if (project.status.equals("completed")) throw new Problem(409, "Reopen the completed build first");
        if (number(body, "revision") != project.revision) throw new Problem(409, "The build was changed meanwhile; reload it");
        Records.Pos origin = GSON.fromJson(required(body, "origin"), Records.Pos.class);
        String rotation = enumName(body, "rotation");
        String mirror = enumName(body, "mirror");
        project.origin = origin;
        project.rotation = rotation;
        project.mirror = mirror;
        project.revision++;
        // Observations were made against the old placement.
        g.observations.remove(project.id);
        touch(g);
        return wrap("project", projectJson(project));
    }

    private JsonObject status(Group g, Actor me, String role, Project project, JsonObject body, long now) {
        if (!GroupRoles.manages(role) && !me.id.equals(project.createdBy)) {
            throw new Problem(403, "Only the creator, admins and the founder may change the status");
        }
        String next = text(body, "status", 16);
        if (number(body, "revision") != project.revision) throw new Problem(409, "The build was changed meanwhile; reload it");
        if (next.equals("completed")) {
            if (project.status.equals("completed")) throw new Problem(409, "The build is already completed");
            JsonElement raw = required(body, "verification");
            if (!raw.isJsonObject()) throw new Problem(400, "Missing verification");
            JsonObject evidence = raw.getAsJsonObject();
            long total = number(evidence, "total");
            boolean valid = text(evidence, "scope", 16).equals("ALL")
                    && required(evidence, "strict").getAsBoolean()
                    && number(evidence, "errors") == 0
                    && number(evidence, "unseenChunks") == 0
                    && total == project.total
                    && number(evidence, "correct") == total
                    && number(evidence, "checkedCells") >= total
                    && text(evidence, "schematicHash", 64).equals(project.schematicHash);
            if (!valid) throw new Problem(400, "The verification does not show a complete build of this schematic");
            project.status = "completed";
            project.verification = evidence.deepCopy();
            project.verification.addProperty("by", me.id);
            project.verification.addProperty("receivedAt", now);
        } else if (next.equals("active")) {
            if (!project.status.equals("completed")) throw new Problem(409, "The build is not completed");
            project.status = "active";
            project.verification = null;
        } else {
            throw new Problem(400, "Invalid status");
        }
        touch(g);
        return wrap("project", projectJson(project));
    }

    private JsonObject claim(Group g, Actor me, Project project, JsonObject body, long now) {
        if (project.status.equals("completed")) throw new Problem(409, "Reopen the completed build first");
        long minY = number(body, "minY"), maxY = number(body, "maxY");
        if (minY > maxY || minY < -2_048 || maxY > 2_048) throw new Problem(400, "Invalid layer range");
        Claim claim = new Claim(randomHex(8), me.id, (int) minY, (int) maxY, now);
        project.claims.put(claim.id, claim);
        touch(g);
        return wrap("claim", GSON.toJsonTree(claim));
    }

    private JsonObject release(Group g, Actor me, String role, Project project, String claimId) {
        Claim claim = project.claims.get(claimId);
        if (claim == null) throw new Problem(404, "Unknown area");
        if (!claim.actor.equals(me.id) && !GroupRoles.manages(role)) throw new Problem(403, "Only its owner or a manager may release this area");
        project.claims.remove(claimId);
        touch(g);
        return new JsonObject();
    }

    // ---- Storage and progress ----

    private JsonObject removeSource(Group g, Actor me, String role, String sourceId) {
        for (MaterialLedger ledger : g.ledgers.values()) {
            for (Records.Source source : ledger.sources()) {
                if (!source.id().equals(sourceId)) continue;
                // Chest markers belong to the group; a player's stock only to that player.
                if (source.type() == Records.SourceType.PLAYER && !source.owner().equals(me.id) && !GroupRoles.manages(role)) {
                    throw new Problem(403, "Only its owner or a manager may remove this source");
                }
                ledger.removeSource(sourceId);
                touch(g);
                return new JsonObject();
            }
        }
        throw new Problem(404, "Unknown source");
    }

    private JsonObject snapshot(Group g, Actor me, JsonObject body) {
        Records.World world = GSON.fromJson(required(body, "world"), Records.World.class);
        List<Records.Source> sources = new ArrayList<>();
        for (JsonElement element : array(body, "sources")) sources.add(GSON.fromJson(element, Records.Source.class));
        Records.SnapshotBatch batch = new Records.SnapshotBatch(number(body, "sequence"), world, sources, List.of());

        // Observations are checked and merged into copies first; they are kept only if the ledger
        // accepts the batch.
        Map<String, Map<Records.Pos, Records.Observation>> merged = new HashMap<>();
        for (JsonElement element : array(body, "observations")) {
            JsonObject set = element.getAsJsonObject();
            List<Records.Observation> entries = new ArrayList<>();
            for (JsonElement entry : array(set, "entries")) entries.add(GSON.fromJson(entry, Records.Observation.class));
            Records.ObservationSet observations = new Records.ObservationSet(text(set, "projectId", 128), entries);
            if (merged.containsKey(observations.projectId())) throw new Problem(400, "Duplicate observation project");
            Project project = g.projects.get(observations.projectId());
            // Observations of a removed build or an older placement are dropped, not refused.
            if (project == null || number(set, "projectRevision") != project.revision) continue;
            if (!project.world.equals(world)) throw new Problem(400, "Cross-world observations");
            merged.put(project.id, merge(g.observations.getOrDefault(project.id, Map.of()), observations, me.id, project.total));
        }

        MaterialLedger ledger = g.ledgers.computeIfAbsent(world, key -> {
            MaterialLedger created = new MaterialLedger(key, ONLINE_MILLIS);
            for (String member : g.roles.keySet()) {
                Actor actor = actors.get(member);
                created.putActor(new Records.Actor(actor.id, actor.name, actor.lastSeen, true));
            }
            return created;
        });
        boolean accepted = ledger.apply(me.id, batch);
        if (accepted) {
            g.observations.putAll(merged);
            touch(g);
        }
        JsonObject result = new JsonObject();
        result.addProperty("accepted", accepted);
        return result;
    }

    /**
     * Newer known states win; unknown ones never erase. Only the sender may be credited, and an
     * uncredited report of the same correct state keeps the credit already given.
     */
    private static Map<Records.Pos, Records.Observation> merge(Map<Records.Pos, Records.Observation> stored,
            Records.ObservationSet set, String sender, long total) {
        Map<Records.Pos, Records.Observation> batch = new HashMap<>();
        for (Records.Observation observation : set.entries()) {
            if (observation.claimedBy() != null && !observation.claimedBy().equals(sender)) {
                throw new Problem(400, "Foreign contribution claim");
            }
            Records.Observation previous = batch.putIfAbsent(observation.pos(), observation);
            if (previous != null && !previous.equals(observation)) throw new Problem(400, "Conflicting duplicate observations");
        }
        Map<Records.Pos, Records.Observation> result = new HashMap<>(stored);
        for (Records.Observation observation : batch.values()) {
            Records.Observation previous = result.get(observation.pos());
            if (!observation.known() || previous != null && observation.observedAt() < previous.observedAt()) continue;
            if (observation.claimedBy() == null && observation.correct() && previous != null
                    && previous.claimedBy() != null && previous.state().equals(observation.state())) {
                observation = new Records.Observation(observation.pos(), observation.state(), true,
                        previous.claimedBy(), observation.observedAt());
            }
            result.put(observation.pos(), observation);
        }
        if (result.size() > total) throw new Problem(400, "More observed positions than the build has blocks");
        return result;
    }

    // ---- Views ----

    private JsonObject view(Group g, long now) {
        JsonObject object = new JsonObject();
        object.addProperty("id", g.id);
        object.addProperty("name", g.name);
        object.addProperty("owner", g.owner);
        object.addProperty("revision", g.revision);
        JsonArray members = new JsonArray();
        for (var entry : g.roles.entrySet()) {
            Actor actor = actors.get(entry.getKey());
            JsonObject member = new JsonObject();
            member.addProperty("id", actor.id);
            member.addProperty("name", actor.name);
            member.addProperty("role", entry.getValue());
            member.addProperty("lastSeen", actor.lastSeen);
            member.addProperty("online", now - actor.lastSeen < ONLINE_MILLIS);
            member.addProperty("verified", false);
            members.add(member);
        }
        object.add("members", members);
        JsonArray projects = new JsonArray();
        for (Project project : g.projects.values()) projects.add(projectJson(project));
        object.add("projects", projects);
        List<Records.Source> sources = new ArrayList<>();
        for (MaterialLedger ledger : g.ledgers.values()) sources.addAll(ledger.sources());
        sources.sort(Comparator.comparing(Records.Source::id));
        object.add("sources", GSON.toJsonTree(sources));
        JsonObject observations = new JsonObject();
        for (var entry : g.observations.entrySet()) observations.add(entry.getKey(), GSON.toJsonTree(entry.getValue().values()));
        object.add("observations", observations);
        JsonArray invites = new JsonArray();
        for (Invite invite : g.invites.values()) invites.add(inviteJson(invite));
        object.add("pendingInvites", invites);
        return object;
    }

    private static JsonObject projectJson(Project project) {
        JsonObject object = new JsonObject();
        object.addProperty("id", project.id);
        object.addProperty("name", project.name);
        object.add("world", GSON.toJsonTree(project.world));
        object.add("origin", GSON.toJsonTree(project.origin));
        object.addProperty("rotation", project.rotation);
        object.addProperty("mirror", project.mirror);
        object.addProperty("schematicHash", project.schematicHash);
        object.addProperty("schematicName", project.schematicName);
        object.addProperty("size", project.schematic.length);
        object.add("required", GSON.toJsonTree(project.required));
        object.addProperty("total", project.total);
        object.addProperty("revision", project.revision);
        object.addProperty("status", project.status);
        object.addProperty("createdBy", project.createdBy);
        object.addProperty("createdAt", project.createdAt);
        JsonObject claims = new JsonObject();
        for (Claim claim : project.claims.values()) claims.add(claim.id, GSON.toJsonTree(claim));
        object.add("claims", claims);
        if (project.verification != null) object.add("verification", project.verification.deepCopy());
        return object;
    }

    private static JsonObject inviteJson(Invite invite) {
        JsonObject object = new JsonObject();
        object.addProperty("uuid", invite.id);
        object.addProperty("name", invite.name);
        object.addProperty("by", invite.by);
        object.addProperty("at", invite.at);
        return object;
    }

    // ---- Helpers ----

    private static void touch(Group g) { g.revision++; }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    private static JsonObject wrap(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    private static JsonElement required(JsonObject body, String name) {
        if (!body.has(name) || body.get(name).isJsonNull()) throw new Problem(400, "Missing " + name);
        return body.get(name);
    }

    private static JsonArray array(JsonObject body, String name) {
        JsonElement value = required(body, name);
        if (!value.isJsonArray()) throw new Problem(400, "Invalid " + name);
        return value.getAsJsonArray();
    }

    /** A non-blank string of at most the given length without control characters. */
    private static String text(JsonObject body, String name, int maximum) {
        JsonElement value = required(body, name);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw new Problem(400, "Invalid " + name);
        String text = value.getAsString();
        if (text.isBlank() || text.length() > maximum || text.chars().anyMatch(Character::isISOControl)) {
            throw new Problem(400, "Invalid " + name);
        }
        return text;
    }

    private static long number(JsonObject body, String name) {
        JsonElement value = required(body, name);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new Problem(400, "Invalid " + name);
        return value.getAsLong();
    }

    private static String enumName(JsonObject body, String name) {
        String value = text(body, name, 32);
        if (!ENUM_NAME.matcher(value).matches()) throw new Problem(400, "Invalid " + name);
        return value;
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private String newInviteCode() {
        StringBuilder code = new StringBuilder();
        for (int index = 0; index < 10; index++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        return code.toString();
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
