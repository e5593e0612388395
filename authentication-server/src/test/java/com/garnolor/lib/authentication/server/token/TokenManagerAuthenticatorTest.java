/*
 * Tests the two authenticators built on a TokenManager against a hand-written stub manager. The
 * bearer authenticator validates the token and decodes it into a user identity. The basic
 * authenticator decodes Base64 user:password credentials and asks the manager for a token pair.
 * Both turn each failure into a Fail whose reason says where it went wrong: an empty header value,
 * undecodable token or credentials, or rejection by the manager.
 */
package com.garnolor.lib.authentication.server.token;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnolor.lib.authentication.api.DecodedToken;
import com.garnolor.lib.authentication.api.InvalidTokenFormatException;
import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.api.TokenPair;
import com.garnolor.lib.authentication.api.TokenValidationException;
import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationResult.Fail.Reason;
import com.garnolor.lib.authentication.server.token.manager.TokenManagerBasicAuthenticator;
import com.garnolor.lib.authentication.server.token.manager.TokenManagerBearerAuthenticator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TokenManagerAuthenticatorTest {

    /** Accepts the token "good" (user "alice"), answers "bad" as invalid and anything else as malformed; password "secret" gives "good". */
    static final TokenManager TOKEN_MANAGER = new TokenManager() {
        // Only the password matters: any username with "secret" gets a pair whose access token is
        // "good". Any other password throws with the message that the basic test expects as the
        // failure description.
        public TokenPair authenticate(String username, String password) {
            if (!"secret".equals(password)) {
                throw new IllegalStateException("invalid_grant");
            }
            return TokenPair.builder().accessToken("good").build();
        }

        public TokenPair refresh(String refreshToken) {
            throw new UnsupportedOperationException();
        }

        // Three outcomes drive the bearer cases. "good" passes, "bad" raises
        // TokenValidationException, which is expected as INVALID_TOKEN, and anything else raises
        // InvalidTokenFormatException, which is expected as MALFORMED_TOKEN.
        public void validate(String token) throws TokenValidationException, InvalidTokenFormatException {
            if ("bad".equals(token)) {
                throw new TokenValidationException("expired");
            } else if (!"good".equals(token)) {
                throw new InvalidTokenFormatException("not a JWT", null);
            }
        }

        // Ignores the token and returns the same claims every time, so two decodes must give equal
        // identities.
        public DecodedToken decode(String token) {
            return DecodedToken.builder().userId("id-1").username("alice").roles(Set.of("user")).otherClaims(Map.of()).build();
        }

        public String getRealm() {
            return "test";
        }
    };

    private static Reason reason(AuthenticationResult result) {
        return ((AuthenticationResult.Fail) result).getReason();
    }

    private static String basic(String credentials) {
        return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void bearerValidatesAndDecodesToken() {
        TokenManagerBearerAuthenticator bearer = new TokenManagerBearerAuthenticator(TOKEN_MANAGER);
        Identity.UserIdentity identity = (Identity.UserIdentity) ((AuthenticationResult.Success) bearer.authenticate("good")).getIdentity();
        assertThat(identity.getUsername()).isEqualTo("alice");
        assertThat(identity.getId()).isEqualTo("id-1");
        assertThat(identity.getRoles()).containsExactly("user");
        // A second authentication must give an equal identity with the same hash code, so
        // identities built from the same claims compare by value.
        assertThat(((AuthenticationResult.Success) bearer.authenticate("good")).getIdentity()).isEqualTo(identity).hasSameHashCodeAs(identity);

        // Validating an empty string would make the stub throw InvalidTokenFormatException. The
        // expected MALFORMED_AUTHORIZATION_HEADER therefore shows that the authenticator treats
        // emptiness as its own case.
        assertThat(reason(bearer.authenticate(""))).isEqualTo(Reason.MALFORMED_AUTHORIZATION_HEADER);
        assertThat(reason(bearer.authenticate("bad"))).isEqualTo(Reason.INVALID_TOKEN);
        assertThat(reason(bearer.authenticate("garbage"))).isEqualTo(Reason.MALFORMED_TOKEN);
        assertThat(((AuthenticationResult.Fail) bearer.authenticate("bad")).getRealm()).isEqualTo("test");
    }

    @Test
    void basicObtainsTokenWithCredentials() {
        TokenManagerBasicAuthenticator basic = new TokenManagerBasicAuthenticator(TOKEN_MANAGER);
        assertThat(basic.authenticate(basic("alice:secret"))).isInstanceOf(AuthenticationResult.Success.class);

        // A blank value counts as a malformed header. "%%%" is not valid Base64 and "alice" lacks
        // the colon between user and password, so both are malformed tokens.
        assertThat(reason(basic.authenticate(" "))).isEqualTo(Reason.MALFORMED_AUTHORIZATION_HEADER);
        assertThat(reason(basic.authenticate("%%%"))).isEqualTo(Reason.MALFORMED_TOKEN);
        assertThat(reason(basic.authenticate(basic("alice")))).isEqualTo(Reason.MALFORMED_TOKEN);
        // The manager's exception message, "invalid_grant", surfaces as the description, with
        // reason INVALID_TOKEN.
        AuthenticationResult.Fail wrongPassword = (AuthenticationResult.Fail) basic.authenticate(basic("alice:wrong"));
        assertThat(wrongPassword.getReason()).isEqualTo(Reason.INVALID_TOKEN);
        assertThat(wrongPassword.getDescription()).isEqualTo("invalid_grant");
    }
}
