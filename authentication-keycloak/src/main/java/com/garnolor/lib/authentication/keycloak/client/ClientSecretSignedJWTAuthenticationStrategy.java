/*
 * Signs the client assertion with an HMAC key built from the client secret, using one shared HS256
 * header for every instance.
 */
package com.garnolor.lib.authentication.keycloak.client;

import com.garnolor.lib.authentication.api.exception.UnauthorizedException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.MACSigner;

import java.time.Duration;

/**
 * {@link ClientAuthenticationStrategy} using a JWT signed with the client secret (HS256).
 */
public class ClientSecretSignedJWTAuthenticationStrategy extends AbstractJwtAuthenticationStrategy {

    private static final JWSHeader HEADER = new JWSHeader(JWSAlgorithm.HS256);

    private final MACSigner signer;

    public ClientSecretSignedJWTAuthenticationStrategy(String serverUrl, String realm, String clientId, String secret, Duration tokenTimeout) {
        super(serverUrl, realm, clientId, tokenTimeout);

        try {
            // MACSigner rejects a secret shorter than 256 bits. That failure surfaces here at
            // construction as UnauthorizedException, not when a token is first requested.
            this.signer = new MACSigner(secret);
        } catch (KeyLengthException e) {
            throw new UnauthorizedException(e);
        }
    }

	@Override
	protected JWSSigner getSigner() {
		return signer;
	}

	@Override
	protected JWSHeader getHeader() {
		return HEADER;
	}
}
