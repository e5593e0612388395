package com.garnolor.lib.authclient.core.model;

import java.util.Map;

import lombok.Value;

/**
 * Java type representing a Json Web Key (JWK), that is a server-exposed
 * public key.
 */
@Value
public final class JWK {
    String keyId;
    String keyType;
    String publicKeyUse;
    String algorithm;
    Map<String, Object> otherClaims;

}
