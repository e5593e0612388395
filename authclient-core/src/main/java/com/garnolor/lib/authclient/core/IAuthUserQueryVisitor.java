/*
 * Adds role-membership and attribute callbacks to the three shared ones, so a user-search visitor
 * handles five kinds.
 */
package com.garnolor.lib.authclient.core;

import com.garnolor.lib.authclient.core.queries.HavingRolesQuery;
import com.garnolor.lib.authclient.core.queries.MultipleAttributesQuery;

public interface IAuthUserQueryVisitor extends IAuthQueryVisitor {
    void visit(HavingRolesQuery havingRolesQuery);
    void visit(MultipleAttributesQuery multipleAttributesQuery);
}
