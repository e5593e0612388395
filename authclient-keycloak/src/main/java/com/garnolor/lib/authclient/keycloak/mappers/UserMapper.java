/*
 * Declares conversion between the library's User model and Keycloak's UserRepresentation, plus
 * default helpers that the implementation uses for the timestamp and attribute fields.
 */
package com.garnolor.lib.authclient.keycloak.mappers;

import com.garnolor.lib.authclient.core.model.User;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.keycloak.representations.idm.UserRepresentation;
import org.mapstruct.Mapper;

@Mapper
public interface UserMapper {

    User toModel(UserRepresentation keycloakUser);
    List<User> toModelList(List<UserRepresentation> keycloakUsers);

    UserRepresentation toKeycloakRepresentation(User user);

    /**
     * Keycloak holds creation time as epoch milliseconds; for example, 1500 becomes an Instant 1.5
     * seconds after the epoch, and null stays null.
     */
    default Instant instantFromMilliseconds(Long milliseconds) {
        return milliseconds == null
                ? null
                : Instant.ofEpochMilli(milliseconds);
    }

    default Long millisecondsFromInstant(Instant instant) {
        return instant == null
                ? null
                : instant.toEpochMilli();
    }

    /**
     * A null attribute map becomes a new empty HashMap, so converted users never carry null
     * attributes.
     */
    default Map<String, List<String>> mapNullMapToEmptyMap(Map<String, List<String>> original) {
        return original == null
                ? new HashMap<>()
                : original;
    }
}
