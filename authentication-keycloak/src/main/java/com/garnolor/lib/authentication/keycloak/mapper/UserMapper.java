/*
 * Converts between the library User and the Keycloak user model. The three abstract methods are
 * implemented by UserMapperImpl. The two concrete methods convert attribute maps, lists of values
 * into sets and back, and that implementation uses them for the attributes field.
 */
package com.garnolor.lib.authentication.keycloak.mapper;

import com.garnolor.lib.authentication.api.User;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Mapper to transform between {@link User} and {@link KeycloakUser}.
 */
@Mapper
public abstract class UserMapper {

    /**
     * Mappers.getMapper loads the implementation class by the MapStruct naming convention, so
     * callers share this one instance.
     */
    public static final UserMapper INSTANCE = Mappers.getMapper(UserMapper.class);

    public abstract User map(KeycloakUser keycloakUser);

    public abstract List<User> map(Collection<KeycloakUser> keycloakUsers);

    public abstract KeycloakUser mapToKeycloak(User user);

    /**
     * LinkedHashSet keeps the first-seen order and drops duplicates, so ["a","b","a"] becomes {a,
     * b}. A null map gives an empty map, never null.
     */
    public Map<String, Set<String>> mapAttributes(Map<String, List<String>> attributes) {
        Map<String, Set<String>> result = new HashMap<>();
        if (attributes != null) {
            attributes.forEach((key, values) -> result.put(key, new LinkedHashSet<>(values)));
        }
        return result;
    }

    /**
     * Set order is kept in the list that comes out of this. A null map gives an empty map.
     */
    public Map<String, List<String>> mapAttributesReverse(Map<String, Set<String>> attributes) {
        Map<String, List<String>> result = new HashMap<>();
        if (attributes != null) {
            attributes.forEach((key, values) -> result.put(key, new ArrayList<>(values)));
        }
        return result;
    }
}
