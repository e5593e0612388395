package com.garnolor.lib.authclient.core;

import com.garnolor.lib.authclient.core.exceptions.AuthException;
import com.garnolor.lib.authclient.core.model.Role;
import com.garnolor.lib.authclient.core.model.User;

import java.util.List;

/**
 * Both search methods come in two overloads. IAuthUserQuery and IAuthRoleQuery do not extend
 * IAuthQuery, so the static type of the argument picks the overload. ByIdsQuery, ByNamesQuery and
 * ListAllQuery implement only IAuthQuery, so they always reach the IAuthQuery overloads.
 * PatternMatchingQuery implements only IAuthRoleQuery, so it can only be passed to
 * searchRoles(IAuthRoleQuery) and never to a user search. Because the user and role visitors
 * extend IAuthQueryVisitor, an implementation can serve both overloads of a search with one
 * visitor. appendRolesToUser only adds roles; no method here removes a role from a user. After
 * close the manager must not be used again.
 */
public interface IAuthManager {
    /**
     * Returns a list of roles assigned to the given user.
     *
     * @param user A registered user
     * @return a list of all roles the user is assigned to.
     * @throws AuthException in case of unknown user or communication error.
     */
    List<Role> listUserRoles(User user) throws AuthException;

    /**
     * List registered users. These statements are true:
     * <ol>
     *     <li>returns a subset of all registered users</li>
     *     <li>each user matches the query</li>
     * </ol>
     *
     * The returned list is in no way ordered.
     * @param queries the query
     * @return List of all users matching the query.
     * @throws AuthException in case of communication error.
     */
    List<User> searchUsers(IAuthQuery queries) throws AuthException;

    /**
     * List registered users. These statements are true:
     * <ol>
     *     <li>returns a subset of all registered users</li>
     *     <li>each user matches the query</li>
     * </ol>
     *
     * The returned list is in no way ordered.
     * @param queries the query
     * @return List of all users matching the query.
     * @throws AuthException in case of communication error.
     */
    List<User> searchUsers(IAuthUserQuery queries) throws AuthException;

    /**
     * Register a role, which will be created on the target server.
     *
     * @param role A role, which will be created on the target server.
     * @return created role
     * @throws AuthException if the role cannot be registered.
     */
    Role registerRole(Role role) throws AuthException;

    /**
     * Delete a role
     *
     * @param role remove the role
     * @throws AuthException if the role cannot be removed.
     */
    void unregisterRole(Role role) throws AuthException;

    /**
     * List registered roles. These statements are true:
     * <ol>
     *     <li>returns a subset of all registered user roles</li>
     *     <li>each role matches the query</li>
     * </ol>
     *
     * The returned list is in no way ordered.
     * @param queries the query
     * @return List of all roles matching the query.
     * @throws AuthException in case of communication error.
     */
    List<Role> searchRoles(IAuthQuery queries) throws AuthException;

    /**
     * List registered roles. These statements are true:
     * <ol>
     *     <li>returns a subset of all registered user roles</li>
     *     <li>each role matches the query</li>
     * </ol>
     *
     * The returned list is in no way ordered.
     * @param queries the query
     * @return List of all roles matching the query.
     * @throws AuthException in case of communication error.
     */
    List<Role> searchRoles(IAuthRoleQuery queries) throws AuthException;

    /**
     * Appends new roles to user. The operation is additive, it does not remove existing roles
     *
     * @param user User to grant new roles
     * @param roles Roles to be granted
     * @throws AuthException if any operation failed
     */
    void appendRolesToUser(User user, List<Role> roles) throws AuthException;

    /**
     * Update an existing user.
     *
     * @param user the user to be updated
     * @throws AuthException if the user cannot be updated
     */
    void updateUser(User user) throws AuthException;

    /**
     * Register a new user.
     *
     * @param user the user to be created
     * @return created user
     * @throws AuthException if the user cannot be created
     */
    User createUser(User user) throws AuthException;

    /**
     * Close this authentication manager. This manager is no longer valid and should not be used anymore.
     * @throws AuthException any exceptions thrown during the shutdown
     */
    void close() throws AuthException;
}
