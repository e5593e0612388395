/*
 * Runs the admin client against a local MockWebServer. Its dispatcher answers token requests from
 * a queue and every other request from a route table keyed by method and path, with 404 for
 * anything unrouted. Each test fills routes, and sometimes queued token responses, before calling
 * the client. It then checks the result and the recorded traffic: query parameters, the
 * Authorization header, write bodies and the order of grant types sent to the token endpoint. A
 * new server and client are built before each test and the server is shut down after it.
 */
package com.garnolor.lib.authentication.keycloak;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garnolor.lib.authentication.api.AdminClient;
import com.garnolor.lib.authentication.api.MultipleAttributesQuery;
import com.garnolor.lib.authentication.api.User;
import com.garnolor.lib.authentication.api.exception.AlreadyExistsException;
import com.garnolor.lib.authentication.api.exception.BadRequestException;
import com.garnolor.lib.authentication.api.exception.ForbiddenException;
import com.garnolor.lib.authentication.api.exception.NetworkException;
import com.garnolor.lib.authentication.api.exception.NotFoundException;
import com.garnolor.lib.authentication.api.exception.UnauthorizedException;
import com.garnolor.lib.authentication.api.exception.UnknownAuthException;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeycloakAdminClientTest {

    /**
     * Admin path prefix for the realm named r, which matches realm("r") in newClient.
     */
    private static final String ADMIN = "/admin/realms/r";

    /**
     * Keys look like "GET /admin/realms/r/users", with the query string removed. A later put on
     * the same key replaces the response.
     */
    private final Map<String, MockResponse> routes = new HashMap<>();
    /**
     * Token responses handed out in order. Once the queue is empty the dispatcher makes a fresh
     * 300-second token, so tests need not queue any.
     */
    private final Queue<MockResponse> tokens = new ArrayDeque<>();
    /**
     * grant_type of each token request in arrival order. It is appended from the server's dispatch
     * thread and read by the test thread.
     */
    private final List<String> tokenGrants = new CopyOnWriteArrayList<>();
    /**
     * Every non-GET admin request in arrival order, so tests can read the bodies of creates and
     * role assignments by position.
     */
    private final List<RecordedRequest> writes = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private AdminClient client;

    @BeforeEach
    void start() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The query string is cut off so routes match on the path alone, and query
                // parameters are checked on the recorded request instead.
                String path = request.getPath().split("\\?")[0];
                if (path.endsWith("/openid-connect/token")) {
                    // Reuses the form parser from KeycloakTokenManagerTest to pull grant_type out
                    // of the URL-encoded body.
                    tokenGrants.add(KeycloakTokenManagerTest.form(request).get("grant_type"));
                    // token(300) is built while the queue is empty, so its access token is t0,
                    // which is what the Bearer t0 assertion relies on.
                    return tokens.isEmpty() ? token(300) : tokens.poll();
                }
                // A request is recorded before routing, so writes also holds requests that end in
                // 404.
                if (!"GET".equals(request.getMethod())) {
                    writes.add(request);
                }
                // The test httpErrorsMapToExceptions expects the client to turn this 404 into
                // NotFoundException.
                return routes.getOrDefault(request.getMethod() + " " + path, new MockResponse().setResponseCode(404));
            }
        });
        // Port 0 lets the operating system pick a free port on the loopback interface.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        client = newClient();
    }

    /**
     * server.url("/") yields a base URL ending in a slash. Calling this again gives a client with
     * no cached service token.
     */
    private AdminClient newClient() {
        return KeycloakAdminClientFactory.withBasicAuthBuilder().serverUrl(server.url("/").toString())
                .realm("r").clientId("c").secret("s").build().createAdminClient();
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    @Test
    void usersByAttributesMatchAllKeysAndAnyValue() throws Exception {
        route("GET " + ADMIN + "/users", "[" + user("1", "alice", "\"department\":[\"sales\"],\"location\":[\"prague\"]") + ","
                + user("2", "bob", "\"department\":[\"dev\"],\"location\":[\"brno\"]") + ","
                + user("3", "carol", "\"department\":[\"dev\"],\"location\":[\"prague\"]") + ",{\"id\":\"4\",\"username\":\"dave\"}]");

        List<User> users = client.getUsersByAttributes(MultipleAttributesQuery.builder().email("x@example.com")
                .attributes(Map.of("department", Set.of("dev", "sales"), "location", Set.of("prague"))).build());

        assertThat(users).extracting(User::getUsername).containsExactlyInAnyOrder("alice", "carol");
        // No earlier request was taken, so draining the queue leaves the user search, which came
        // after the token request.
        RecordedRequest request = lastRequest();
        assertThat(request.getRequestUrl().queryParameter("email")).isEqualTo("x@example.com");
        assertThat(request.getRequestUrl().queryParameter("max")).isEqualTo(String.valueOf(Integer.MAX_VALUE));
        assertThat(request.getHeader("Authorization")).isEqualTo("Bearer t0");
    }

    @Test
    void usersWithRoleThroughCompositeAndGroups() {
        route("GET " + ADMIN + "/roles", "[{\"id\":\"r1\",\"name\":\"user\"},{\"id\":\"r2\",\"name\":\"admin\",\"composite\":true},"
                + "{\"id\":\"r3\",\"name\":\"editor\",\"description\":\"Edits\"}]");
        route("GET " + ADMIN + "/roles/admin/composites/realm", "[{\"id\":\"r1\",\"name\":\"user\"}]");
        route("GET " + ADMIN + "/roles/user/users", "[" + user("2", "bob", "") + "]");
        route("GET " + ADMIN + "/roles/admin/users", "[" + user("1", "alice", "") + "]");
        route("GET " + ADMIN + "/groups", "[{\"id\":\"g1\",\"name\":\"staff\",\"subGroups\":[{\"id\":\"g2\",\"name\":\"interns\",\"subGroups\":[]}]},"
                + "{\"id\":\"g3\",\"name\":\"guests\",\"subGroups\":[]}]");
        route("GET " + ADMIN + "/groups/g1/role-mappings/realm/composite", "[{\"id\":\"r1\",\"name\":\"user\"}]");
        route("GET " + ADMIN + "/groups/g3/role-mappings/realm/composite", "[{\"id\":\"r3\",\"name\":\"editor\"}]");
        route("GET " + ADMIN + "/groups/g1/members", "[" + user("2", "bob", "") + "," + user("4", "dave", "") + "]");
        route("GET " + ADMIN + "/groups/g2/members", "[" + user("3", "carol", "") + "]");

        assertThat(client.getUsersWithRoles(Set.of("user"))).extracting(User::getUsername)
                .containsExactlyInAnyOrder("alice", "bob", "carol", "dave");
    }

    @Test
    void createUserAndAddRoles() throws Exception {
        route("POST " + ADMIN + "/users", new MockResponse().setResponseCode(201));
        route("GET " + ADMIN + "/users", "[{\"id\":\"n0\",\"username\":\"newuser2\"},{\"id\":\"n1\",\"username\":\"newuser\"}]");
        route("GET " + ADMIN + "/roles", "[{\"id\":\"r1\",\"name\":\"user\"},{\"id\":\"r3\",\"name\":\"editor\"},{\"id\":\"r4\",\"name\":\"other\"}]");
        route("POST " + ADMIN + "/users/n1/role-mappings/realm", new MockResponse().setResponseCode(204));

        User created = client.createUser(User.builder().username("newuser").email("n@example.com").enabled(true)
                .attributes(Map.of("department", Set.of("dev"))).build());
        client.addRolesToUser(created, Set.of("user", "editor"));

        assertThat(created.getId()).isEqualTo("n1");
        // writes[0] is the user POST, where the attribute set is written as a JSON list. writes[1]
        // is the role-mapping POST.
        assertThat(writes.get(0).getBody().readUtf8()).contains("\"username\":\"newuser\"", "\"enabled\":true", "\"department\":[\"dev\"]");
        assertThat(writes.get(1).getBody().readUtf8()).contains("\"id\":\"r1\"", "\"id\":\"r3\"").doesNotContain("r4");
    }

    @Test
    void serviceTokenIsCachedAndRenewed() {
        route("GET " + ADMIN + "/roles", "[]");
        tokens.add(token(300));
        client.getRoles();
        client.getRoles();
        assertThat(tokenGrants).containsExactly("client_credentials");

        tokens.clear();
        tokenGrants.clear();
        // The new client has no cached token, so the first call here starts with
        // client_credentials again.
        client = newClient();
        tokens.add(token(10));
        tokens.add(token(10));
        tokens.add(new MockResponse().setResponseCode(400).setBody("{\"error\":\"invalid_grant\"}"));
        client.getRoles();
        client.getRoles();
        client.getRoles();
        assertThat(tokenGrants).containsExactly("client_credentials", "refresh_token", "refresh_token", "client_credentials");
    }

    @Test
    void httpErrorsMapToExceptions() {
        Map<Integer, Class<?>> errors = Map.of(400, BadRequestException.class, 401, UnauthorizedException.class,
                403, ForbiddenException.class, 404, NotFoundException.class, 409, AlreadyExistsException.class, 500, UnknownAuthException.class);
        errors.forEach((code, type) -> {
            route("GET " + ADMIN + "/roles", new MockResponse().setResponseCode(code).setBody("{\"errorMessage\":\"e\"}"));
            assertThatThrownBy(client::getRoles).isInstanceOf(type);
        });
        // A connection dropped before any response must surface as NetworkException rather than as
        // an HTTP error type.
        route("GET " + ADMIN + "/roles", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        assertThatThrownBy(client::getRoles).isInstanceOf(NetworkException.class);
    }

    /**
     * takeRequest removes requests in arrival order, so taking getRequestCount of them leaves the
     * last one. This holds only if none were taken earlier, and it returns null when there were no
     * requests.
     */
    private RecordedRequest lastRequest() throws InterruptedException {
        RecordedRequest request = null;
        for (int i = server.getRequestCount(); i > 0; i--) {
            request = server.takeRequest();
        }
        return request;
    }

    private void route(String key, String json) {
        route(key, new MockResponse().setHeader("Content-Type", "application/json").setBody(json));
    }

    private void route(String key, MockResponse response) {
        routes.put(key, response);
    }

    /**
     * The access token is named by the current queue size, so with two tokens already queued the
     * next is t2. The refresh token lasts 1800 seconds.
     */
    private MockResponse token(int expiresIn) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"access_token\":\"t" + tokens.size()
                + "\",\"expires_in\":" + expiresIn + ",\"refresh_token\":\"rt\",\"refresh_expires_in\":1800}");
    }

    /**
     * attributes is spliced inside the braces, so "" gives an empty attributes object. enabled is
     * always true.
     */
    private static String user(String id, String username, String attributes) {
        return "{\"id\":\"" + id + "\",\"username\":\"" + username + "\",\"enabled\":true,\"attributes\":{" + attributes + "}}";
    }
}
