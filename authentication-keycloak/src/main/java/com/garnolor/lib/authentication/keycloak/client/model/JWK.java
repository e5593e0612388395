package com.garnolor.lib.authentication.keycloak.client.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Json Web Key as served by Keycloak's certs endpoint; key material ("n", "e", ...) lands in {@code otherClaims}.
 */
@Data
public class JWK {

    /**
     * There is no ignoreUnknown here, because the any-setter captures every unmapped property.
     */
    @JsonProperty("kid")
    private String keyId;
    @JsonProperty("kty")
    private String keyType;
    @JsonProperty("use")
    private String publicKeyUse;
    @JsonProperty("alg")
    private String algorithm;
    private Map<String, Object> otherClaims = new HashMap<>();

    /**
     * Every property without a named field, such as key material, goes into the mutable
     * otherClaims map.
     */
    @JsonAnySetter
    public void setOtherClaim(String name, Object value) {
        otherClaims.put(name, value);
    }
}
