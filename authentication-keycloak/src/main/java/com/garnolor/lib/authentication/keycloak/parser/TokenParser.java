/*
 * Decodes the payload of a JWT without verifying it and turns its claims into a DecodedToken. The
 * payload segment is Base64URL-decoded and read as a JSON object. Then the subject, preferred
 * username and realm roles are pulled out. Subject and username are removed from the claim map, so
 * otherClaims holds only what remains. Malformed input surfaces as ParseException.
 */
package com.garnolor.lib.authentication.keycloak.parser;

import com.garnolor.lib.authentication.api.DecodedToken;
import com.garnolor.lib.authentication.api.exception.ParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JWT token parser specific for Keycloak.
 */
public class TokenParser {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String USER_ID_CLAIM_NAME = "sub";
  private static final String USERNAME_CLAIM_NAME = "preferred_username";
  private static final String REALM_ACCESS_CLAIM_NAME = "realm_access";
  private static final String ROLES_CLAIM_NAME = "roles";

  /**
   * Parses given JWT token without checking its validity and with assumption that it is has <i>JSON
   * Web Signature</i> or <i>JSON Web Encryption</i> security.
   *
   * @param token Token to be decoded.
   * @return Decoded token.
   * @throws ParseException Thrown in case that the string is not a valid JWT token.
   */
  public DecodedToken decode(String token) {
    String[] parts = token.split("\\.");

    // A signed token has three dot-separated segments. Two are accepted as well, because split
    // drops a trailing empty segment: "header.payload." yields length 2.
    if (parts.length < 2 || parts.length > 3) {
      throw new ParseException("Invalid JWT token");
    }

    byte[] payloadBytes;
    try {
      // Only the payload segment is decoded, with the URL-safe alphabet. Invalid characters raise
      // IllegalArgumentException, which is rewrapped as ParseException.
      payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
    } catch (IllegalArgumentException e) {
      throw new ParseException(e);
    }
    var payload = new String(payloadBytes, StandardCharsets.UTF_8);
    var claims = readPayload(payload);
    return DecodedToken.builder()
        .userId(extractStringClaim(USER_ID_CLAIM_NAME, claims))
        .username(extractStringClaim(USERNAME_CLAIM_NAME, claims))
        .roles(extractRoles(claims))
        .otherClaims(claims)
        .build();
  }

  private Map<String, Object> readPayload(String payload) {
    try {
      // Reads into a mutable HashMap because the extract methods remove entries from it.
      return MAPPER.readValue(payload, new TypeReference<HashMap<String, Object>>() {});
    } catch (JsonProcessingException e) {
      throw new ParseException(e);
    }
  }

  private String extractStringClaim(String claimName, Map<String, Object> claims) {
    // Removes the claim so it is not repeated in otherClaims. A missing claim or a non-string
    // value throws.
    var value = claims.remove(claimName);
    if (value instanceof String text) {
      return text;
    } else {
      throw new ParseException("Missing '" + claimName + "' claim in JWT token");
    }
  }

  private Set<String> extractRoles(Map<String, Object> claims) {
    var realmAccess = claims.get(REALM_ACCESS_CLAIM_NAME);
    // realm_access itself stays in the claims, but its roles entry is removed from the nested map.
    // An absent or wrongly typed realm_access or roles yields an empty set rather than an error.
    // Duplicate role names collapse in the set.
    if (realmAccess instanceof Map<?, ?> realmAccessMap) {

      var roles = realmAccessMap.remove(ROLES_CLAIM_NAME);
      if (roles instanceof List<?> rolesList) {

        return new HashSet<>((List<String>) rolesList);
      }
    }
    return Collections.emptySet();
  }
}
