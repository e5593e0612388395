/*
 * Maps the snake_case token fields to Java names and drops extra fields such as token_type. The
 * lifetimes are in seconds: the 300 and 1800 in the token-manager test come out as five and thirty
 * minutes.
 */
package com.garnolor.lib.authentication.keycloak.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Token response of Keycloak's OpenID Connect token endpoint.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeycloakToken {

    @JsonProperty("access_token")
    private String token;
    @JsonProperty("expires_in")
    private long expiresIn;
    @JsonProperty("refresh_token")
    private String refreshToken;
    @JsonProperty("refresh_expires_in")
    private long refreshExpiresIn;
}
