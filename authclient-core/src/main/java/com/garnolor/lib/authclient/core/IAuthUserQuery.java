package com.garnolor.lib.authclient.core;

/**
 * Base interface for queries specific to IAuthManager.searchUsers.
 */
public interface IAuthUserQuery {
    /**
     * Implementations call the visit overload that matches their own type.
     */
    void acceptVisitor(IAuthUserQueryVisitor visitor);
}
