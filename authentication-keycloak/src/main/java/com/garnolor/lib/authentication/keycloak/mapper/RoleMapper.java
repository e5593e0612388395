/*
 * Declares the MapStruct contract that converts roles between the library's Role and KeycloakRole,
 * one at a time or as collections. A subclass supplies the method bodies.
 */
package com.garnolor.lib.authentication.keycloak.mapper;

import com.garnolor.lib.authentication.api.Role;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakRole;

import java.util.Collection;
import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Mapper to transform between {@link Role} and {@link KeycloakRole}.
 */
@Mapper
public abstract class RoleMapper {

    /**
     * Mappers.getMapper finds the implementation by MapStruct's naming convention, RoleMapperImpl,
     * so that class must exist in this package.
     */
    public static final RoleMapper INSTANCE = Mappers.getMapper(RoleMapper.class);

    public abstract Role map(KeycloakRole keycloakRole);

    public abstract List<Role> map(Collection<KeycloakRole> keycloakRoles);

    public abstract KeycloakRole mapToKeycloak(Role role);

    public abstract List<KeycloakRole> mapToKeycloak(Collection<Role> roles);
}
