/*
 * Exposes the current access and refresh tokens held by a TokenExchangeManager under the
 * IAuthToken interface. Nothing is cached, so each getter reads the manager's exchange token at
 * call time.
 */
package com.garnolor.lib.authclient.keycloak;

import com.garnolor.lib.authclient.core.model.IAuthToken;

public class ExchangedKeycloakToken implements IAuthToken {

   private final TokenExchangeManager tokenExchangeManager;

   @Override
   public String getAccessToken() {
      return tokenExchangeManager.getExchangeToken().getToken();
   }

   public String getRefreshToken() {
      return tokenExchangeManager.getExchangeToken().getRefreshToken();
   }

   public ExchangedKeycloakToken(TokenExchangeManager tokenExchangeManager) {
      this.tokenExchangeManager = tokenExchangeManager;
   }
}
