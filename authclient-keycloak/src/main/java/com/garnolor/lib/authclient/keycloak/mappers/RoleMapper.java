/*
 * Declares the two-way conversion between the library's Role model and Keycloak's
 * RoleRepresentation, for single roles and for lists.
 */
package com.garnolor.lib.authclient.keycloak.mappers;

import com.garnolor.lib.authclient.core.model.Role;

import java.util.List;

import org.keycloak.representations.idm.RoleRepresentation;
import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;

/**
 * Target fields that have no source counterpart are ignored instead of being reported.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface RoleMapper {

    Role toModel(RoleRepresentation keycloakRole);
    List<Role> toModelList(List<RoleRepresentation> keycloakRoles);

    RoleRepresentation toKeycloakRepresentation(Role role);
    List<RoleRepresentation> toKeycloakRepresentationList(List<Role> role);
}
