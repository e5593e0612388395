/*
 * Answers user queries against one Keycloak realm. Each visit method asks the realm's admin
 * resources for user representations, converts them with UserMapper and stores the list that
 * getUsers returns, so a visit must run first; before any visit, getUsers gives null. Id and name
 * lookups send one request per value and skip values the server reports as not found. The role
 * query merges three sources: direct members of each requested role, members of composite roles
 * that include it at any depth, and members of groups that carry it together with all their
 * subgroups. Attribute filtering is done in memory after a server-side search.
 */
package com.garnolor.lib.authclient.keycloak.search;

import com.garnolor.lib.authclient.core.IAuthUserQueryVisitor;
import com.garnolor.lib.authclient.core.model.User;
import com.garnolor.lib.authclient.core.queries.ByIdsQuery;
import com.garnolor.lib.authclient.core.queries.ByNamesQuery;
import com.garnolor.lib.authclient.core.queries.HavingRolesQuery;
import com.garnolor.lib.authclient.core.queries.ListAllQuery;
import com.garnolor.lib.authclient.core.queries.MultipleAttributesQuery;
import com.garnolor.lib.authclient.keycloak.KeycloakExceptionMapper;
import com.garnolor.lib.authclient.keycloak.mappers.UserMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.val;

import org.keycloak.admin.client.resource.GroupResource;
import org.keycloak.admin.client.resource.GroupsResource;
import org.keycloak.admin.client.resource.RealmResource;
import org.keycloak.admin.client.resource.RoleResource;
import org.keycloak.admin.client.resource.RolesResource;
import org.keycloak.admin.client.resource.UsersResource;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.mapstruct.factory.Mappers;

public class KeycloakUserQueryVisitor implements IAuthUserQueryVisitor {
    @NonNull
    private final RealmResource realm;
    private List<User> users;

    /**
     * Sends one request per id and skips ids the server reports as not found; any other error ends
     * the visit. Result order follows the iteration order of the query's id set.
     */
    public void visit(ByIdsQuery query) {
        Set<String> userIds = query.getIds();

        if (userIds.isEmpty()) {
            users = Collections.emptyList();

            return;
        }
        UsersResource usersResource = realm.users();

        val mapper = Mappers.getMapper(UserMapper.class);

        users = new ArrayList<>();

        for (String id : userIds) {
            try {
                users.add(mapper.toModel(usersResource.get(id).toRepresentation()));
            } catch (Exception e) {
                if (!KeycloakExceptionMapper.isNotFound(e)) {
                    throw e;
                }
            }
        }
    }

    @Override
    public void visit(ByNamesQuery query) {
        Set<String> names = query.getNames();

        if (names.isEmpty()) {
            users = Collections.emptyList();
            return;
        }
        val usersResource = realm.users();

        val mapper = Mappers.getMapper(UserMapper.class);
        // A HashSet is used because one user can match the searches for several names. Duplicates
        // merge only as far as User's equals allows, and the final list order is unspecified.
        Set<User> userSet = new HashSet<>();
        for (String name : names) {
            List<UserRepresentation> searchResp;
            try {
                // A not-found response counts as no matches for this name.
                searchResp = usersResource.search(name);
            } catch (Exception e) {
                if (KeycloakExceptionMapper.isNotFound(e)) {
                    searchResp = Collections.emptyList();
                } else {
                    throw e;
                }
            }
            // the search is not exact, keep only users whose username was asked for
            searchResp
                    .stream()
                    .filter(resp -> names.contains(resp.getUsername()))
                    .map(mapper::toModel)
                    .forEach(userSet::add);
        }
        users = new ArrayList<>(userSet);
    }

    @Override
    public void visit(HavingRolesQuery query) {
        // Copied into a set so that a repeated role name is looked up only once.
        val queryRoles = new HashSet<>(query.getRoles());
        if (queryRoles.isEmpty()) {
            users = Collections.emptyList();
            return;
        }

        // The TreeSet compares usernames, so a user reached through several roles, parents or
        // groups is kept once, and the result is sorted by username.
        Set<UserRepresentation> usersCollector = new TreeSet<>(Comparator.comparing(UserRepresentation::getUsername));
        val rolesResource = realm.roles();
        // Fetched once and reused by every parent search below.
        val allRoles = rolesResource.list();
        for (String role: queryRoles) {
            RoleResource foundRole = null;
            RoleRepresentation foundRepresentation = null;
            try {
                foundRole = rolesResource.get(role);
                // the resource is only a proxy: reading it tells whether the role exists
                foundRepresentation = foundRole.toRepresentation();
            } catch (Exception e) {
                if (!KeycloakExceptionMapper.isNotFound(e)) {
                    throw e;
                }
            }
            // A role that does not exist is skipped rather than failing the whole query.
            if (foundRepresentation == null) {
                continue;
            }
            collectComposedRoleMembers(foundRole, usersCollector);
            collectCompositeParents(rolesResource, allRoles, foundRepresentation, usersCollector);
        }

        val groupsResource = realm.groups();
        // collectRoleGroups descends into each group's getSubGroups on its own.
        val groups = groupsResource.groups(0, Integer.MAX_VALUE);
        Set<GroupResource> groupsCollector = new HashSet<>();

        collectRoleGroups(groupsResource, groups, groupsCollector, queryRoles, false);

        val mapper = Mappers.getMapper(UserMapper.class);

        // Adds the members of each collected group; a null member list counts as empty.
        usersCollector.addAll(
            groupsCollector
                .stream()
                .flatMap(group -> {
                    val users = group.members(0, Integer.MAX_VALUE);
                    return Optional.ofNullable(users).orElse(Collections.emptyList()).stream();
                })
                .collect(Collectors.toList())
        );

        this.users = usersCollector
                .stream()
                .map(mapper::toModel)
                .collect(Collectors.toList());
    }

