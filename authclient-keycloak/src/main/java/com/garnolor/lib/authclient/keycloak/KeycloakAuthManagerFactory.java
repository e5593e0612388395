/*
 * Configurable factory that builds Keycloak-backed auth managers, token providers and token
 * decoders. Connection settings are set directly or, when serverUrl is unset, filled from a
 * key-value store in the context. createManager chooses a user-login or a service-account client
 * depending on whether userName and password are both present. It decrypts the secrets with the
 * supplied function and wraps the result so errors come out as AuthExceptions.
 */
package com.garnolor.lib.authclient.keycloak;

import com.garnolor.lib.authclient.core.IAuthManager;
import com.garnolor.lib.authclient.core.IAuthManagerContext;
import com.garnolor.lib.authclient.core.IAuthManagerFactory;
import com.garnolor.lib.authclient.core.IKeyValueStore;
import com.garnolor.lib.authclient.core.ITokenDecoder;
import com.garnolor.lib.authclient.core.ITokenProvider;
import com.garnolor.lib.authclient.core.exceptions.AuthException;

import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.BadRequestException;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class KeycloakAuthManagerFactory implements IAuthManagerFactory {

   /**
    * Attached to the core BadRequestException when building the client is rejected with 400,
    * pointing the caller at the configuration.
    */
   private static final String BAD_REQUEST_EXPLANATION =
         "Try to check your authentication manager configuration.";

   private String serverUrl;
   private String realm;
   /**
    * Used only to form the key-value store key, as configName/clientId.
    */
   private String configName;
   private String clientId;
   private String clientSecret;
   private String userName;
   private String password;
   private String authorizationToken;

   @Override
   public IAuthManager createManager(IAuthManagerContext context, Function<String, String> decryptor)
         throws AuthException {
      // The store is consulted only when serverUrl is still null. Setting serverUrl directly
      // therefore skips all config loading, even for other unset fields.
      if (context != null && serverUrl == null) {
         IKeyValueStore keyValueStore = context.getKeyValueStore();
         if (keyValueStore != null) {
            // For example, configName "prod" and clientId "app" give the key "prod/app". Without
            // configName the key is just the clientId.
            final String key = (configName != null && clientId != null) ? configName + "/" + clientId : clientId;
            initValuesFromConfig(keyValueStore.getValueAsMap(key));
         }
      }

      KeycloakAuthManager authManager;
      try {
         // Both userName and password must be non-null for a user login; otherwise a
         // client_credentials service client is built. The KeyPair overloads are not used from
         // here.
         if (userName != null && password != null) {
            // clientSecret, password and authorizationToken pass through the decryptor before use.
            // serverUrl, realm, clientId and userName are used as stored.
            authManager = KeycloakAuthManager.createForUserClient(
                  serverUrl, realm, clientId, decryptor.apply(clientSecret), userName, decryptor.apply(password),
                  decryptor.apply(authorizationToken));

         } else {
            authManager = KeycloakAuthManager.createForServiceClient(serverUrl, realm, clientId,
                  decryptor.apply(clientSecret));
         }
      } catch (BadRequestException e) {
         throw new com.garnolor.lib.authclient.core.exceptions.BadRequestException(BAD_REQUEST_EXPLANATION, e);
      } catch (Exception e) {
         throw KeycloakExceptionMapper.mapToModelException(e);
      }

      return new KeycloakAuthManagerExceptionWrapper(authManager);
   }

   @Override
   public ITokenProvider createTokenProvider() {
      // Uses the field values as they stand. The decryptor applies only in createManager.
      return new KeycloakTokenProviderExceptionWrapper(
            new KeycloakTokenProvider(serverUrl, realm, clientId, clientSecret, userName, password));
   }

   @Override
   public ITokenDecoder createTokenDecoder() {
      return new KeycloakTokenDecoder();
   }

   /**
    * Fills only fields that are still null, so explicitly set values take precedence. The store
    * keys are serverUrl, realm, secret, userName and password. clientId, configName and
    * authorizationToken are never read from config.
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
