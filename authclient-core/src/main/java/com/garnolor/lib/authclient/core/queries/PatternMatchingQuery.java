/*
 * Role-only query with a required regex and a description filter that may stay null; build()
 * throws NullPointerException on a null pattern.
 */
package com.garnolor.lib.authclient.core.queries;

import com.garnolor.lib.authclient.core.IAuthRoleQuery;
import com.garnolor.lib.authclient.core.IAuthRoleQueryVisitor;

import java.util.regex.Pattern;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
public class PatternMatchingQuery implements IAuthRoleQuery {
    @NonNull
    Pattern pattern;
    String whereDescriptionContains;

    @Override
    public void acceptVisitor(IAuthRoleQueryVisitor visitor) {
        // The compiler binds this to the role visitor's pattern overload.
        visitor.visit(this);
    }
}
