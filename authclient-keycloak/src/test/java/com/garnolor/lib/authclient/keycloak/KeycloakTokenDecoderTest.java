/*
 * Checks that the token decoder reads subject, preferred_username and realm roles from a JWT
 * payload, and refuses a token without a payload, a subject or a username. The signature segment
 * is the literal "sig", so decode reads the claims without verifying it.
 */
package com.garnolor.lib.authclient.keycloak;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnolor.lib.authclient.core.model.TokenUser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class KeycloakTokenDecoderTest {
    /**
     * Joins a fixed header segment, the payload encoded as base64url without padding as JWT
     * segments are, and a literal signature.
     */
    private static String jwt(String payload) {
        return "eyJhbGciOiJSUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    @Test
    void readsIdUsernameAndRealmRoles() {
        // The decoder is taken from a default factory, so decoding needs no server settings.
        TokenUser user = new KeycloakAuthManagerFactory().createTokenDecoder().decode(
            jwt("{\"sub\":\"u1\",\"preferred_username\":\"john\",\"realm_access\":{\"roles\":[\"admin\",\"user\"]}}"));

        assertThat(user.getId()).isEqualTo("u1");
        assertThat(user.getUsername()).isEqualTo("john");
        assertThat(user.getRoles()).containsExactlyInAnyOrder("admin", "user");
    }

    @Test
    void refusesMalformedTokens() {
        KeycloakTokenDecoder decoder = new KeycloakTokenDecoder();
        // A string with no dots has no payload segment.
        assertThrows(IllegalArgumentException.class, () -> decoder.decode("no-dots"));
        // A payload lacking sub, then one lacking preferred_username, is each refused.
        assertThrows(IllegalArgumentException.class, () -> decoder.decode(jwt("{\"preferred_username\":\"john\"}")));
        assertThrows(IllegalArgumentException.class, () -> decoder.decode(jwt("{\"sub\":\"u1\"}")));
    }
}
