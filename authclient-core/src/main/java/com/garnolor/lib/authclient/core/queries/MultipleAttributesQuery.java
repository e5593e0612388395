/*
 * Immutable query matching users on username, names, email and custom attributes. @Singular gives
 * the builder attribute(key, values) adders, and acceptVisitor hands this object to the visitor's
 * matching overload.
 */
package com.garnolor.lib.authclient.core.queries;

import com.garnolor.lib.authclient.core.IAuthUserQuery;
import com.garnolor.lib.authclient.core.IAuthUserQueryVisitor;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class MultipleAttributesQuery implements IAuthUserQuery {
    String username;
    String firstName;
    String lastName;
    String email;
    @Singular
    Map<String, List<String>> attributes;

    @Override
    public void acceptVisitor(IAuthUserQueryVisitor visitor) {
        visitor.visit(this);
    }
}
