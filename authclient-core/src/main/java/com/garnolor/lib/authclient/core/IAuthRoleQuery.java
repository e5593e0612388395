/*
 * Role-only queries, accepted by searchRoles(IAuthRoleQuery) and dispatched to a role visitor.
 */
package com.garnolor.lib.authclient.core;

public interface IAuthRoleQuery {
    void acceptVisitor(IAuthRoleQueryVisitor visitor);
}
