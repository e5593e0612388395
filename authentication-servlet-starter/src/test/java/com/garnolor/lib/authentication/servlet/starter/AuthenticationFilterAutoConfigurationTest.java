/*
 * Boots the filter auto-configuration in a web application context with a mocked TokenManager and
 * one ACL entry, then drives the registered HttpAuthenticationChainFilter with mock requests. It
 * expects both Basic and Bearer challenges when no credentials arrive, and bearer tokens to be
 * accepted. It also expects the admin ACL entry to require the admin role. A second test checks
 * that the configuration is listed for Spring Boot's auto-configuration loading.
 */
package com.garnolor.lib.authentication.servlet.starter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garnolor.lib.authentication.api.DecodedToken;
import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.servlet.filter.HttpAuthenticationChainFilter;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class AuthenticationFilterAutoConfigurationTest {

    /** Any token is valid; the token names the user and its only role. */
    private static TokenManager tokenManager() {
        TokenManager tokenManager = mock(TokenManager.class);
        when(tokenManager.getRealm()).thenReturn("test");
        // Every decode yields a user whose id, username and single role all equal the token text,
        // so "Bearer admin" gives a user with role admin. validate is left unstubbed, and a
        // Mockito mock's void method does nothing, so no token is rejected.
        when(tokenManager.decode(anyString())).thenAnswer(inv -> DecodedToken.builder().userId(inv.getArgument(0))
                .username(inv.getArgument(0)).roles(Set.of((String) inv.getArgument(0))).otherClaims(Map.of()).build());
        return tokenManager;
    }

    /**
     * These properties bind an ACL endpoint named admin, with filter /Admin, to the single allowed
     * role admin.
     */
    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AuthenticationFilterAutoConfiguration.class))
            .withBean(TokenManager.class, AuthenticationFilterAutoConfigurationTest::tokenManager)
            .withPropertyValues(
                    "garnolor.authentication.http.acl.endpoints.admin.endpoint-filter=/Admin",
                    "garnolor.authentication.http.acl.endpoints.admin.allowed-roles=admin");

    private static MockHttpServletResponse call(HttpAuthenticationChainFilter filter, String path, String authorization) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        // Set explicitly, since a MockHttpServletRequest otherwise has an empty servlet path.
        request.setServletPath(path);
        if (authorization != null) {
            request.addHeader("Authorization", authorization);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        return response;
    }

    @Test
    @SuppressWarnings("unchecked")
    void filterChecksBasicAndBearerAndAclRolesForMixedCasePath() {
        runner.run(context -> {
            HttpAuthenticationChainFilter filter = ((FilterRegistrationBean<HttpAuthenticationChainFilter>) context.getBean(FilterRegistrationBean.class)).getFilter();

            // With no header, the response lists one challenge per scheme the auto-configured
            // chain offers, both in realm "test" from the token manager.
            assertThat(call(filter, "/data", null).getHeaders("WWW-Authenticate"))
                    .containsExactlyInAnyOrder("Basic realm=\"test\"", "Bearer realm=\"test\"");
            assertThat(call(filter, "/data", "Bearer user").getStatus()).isEqualTo(200);
            assertThat(call(filter, "/Admin", "Bearer user").getStatus()).isEqualTo(403);
            // The lower-case /admin is refused to a plain user as well, so the /Admin entry is
            // expected to cover the path regardless of case.
            assertThat(call(filter, "/admin", "Bearer user").getStatus()).isEqualTo(403);
            assertThat(call(filter, "/Admin", "Bearer admin").getStatus()).isEqualTo(200);
        });
    }

    @Test
    void registeredAsAutoConfiguration() {
        // Reads the factory names registered under EnableAutoConfiguration from the classpath,
        // which is how Spring Boot finds this configuration.
        assertThat(SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class, getClass().getClassLoader()))
                .contains(AuthenticationFilterAutoConfiguration.class.getName());
    }
}
