package com.garnolor.lib.authentication.keycloak.client;

import com.garnolor.lib.authentication.api.exception.UnknownAuthException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;

import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Base64;

/**
 * Resource client implementation using signed JWT for client authentication.
 * It uses asymmetric key - RSA public and private.
 */
public class SignedJWTAuthenticationStrategy extends AbstractJwtAuthenticationStrategy {

    private static final String DEFAULT_MESSAGE_DIGEST = "SHA-256";

    /**
     * The signer and header are built once in the constructor and reused for every assertion.
     */
    private final RSASSASigner signer;

    private final JWSHeader header;

    /**
     * The key pair must be RSA, since signing uses RS256 with its private key.
     */
    public SignedJWTAuthenticationStrategy(String serverUrl, String realm, String clientId, KeyPair keypair, Duration tokenTimeout) {
        super(serverUrl, realm, clientId, tokenTimeout);
        this.signer = new RSASSASigner(keypair.getPrivate());
        // The kid is derived from the public key, so the same key pair always yields the same kid.
        this.header = new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(createKeyId(keypair.getPublic())).build();
    }

    @Override
    protected JWSSigner getSigner() {
        return signer;
    }

    @Override
    protected JWSHeader getHeader() {
        return header;
    }

    /**
     * <p>Creates a Key ID (kid) from a public key. Uses SHA-256 on the encoded key and URL-safe Base64
     * to produce a value that is appropriate to use in the "kid" property of a JWT.
     *
     *
     * @param key
     *          The public RSA key.
     * @return A String with a suitable value for a "kid" parameter in a JWT.
     */
    public static String createKeyId(Key key) {

        try {
            MessageDigest digest = MessageDigest.getInstance(SignedJWTAuthenticationStrategy.DEFAULT_MESSAGE_DIGEST);
            // SHA-256 yields 32 bytes. Unpadded URL-safe Base64 turns these into 43 characters,
            // with no '+', '/' or '='.
            return new String(Base64.getUrlEncoder().withoutPadding().encode(digest.digest(key.getEncoded())));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected in practice.
            throw new UnknownAuthException(e);
        }
    }
}
