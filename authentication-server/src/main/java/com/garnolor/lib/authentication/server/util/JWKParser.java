package com.garnolor.lib.authentication.server.util;

import com.garnolor.lib.authentication.server.token.internal.KeyWithAlgorithm;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.Key;
import java.text.ParseException;

import lombok.experimental.UtilityClass;

/**
 * Parses JWKs to Java keys.
 */
@UtilityClass
public class JWKParser {
    /**
     * Parses JWKs to Java public keys. Parsed JWK contains key algorithm and value.
     * @param jwk The JWK as text.
     * @return Parsed JWK.
     * @throws IllegalArgumentException When parse fails.
     */
    public KeyWithAlgorithm toPublicKey(String jwk) {
        JWK key = toJwk(jwk);
        return new KeyWithAlgorithm(key.getAlgorithm().getName(), toPublicKey(key));
    }

    /**
     * Wrapping the checked ParseException means callers handle only IllegalArgumentException.
     */
    private static JWK toJwk(String jwk) {
        try {
            return JWK.parse(jwk);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * RSA and EC keys become public keys, while an octet sequence key becomes a secret key. Any
     * other key type, or a conversion error, raises IllegalArgumentException.
     */
    private static Key toPublicKey(JWK parsedJwk) {
        try {
            if (parsedJwk instanceof RSAKey) {
                return ((RSAKey) parsedJwk).toRSAPublicKey();
            } else if (parsedJwk instanceof ECKey) {
                return ((ECKey) parsedJwk).toECPublicKey();
            } else if (parsedJwk instanceof OctetSequenceKey) {
                return ((OctetSequenceKey) parsedJwk).toSecretKey();
            } else {
                throw new IllegalArgumentException("Unsupported JWK.");
            }
        } catch (JOSEException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
