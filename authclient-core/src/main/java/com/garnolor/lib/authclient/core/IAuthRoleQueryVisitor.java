/*
 * Adds the pattern callback to the shared ones, so role searches handle all four.
 */
package com.garnolor.lib.authclient.core;

import com.garnolor.lib.authclient.core.queries.PatternMatchingQuery;

public interface IAuthRoleQueryVisitor extends IAuthQueryVisitor {
    void visit(PatternMatchingQuery authQuery);
}
