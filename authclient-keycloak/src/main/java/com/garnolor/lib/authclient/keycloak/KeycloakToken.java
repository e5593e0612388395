/*
 * Exposes the access and refresh tokens from a TokenManager as an IAuthToken. Both getters ask the
 * manager for its current token on every call, so the values reflect whatever the manager holds at
 * that time.
 */
package com.garnolor.lib.authclient.keycloak;

import com.garnolor.lib.authclient.core.model.IAuthToken;
import com.garnolor.lib.authclient.keycloak.internal.TokenManager;

public class KeycloakToken implements IAuthToken {

   private final TokenManager tokenManager;

   @Override
   public String getAccessToken() {
      return tokenManager.getAccessToken().getToken();
   }

   public String getRefreshToken() {
      return tokenManager.getAccessToken().getRefreshToken();
   }

   public KeycloakToken(TokenManager tokenManager) {
      this.tokenManager = tokenManager;
   }
}
