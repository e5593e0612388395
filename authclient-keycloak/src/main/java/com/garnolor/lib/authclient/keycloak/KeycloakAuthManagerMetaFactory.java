/*
 * Builds a configured KeycloakAuthManagerFactory from its own settings, optionally completed from
 * the context's key-value store. The lookup and fill rules match KeycloakAuthManagerFactory: the
 * lookup happens only when serverUrl is null, and only null fields are filled. The client secret
 * and password are decrypted when copied into the new factory.
 */
package com.garnolor.lib.authclient.keycloak;

import com.garnolor.lib.authclient.core.IAuthManagerContext;
import com.garnolor.lib.authclient.core.IAuthManagerFactory;
import com.garnolor.lib.authclient.core.IAuthManagerMetaFactory;
import com.garnolor.lib.authclient.core.IKeyValueStore;

import java.util.Map;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class KeycloakAuthManagerMetaFactory implements IAuthManagerMetaFactory {

   private String serverUrl;
   private String realm;
   private String configName;
   private String clientId;
   private String clientSecret;
   private String userName;
   private String password;
   private String authorizationToken;

   @Override
   public IAuthManagerFactory createFactory(IAuthManagerContext context, Function<String, String> decryptor) {
      // The config key has the same form as in the factory, for example "prod/app" for configName
      // "prod" and clientId "app".
      if (context != null && serverUrl == null) {
         IKeyValueStore keyValueStore = context.getKeyValueStore();
         if (keyValueStore != null) {
            final String key = (configName != null && clientId != null) ? configName + "/" + clientId : clientId;
            initValuesFromConfig(keyValueStore.getValueAsMap(key));
         }
      }

      KeycloakAuthManagerFactory factory = new KeycloakAuthManagerFactory();
      // Once a non-null serverUrl is copied, the new factory skips its own key-value store lookup
      // in createManager.
      factory.setServerUrl(serverUrl);
      factory.setRealm(realm);
      factory.setClientId(clientId);
      // Only clientSecret and password are decrypted here. authorizationToken is copied as stored,
      // and configName is not copied at all.
      factory.setClientSecret(decryptor.apply(clientSecret));
      factory.setUserName(userName);
      factory.setPassword(decryptor.apply(password));
      factory.setAuthorizationToken(authorizationToken);

      return factory;
   }

   /**
    * Fills only null fields from the same keys the factory reads: serverUrl, realm, secret,
    * userName and password.
    */
   private void initValuesFromConfig(Map<String, String> attributes) {
      if (serverUrl == null) {
         serverUrl = attributes.get("serverUrl");
      }
      if (realm == null) {
         realm = attributes.get("realm");
      }
      if (clientSecret == null) {
         clientSecret = attributes.get("secret");
      }
      if (userName == null) {
         userName = attributes.get("userName");
      }
      if (password == null) {
         password = attributes.get("password");
      }
   }

}
