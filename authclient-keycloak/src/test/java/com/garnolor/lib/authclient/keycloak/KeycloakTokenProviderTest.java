/*
 * Exercises the Keycloak token provider against FakeKeycloak: client-credentials and password
 * grants, per-user authentication, impersonation by token exchange with renewal, the realm's
 * public keys, and client authentication by a signed JWT. Token request forms are recovered from
 * the request log and decoded, so assertions check exactly what was sent. Keycloak's Time offset
 * is moved forward to simulate expiry and reset in finally so that other tests see real time.
 */
package com.garnolor.lib.authclient.keycloak;

import static com.garnolor.lib.authclient.keycloak.FakeKeycloak.TOKEN;
import static com.garnolor.lib.authclient.keycloak.FakeKeycloak.form;
import static com.garnolor.lib.authclient.keycloak.FakeKeycloak.token;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnolor.lib.authclient.core.ITokenProvider;
import com.garnolor.lib.authclient.core.exceptions.UnauthorizedException;
import com.garnolor.lib.authclient.core.model.IAuthToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.keycloak.common.util.Time;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeycloakTokenProviderTest {
    private FakeKeycloak kc;

    @BeforeEach
    void setUp() throws Exception {
        kc = new FakeKeycloak();
    }

    @AfterEach
    void tearDown() throws Exception {
        kc.close();
    }

    /**
     * Factory with secret "sec"; the first test shows that a null userName leads to a
     * client-credentials grant.
     */
    private ITokenProvider provider(String userName, String password) {
        KeycloakAuthManagerFactory factory = new KeycloakAuthManagerFactory();
        factory.setServerUrl(kc.url());
        factory.setRealm("r");
        factory.setClientId("cli");
        factory.setClientSecret("sec");
        factory.setUserName(userName);
        factory.setPassword(password);
        return factory.createTokenProvider();
    }

    /**
     * Token request forms in request order, each decoded from the body part of its log line.
     */
    private List<Map<String, String>> tokenForms() {
        return kc.log.stream().filter(l -> l.startsWith(TOKEN)).map(l -> form(l.split(" ", 3)[2])).collect(Collectors.toList());
    }

    @Test
    void getsTokensByClientCredentialsAndPassword() throws Exception {
        // Grants a token named grant_type-username, e.g. "password-svc", unless a password other
        // than "pw" is sent, which gets 401.
        kc.on(TOKEN, body -> form(body).get("password") == null || form(body).get("password").equals("pw")
            ? token(form(body).get("grant_type") + "-" + form(body).get("username"), 300)
            : FakeKeycloak.response(401, "{\"error\":\"invalid_grant\"}"));

        ITokenProvider service = provider(null, null);
        // Without a user name the grant is client_credentials, and the absent username prints as
        // "null".
        assertThat(service.getToken().getAccessToken()).isEqualTo("client_credentials-null");
        // The second getToken reuses the cached token, since only four token forms are counted
        // below.
        assertThat(service.getToken().getRefreshToken()).isEqualTo("rt-client_credentials-null");
        // A provider with a user name and password uses the password grant.
        assertThat(provider("svc", "pw").getToken().getAccessToken()).isEqualTo("password-svc");
        assertThat(service.authenticate("jane", "pw").getAccessToken()).isEqualTo("password-jane");
        // A wrong password gets 401 from the server, which becomes UnauthorizedException.
        assertThrows(UnauthorizedException.class, () -> service.authenticate("jane", "bad"));

        // Every token request, password grants included, carries the client credentials.
        assertThat(tokenForms()).hasSize(4).allSatisfy(f -> assertThat(f)
            .containsEntry("client_id", "cli").containsEntry("client_secret", "sec"));
        // Index 1 is the second request, the svc password grant.
        assertThat(tokenForms().get(1)).containsEntry("username", "svc").containsEntry("password", "pw");
        assertThat(service.getRealm()).isEqualTo("r");
        service.close();
    }

    @Test
    void impersonatesByTokenExchangeAndRenewsTheExchangedToken() throws Exception {
        AtomicInteger exchanges = new AtomicInteger();
        kc.on(TOKEN, body -> {
            Map<String, String> form = form(body);
            switch (form.get("grant_type")) {
                case "client_credentials":
                    return token("svc", 300);
                case "refresh_token":
                    return form.get("refresh_token").equals("rt-bob-1") ? token("refreshed", 300)
                        : form.get("refresh_token").equals("rt-svc") ? token("svc", 300) : FakeKeycloak.response(400, "{}");
                default:
                    return token("bob-" + exchanges.incrementAndGet(), 300);
            }
        });
        // impersonate first gets the service token, then exchanges it for bob's.
        IAuthToken bob = provider(null, null).impersonate("bob");

        assertThat(bob.getAccessToken()).isEqualTo("bob-1");
        // The second request is the exchange, with the service token "svc" as subject token and
        // bob as the requested subject.
        assertThat(tokenForms().get(1)).containsEntry("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange")
            .containsEntry("subject_token", "svc").containsEntry("requested_subject", "bob").containsEntry("client_id", "cli");
        try {
            // near expiry the exchanged token is refreshed; when the refresh is refused it is exchanged again
            Time.setOffset(280);
            // At +280 s, 280+30 >= 300, so bob-1 is due; its refresh token rt-bob-1 is accepted.
            assertThat(bob.getAccessToken()).isEqualTo("refreshed");
            Time.setOffset(560);
            // At +560 s "refreshed" (expiring near +580) is due again. Its refresh token
            // rt-refreshed gets 400, the expired svc token is refreshed through rt-svc, and a new
            // exchange yields bob-2.
            assertThat(bob.getAccessToken()).isEqualTo("bob-2");
        } finally {
            Time.setOffset(0);
        }
    }

    @Test
    void readsPublicKeys() throws Exception {
        // Only the JWK metadata fields are asserted below.
        kc.on("GET /realms/r/protocol/openid-connect/certs", 200,
            "{\"keys\":[{\"kid\":\"k1\",\"kty\":\"RSA\",\"alg\":\"RS256\",\"use\":\"sig\",\"n\":\"AQAB\",\"e\":\"AQAB\"}]}");

        assertThat(provider(null, null).getPublicKeys()).singleElement().satisfies(k -> {
            assertThat(k.getKeyId()).isEqualTo("k1");
            assertThat(k.getKeyType()).isEqualTo("RSA");
            assertThat(k.getAlgorithm()).isEqualTo("RS256");
            assertThat(k.getPublicKeyUse()).isEqualTo("sig");
        });
    }

    @Test
    void authenticatesTheClientWithASignedJwt() throws Exception {
        kc.on(TOKEN, body -> token("svc", 300));
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();

        // Built directly from a key pair instead of a client secret.
        new KeycloakTokenProvider(kc.url(), "r", "cli", keyPair, null, null).getToken();

        Map<String, String> form = tokenForms().get(0);
        assertThat(form).containsEntry("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer")
            .doesNotContainKey("client_secret");
        String[] jwt = form.get("client_assertion").split("\\.");
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(keyPair.getPublic());
        // The RS256 signing input is header.payload in ASCII, checked with the public key.
        rs256.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        assertThat(rs256.verify(Base64.getUrlDecoder().decode(jwt[2]))).isTrue();
        JsonNode claims = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(jwt[1]));
        // The claims match what SignedJwtAuthProvider sets: issuer and subject are the client id,
        // and the audience is the realm URL.
        assertThat(claims.path("iss").asText()).isEqualTo("cli");
        assertThat(claims.path("sub").asText()).isEqualTo("cli");
        assertThat(claims.path("aud").asText()).isEqualTo(kc.url() + "/realms/r");
        assertThat(claims.path("exp").asLong()).isGreaterThan(claims.path("iat").asLong());
    }

    @Test
    void loadsTheSignedJwtKeyFromAPkcs12KeyStore() {
        SignedJwtKeycloakAuthManagerFactory factory = new SignedJwtKeycloakAuthManagerFactory();
        factory.setServerUrl(kc.url());
        factory.setRealm("garnolor");
        factory.setClientId("garnolor-signed-jwt");
        // A relative path resolved against the working directory, so the test needs the example
        // module's keystore next to this module.
        factory.setKeyStoreFile(new File("../example/src/main/resources/keycloak/garnolor-signed-jwt.p12"));
        factory.setKeyStoreFormat("PKCS12");
        factory.setKeyStorePassword("changeit");

        // Passes when the keystore loads and the provider is built.
        assertDoesNotThrow(factory::createTokenProvider);
    }
}
