/*
 * Implements the admin API against Keycloak's management client. Each public method makes one or
 * more remote calls and converts Keycloak models to API models through the shared mappers. The
 * role and user queries that the client lacks are composed here from broader calls. Examples are
 * fetching all roles and filtering them, or finding users by role through composite roles and
 * through group membership (sub-groups included). The only state is the management client supplied
 * at construction.
 */
package com.garnolor.lib.authentication.keycloak;

import com.garnolor.lib.authentication.api.AdminClient;
import com.garnolor.lib.authentication.api.MultipleAttributesQuery;
import com.garnolor.lib.authentication.api.Role;
import com.garnolor.lib.authentication.api.TokenPair;
import com.garnolor.lib.authentication.api.User;
import com.garnolor.lib.authentication.api.exception.NotFoundException;
import com.garnolor.lib.authentication.keycloak.client.KeycloakManagementClient;
import com.garnolor.lib.authentication.keycloak.client.model.Group;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakRole;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakUser;
import com.garnolor.lib.authentication.keycloak.mapper.RoleMapper;
import com.garnolor.lib.authentication.keycloak.mapper.TokenPairMapper;
import com.garnolor.lib.authentication.keycloak.mapper.UserMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class KeycloakAdminClient implements AdminClient {

    private static final UserMapper USER_MAPPER = UserMapper.INSTANCE;
    private static final RoleMapper ROLE_MAPPER = RoleMapper.INSTANCE;
    @Deprecated
    private static final TokenPairMapper MAPPER = TokenPairMapper.INSTANCE;

    private final KeycloakManagementClient client;

    @Override
    public List<User> getUsers() {
        return USER_MAPPER.map(client.users().getUsers());
    }

    @Override
    public List<User> getUsersByIds(Set<String> ids) {
        // Makes one remote lookup per id. An unknown id adds no entry, so the list can be shorter
        // than the input.
        List<User> result = new ArrayList<>(ids.size());
        for (String id : ids) {
            try {
                result.add(USER_MAPPER.map(client.users().getUser(id)));
            } catch (NotFoundException ignored) {
                // Do nothing, just didn't find the single user
            }
        }

        return result;
    }

    @Override
    public List<User> getUsersByUsernames(Set<String> usernames) {
        // Usernames with no exact match add nothing to the list, so the result may hold fewer
        // users than there are names.
        return usernames.stream()
                .map(this::getUserByName)
                .flatMap(Optional::stream)
                .collect(Collectors.toList());
    }

    @Override
    public List<User> getUsersByAttributes(MultipleAttributesQuery query) {
        // The server-side search uses only the name and email fields, and custom attributes are
        // filtered locally below.
        List<KeycloakUser> users = client.users().search(query.getUsername(), query.getFirstName(), query.getLastName(), query.getEmail());

        // Query attributes are translated to the attribute keys and values stored on the Keycloak
        // user before they are compared.
        Map<String, List<String>> mappedQueryAttributes = USER_MAPPER.mapAttributesReverse(query.getAttributes());
        return users.stream()
                .filter(it -> {
                    for (Entry<String, List<String>> queryAttribute : mappedQueryAttributes.entrySet()) {
                        List<String> userAttributeValues = it.getAttributes().get(queryAttribute.getKey());
                        //Try to find reason to not return the user
                        if (userAttributeValues == null || queryAttribute.getValue().stream().noneMatch(userAttributeValues::contains)) {
                            return false;
                        }
                    }
                    //We really tried to find why to exclude the user, lets add him
                    return true;
                })
                .map(USER_MAPPER::map)
                .collect(Collectors.toList());
    }

    @Override
    public User createUser(User user) {
        // The add call gives back nothing used here, so the new user is read back by exact
        // username. IllegalStateException follows if that lookup finds nothing.
        client.users().add(USER_MAPPER.mapToKeycloak(user));

        return getUserByName(user.getUsername()).orElseThrow(() -> new IllegalStateException("User wasn't created."));
    }

    @Override
    public List<Role> getRoles() {
        return ROLE_MAPPER.map(client.roles().getRoles());
    }

    @Override
    public List<Role> getRolesByNames(Set<String> roleNames) {
        return ROLE_MAPPER.map(optimizedGetRolesByName(roleNames));
    }

    @Override
    public List<Role> getRolesByPattern(Pattern namePattern, Pattern descriptionPattern) {
        // A null pattern places no condition on its field. Both patterns must match the whole name
        // or description, not a substring.
        return client.roles().getRoles().stream() //
                .filter(it -> //
                (namePattern == null || namePattern.matcher(it.getName()).matches()) &&
                (descriptionPattern == null || descriptionPattern.matcher(it.getDescription()).matches())) //
                .map(ROLE_MAPPER::map) //
                .collect(Collectors.toList());
    }

    @Override
    public List<Role> getUserRoles(String userId) {
        return ROLE_MAPPER.map(client.users().listEffectiveRealmRoles(userId));
    }

    @Override
    public Role addRole(Role role) {
        client.roles().add(ROLE_MAPPER.mapToKeycloak(role));
        // Re-reads the role after creating it, so the result reflects what the server stored.
        return ROLE_MAPPER.map(client.roles().getRole(role.getName()));
    }

    @Override
    public void deleteRole(String roleName) {
        client.roles().delete(roleName);
    }

    @Override
    public void addRolesToUser(User user, Set<String> roleNames) {
        // Names that match no role are dropped silently by the lookup, so only existing roles are
        // assigned.
        client.users().addEffectiveRealmRoles(user.getId(), optimizedGetRolesByName(roleNames));
    }

    @Override
    public List<User> getUsersWithRoles(Set<String> roleNames) {
        // Skips every remote call when no role is asked for.
        if (roleNames.isEmpty()) {
            return Collections.emptyList();
        }

        // The set merges users found both through roles and through groups. Duplicates collapse
        // according to User's equality.
        Set<User> result = new HashSet<>();
        getUsersWithCompositeRoles(roleNames, result);
        getUsersFromGroupsWithRole(roleNames, result);

        return new ArrayList<>(result);
    }

    private void getUsersFromGroupsWithRole(Set<String> roleNames, Set<User> users) {
        List<Group> groups = client.groups().getGroups();
        collectUserFromGroups(roleNames, groups, false, users);
    }

    /**
     * Walks the group tree depth-first. A group is included if any of its effective realm roles is
     * wanted, or if an ancestor was included. In that second case its roles are never fetched. For
     * example, with wanted role r, group A holding r includes A, its child B and B's children.
     */
    private void collectUserFromGroups(Set<String> roles, List<Group> groups, boolean automaticallyInclude, Set<User> accumulator) {
        // If the whole group is of interest, add its members and visit sub-groups
        if (groups == null || groups.isEmpty()) {
            return;
        }

        for (Group group : groups) {
            boolean include = automaticallyInclude;
            if (!include) {
                List<KeycloakRole> groupRoles = client.groups().getEffectiveRealmRoles(group.getId());
                include = groupRoles.stream().anyMatch(it -> roles.contains(it.getName()));
            }
            if (include) {
                accumulator.addAll(USER_MAPPER.map(client.groups().getMembers(group.getId())));
            }
            collectUserFromGroups(roles, group.getSubGroups(), include, accumulator);
        }
    }

    private void getUsersWithCompositeRoles(Set<String> roleNames, Set<User> accumulator) {
        // Find all roles that are composite.
        Map<String, List<String>> compositeParents = client.roles().getRoles().stream()
                .filter(KeycloakRole::isComposite)
                .flatMap(it -> {
                    // Also iterate to find all sub-roles, as they need to correspond
                    // to the original roleNames.
                    // Map to a stream of (subRole, parentRole) tuples where parentRole is composite
                    return client.roles().getRealmComposites(it.getName()).stream()
                            .map(c -> Map.entry(c.getName(), it.getName()));
                })
                .collect(Collectors.groupingBy(
                        Entry::getKey,
                        Collectors.mapping(Entry::getValue, Collectors.toList())
                ));

        Set<String> affectedRoles = new HashSet<>();
        for (String roleName : roleNames) {
            // Following that index, asking for read yields {read, editor, admin}. The members of
            // each of these roles are then fetched, because holders of admin effectively hold
            // read.
            collectRoles(roleName, compositeParents, affectedRoles);
        }

        affectedRoles.stream()
                .map(it -> USER_MAPPER.map(client.roles().getMembers(it)))
                .forEach(accumulator::addAll);
    }

    /**
     * Adds the role first and recurses only into parents not yet collected. This stops cycles
     * between composite roles and repeated visits in diamond-shaped hierarchies.
     */
    private void collectRoles(String roleName, Map<String, List<String>> compositeParents, Set<String> accumulator) {
        accumulator.add(roleName);
        List<String> parents = compositeParents.get(roleName);
        if (parents != null) {
            parents.stream()
                    .filter(it -> !accumulator.contains(it))
                    .forEach(it -> collectRoles(it, compositeParents, accumulator));
        }
    }

    private List<KeycloakRole> optimizedGetRolesByName(Set<String> roleNames) {
        // One name needs one direct lookup, and a missing role gives an empty list. Any other
        // count, including zero, fetches all roles and filters them, so an empty set costs one
        // call and returns nothing.
        if (roleNames.size() == 1) {
            try {
                String roleName = roleNames.iterator().next();
                return Collections.singletonList(client.roles().getRole(roleName));
            } catch (NotFoundException e) {
                return Collections.emptyList();
            }
        }
        return client.roles().getRoles().stream()
                .filter(it -> roleNames.contains(it.getName()))
                .collect(Collectors.toList());
    }

    private Optional<User> getUserByName(String username) {
        // The search may return several users. Only an exact, case-sensitive username match is
        // taken.
        return client.users().search(username).stream()
                .filter(it -> it.getUsername().equals(username))
                .map(USER_MAPPER::map)
                .findFirst();
    }


    /**
     * Impersonate the given username and return a token for him.
     *
     * @param username Username of the user for whom the token should be issued.
     */
    @Override
    @Deprecated
    public TokenPair impersonate(String username) {
        // Do the token exchange
        String serviceToken = client.getServiceAccessToken();
        // Exchanges the service account's own access token for a token pair issued to the given
        // user.
        return MAPPER.map(client.tokens().exchange(serviceToken, username));
    }

}
