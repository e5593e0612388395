/*
 * Implements IAuthManager on the Keycloak admin API for one fixed realm. Static factories build
 * the Keycloak client from either a client secret or a signed-JWT key pair, with or without a user
 * login. Each operation opens the realm resource, calls the admin endpoint, and converts between
 * core models and Keycloak representations with MapStruct mappers. Searches are delegated to
 * visitors that the query drives and that collect the results. Errors surface as raw JAX-RS
 * exceptions here; callers get mapped AuthExceptions only through
 * KeycloakAuthManagerExceptionWrapper.
 */
package com.garnolor.lib.authclient.keycloak;

import com.garnolor.lib.authclient.core.IAuthManager;
import com.garnolor.lib.authclient.core.IAuthQuery;
import com.garnolor.lib.authclient.core.IAuthRoleQuery;
import com.garnolor.lib.authclient.core.IAuthUserQuery;
import com.garnolor.lib.authclient.core.exceptions.AuthException;
import com.garnolor.lib.authclient.core.model.Role;
import com.garnolor.lib.authclient.core.model.User;
import com.garnolor.lib.authclient.keycloak.internal.Keycloak;
import com.garnolor.lib.authclient.keycloak.mappers.RoleMapper;
import com.garnolor.lib.authclient.keycloak.mappers.UserMapper;
import com.garnolor.lib.authclient.keycloak.search.KeycloakRoleQueryVisitor;
import com.garnolor.lib.authclient.keycloak.search.KeycloakUserQueryVisitor;
import com.garnolor.lib.authclient.keycloak.sync.UserSync;

import java.security.KeyPair;
import java.util.List;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.keycloak.OAuth2Constants;
import org.keycloak.admin.client.resource.RolesResource;
import org.keycloak.admin.client.resource.UserResource;
import org.keycloak.admin.client.resource.UsersResource;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.mapstruct.factory.Mappers;

@RequiredArgsConstructor
class KeycloakAuthManager implements IAuthManager {

   @NonNull
   private final Keycloak keycloak;

   @NonNull
   private final String realm;

   /**
    * Builds a secret-based client that logs in as a user with a username and password. No grant
    * type is set here, so the builder decides it. The authorizationToken is passed to the outer
    * builder, not to the token manager.
    */
   static KeycloakAuthManager createForUserClient(String serverUrl, String realm, String clientId,
                                                  String clientSecret, String userName, String password, String authorizationToken) {
      Keycloak keycloak = Keycloak.builder()
            .serverUrl(serverUrl)
            .authorizationToken(authorizationToken)
            .withClientIdAndSecretCredentialsTokenManager()
               .realm(realm)
               .clientId(clientId)
               .secret(clientSecret)
               .username(userName)
               .password(password)
            .and()
            .build();

      return new KeycloakAuthManager(keycloak, realm);
   }

   /**
    * This is the user-login variant, but it authenticates the client with a JWT signed by the
    * given key pair instead of a secret.
    */
   static KeycloakAuthManager createForUserClient(String serverUrl, String realm, String clientId, KeyPair keyPair,
                                                  String username, String password) {
      Keycloak keycloak = Keycloak.builder().serverUrl(serverUrl)
            .withSignedJWTTokenManager()
               .realm(realm)
               .clientId(clientId)
               .keyPair(keyPair)
               .username(username)
               .password(password)
            .and()
            .build();

      return new KeycloakAuthManager(keycloak, realm);
   }

   /**
    * Service-account login: there is no user, and the client_credentials grant is set explicitly.
    */
   static KeycloakAuthManager createForServiceClient(String serverUrl, String realm, String clientId,
                                                     String clientSecret) {
      Keycloak keycloak = Keycloak.builder().serverUrl(serverUrl)
            .withClientIdAndSecretCredentialsTokenManager()
               .realm(realm)
               .clientId(clientId)
               .secret(clientSecret)
               .grantType(OAuth2Constants.CLIENT_CREDENTIALS)
            .and()
            .build();

      return new KeycloakAuthManager(keycloak, realm);
   }

   /**
    * Service-account login using a signed JWT from the key pair.
    */
   static KeycloakAuthManager createForServiceClient(String serverUrl, String realm, String clientId, KeyPair keyPair) {
      Keycloak keycloak = Keycloak.builder().serverUrl(serverUrl)
            .withSignedJWTTokenManager()
               .realm(realm)
               .clientId(clientId)
               .keyPair(keyPair)
               .grantType(OAuth2Constants.CLIENT_CREDENTIALS)
            .and()
            .build();

      return new KeycloakAuthManager(keycloak, realm);
   }

