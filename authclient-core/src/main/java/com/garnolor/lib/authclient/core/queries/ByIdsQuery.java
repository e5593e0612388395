/*
 * Immutable query by identifier; the builder's singular and plural adders gather ids into a set,
 * so duplicates collapse.
 */
package com.garnolor.lib.authclient.core.queries;

import com.garnolor.lib.authclient.core.IAuthQuery;
import com.garnolor.lib.authclient.core.IAuthQueryVisitor;

import java.util.Set;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class ByIdsQuery implements IAuthQuery {
    @Singular
    Set<String> ids;

    @Override
    public void acceptVisitor(IAuthQueryVisitor visitor) {
        // The compiler binds this to the ByIdsQuery overload.
        visitor.visit(this);
    }
}
