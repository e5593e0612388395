/*
 * Builds the client_assertion form fields for JWT-based client authentication. Each call to
 * getAuthenticationFields creates fresh claims, wraps them with the subclass header, signs them
 * with the subclass signer and serializes the result. Subclasses choose only the key and
 * algorithm, while the claims are shared.
 */
package com.garnolor.lib.authentication.keycloak.client;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * {@link ClientAuthenticationStrategy} authenticating the client with a signed JWT client assertion.
 * Subclasses provide the signer and the JWS header.
 */
abstract class AbstractJwtAuthenticationStrategy implements ClientAuthenticationStrategy {

    private final String clientId;
    private final String realmInfoUrl;
    
    private final Duration tokenTimeout;

    
    protected AbstractJwtAuthenticationStrategy(String serverUrl, String realm, String clientId, Duration tokenTimeout) {
        this.clientId = clientId;
        // Used as the audience claim. serverUrl is concatenated as given, so it needs a trailing
        // slash to yield serverUrl/realms/realm.
        this.realmInfoUrl = serverUrl + "realms/" + realm;
        this.tokenTimeout = tokenTimeout;
    }

    protected abstract JWSSigner getSigner();
    protected abstract JWSHeader getHeader();

    @Override
    public Map<String, String> getAuthenticationFields() {
        SignedJWT signedJWT = new SignedJWT(getHeader(), createJWTPayload());
        try {
            signedJWT.sign(getSigner());
        } catch (JOSEException e) {
        }

        return Map.of("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer",
                      "client_assertion", signedJWT.serialize());
    }

    /**
     * Issue and not-before times are the same instant, and expiry is that instant plus
     * tokenTimeout, so a 60-second timeout makes the assertion valid for 60 seconds. The random
     * jwtID makes every assertion distinct.
     */
    private JWTClaimsSet createJWTPayload() {
        final Date now = new Date();
        return new JWTClaimsSet.Builder()
                .jwtID(UUID.randomUUID().toString())
                .issuer(clientId)
                .subject(clientId)
                .audience(realmInfoUrl)
                .expirationTime(new Date(now.getTime() + tokenTimeout.toMillis()))
                .issueTime(now)
                .notBeforeTime(now)
                .build();
    }
}
