/*
 * Tests InternalJwtAuthenticator with RSA keys generated once per class and an anonymous subclass
 * whose key, id, module and role lookups depend only on the key ID. Test tokens are signed JWTs
 * valid from 200 seconds in the past, built with a chosen algorithm, type, key ID, signing key,
 * lifetime and optional usr claim. The tests expect a service identity from a valid token and a
 * Fail with a specific description for each broken rule. They also expect an impersonated user
 * identity from the usr claim only when the service holds the impersonation role given to the
 * constructor.
 */
package com.garnolor.lib.authentication.server.token.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationResult.Fail.Reason;
import com.garnolor.lib.authentication.server.util.JWKParser;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InternalJwtAuthenticatorTest {

    private static RSAKey key;
    private static RSAKey otherKey;
    private static InternalJwtAuthenticator<Void> authenticator;

    @BeforeAll
    static void keys() throws Exception {
        key = new RSAKeyGenerator(2048).keyID("svc").algorithm(JWSAlgorithm.RS256).generate();
        // Same key ID and algorithm as key but different key material, so a token signed with it
        // still finds a public key and then fails on the signature.
        otherKey = new RSAKeyGenerator(2048).keyID("svc").algorithm(JWSAlgorithm.RS256).generate();
        // "svc" may impersonate users, "weak" (same key) may not
        Map<String, Set<String>> roles = Map.of("svc", Set.of("service", "impersonator"), "weak", Set.of("service"));
        // The second argument names the role that permits impersonation; "internal" is the realm
        // expected on failures.
        authenticator = new InternalJwtAuthenticator<>("internal", "impersonator") {
            protected KeyWithAlgorithm getKey(String keyId, Void context) {
                // Every known key ID resolves to the same public key, so "weak" passes the
                // signature check and differs from "svc" only in its roles. An unknown ID hands
                // null to toPublicKey, and such a token is expected to fail with "Public key not
                // found".
                return JWKParser.toPublicKey(roles.containsKey(keyId) ? key.toPublicJWK().toJSONString() : null);
            }

            protected String getId(String keyId, Void context) {
                return keyId + "-id";
            }

            protected String getModule(String keyId, Void context) {
                return keyId + "-module";
            }

            protected Set<String> getServiceRoles(String keyId, Void context) {
                return roles.get(keyId);
            }
        };
    }

    /**
     * Issue and not-before times sit 200 seconds back so clock checks pass. expSeconds sets the
     * expiry relative to now, so -100 gives a token that expired 100 seconds ago.
     */
    private static String token(JWSAlgorithm alg, JOSEObjectType typ, String kid, RSAKey signingKey, long expSeconds, Object usr) throws Exception {
        Date now = new Date();
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issueTime(new Date(now.getTime() - 200_000))
                .notBeforeTime(new Date(now.getTime() - 200_000)).expirationTime(new Date(now.getTime() + expSeconds * 1000));
        if (usr != null) {
            claims.claim("usr", usr);
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(alg).type(typ).keyID(kid).build(), claims.build());
        jwt.sign(new RSASSASigner(signingKey));
        return jwt.serialize();
    }

    private static String token(String kid, Object usr) throws Exception {
        return token(JWSAlgorithm.RS256, JOSEObjectType.JWT, kid, key, 60, usr);
    }

    private static AuthenticationResult.Fail fail(String token) {
        return (AuthenticationResult.Fail) authenticator.authenticate(token);
    }

    @Test
    void validTokenGivesServiceIdentity() throws Exception {
        Identity.ServiceIdentity identity = (Identity.ServiceIdentity) ((AuthenticationResult.Success) authenticator.authenticate(token("svc", null))).getIdentity();
        assertThat(identity.getId()).isEqualTo("svc-id");
        assertThat(identity.getModule()).isEqualTo("svc-module");
        // Without usr, the identity is the service itself and carries all its roles, impersonator
        // included.
        assertThat(identity.getRoles()).contains("impersonator");
        // absent typ is accepted too
        assertThat(authenticator.authenticate(token(JWSAlgorithm.RS256, null, "svc", key, 60, null))).isInstanceOf(AuthenticationResult.Success.class);
    }

    @Test
    void rejectsTokensBreakingTheRules() throws Exception {
        // Each case breaks one rule: empty input, non-JWT text, a typ other than JWT, an unknown
        // key ID, RS512 where the key was generated for RS256, and a signature from a foreign key.
        assertThat(fail("").getReason()).isEqualTo(Reason.MALFORMED_AUTHORIZATION_HEADER);
        assertThat(fail("not.a.jwt").getReason()).isEqualTo(Reason.MALFORMED_TOKEN);
        assertThat(fail(token(JWSAlgorithm.RS256, new JOSEObjectType("at+jwt"), "svc", key, 60, null)).getDescription()).isEqualTo("Invalid token type");
        assertThat(fail(token("unknown", null)).getDescription()).isEqualTo("Public key not found");
        assertThat(fail(token(JWSAlgorithm.RS512, JOSEObjectType.JWT, "svc", key, 60, null)).getDescription()).isEqualTo("Unexpected signing algorithm");
        assertThat(fail(token(JWSAlgorithm.RS256, JOSEObjectType.JWT, "svc", otherKey, 60, null)).getDescription()).isEqualTo("Invalid signature");
        // Expired 100 seconds ago. Expected as INVALID_TOKEN in the "internal" realm, with a
        // description that mentions expiry.
        AuthenticationResult.Fail expired = fail(token(JWSAlgorithm.RS256, JOSEObjectType.JWT, "svc", key, -100, null));
        assertThat(expired.getReason()).isEqualTo(Reason.INVALID_TOKEN);
        assertThat(expired.getDescription()).containsIgnoringCase("expired");
        assertThat(expired.getRealm()).isEqualTo("internal");
    }

    @Test
    void userClaimNeedsImpersonationRole() throws Exception {
        // The usr claim is a map whose id, username and roles become the impersonated user's
        // fields.
        Map<String, Object> usr = Map.of("id", "u-1", "username", "alice", "roles", Set.of("admin"));
        Identity.ImpersonatedUserIdentity identity = (Identity.ImpersonatedUserIdentity)
                ((AuthenticationResult.Success) authenticator.authenticate(token("svc", usr))).getIdentity();
        assertThat(identity.getUsername()).isEqualTo("alice");
        assertThat(identity.getRoles()).containsExactly("admin");
        // The impersonated identity keeps the service identity that vouched for it, here "svc"
        // mapped to "svc-id".
        assertThat(identity.getServiceIdentity().getId()).isEqualTo("svc-id");

        // Same key and same usr claim, but "weak" lacks the impersonator role, so identity
        // extraction is expected to fail.
        assertThat(fail(token("weak", usr)).getReason()).isEqualTo(Reason.IDENTITY_NOT_EXTRACTED);
    }
}
