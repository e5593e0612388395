/*
 * Declares administrative operations on users and roles: looking up users by id, username,
 * attributes or role, creating users, listing, adding, deleting and granting roles, and getting
 * tokens as another user.
 */
package com.garnolor.lib.authentication.api;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.NonNull;

public interface AdminClient {

    List<User> getUsers();

    List<User> getUsersByIds(@NonNull Set<String> ids);

    List<User> getUsersByUsernames(@NonNull Set<String> usernames);

    List<User> getUsersByAttributes(@NonNull MultipleAttributesQuery query);

    List<User> getUsersWithRoles(@NonNull Set<String> roleNames);

    User createUser(@NonNull User user);

    List<Role> getRoles();

    List<Role> getRolesByNames(@NonNull Set<String> names);

    List<Role> getRolesByPattern(Pattern namePattern, Pattern descriptionPattern);

    List<Role> getUserRoles(@NonNull String userId);

    Role addRole(@NonNull Role role);

    void deleteRole(@NonNull String roleName);

    void addRolesToUser(@NonNull User user, @NonNull Set<String> roleNames);

    /**
     * @deprecated Relies on Keycloak's token exchange preview feature.
     */
    @Deprecated
    TokenPair impersonate(@NonNull String username);
}
