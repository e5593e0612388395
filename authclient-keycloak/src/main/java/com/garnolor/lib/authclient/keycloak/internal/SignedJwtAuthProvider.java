/*
 * Authenticates the client to the token endpoint with a private-key JWT. Each call builds a new
 * short-lived assertion, signs it with RS256 and adds it, with its assertion type, to the form.
 */
package com.garnolor.lib.authclient.keycloak.internal;

import java.security.KeyPair;
import java.util.UUID;

import javax.ws.rs.core.Form;

import org.keycloak.OAuth2Constants;
import org.keycloak.common.util.Time;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.representations.JsonWebToken;

/**
 * Authenticates the client with a JWT signed by its private key (RS256).
 */
public class SignedJwtAuthProvider implements TokenServiceAuthProvider {
    /**
     * Assertion lifetime in seconds: with iat 1000 the token carries exp 1010.
     */
    private static final int TOKEN_TIMEOUT = 10;

    private final String audience;
    private final String clientId;
    private final KeyPair keyPair;

    public SignedJwtAuthProvider(String serverUrl, String realm, String clientId, KeyPair keyPair) {
        this.audience = serverUrl + "/realms/" + realm;
        this.clientId = clientId;
        this.keyPair = keyPair;
    }

    @Override
    public void setAuthParams(Form form) {
        int now = Time.currentTime();
        // A random jti per call makes each assertion distinct; issuer and subject are both the
        // client id.
        JsonWebToken jwt = new JsonWebToken()
            .id(UUID.randomUUID().toString())
            .issuer(clientId)
            .subject(clientId)
            .audience(audience)
            .issuedAt(now)
            .expiration(now + TOKEN_TIMEOUT);
        form.param(OAuth2Constants.CLIENT_ASSERTION_TYPE, OAuth2Constants.CLIENT_ASSERTION_TYPE_JWT);
        form.param(OAuth2Constants.CLIENT_ASSERTION, new JWSBuilder().jsonContent(jwt).rsa256(keyPair.getPrivate()));
    }
}
