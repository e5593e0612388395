/*
 * Test double for the Keycloak server: a MockWebServer whose dispatcher looks up a handler by
 * method and path, with the query dropped, and feeds it the request body. Tests register routes
 * fluently with on() and build JSON with the static helpers. Afterwards they inspect the log of
 * every request and the Authorization headers sent to admin paths. A request with no matching
 * route gets a 404 JSON error.
 */
package com.garnolor.lib.authclient.keycloak;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** MockWebServer playing Keycloak: routes "METHOD /path" (query ignored) to handlers of the request body. */
class FakeKeycloak extends Dispatcher implements AutoCloseable {
    /**
     * Route key of the token endpoint for realm r. Admin routes are keyed as METHOD, a space,
     * ADMIN, then the path.
     */
    static final String TOKEN = "POST /realms/r/protocol/openid-connect/token";
    static final String ADMIN = "/admin/realms/r";

    final MockWebServer server = new MockWebServer();
    /**
     * Concurrent map, because MockWebServer dispatches on its own threads while tests may still
     * add routes.
     */
    final Map<String, Function<String, MockResponse>> routes = new ConcurrentHashMap<>();
    /** "METHOD /path?query body", one per request */
    final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Authorization header of each /admin/ request, in arrival order.
     */
    final List<String> authorizations = new CopyOnWriteArrayList<>();

    FakeKeycloak() throws IOException {
        server.setDispatcher(this);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    FakeKeycloak on(String route, int status, String json) {
        return on(route, body -> response(status, json));
    }

    FakeKeycloak on(String route, Function<String, MockResponse> handler) {
        routes.put(route, handler);
        return this;
    }

    static MockResponse response(int status, String json) {
        MockResponse r = new MockResponse().setResponseCode(status);
        return json == null ? r : r.setHeader("Content-Type", "application/json").setBody(json);
    }

    /**
     * The refresh token is 'rt-' plus the access token: token("svc", 300) yields rt-svc, which
     * handlers use to recognise refreshes.
     */
    static MockResponse token(String accessToken, int expiresIn) {
        return response(200, "{\"access_token\":\"" + accessToken + "\",\"expires_in\":" + expiresIn
            + ",\"refresh_token\":\"rt-" + accessToken + "\",\"token_type\":\"Bearer\"}");
    }

    static String user(String id, String username, String attributes) {
        return "{\"id\":\"" + id + "\",\"username\":\"" + username + "\",\"enabled\":true,\"attributes\":" + attributes + "}";
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            // A limit of 2 keeps any '=' inside a value; every pair must contain '=' or kv[1] does
            // not exist.
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        // The body can be read only once, so it is read here and reused for the log and the
        // handler.
        String body = request.getBody().readUtf8();
        log.add(request.getMethod() + " " + path + " " + body);
        if (path.startsWith("/admin/")) {
            authorizations.add(request.getHeader("Authorization"));
        }
        // The query is stripped, so "GET /admin/realms/r/users?exact=true" matches the route "GET
        // /admin/realms/r/users".
        Function<String, MockResponse> handler = routes.get(request.getMethod() + " " + path.split("\\?")[0]);
        return handler == null ? response(404, "{\"error\":\"not found\"}") : handler.apply(body);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
