/*
 * Converts roles between the library's Role model and Keycloak's RoleRepresentation, copying only
 * id, name and description in either direction. The list methods pass each element through the
 * single-item method, so a null list yields null, a null element yields a null entry, and order
 * and size are kept.
 */
package com.garnolor.lib.authclient.keycloak.mappers;

import com.garnolor.lib.authclient.core.model.Role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.keycloak.representations.idm.RoleRepresentation;

public class RoleMapperImpl implements RoleMapper {

    public RoleMapperImpl() {
    }

    /**
     * Any other RoleRepresentation data is dropped; only these three fields cross over.
     */
    public Role toModel(RoleRepresentation keycloakRole) {
        if (keycloakRole == null) {
            return null;
        } else {
            Role role = new Role();
            role.setId(keycloakRole.getId());
            role.setName(keycloakRole.getName());
            role.setDescription(keycloakRole.getDescription());
            return role;
        }
    }

    public List<Role> toModelList(List<RoleRepresentation> keycloakRoles) {
        if (keycloakRoles == null) {
            return null;
        } else {
            // Presized to the source size because each element maps one-to-one. For example, three
            // representations with the second null give a three-item list with null in second
            // place.
            List<Role> list = new ArrayList(keycloakRoles.size());
            Iterator iterator = keycloakRoles.iterator();

            while(iterator.hasNext()) {
                RoleRepresentation roleRepresentation = (RoleRepresentation)iterator.next();
                list.add(this.toModel(roleRepresentation));
            }

            return list;
        }
    }

    public RoleRepresentation toKeycloakRepresentation(Role role) {
        if (role == null) {
            return null;
        } else {
            // Fields of the new representation other than id, name and description stay at their
            // defaults.
            RoleRepresentation roleRepresentation = new RoleRepresentation();
            roleRepresentation.setId(role.getId());
            roleRepresentation.setName(role.getName());
            roleRepresentation.setDescription(role.getDescription());
            return roleRepresentation;
        }
    }

    public List<RoleRepresentation> toKeycloakRepresentationList(List<Role> role) {
        if (role == null) {
            return null;
        } else {
            List<RoleRepresentation> list = new ArrayList(role.size());
            Iterator iterator = role.iterator();

            while(iterator.hasNext()) {
                Role role1 = (Role)iterator.next();
                list.add(this.toKeycloakRepresentation(role1));
            }

            return list;
        }
    }
}
