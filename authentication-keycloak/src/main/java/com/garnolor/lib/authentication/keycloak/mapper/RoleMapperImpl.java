/*
 * Implements RoleMapper by copying name and description field by field in both directions. Each
 * collection method hands every element to the matching single-role method.
 */
package com.garnolor.lib.authentication.keycloak.mapper;

import com.garnolor.lib.authentication.api.Role;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RoleMapperImpl extends RoleMapper {

  @Override
  public Role map(KeycloakRole keycloakRole) {
    // Null in gives null out. The collection methods rely on this, so a null element becomes a
    // null entry rather than an error.
    if (keycloakRole == null) {
      return null;
    }

    Role.RoleBuilder role = Role.builder();

    role.name(keycloakRole.getName());
    role.description(keycloakRole.getDescription());

    return role.build();
  }

  @Override
  public List<Role> map(Collection<KeycloakRole> keycloakRoles) {
    if (keycloakRoles == null) {
      return null;
    }

    // The list is sized to the input and keeps the collection's iteration order. An empty input
    // yields an empty list, not null.
    List<Role> list = new ArrayList<Role>(keycloakRoles.size());
    for (KeycloakRole keycloakRole : keycloakRoles) {
      list.add(map(keycloakRole));
    }

    return list;
  }

  @Override
  public KeycloakRole mapToKeycloak(Role role) {
    if (role == null) {
      return null;
    }

    // Only name and description are carried over. Any other KeycloakRole properties keep their
    // default values.
    KeycloakRole keycloakRole = new KeycloakRole();

    keycloakRole.setName(role.getName());
    keycloakRole.setDescription(role.getDescription());

    return keycloakRole;
  }

  @Override
  public List<KeycloakRole> mapToKeycloak(Collection<Role> roles) {
    if (roles == null) {
      return null;
    }

    List<KeycloakRole> list = new ArrayList<KeycloakRole>(roles.size());
    for (Role role : roles) {
      list.add(mapToKeycloak(role));
    }

    return list;
  }
}
