/*
 * Answers role queries against one Keycloak realm by visiting a query object. Each visit method
 * fetches representations through the realm's admin resources, converts them with RoleMapper and
 * stores the result, which getRoles then returns. A visit must therefore run before getRoles,
 * which otherwise yields null, and each completed visit replaces the previous result. Lookups for
 * a single id or name go straight to that role and treat a not-found error as an empty result.
 * Larger sets fetch the whole realm role list and filter it locally.
 */
package com.garnolor.lib.authclient.keycloak.search;

import com.garnolor.lib.authclient.core.IAuthRoleQueryVisitor;
import com.garnolor.lib.authclient.core.model.Role;
import com.garnolor.lib.authclient.core.queries.ByIdsQuery;
import com.garnolor.lib.authclient.core.queries.ByNamesQuery;
import com.garnolor.lib.authclient.core.queries.ListAllQuery;
import com.garnolor.lib.authclient.core.queries.PatternMatchingQuery;
import com.garnolor.lib.authclient.keycloak.KeycloakExceptionMapper;
import com.garnolor.lib.authclient.keycloak.mappers.RoleMapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.admin.client.resource.RealmResource;
import org.keycloak.representations.idm.RoleRepresentation;
import org.mapstruct.factory.Mappers;

public class KeycloakRoleQueryVisitor implements IAuthRoleQueryVisitor {
    private static final RoleMapper MAPPER = Mappers.getMapper(RoleMapper.class);
    @NonNull
    private final RealmResource realm;
    private List<Role> roles;

    @Override
    public void visit(ByIdsQuery query) {
        val ids = query.getIds();

        if (ids.isEmpty()) {
            roles = Collections.emptyList();

            return;
        }

        // A single id is fetched directly. An id that does not exist gives an empty list, and any
        // other error is rethrown.
        if (ids.size() == 1) {
            val rolesById = realm.rolesById();
            try {
                val role = rolesById.getRole(ids.stream().findFirst().get());

                this.roles = Collections.singletonList(MAPPER.toModel(role));
            } catch (Exception e) {
                if (KeycloakExceptionMapper.isNotFound(e)) {
                    roles = Collections.emptyList();
                } else {
                    throw e;
                }
            }

            return;
        }
        // For two or more ids, the full realm role list is filtered. Unknown ids are therefore
        // simply absent, and results follow the server's list order, not the query's.
        val rolesResource = realm.roles();

        roles = rolesResource.list().stream()
                .filter(role -> ids.contains(role.getId()))
                .map(MAPPER::toModel)
                .collect(Collectors.toList());
    }

    @Override
    public void visit(ByNamesQuery query) {
        val names = query.getNames();

        if (names.isEmpty()) {
            roles = Collections.emptyList();

            return;
        }

        val rolesResource = realm.roles();
        val mapper = Mappers.getMapper(RoleMapper.class);
        if (names.size() == 1) {
            try {
                val roleResource = rolesResource.get(names.stream().findFirst().get());
                val roleRepresentation = roleResource.toRepresentation();

                roles = Collections.singletonList(mapper.toModel(roleRepresentation));
            } catch (Exception e) {
                if (KeycloakExceptionMapper.isNotFound(e)) {
                    roles = Collections.emptyList();
                } else {
                    throw e;
                }
            }
            return;
        }
        // Copied into a HashSet so each contains check during filtering takes constant time.
        val nameSet = new HashSet<>(names);

        this.roles = rolesResource.list().stream()
                .filter(role -> nameSet.contains(role.getName()))
                .map(mapper::toModel)
                .collect(Collectors.toList());
    }

    @Override
    public void visit(ListAllQuery query) {
        // Every realm role is returned, mapped in list order.
        val allRoles = realm.roles().list();

        this.roles = MAPPER.toModelList(allRoles);
    }

    public void visit(PatternMatchingQuery query) {
        val allRoles = realm.roles().list();

        // matches() requires the pattern to cover the whole role name, not just part of it.
        Stream<RoleRepresentation> roleFilter = allRoles.stream()
            .filter(r -> query.getPattern().matcher(r.getName()).matches());

        if (query.getWhereDescriptionContains() != null) {
            // This is a case-insensitive substring test, and containsIgnoreCase excludes a role
            // whose description is null.
            roleFilter = roleFilter
                    .filter(r -> StringUtils.containsIgnoreCase(r.getDescription(), query.getWhereDescriptionContains()));
        }

        this.roles = roleFilter
                .map(MAPPER::toModel)
                .collect(Collectors.toList());
    }

    public KeycloakRoleQueryVisitor(@NonNull RealmResource realm) {
        if (realm == null) {
            throw new NullPointerException("realm is marked non-null but is null");
        } else {
            this.realm = realm;
        }
    }

    public List<Role> getRoles() {
        return this.roles;
    }
}