    // users holding only a sub-role of the current role do not have it, so only its own members are collected
    private void collectComposedRoleMembers(RoleResource currentRole, Set<UserRepresentation> usersCollector) {
        Optional.ofNullable(currentRole.getRoleUserMembers(0, Integer.MAX_VALUE)).ifPresent(usersCollector::addAll);
    }

    // adds members of every composite role that (transitively) contains the current role
    private void collectCompositeParents(RolesResource rolesResource, List<RoleRepresentation> allRoles, RoleRepresentation currentRole, Set<UserRepresentation> usersCollector) {
        // Example: if A contains B and B contains C, a query for C finds B and adds its members,
        // then recurses with B, finds A and adds A's members too. The current role itself is
        // skipped by equals, so it is never treated as its own parent.
        for (RoleRepresentation role : allRoles) {
            if (role.isComposite() && !role.equals(currentRole)) {
                val roleResource = rolesResource.get(role.getName());
                if (containsSubRole(roleResource, currentRole.getName())) {
                    usersCollector.addAll(roleResource.getRoleUserMembers(0, Integer.MAX_VALUE));

                    collectCompositeParents(rolesResource, allRoles, role, usersCollector);
                }
            }
        }
    }

    /**
     * True when the role's realm-level composites include one named roleName. A null resource or a
     * null composite set counts as no match.
     */
    private boolean containsSubRole(RoleResource roleResource, String roleName) {
        if (roleResource == null) {
            return false;
        }
        Set<RoleRepresentation> roleComposites = roleResource.getRealmRoleComposites();

        if (roleComposites == null) {
            return false;
        }
        return roleComposites.stream()
            .anyMatch(roleComposite -> roleComposite.getName().equals(roleName));
    }

    // subgroups of a group that has one of the queried roles are collected as well
    private void collectRoleGroups(GroupsResource groupsResource, List<GroupRepresentation> groups, Set<GroupResource> collector, Set<String> queryRoles, boolean automaticallyAdd) {
        if (groups == null || groups.isEmpty()) {
            return;
        }
        for (GroupRepresentation group : groups) {
            GroupResource groupResource = groupsResource.group(group.getId());

            // Uses the group's effective realm roles rather than only those assigned to it
            // directly.
            val groupRoles = groupResource.roles().realmLevel().listEffective();
            boolean presentInGroup = false;
            // Because || short-circuits, presentInGroup is computed only when automaticallyAdd is
            // false. A null role list leaves the group out but still passes automaticallyAdd on to
            // its subgroups. Example: if group G has a queried role and its child H has none, G is
            // added, the recursion runs with automaticallyAdd true, and H is added as well.
            if (groupRoles != null && ( automaticallyAdd || (presentInGroup = queryRoles.stream().anyMatch(qryRole -> groupRoles.stream().anyMatch(grpRole -> grpRole.getName().equals(qryRole)))))
            ) {
                collector.add(groupResource);
            }
            collectRoleGroups(groupsResource, group.getSubGroups(), collector, queryRoles, automaticallyAdd || presentInGroup);
        }
    }

    public void visit(MultipleAttributesQuery query) {
        // The server-side search covers the four name fields with no page limit; the attribute
        // filter below runs afterwards in memory.
        List<UserRepresentation> searchResults = realm.users().search(
                query.getUsername(),
                query.getFirstName(),
                query.getLastName(),
                query.getEmail(),
                0,
                Integer.MAX_VALUE
        );
        List<User> allUsers = Mappers.getMapper(UserMapper.class).toModelList(searchResults);

        Map<String, List<String>> attributes = query.getAttributes();
        // With no attribute criteria, the search result is used as it is.
        if (attributes.isEmpty()) {
            users = allUsers;
            return;
        }
        this.users = new ArrayList<>();
        for (User user : allUsers) {
            Map<String, List<String>> userAttributes = user.getAttributes();

            boolean addUser = true;
            // A user is kept only if, for every queried key, the user has that key and shares at
            // least one value with the queried list. Example: the query {dept:[a,b], site:[x]}
            // keeps a user with {dept:[b], site:[x,y]} but drops one with only {dept:[b]}. An
            // empty queried value list never matches.
            for (Map.Entry<String, List<String>> entry : attributes.entrySet()) {
                String searchKey = entry.getKey();
                // userAttributes is non-null here because UserMapper turns a null map into an
                // empty one.
                List<String> userAttributeValues = userAttributes.get(searchKey);
                if (userAttributeValues == null) {
                    addUser = false;
                    break;
                } else {
                    boolean isPresent = entry.getValue().stream().anyMatch(userAttributeValues::contains);
                    if (!isPresent) {
                        addUser = false;
                        break;
                    }
                }
            }
            if (addUser) {
                users.add(user);
            }
        }
    }

    @Override
    public void visit(ListAllQuery query) {
        val mapper = Mappers.getMapper(UserMapper.class);
        // Fetches every user of the realm as one page reaching up to Integer.MAX_VALUE.
        val allUsers = realm.users().list(0, Integer.MAX_VALUE);

        users = mapper.toModelList(allUsers);
    }

    public KeycloakUserQueryVisitor(@NonNull RealmResource realm) {
        if (realm == null) {
            throw new NullPointerException("realm is marked non-null but is null");
        } else {
            this.realm = realm;
        }
    }

    public List<User> getUsers() {
        return this.users;
    }
}
