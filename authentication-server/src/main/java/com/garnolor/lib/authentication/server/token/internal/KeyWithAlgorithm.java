package com.garnolor.lib.authentication.server.token.internal;

import java.security.Key;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A key with the name of the JWS algorithm it signs with.
 */
@Getter
@AllArgsConstructor
public class KeyWithAlgorithm {
    /**
     * JWS algorithm name, such as RS256; tokens signed with any other algorithm are rejected.
     */
    private final String signingAlgorithm;
    private final Key key;
}
