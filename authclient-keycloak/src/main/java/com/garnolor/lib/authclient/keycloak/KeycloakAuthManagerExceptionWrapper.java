/*
 * Decorates a KeycloakAuthManager so that every IAuthManager call runs through
 * KeycloakExceptionMapper.execute. Any Exception from the Keycloak client, checked or unchecked,
 * is therefore rethrown as an AuthException subtype chosen from the HTTP status or cause.
 * KeycloakAuthManagerFactory returns this wrapper rather than the bare manager.
 */
package com.garnolor.lib.authclient.keycloak;

import com.garnolor.lib.authclient.core.IAuthManager;
import com.garnolor.lib.authclient.core.IAuthQuery;
import com.garnolor.lib.authclient.core.IAuthRoleQuery;
import com.garnolor.lib.authclient.core.IAuthUserQuery;
import com.garnolor.lib.authclient.core.exceptions.AuthException;
import com.garnolor.lib.authclient.core.model.Role;
import com.garnolor.lib.authclient.core.model.User;

import java.util.List;

class KeycloakAuthManagerExceptionWrapper implements IAuthManager {
   /**
    * All behaviour comes from this delegate. The wrapper only adds the exception translation and
    * holds no other state.
    */
   private final KeycloakAuthManager delegate;

   @Override
   public List<Role> listUserRoles(User user) throws AuthException {
      // Methods with results use the Executor overload of execute, and void methods use the
      // Processor overload.
      return KeycloakExceptionMapper.execute(() -> delegate.listUserRoles(user));
   }

   @Override
   public List<User> searchUsers(IAuthQuery query) throws AuthException {
      return KeycloakExceptionMapper.execute(() -> delegate.searchUsers(query));
   }

   @Override
   public List<User> searchUsers(IAuthUserQuery query) throws AuthException {
      return KeycloakExceptionMapper.execute(() -> delegate.searchUsers(query));
   }

   @Override
   public Role registerRole(Role role) throws AuthException {
      return KeycloakExceptionMapper.execute(() -> delegate.registerRole(role));
   }

   @Override
   public void unregisterRole(Role role) throws AuthException {
      KeycloakExceptionMapper.execute(() -> delegate.unregisterRole(role));
   }

   @Override
   public List<Role> searchRoles(IAuthQuery query) throws AuthException {
      return KeycloakExceptionMapper.execute(() -> delegate.searchRoles(query));
   }

   @Override
   public List<Role> searchRoles(IAuthRoleQuery query) throws AuthException {
      return KeycloakExceptionMapper.execute(() -> delegate.searchRoles(query));
   }

   @Override
   public void appendRolesToUser(User user, List<Role> roles) throws AuthException {
      KeycloakExceptionMapper.execute(() -> delegate.appendRolesToUser(user, roles));
   }

   @Override
   public void updateUser(User user) throws AuthException {
      KeycloakExceptionMapper.execute(() -> delegate.updateUser(user));
   }

   @Override
   public User createUser(User user) throws AuthException {
      return KeycloakExceptionMapper.execute(() -> delegate.createUser(user));
   }

   @Override
   public void close() throws AuthException {
      // close is wrapped as well, so a failure while closing the client also arrives as an
      // AuthException.
      KeycloakExceptionMapper.execute(delegate::close);
   }

   public KeycloakAuthManagerExceptionWrapper(KeycloakAuthManager delegate) {
      this.delegate = delegate;
   }
}
