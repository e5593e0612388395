/*
 * Runs a full Spring Boot web server on a random port with the GraphQL authentication
 * auto-configuration. It checks what the _currentUser query returns for each authentication
 * outcome. A filter that sits early in the chain wraps each request with an AuthenticationResult
 * chosen by the X-Test-Auth header. Users and services get their fields back. Failed, not
 * attempted and wrong-role requests get a single error carrying a reason and a code, with null
 * data.
 */
package com.garnolor.lib.graphqlauth.spring;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnolor.lib.authentication.api.DecodedToken;
import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationScheme;
import com.garnolor.lib.authentication.servlet.filter.AuthenticationResultAwareRequestWrapper;
import com.garnolor.lib.graphqlauth.core.ContextImpl;
import com.garnolor.one.graphql.TypeReference;
import com.garnolor.one.graphql.TypeRegistry;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import graphql.kickstart.servlet.GraphQLConfiguration;
import graphql.kickstart.servlet.GraphQLHttpServlet;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

/**
 * Only the roles user and admin are allowed. A user whose only role is guest therefore fails with
 * NoAllowedRole, while the role user and the service's admin role pass.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "garnolor.one.webserver.gql.allowed-roles=user,admin")
class GraphQLAuthenticationTest {

    /**
     * The inline fragments choose fields by runtime type. A user identity answers id, username,
     * email and firstName, a service identity answers module, and both answer roles.
     */
    private static final String QUERY = "{ _currentUser { roles ... on UserIdentity { id username email firstName } "
        + "... on ServiceIdentity { module } } }";

    /** The host's part: what the maker's web server does for graphqlauth and graphqlauth-spring. */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Host {

        @Bean
        TypeReference query() {
            return new TypeReference("Query");
        }

        @Bean
        TypeRegistry typeRegistry() {
            return new TypeRegistry();
        }

        @Bean(GraphQLAuthenticationConfig.GQL_ENDPOINT_AUTH_QUALIFIER)
        List<String> gqlEndpoints() {
            return List.of("/graphql");
        }

        /** Taking the context builder makes the schema wait for graphqlauth-spring's registrations. */
        @Bean
        ServletRegistrationBean<GraphQLHttpServlet> graphQLServlet(TypeRegistry registry, TypeReference query, ContextImpl.ContextBuilder contextBuilder) {
            // The servlet is mapped to the same /graphql path that gqlEndpoints lists.
            return new ServletRegistrationBean<>(GraphQLHttpServlet.with(
                GraphQLConfiguration.with(registry.buildSchema(query)).with(contextBuilder).build()), "/graphql");
        }

        /** Stands in for the authentication chain filter: the X-Test-Auth header picks the result. */
        @Bean
        FilterRegistrationBean<Filter> authenticationChainFilter() {
            // The wrapped request goes down the chain, so later filters and the servlet see the
            // result chosen by the header.
            FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>((req, res, chain) -> {
                HttpServletRequest request = (HttpServletRequest) req;
                chain.doFilter(new AuthenticationResultAwareRequestWrapper(request, result(request.getHeader("X-Test-Auth"))), res);
            });
            // HIGHEST_PRECEDENCE plus 100 is a very low order value, so this filter runs before
            // filters with larger order values.
            registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 100);
            return registration;
        }
    }

    /**
     * Maps the header value to an outcome. "none" gives NotAttempted, "fail" gives Fail, and
     * "service" gives a service identity with role admin. Any other value becomes a user identity
     * whose only role is that value; for example, "guest" gives the role guest. With no header at
     * all, auth is null and the switch throws NullPointerException.
     */
    private static AuthenticationResult result(String auth) {
        switch (auth) {
            case "none":
                return new AuthenticationResult.NotAttempted(Set.of());
            case "fail":
                // The error test expects this message and the reason INVALID_TOKEN back from the
                // guard.
                return new AuthenticationResult.Fail("demo", AuthenticationScheme.BEARER,
                    AuthenticationResult.Fail.Reason.INVALID_TOKEN, "Token is not valid.");
            case "service":
                return new AuthenticationResult.Success(Identity.ServiceIdentity.builder()
                    .id("s-1").module("billing").roles(Set.of("admin")).build());
            default:
                // The email exists only as a claim in the decoded token, and the query's email
                // field comes out with that value. No first name is set, and the answer shows N/A
                // for it.
                return new AuthenticationResult.Success(Identity.SimpleUserIdentity.builder()
                    .id("u-1").username("alice").roles(Set.of(auth))
                    .identitySource(DecodedToken.builder().otherClaims(Map.of("email", "alice@example.com")).build())
                    .build());
        }
    }

    @Autowired
    private TestRestTemplate rest;

    /**
     * Posts the query as a JSON body with the test header set, then parses the answer into a tree
     * so tests can read its data and errors fields.
     */
    private JsonNode ask(String auth) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Test-Auth", auth);
        return rest.postForObject("/graphql", new HttpEntity<>(Map.of("query", QUERY), headers), JsonNode.class);
    }

    @Test
    void currentUserIsTheAuthenticatedIdentity() {
        // Roles come first in the expected JSON, followed by the user fields in query order.
        assertThat(ask("user").get("data").get("_currentUser").toString()).isEqualTo(
            "{\"roles\":[\"user\"],\"id\":\"u-1\",\"username\":\"alice\",\"email\":\"alice@example.com\",\"firstName\":\"N/A\"}");
        // The user fragment does not apply to a service identity, so only roles and module come
        // back.
        assertThat(ask("service").get("data").get("_currentUser").toString())
            .isEqualTo("{\"roles\":[\"admin\"],\"module\":\"billing\"}");
    }

    @Test
    void guardAnswersFailNotAttemptedAndMissingRoleWithAnError() {
        // The Fail case reports the token's own message and reason. The not-attempted and guest
        // cases report fixed messages. The code is UNAUTHORIZED when there is no identity and
        // ACCESS DENIED when the role check fails.
        assertError(ask("fail"), "Token is not valid.", "INVALID_TOKEN", "UNAUTHORIZED");
        assertError(ask("none"), "Authentication was not attempted.", "NotAttempted", "UNAUTHORIZED");
        assertError(ask("guest"), "User has no allowed role assigned.", "NoAllowedRole", "ACCESS DENIED");
    }

    private static void assertError(JsonNode response, String message, String reason, String code) {
        JsonNode error = response.get("errors").get(0);
        assertThat(error.get("message").asText()).isEqualTo(message);
        assertThat(error.get("extensions").get("reason").asText()).isEqualTo(reason);
        assertThat(error.get("extensions").get("code").asText()).isEqualTo(code);
        // The data field must be present and hold JSON null; an absent field would make get return
        // null and throw.
        assertThat(response.get("data").isNull()).isTrue();
    }
}
