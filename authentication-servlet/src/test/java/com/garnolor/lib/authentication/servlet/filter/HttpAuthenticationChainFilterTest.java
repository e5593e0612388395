/*
 * Drives an HttpAuthenticationChainFilter built from a one-provider chain with a stub bearer
 * authenticator, a public-path matcher and a role checker. Each call builds a fresh request,
 * response and MockFilterChain. A request that reaches the chain is recorded there, so a null
 * chain request means the filter stopped it. The tests expect 400 for a malformed header, 401 with
 * a WWW-Authenticate challenge or error, 403 for a missing ACL role, and otherwise 200 with the
 * AuthenticationResult as the user principal.
 */
package com.garnolor.lib.authentication.servlet.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.server.AuthenticationChain;
import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationScheme;
import com.garnolor.lib.authentication.server.token.TokenAuthenticator;
import com.garnolor.lib.authentication.servlet.provider.HttpTokenAuthenticationProvider;
import com.garnolor.lib.authentication.servlet.util.RoleChecker;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class HttpAuthenticationChainFilterTest {

    /** Bearer "user" and "admin" are users with that role, any other token is invalid. */
    private static final TokenAuthenticator BEARER = new TokenAuthenticator() {
        public AuthenticationResult authenticate(String token) {
            // The token text becomes id, username and sole role, so "admin" passes the /admin ACL
            // and "user" does not.
            if (token.equals("user") || token.equals("admin")) {
                return new AuthenticationResult.Success(Identity.SimpleUserIdentity.builder().id(token).username(token).roles(Set.of(token)).build());
            }
            return new AuthenticationResult.Fail(getRealm(), getScheme(), AuthenticationResult.Fail.Reason.INVALID_TOKEN, "bad token");
        }

        public String getRealm() {
            return "test";
        }

        public AuthenticationScheme getScheme() {
            return AuthenticationScheme.BEARER;
        }
    };

    private final HttpAuthenticationChainFilter filter = new HttpAuthenticationChainFilter(
            new AuthenticationChain<>(List.of(new HttpTokenAuthenticationProvider(BEARER, r -> true))),
            r -> r.getServletPath().equals("/public"),
            new RoleChecker(Map.of("/admin", Set.of("admin")), true));

    private MockHttpServletResponse response;
    private MockFilterChain chain;

    private void call(String path, String authorization) throws Exception {
        response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        request.setServletPath(path);
        if (authorization != null) {
            request.addHeader("Authorization", authorization);
        }
        filter.doFilter(request, response, chain);
    }

    /**
     * Asserts that the request got through before reading the principal from the request that
     * reached the chain.
     */
    private AuthenticationResult principal() {
        assertThat(response.getStatus()).isEqualTo(200);
        return (AuthenticationResult) ((javax.servlet.http.HttpServletRequest) chain.getRequest()).getUserPrincipal();
    }

    @Test
    void malformedHeaderIsBadRequestEvenOnPublicEndpoint() throws Exception {
        // A blank Authorization header fails with 400 even on the public path, and the chain is
        // never reached.
        call("/public", " ");
        assertThat(response.getStatus()).isEqualTo(400);
        assertThat(chain.getRequest()).isNull();
    }

    @Test
    void missingTokenIsChallenged() throws Exception {
        call("/data", null);
        assertThat(response.getStatus()).isEqualTo(401);
        // Without credentials, the only challenge names the chain's single scheme and its realm.
        assertThat(response.getHeader("WWW-Authenticate")).isEqualTo("Bearer realm=\"test\"");
    }

    @Test
    void badTokenIsUnauthorizedWithReason() throws Exception {
        call("/data", "Bearer nope");
        assertThat(response.getStatus()).isEqualTo(401);
        // A Fail is reported as error (the reason name), realm and error_description (the Fail's
        // description).
        assertThat(response.getHeader("WWW-Authenticate"))
                .isEqualTo("Bearer error=\"INVALID_TOKEN\", realm=\"test\", error_description=\"bad token\"");
    }

    @Test
    void publicEndpointPassesWithoutCredentials() throws Exception {
        call("/public", null);
        // A public path lets an unauthenticated request through, with NotAttempted as its
        // principal.
        assertThat(principal()).isInstanceOf(AuthenticationResult.NotAttempted.class);
    }

    @Test
    void aclRoleIsChecked() throws Exception {
        // A valid user without the admin role is stopped with 403 before reaching the chain.
        call("/admin", "Bearer user");
        assertThat(response.getStatus()).isEqualTo(403);
        assertThat(chain.getRequest()).isNull();

        call("/admin", "Bearer admin");
        assertThat(((AuthenticationResult.Success) principal()).getIdentity().getRoles()).containsExactly("admin");
    }
}
