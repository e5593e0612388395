/*
 * Drives token managers built by the factory against a MockWebServer that replays queued responses
 * in order. One test checks the form each client-authentication mode sends to the token endpoint:
 * the client secret in the form, a JWT signed with an RSA key pair, or a JWT signed with the
 * shared secret. The other tests sign tokens with freshly generated RSA keys and serve the public
 * halves as a JWK set from the certs endpoint. They cover validation, fetching keys again and
 * claim decoding. The form parser here is shared with the admin-client test.
 */
package com.garnolor.lib.authentication.keycloak;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garnolor.lib.authentication.api.DecodedToken;
import com.garnolor.lib.authentication.api.InvalidTokenFormatException;
import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.api.TokenPair;
import com.garnolor.lib.authentication.api.TokenValidationException;
import com.garnolor.lib.authentication.api.exception.ParseException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeycloakTokenManagerTest {

    /**
     * Lifetimes are in seconds: 300 and 1800 are the five and thirty minutes the first test
     * expects.
     */
    private static final String TOKEN_JSON = "{\"access_token\":\"a1\",\"expires_in\":300,\"refresh_token\":\"r1\",\"refresh_expires_in\":1800,\"token_type\":\"Bearer\"}";
    /**
     * 32 single-byte characters give a 256-bit HMAC key for HS256.
     */
    private static final String SECRET = "0123456789abcdef0123456789abcdef";

    private MockWebServer server;
    private String url;

    @BeforeEach
    void start() throws Exception {
        server = new MockWebServer();
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        url = server.url("/").toString();
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    @Test
    void authenticateAndRefreshSendClientAuthenticationForm() throws Exception {
        KeyPair keyPair = new RSAKeyGenerator(2048).generate().toKeyPair();
        TokenManager basic = KeycloakTokenManagerFactory.withBasicAuthBuilder()
                .serverUrl(url).realm("r").clientId("c").secret("s").build().createTokenManager();
        TokenManager signed = KeycloakTokenManagerFactory.withSignedJwtAuthBuilder()
                .serverUrl(url).realm("r").clientId("c").keyPair(keyPair).build().createTokenManager();
        TokenManager secret = KeycloakTokenManagerFactory.withSecretJwtAuthBuilder()
                .serverUrl(url).realm("r").clientId("c").secret(SECRET).build().createTokenManager();

        server.enqueue(tokenResponse());
        TokenPair pair = basic.authenticate("bob", "pw");
        assertThat(pair.getAccessToken()).isEqualTo("a1");
        assertThat(pair.getRefreshToken()).isEqualTo("r1");
        assertThat(pair.getAccessTokenExpiration()).isEqualTo(Duration.ofMinutes(5));
        assertThat(pair.getRefreshTokenExpiration()).isEqualTo(Duration.ofMinutes(30));
        RecordedRequest request = server.takeRequest();
        assertThat(request.getPath()).isEqualTo("/realms/r/protocol/openid-connect/token");
        // containsOnly shows that basic mode sends client_id and client_secret in the body next to
        // the password-grant fields, and nothing more.
        assertThat(form(request)).containsOnly(Map.entry("grant_type", "password"), Map.entry("username", "bob"),
                Map.entry("password", "pw"), Map.entry("client_id", "c"), Map.entry("client_secret", "s"));

        server.enqueue(tokenResponse());
        signed.refresh("r0");
        Map<String, String> signedForm = form(server.takeRequest());
        // In signed-JWT mode client_id is absent, and the client is named only by the assertion's
        // issuer and subject.
        assertThat(signedForm).containsEntry("grant_type", "refresh_token").containsEntry("refresh_token", "r0").doesNotContainKey("client_id");
        // The RS256 signature must verify with the public half of the key pair the manager was
        // built with.
        assertAssertion(signedForm, new RSASSAVerifier((java.security.interfaces.RSAPublicKey) keyPair.getPublic()), JWSAlgorithm.RS256);

        server.enqueue(tokenResponse());
        secret.authenticate("bob", "pw");
        // Secret-JWT mode signs with HS256 under the configured secret and is checked with that
        // same secret.
        assertAssertion(form(server.takeRequest()), new MACVerifier(SECRET), JWSAlgorithm.HS256);
    }

    private void assertAssertion(Map<String, String> form, JWSVerifier verifier, JWSAlgorithm algorithm) throws Exception {
        assertThat(form).containsEntry("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
        SignedJWT assertion = SignedJWT.parse(form.get("client_assertion"));
        assertThat(assertion.getHeader().getAlgorithm()).isEqualTo(algorithm);
        assertThat(assertion.verify(verifier)).isTrue();
        JWTClaimsSet claims = assertion.getJWTClaimsSet();
        assertThat(claims.getIssuer()).isEqualTo("c");
        assertThat(claims.getSubject()).isEqualTo("c");
        assertThat(claims.getAudience()).containsExactly(url + "realms/r");
        assertThat(claims.getJWTID()).isNotBlank();
        assertThat(claims.getExpirationTime()).isBefore(new Date(System.currentTimeMillis() + 16_000));
    }

    @Test
    void validateChecksSignatureAlgorithmAndIssuer() throws Exception {
        RSAKey key = rsaKey("k1");
        server.enqueue(jwks(key));
        TokenManager manager = tokenManager("http://issuer", Duration.ofSeconds(10));

        manager.validate(sign(key, "http://issuer"));
        // rsaKey("k1") makes a new key under the same kid, so key lookup succeeds and only the
        // signature check fails.
        assertThatThrownBy(() -> manager.validate(sign(rsaKey("k1"), "http://issuer"))).isInstanceOf(TokenValidationException.class);
        assertThatThrownBy(() -> manager.validate(sign(key, "http://other"))).isInstanceOf(TokenValidationException.class);
        String unsigned = new PlainJWT(new JWTClaimsSet.Builder().issuer("http://issuer").subject("u").build()).serialize();
        assertThatThrownBy(() -> manager.validate(unsigned)).isInstanceOf(TokenValidationException.class);
        assertThatThrownBy(() -> manager.validate("not-a-jwt")).isInstanceOf(InvalidTokenFormatException.class);
        assertThat(server.getRequestCount()).isEqualTo(1);
        assertThat(server.takeRequest().getPath()).isEqualTo("/realms/r/protocol/openid-connect/certs");
    }

    @Test
    void unknownKeyIdFetchesKeysAgain() throws Exception {
        RSAKey first = rsaKey("k1");
        RSAKey rotated = rsaKey("k2");
        server.enqueue(jwks(first));
        server.enqueue(jwks(first, rotated));
        TokenManager manager = tokenManager(null, Duration.ZERO);

        manager.validate(sign(first, "i"));
        manager.validate(sign(rotated, "i"));
        manager.validate(sign(first, "i"));
        assertThat(server.getRequestCount()).isEqualTo(2);
    }

    @Test
    void decodeFillsTokenAndRequiresSubject() throws Exception {
        RSAKey key = rsaKey("k1");
        JWTClaimsSet claims = new JWTClaimsSet.Builder().subject("u-1").claim("preferred_username", "bob")
                .claim("realm_access", Map.of("roles", List.of("user", "editor"))).claim("email", "bob@example.com").build();
        DecodedToken decoded = tokenManager(null, Duration.ZERO).decode(sign(key, claims));
        assertThat(decoded.getUserId()).isEqualTo("u-1");
        assertThat(decoded.getUsername()).isEqualTo("bob");
        assertThat(decoded.getRoles()).containsExactlyInAnyOrder("user", "editor");
        // sub and preferred_username are taken out of other claims once they are mapped.
        assertThat(decoded.getOtherClaims()).containsEntry("email", "bob@example.com").doesNotContainKeys("sub", "preferred_username");

        String noSubject = sign(key, new JWTClaimsSet.Builder().claim("preferred_username", "bob").build());
        assertThatThrownBy(() -> tokenManager(null, Duration.ZERO).decode(noSubject)).isInstanceOf(ParseException.class);
    }

    /**
     * With a null issuer, unknownKeyIdFetchesKeysAgain accepts tokens issued by "i", so no issuer
     * is enforced there. The duration sets how soon keys may be fetched again.
     */
    private TokenManager tokenManager(String issuer, Duration minTimeBetweenRequests) {
        return KeycloakTokenManagerFactory.withBasicAuthBuilder().serverUrl(url).realm("r").clientId("c").secret("s")
                .issuer(issuer).keyCacheMinTimeBetweenRequest(minTimeBetweenRequests).build().createTokenManager();
    }

    /**
     * Each call generates a new 2048-bit key, so two keys with the same kid still differ.
     */
    private static RSAKey rsaKey(String kid) throws Exception {
        return new RSAKeyGenerator(2048).keyID(kid).algorithm(JWSAlgorithm.RS256).keyUse(KeyUse.SIGNATURE).generate();
    }

    /**
     * The expiry one minute ahead keeps the token valid for the whole test.
     */
    private static String sign(RSAKey key, String issuer) throws Exception {
        return sign(key, new JWTClaimsSet.Builder().issuer(issuer).subject("u-1")
                .expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
    }

    private static String sign(RSAKey key, JWTClaimsSet claims) throws Exception {
        // The kid in the header lets the manager pick the matching key from the fetched set.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    private static MockResponse jwks(RSAKey... keys) {
        // toPublicJWK keeps only the public parts, so the served set holds no private key
        // material.
        List<com.nimbusds.jose.jwk.JWK> publicKeys = Arrays.stream(keys).map(RSAKey::toPublicJWK).collect(Collectors.toList());
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new JWKSet(publicKeys).toString());
    }

    private static MockResponse tokenResponse() {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(TOKEN_JSON);
    }

    /**
     * Parses a form body by splitting on &, then on the first = only, then URL-decoding both
     * sides. Reading consumes the body buffer, so each request can be parsed only once. A repeated
     * field name makes Collectors.toMap throw.
     */
    static Map<String, String> form(RecordedRequest request) {
        return Arrays.stream(request.getBody().readUtf8().split("&")).map(it -> it.split("=", 2))
                .collect(Collectors.toMap(it -> decode(it[0]), it -> decode(it[1])));
    }

    /**
     * The Charset overload throws no checked exception. + becomes a space and %XX sequences are
     * decoded as UTF-8.
     */
    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