   @Override
   public List<Role> listUserRoles(User user) {
      // Only realm-level roles are read, and listEffective includes roles the user gains through
      // composites, not just direct mappings. Client roles are not included.
      final List<RoleRepresentation> roleRepresentations = keycloak.realm(realm).users().get(user.getId()).roles()
            .realmLevel()
            .listEffective();
      return Mappers.getMapper(RoleMapper.class).toModelList(roleRepresentations);
   }

   @Override
   public List<User> searchUsers(IAuthQuery query) {
      // The visitor is bound to this realm. The query calls back into it during acceptVisitor, and
      // the results are read only after that call returns.
      KeycloakUserQueryVisitor visitor = new KeycloakUserQueryVisitor(keycloak.realm(realm));
      query.acceptVisitor(visitor);
      return visitor.getUsers();
   }

   @Override
   public List<User> searchUsers(IAuthUserQuery query) {
      KeycloakUserQueryVisitor visitor = new KeycloakUserQueryVisitor(keycloak.realm(realm));
      query.acceptVisitor(visitor);
      return visitor.getUsers();
   }

   @Override
   public Role registerRole(Role role) {
      RoleRepresentation keycloakRepresentation = Mappers.getMapper(RoleMapper.class)
            .toKeycloakRepresentation(role);
      RolesResource rolesResource = keycloak.realm(realm).roles();
      // Keycloak's create returns no body here, so the role is read back by name to get the
      // server-side fields, such as the id.
      rolesResource.create(keycloakRepresentation);

      RoleRepresentation responseRole = rolesResource
            .get(role.getName()).toRepresentation();
      return Mappers.getMapper(RoleMapper.class).toModel(responseRole);
   }

   @Override
   public void unregisterRole(Role role) {
      RolesResource rolesResource = keycloak.realm(realm).roles();
      // Deletion goes by role name only; any id on the model is ignored.
      rolesResource.deleteRole(role.getName());
   }

   @Override
   public List<Role> searchRoles(IAuthQuery query) {
      KeycloakRoleQueryVisitor visitor = new KeycloakRoleQueryVisitor(keycloak.realm(realm));
      query.acceptVisitor(visitor);
      return visitor.getRoles();
   }

   @Override
   public List<Role> searchRoles(IAuthRoleQuery query) {
      KeycloakRoleQueryVisitor visitor = new KeycloakRoleQueryVisitor(keycloak.realm(realm));
      query.acceptVisitor(visitor);
      return visitor.getRoles();
   }

   @Override
   public void appendRolesToUser(User user, List<Role> roles) {
      // Adds realm-level role mappings to the user without removing existing ones.
      keycloak.realm(realm).users().get(user.getId()).roles()
            .realmLevel().add(Mappers.getMapper(RoleMapper.class).toKeycloakRepresentationList(roles));
   }

   @Override
   public void updateUser(User user) {
      UserRepresentation updated = Mappers.getMapper(UserMapper.class).toKeycloakRepresentation(user);

      final UserResource userResource = keycloak.realm(realm).users().get(user.getId());
      // This is a read-modify-write. UserSync.merge combines the stored representation with the
      // one mapped from the model, so the update starts from what the server already holds.
      final UserRepresentation orig = userResource.toRepresentation();
      userResource.update(UserSync.merge(orig, updated));
   }

   @Override
   public User createUser(User user) throws AuthException {
      UsersResource usersResource = keycloak.realm(realm).users();
      // try-with-resources closes the create Response even when the status check throws.
      try (Response response = usersResource.create(Mappers.getMapper(UserMapper.class)
            .toKeycloakRepresentation(user))) {
         // Only 4xx statuses are turned into ClientErrorException. KeycloakExceptionMapper then
         // maps them, for example 409 to AlreadyExistsException. Other statuses are not checked
         // here, and the search below decides the outcome.
         if (response.getStatusInfo().getFamily() == Response.Status.Family.CLIENT_ERROR) {
            throw new ClientErrorException(response);
         }
      }

      // The second argument requests an exact username match. The first hit is taken as the
      // created user, and an empty or null result raises IllegalStateException.
      final List<UserRepresentation> result = usersResource.search(user.getUsername(), true);
      if (result != null && !result.isEmpty()) {
         return Mappers.getMapper(UserMapper.class).toModel(result.get(0));
      }
      throw new IllegalStateException("User wasn't created.");
   }

   @Override
   public void close() {
      // Closes the underlying Keycloak client; the manager should not be used afterwards.
      keycloak.close();
   }
}
