/*
 * Logs in to a relay service and sends JSON requests to it over HTTP. validate normalizes a base
 * address, and connect uses it to run an optional challenge followed by a session login, keeping
 * the returned token, actor id and verified flag. connect and call both queue their work on one
 * daemon thread, so requests run one at a time in the order they were submitted. Each request goes
 * under base/v1/, carries the bearer token once one is held, has its response size capped, and
 * turns any non-2xx status into a Failure.
 */
package de.alsazo.baugruppe.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/** Minimaler Relay-Client über die HTTP-Schicht der JVM. */
public final class RelayClient implements AutoCloseable {
    /**
     * Carries the HTTP status so callers can branch on it, as connect does when it tolerates a 404
     * from the challenge.
     */
    public static final class Failure extends IOException {
        public final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * A single thread keeps a login and the calls queued after it in strict order; the daemon flag
     * keeps it from holding the JVM open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "Baugruppe-sync");
        t.setDaemon(true);
        return t;
    });
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
    /**
     * Volatile because the worker writes these fields while actor, verified and connected read
     * them from other threads.
     */
    private volatile URI base;
    private volatile String token = "";
    private volatile String actor = "";
    private volatile boolean verified;

    /**
     * Accepts only https, or plain http to a loopback host, with no user info, query, fragment or
     * subpath. One trailing slash is stripped and one is added back, so a bare host and a host
     * with a single slash both end in one slash and resolve "v1/..." at the root.
     */
    public static URI validate(String value) {
        URI uri = URI.create(value.trim());
        String host = uri.getHost();
        boolean local = host != null &&
            (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1") || host.equals("[::1]") || host.equals("::1"));
        if (host == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
            || !(uri.getScheme().equals("https") || uri.getScheme().equals("http") && local)) {
            throw Lang.argument(() -> Lang.t("baugruppe.text.remote_synchronization_requires_https_http_is_only_allow_d14775"));
        }
        if (uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().equals("/")) {
            throw Lang.argument(() -> Lang.t("baugruppe.text.specify_the_service_address_without_a_subpath_53c36c"));
        }
        return URI.create(uri.toString().replaceAll("/+$", "") + "/");
    }

    public CompletableFuture<JsonObject> connect(
        String url,
        String clientKey,
        String playerName,
        Predicate<String> acceptsServerId
    ) {
        // Validation runs on the caller's thread, so a bad address throws at once instead of
        // failing the future.
        URI nextBase = validate(url);
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The old session is cleared inside the task, so calls queued before this connect
                // still run with the previous base and token.
                this.base = nextBase;
                this.token = "";
                this.actor = "";
                this.verified = false;
                JsonObject login = new JsonObject();
                login.addProperty("clientKey", clientKey);
                login.addProperty("name", playerName);
                String serverId = null;
                try {
                    serverId = request("POST", "session/challenge", null).get("serverId").getAsString();
                } catch (Failure e) {
                    // A 404 means the service offers no challenge, and login goes on without a
                    // serverId; any other failure aborts the connect.
                    if (e.code != 404) throw e;
                }
                // The serverId is sent only when the caller's predicate accepts it.
                if (serverId != null && acceptsServerId.test(serverId)) login.addProperty("serverId", serverId);
                JsonObject response = request("POST", "session", login);
                this.token = response.get("token").getAsString();
                JsonObject who = response.getAsJsonObject("actor");
                this.actor = who.get("id").getAsString();
                this.verified = who.has("verified") && who.get("verified").getAsBoolean();
                return response;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, worker);
    }

    public String actor() { return actor; }
    public boolean verified() { return verified; }
    /**
     * The token is non-empty only after a session response has been parsed, and connect empties it
     * again at its start.
     */
    public boolean connected() { return !token.isEmpty(); }

    public CompletableFuture<JsonObject> call(String method, String path, JsonObject body) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return request(method, path, body);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, worker);
    }

    private JsonObject request(String method, String path, JsonObject body)
        throws Exception {
        if (base == null)
            throw Lang.io(() -> Lang.t("baugruppe.text.connect_to_the_synchronization_service_first_355f4b"));
        // Paths must be relative and contain no ".." or scheme, so resolve cannot leave base/v1/.
        // Encode user values with part.
        if (path.startsWith("/") || path.contains("..") || path.contains("://"))
            throw Lang.io(() -> Lang.t("baugruppe.text.invalid_service_path_59fb8e"));
        HttpRequest.Builder b = HttpRequest.newBuilder(base.resolve("v1/" + path))
            .timeout(Duration.ofSeconds(25))
            .header("Accept", "application/json");
        if (!token.isEmpty()) b.header("Authorization", "Bearer " + token);
        if (body != null) b.header("Content-Type", "application/json");
        b.method(method, body == null
            ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        HttpResponse<InputStream> response = http.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
        byte[] raw;
        try (InputStream input = response.body()) {
            // 24 MiB + 1 Byte lesen, um eine zu lange Antwort zu erkennen.
            raw = input.readNBytes((24 << 20) + 1);
        }
        // Reading one byte past 24 MiB shows overflow: a body longer than 25165824 bytes yields
        // 25165825 bytes here and is rejected.
        if (raw.length > (24 << 20)) throw Lang.io(() -> Lang.t("baugruppe.text.service_response_is_too_large_231f52"));
        boolean success = response.statusCode() >= 200 && response.statusCode() < 300;
        JsonObject json = null;
        // Only a success must carry a JSON object. An error reply whose body is not a JSON object,
        // including an empty body, still ends as a Failure with its code.
        try {
            json = JsonParser
                .parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            if (success)
                throw Lang.io(() -> Lang.t("baugruppe.text.service_did_not_return_a_valid_json_response_7d6f6a"));
        }
        if (!success) {
            // A JSON "error" field becomes the message; otherwise a generic text with the status
            // code appended is used.
            String message = json != null && json.has("error")
                ? json.get("error").getAsString()
                : Lang.t("baugruppe.text.service_error_fa9ead") + response.statusCode();
            throw new Failure(response.statusCode(), message);
        }
        return json;
    }

    public static String part(String value) {
        // URLEncoder uses form encoding, so "a b" becomes "a+b"; changing "+" to "%20" makes it
        // valid in a path. A literal "+" is already "%2B" and stays as it is.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public void close() {
        // Interrupts a running request and drops tasks that have not started yet.
        worker.shutdownNow();
    }
}
