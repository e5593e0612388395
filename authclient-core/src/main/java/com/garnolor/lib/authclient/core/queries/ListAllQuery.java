/*
 * Stateless query that matches everything, shared through INSTANCE because the private constructor
 * blocks other instances.
 */
package com.garnolor.lib.authclient.core.queries;

import com.garnolor.lib.authclient.core.IAuthQuery;
import com.garnolor.lib.authclient.core.IAuthQueryVisitor;

public class ListAllQuery implements IAuthQuery {
    public static final ListAllQuery INSTANCE = new ListAllQuery();

    @Override
    public void acceptVisitor(IAuthQueryVisitor visitor) {
        visitor.visit(this);
    }

    private ListAllQuery() {

    }
}
