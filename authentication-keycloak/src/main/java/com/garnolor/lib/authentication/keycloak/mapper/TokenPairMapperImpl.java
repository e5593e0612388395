/*
 * Implements TokenPairMapper by copying the two token strings into a TokenPair builder, then
 * calling the after-mapping hook for the expirations.
 */
package com.garnolor.lib.authentication.keycloak.mapper;

import com.garnolor.lib.authentication.api.TokenPair;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakToken;

public class TokenPairMapperImpl extends TokenPairMapper {

  @Override
  public TokenPair map(KeycloakToken keycloakToken) {
    if (keycloakToken == null) {
      return null;
    }

    TokenPair.TokenPairBuilder tokenPair = TokenPair.builder();

    tokenPair.accessToken(keycloakToken.getToken());
    tokenPair.refreshToken(keycloakToken.getRefreshToken());
    // Must run before build(), or the expiration Durations would be missing from the result.
    map(keycloakToken, tokenPair);

    return tokenPair.build();
  }
}
