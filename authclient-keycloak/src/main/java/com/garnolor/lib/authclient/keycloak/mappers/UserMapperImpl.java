/*
 * Converts users between the library's User model and Keycloak's UserRepresentation field by
 * field. The creation timestamp goes through the epoch-millisecond helpers and the attribute map
 * through the null-to-empty helper declared in UserMapper. A null input gives null, and the list
 * method maps each element in order through toModel.
 */
package com.garnolor.lib.authclient.keycloak.mappers;

import com.garnolor.lib.authclient.core.model.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.keycloak.representations.idm.UserRepresentation;

public class UserMapperImpl implements UserMapper {

    public UserMapperImpl() {
    }

    public User toModel(UserRepresentation keycloakUser) {
        if (keycloakUser == null) {
            return null;
        } else {
            User user = new User();
            user.setId(keycloakUser.getId());
            user.setUsername(keycloakUser.getUsername());
            user.setCreatedTimestamp(this.instantFromMilliseconds(keycloakUser.getCreatedTimestamp()));
            user.setFirstName(keycloakUser.getFirstName());
            user.setLastName(keycloakUser.getLastName());
            user.setEmail(keycloakUser.getEmail());
            // Keycloak reports these flags as nullable; when a flag is absent, the User keeps the
            // value its constructor gave rather than being set from null.
            if (keycloakUser.isEmailVerified() != null) {
                user.setEmailVerified(keycloakUser.isEmailVerified());
            }

            if (keycloakUser.isEnabled() != null) {
                user.setEnabled(keycloakUser.isEnabled());
            }

            // Guarantees that user.getAttributes() is non-null, which the attribute filtering in
            // KeycloakUserQueryVisitor relies on when it calls get on the map.
            user.setAttributes(this.mapNullMapToEmptyMap(keycloakUser.getAttributes()));
            return user;
        }
    }

    public List<User> toModelList(List<UserRepresentation> keycloakUsers) {
        if (keycloakUsers == null) {
            return null;
        } else {
            // Null elements become null entries at the same position.
            List<User> list = new ArrayList(keycloakUsers.size());
            Iterator iterator = keycloakUsers.iterator();

            while(iterator.hasNext()) {
                UserRepresentation userRepresentation = (UserRepresentation)iterator.next();
                list.add(this.toModel(userRepresentation));
            }

            return list;
        }
    }

    public UserRepresentation toKeycloakRepresentation(User user) {
        if (user == null) {
            return null;
        } else {
            UserRepresentation userRepresentation = new UserRepresentation();
            userRepresentation.setId(user.getId());
            userRepresentation.setCreatedTimestamp(this.millisecondsFromInstant(user.getCreatedTimestamp()));
            userRepresentation.setFirstName(user.getFirstName());
            userRepresentation.setLastName(user.getLastName());
            userRepresentation.setEmail(user.getEmail());
            userRepresentation.setUsername(user.getUsername());
            // Both flags are copied without a null check, unlike the guarded reverse direction.
            userRepresentation.setEnabled(user.isEnabled());
            userRepresentation.setEmailVerified(user.isEmailVerified());
            // The outgoing representation also always gets a non-null attribute map.
            userRepresentation.setAttributes(this.mapNullMapToEmptyMap(user.getAttributes()));
            return userRepresentation;
        }
    }
}
