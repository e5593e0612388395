/*
 * Immutable, builder-built result of decoding a token; Lombok generates getters, equals and
 * toString.
 */
package com.garnolor.lib.authentication.api;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class DecodedToken {

    String userId;
    String username;
    Set<String> roles;
    Map<String, Object> otherClaims;
}
