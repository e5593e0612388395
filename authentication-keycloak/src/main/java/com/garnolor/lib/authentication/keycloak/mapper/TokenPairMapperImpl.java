package com.garnolor.lib.authentication.keycloak.mapper;

import com.garnolor.lib.authentication.api.TokenPair;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakToken;

public class TokenPairMapperImpl extends TokenPairMapper {

  @Override
  public TokenPair map(KeycloakToken tokenPair) {
    if (tokenPair == null) {
      return null;
    }

    TokenPair.TokenPairBuilder tokenPair1 = TokenPair.builder();

    tokenPair1.accessToken(tokenPair.getToken());
    tokenPair1.refreshToken(tokenPair.getRefreshToken());
    map(tokenPair, tokenPair1);

    return tokenPair1.build();
  }
}
