/*
 * Immutable query for users by role names, where @Singular gives the builder a role(name) adder
 * and acceptVisitor hands this object to the visitor's matching overload.
 */
package com.garnolor.lib.authclient.core.queries;

import com.garnolor.lib.authclient.core.IAuthUserQuery;
import com.garnolor.lib.authclient.core.IAuthUserQueryVisitor;

import java.util.Set;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class HavingRolesQuery implements IAuthUserQuery {
    @Singular
    Set<String> roles;

    @Override
    public void acceptVisitor(IAuthUserQueryVisitor visitor) {
        visitor.visit(this);
    }
}
