/*
 * Exercises RelayClient's address checks and percent-encoding, then runs it against an embedded
 * HttpServer on a free loopback port whose fixed replies cover the login challenge, bearer-token
 * calls and error bodies. connect first asks for a challenge and then posts the session. The tests
 * read back the echoed login body and Authorization header to see what the client sent. Futures
 * are awaited for at most ten seconds, and failures are unwrapped from their ExecutionException.
 */
package de.alsazo.baugruppe.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RelayClientTest {
    @Test
    void addressesMustBeHttpsOrLoopbackWithoutPath() {
        // Surrounding spaces are trimmed and a bare host gains a trailing slash; loopback hosts,
        // including the IPv6 literal ::1, may use plain http.
        assertEquals("https://relay.example/", RelayClient.validate(" https://relay.example ").toString());
        assertEquals("http://localhost:8787/", RelayClient.validate("http://localhost:8787/").toString());
        assertEquals("http://[::1]:1/", RelayClient.validate("http://[::1]:1").toString());
        // Refused: plain http to a non-loopback host, user info, any path, a query, a fragment and
        // a non-http scheme.
        for (String bad : new String[] {"http://relay.example", "https://me@relay.example", "https://relay.example/v1",
                "https://relay.example/?a=1", "https://relay.example/#top", "file:///etc"}) {
            assertThrows(IllegalArgumentException.class, () -> RelayClient.validate(bad), bad);
        }
        // Space becomes %20 rather than +, plus and slash are escaped, and ü is encoded as its two
        // UTF-8 bytes C3 BC.
        assertEquals("a%20b%2Bc%2F%C3%BC", RelayClient.part("a b+c/ü"));
    }

    /** A service answering each path with a fixed status and body; login echoes what it got. */
    static HttpServer service(int challengeStatus) throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress;
        // backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request body is read before replying so that /v1/session can echo it inside the
            // login field.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String reply = switch (path) {
                case "/v1/session/challenge" -> {
                    // The challenge status comes from the test; 404 answers with an empty body,
                    // and any other status answers with serverId s1 plus an error field.
                    status = challengeStatus;
                    yield status == 404 ? "" : "{\"serverId\":\"s1\",\"error\":\"no\"}";
                }
                // Returns token t1 and actor me, and nests the posted JSON unchanged under login.
                case "/v1/session" -> "{\"token\":\"t1\",\"actor\":{\"id\":\"me\"},\"login\":" + body + "}";
                // Echoes the Authorization header so a test can see which token was sent.
                case "/v1/auth" -> "{\"auth\":\"" + exchange.getRequestHeaders().getFirst("Authorization") + "\"}";
                case "/v1/boom" -> {
                    status = 409;
                    yield "{\"error\":\"taken\"}";
                }
                case "/v1/html" -> {
                    status = 502;
                    yield "<html>";
                }
                default -> "{}";
            };
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent up front, because the whole reply is already in memory.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    static Throwable failure(CompletableFuture<JsonObject> future) {
        // Waits at most ten seconds, requires the future to have failed, and hands back the
        // underlying cause.
        return assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS)).getCause();
    }

    @Test
    void loginTakesTheChallengeOnlyWhenOfferedAndAccepted() throws Exception {
        // 200 offers a challenge with serverId s1, 404 offers none, and 500 makes the challenge
        // fail.
        for (int status : new int[] {200, 404, 500}) {
            HttpServer server = service(status);
            try (RelayClient client = new RelayClient()) {
                String url = "http://127.0.0.1:" + server.getAddress().getPort();
                var login = client.connect(url, "key", "Alex", id -> id.equals("s1"));
                // A 500 challenge ends the login with a Failure, even though its body carries a
                // serverId, and leaves the client disconnected.
                if (status == 500) {
                    assertInstanceOf(RelayClient.Failure.class, failure(login));
                    assertFalse(client.connected());
                    continue;
                }
                JsonObject sent = login.get(10, TimeUnit.SECONDS).getAsJsonObject("login");
                // serverId reaches the login body only when a challenge was offered and the
                // predicate accepted s1.
                assertEquals(status == 200, sent.has("serverId"));
                assertEquals("Alex", sent.get("name").getAsString());
                assertTrue(client.connected());
                // Accepting the challenge still leaves verified false here.
                assertFalse(client.verified());
                assertEquals("me", client.actor());
                // Reconnecting with a predicate that rejects every id drops serverId from the
                // login.
                assertFalse(client.connect(url, "key", "Alex", id -> false).get(10, TimeUnit.SECONDS)
                        .getAsJsonObject("login").has("serverId"));
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    void callsCarryTheTokenAndReportFailures() throws Exception {
        HttpServer server = service(404);
        try (RelayClient client = new RelayClient()) {
            // Before any login, a call fails with an IOException.
            assertInstanceOf(IOException.class, failure(client.call("GET", "auth", null)));
            client.connect("http://127.0.0.1:" + server.getAddress().getPort(), "key", "Alex", id -> true).get(10, TimeUnit.SECONDS);
            // Once connected, each call carries the session token t1 as a Bearer header.
            assertEquals("Bearer t1", client.call("GET", "auth", null).get(10, TimeUnit.SECONDS).get("auth").getAsString());
            // A 409 whose JSON has an error field becomes a Failure with that code and the error
            // text as its message.
            var conflict = assertInstanceOf(RelayClient.Failure.class, failure(client.call("POST", "boom", new JsonObject())));
            assertEquals(409, conflict.code);
            assertEquals("taken", conflict.getMessage());
            // An error whose body is not JSON still ends as a Failure with its code.
            assertEquals(502, assertInstanceOf(RelayClient.Failure.class, failure(client.call("GET", "html", null))).code);
            // A leading slash, a dot segment or a full URL must fail without being a Failure; the
            // service's default branch would answer 200, so the error does not come from a reply
            // status.
            for (String path : new String[] {"/auth", "a/../auth", "http://x/auth"}) {
                assertFalse(failure(client.call("GET", path, null)) instanceof RelayClient.Failure, path);
            }
        } finally {
            server.stop(0);
        }
    }
}
