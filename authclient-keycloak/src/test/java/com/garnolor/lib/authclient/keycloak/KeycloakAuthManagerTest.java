/*
 * Drives the Keycloak-backed IAuthManager against FakeKeycloak, each test with a fresh server
 * whose token route grants "svc" for 300 seconds. The tests cover user searches by ids, names,
 * roles and attributes, user and role writes, and the mapping of HTTP status codes to
 * AuthException subtypes. They assert both the returned values and the recorded requests. The
 * factory gets a client id and secret but no user name, and the recorded form shows a
 * client-credentials grant.
 */
package com.garnolor.lib.authclient.keycloak;

import static com.garnolor.lib.authclient.keycloak.FakeKeycloak.ADMIN;
import static com.garnolor.lib.authclient.keycloak.FakeKeycloak.TOKEN;
import static com.garnolor.lib.authclient.keycloak.FakeKeycloak.user;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnolor.lib.authclient.core.IAuthManager;
import com.garnolor.lib.authclient.core.exceptions.AlreadyExistsException;
import com.garnolor.lib.authclient.core.exceptions.ForbiddenException;
import com.garnolor.lib.authclient.core.exceptions.NotFoundException;
import com.garnolor.lib.authclient.core.exceptions.UnauthorizedException;
import com.garnolor.lib.authclient.core.model.Role;
import com.garnolor.lib.authclient.core.model.User;
import com.garnolor.lib.authclient.core.queries.ByIdsQuery;
import com.garnolor.lib.authclient.core.queries.ByNamesQuery;
import com.garnolor.lib.authclient.core.queries.HavingRolesQuery;
import com.garnolor.lib.authclient.core.queries.MultipleAttributesQuery;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeycloakAuthManagerTest {
    private FakeKeycloak kc;
    private IAuthManager manager;

    @BeforeEach
    void setUp() throws Exception {
        // 300 seconds is far above the 30-second renewal margin, so a test expects a single token
        // request.
        kc = new FakeKeycloak().on(TOKEN, body -> FakeKeycloak.token("svc", 300));
        KeycloakAuthManagerFactory factory = new KeycloakAuthManagerFactory();
        factory.setServerUrl(kc.url());
        factory.setRealm("r");
        factory.setClientId("cli");
        factory.setClientSecret("sec");
        // The manager owns HTTP resources, so tearDown closes it before the fake server.
        manager = factory.createManager();
    }

    @AfterEach
    void tearDown() throws Exception {
        manager.close();
        kc.close();
    }

    private static List<String> names(List<User> users) {
        return users.stream().map(User::getUsername).sorted().collect(Collectors.toList());
    }

    @Test
    void searchesUsersByIdsNamesAndAttributes() throws Exception {
        String john = user("u1", "john", "{\"dept\":[\"a\"]}");
        kc.on("GET " + ADMIN + "/users/u1", 200, john)
            .on("GET " + ADMIN + "/users", 200, "[" + john + "," + user("u2", "johnny", "{\"dept\":[\"b\"]}") + "]");

        // The id "gone" has no route and gets 404, yet the result still holds john, so a missing
        // id is skipped rather than failing the search.
        assertThat(names(manager.searchUsers(ByIdsQuery.builder().id("u1").id("gone").build()))).containsExactly("john");
        // The users route lists both john and johnny, but only john comes back, so the manager
        // itself keeps exact name matches.
        assertThat(names(manager.searchUsers(ByNamesQuery.builder().name("john").build()))).containsExactly("john");
        // johnny differs from the query in both username and dept value, so only john remains.
        assertThat(names(manager.searchUsers(MultipleAttributesQuery.builder().username("john")
            .attribute("dept", List.of("a", "c")).build()))).containsExactly("john");

        // The first logged request is the token grant; the body is the third space-separated field
        // of the log line.
        assertThat(FakeKeycloak.form(kc.log.get(0).split(" ", 3)[2]))
            .containsEntry("grant_type", "client_credentials").containsEntry("client_id", "cli").containsEntry("client_secret", "sec");
        // A single token request serves all three searches, so the cached token is reused.
        assertThat(kc.log.stream().filter(l -> l.startsWith("POST /realms/"))).hasSize(1);
        // Four admin calls: the lookups of u1 and gone plus two user listings, each carrying the
        // cached bearer token.
        assertThat(kc.authorizations).hasSize(4).containsOnly("Bearer svc");
    }

    @Test
    void findsUsersHavingARoleDirectlyThroughCompositesAndGroups() throws Exception {
        // Fixture: alice holds admin directly. super is a composite containing admin and is held
        // by bob. admin's own composite child is held by frank. Group g1 maps admin and has
        // subgroup g2, while g3 maps only "other".
        kc.on("GET " + ADMIN + "/roles", 200, "[{\"name\":\"admin\",\"composite\":false},{\"name\":\"super\",\"composite\":true}]")
            .on("GET " + ADMIN + "/roles/admin", 200, "{\"name\":\"admin\"}")
            .on("GET " + ADMIN + "/roles/admin/users", 200, "[" + user("1", "alice", "{}") + "]")
            .on("GET " + ADMIN + "/roles/admin/composites/realm", 200, "[{\"name\":\"child\"}]")
            .on("GET " + ADMIN + "/roles/child/users", 200, "[" + user("6", "frank", "{}") + "]")
            .on("GET " + ADMIN + "/roles/child/composites/realm", 200, "[]")
            .on("GET " + ADMIN + "/roles/super/composites/realm", 200, "[{\"name\":\"admin\"}]")
            .on("GET " + ADMIN + "/roles/super/users", 200, "[" + user("2", "bob", "{}") + "]")
            .on("GET " + ADMIN + "/groups", 200, "[{\"id\":\"g1\",\"subGroups\":[{\"id\":\"g2\"}]},{\"id\":\"g3\"}]")
            .on("GET " + ADMIN + "/groups/g1/role-mappings/realm/composite", 200, "[{\"name\":\"admin\"}]")
            .on("GET " + ADMIN + "/groups/g2/role-mappings/realm/composite", 200, "[]")
            .on("GET " + ADMIN + "/groups/g3/role-mappings/realm/composite", 200, "[{\"name\":\"other\"}]")
            .on("GET " + ADMIN + "/groups/g1/members", 200, "[" + user("3", "carol", "{}") + "]")
            .on("GET " + ADMIN + "/groups/g2/members", 200, "[" + user("4", "dave", "{}") + "]")
            .on("GET " + ADMIN + "/groups/g3/members", 200, "[" + user("5", "eve", "{}") + "]");

        // alice holds admin directly, bob through super, carol through g1 and dave through its
        // subgroup g2. eve's group lacks admin, frank holds only a role inside admin, and "ghost"
        // adds nobody.
        assertThat(names(manager.searchUsers(HavingRolesQuery.builder().role("admin").role("ghost").build())))
            .containsExactly("alice", "bob", "carol", "dave");
        // Role members are fetched in one page, from first 0 up to Integer.MAX_VALUE.
        assertThat(kc.log).anyMatch(l -> l.startsWith("GET " + ADMIN + "/roles/admin/users?first=0&max=" + Integer.MAX_VALUE));
        // A query with no roles yields an empty list.
        assertThat(manager.searchUsers(HavingRolesQuery.builder().build())).isEmpty();
    }

    @Test
    void createsUsersAndManagesRoles() throws Exception {
        // 201 and 204 routes carry no body; the users listing returns the created user so its id
        // can be read back.
        kc.on("POST " + ADMIN + "/users", 201, null)
            .on("GET " + ADMIN + "/users", 200, "[" + user("u9", "newbie", "{}") + "]")
            .on("POST " + ADMIN + "/roles", 201, null)
            .on("GET " + ADMIN + "/roles/editor", 200, "{\"id\":\"r1\",\"name\":\"editor\"}")
            .on("DELETE " + ADMIN + "/roles/editor", 204, null)
            .on("POST " + ADMIN + "/users/u9/role-mappings/realm", 204, null)
            .on("GET " + ADMIN + "/users/u9/role-mappings/realm/composite", 200, "[{\"id\":\"r1\",\"name\":\"editor\"}]");

        User user = new User();
        user.setUsername("newbie");
        User created = manager.createUser(user);
        assertThat(created.getId()).isEqualTo("u9");
        // The new user's id is found through a users search with exact=true.
        assertThat(kc.log).anyMatch(l -> l.startsWith("GET " + ADMIN + "/users?") && l.contains("exact=true"));
        // enabled was never set, so the boolean default false is sent.
        assertThat(kc.log).anyMatch(l -> l.startsWith("POST " + ADMIN + "/users ") && l.contains("\"enabled\":false"));

        Role role = new Role();
        role.setName("editor");
        // registerRole returns the role as read back by name, carrying the server id r1.
        assertThat(manager.registerRole(role).getId()).isEqualTo("r1");
        manager.appendRolesToUser(created, List.of(role));
        assertThat(kc.log).anyMatch(l -> l.startsWith("POST " + ADMIN + "/users/u9/role-mappings/realm [{") && l.contains("editor"));
        // The user's effective realm roles come from the composite role-mappings route.
        assertThat(manager.listUserRoles(created)).extracting(Role::getName).containsExactly("editor");
        manager.unregisterRole(role);
        assertThat(kc.log).anyMatch(l -> l.startsWith("DELETE " + ADMIN + "/roles/editor"));
    }

    @Test
    void mapsHttpErrorsToAuthExceptions() {
        Role role = new Role();
        role.setName("ghost");
        // 409 answers on role and user creation and a bodiless 403 on role listing; DELETE of a
        // role has no route here.
        kc.on("POST " + ADMIN + "/roles", 409, "{\"errorMessage\":\"exists\"}")
            .on("GET " + ADMIN + "/users/u1/role-mappings/realm/composite", 403, null)
            .on("POST " + ADMIN + "/users", 409, "{\"errorMessage\":\"User exists with same username\"}");
        User user = new User();
        user.setId("u1");

        assertThrows(AlreadyExistsException.class, () -> manager.registerRole(role));
        // The unrouted DELETE gets the fake's 404, which maps to NotFoundException.
        assertThrows(NotFoundException.class, () -> manager.unregisterRole(role));
        assertThrows(ForbiddenException.class, () -> manager.listUserRoles(user));
        assertThrows(AlreadyExistsException.class, () -> manager.createUser(user));

        // The replaced token route now refuses clients, so the fresh manager below cannot obtain a
        // token and the 401 surfaces as UnauthorizedException.
        kc.on(TOKEN, 401, "{\"error\":\"unauthorized_client\"}");
        // Anonymous factory subclass whose instance initialiser calls the setters.
        assertThrows(UnauthorizedException.class, () -> new KeycloakAuthManagerFactory() {{
            setServerUrl(kc.url());
            setRealm("r");
            setClientId("cli");
            setClientSecret("wrong");
        }}.createManager().listUserRoles(user));
    }
}
