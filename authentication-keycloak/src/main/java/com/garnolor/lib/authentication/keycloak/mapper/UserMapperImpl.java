/*
 * Implements the mappings field by field, and null input gives null output. Only id, username,
 * first and last name, email, enabled and attributes are carried across. emailVerified and
 * createdTimestamp are not copied into User, and a KeycloakUser built from a User leaves them
 * null, so they are left out of its JSON.
 */
package com.garnolor.lib.authentication.keycloak.mapper;

import com.garnolor.lib.authentication.api.User;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserMapperImpl extends UserMapper {

  @Override
  public User map(KeycloakUser keycloakUser) {
    if (keycloakUser == null) {
      return null;
    }

    User.UserBuilder user = User.builder();

    user.id(keycloakUser.getId());
    user.username(keycloakUser.getUsername());
    user.firstName(keycloakUser.getFirstName());
    user.lastName(keycloakUser.getLastName());
    user.email(keycloakUser.getEmail());
    user.enabled(keycloakUser.getEnabled());
    // mapAttributes turns each value list into an ordered set without duplicates and gives an
    // empty map for null.
    user.attributes(mapAttributes(keycloakUser.getAttributes()));

    return user.build();
  }

  @Override
  public List<User> map(Collection<KeycloakUser> keycloakUsers) {
    if (keycloakUsers == null) {
      return null;
    }

    // The list is sized to the input, and elements map in iteration order. A null element becomes
    // a null entry because map returns null for it.
    List<User> list = new ArrayList<User>(keycloakUsers.size());
    for (KeycloakUser keycloakUser : keycloakUsers) {
      list.add(map(keycloakUser));
    }

    return list;
  }

  @Override
  public KeycloakUser mapToKeycloak(User user) {
    if (user == null) {
      return null;
    }

    KeycloakUser keycloakUser = new KeycloakUser();

    keycloakUser.setId(user.getId());
    keycloakUser.setUsername(user.getUsername());
    keycloakUser.setFirstName(user.getFirstName());
    keycloakUser.setLastName(user.getLastName());
    keycloakUser.setEmail(user.getEmail());
    keycloakUser.setEnabled(user.getEnabled());
    // mapAttributesReverse gives an empty map for null, so the serialised user always carries an
    // attributes object.
    keycloakUser.setAttributes(mapAttributesReverse(user.getAttributes()));

    return keycloakUser;
  }
}
