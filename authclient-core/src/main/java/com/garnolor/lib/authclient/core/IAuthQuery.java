/*
 * Query kinds accepted by both searchUsers and searchRoles, dispatched through visitor callbacks.
 */
package com.garnolor.lib.authclient.core;

public interface IAuthQuery {
    void acceptVisitor(IAuthQueryVisitor visitor);
}
