/*
 * One callback per shared query kind; each query's acceptVisitor picks the overload matching its
 * own class.
 */
package com.garnolor.lib.authclient.core;

import com.garnolor.lib.authclient.core.queries.ByIdsQuery;
import com.garnolor.lib.authclient.core.queries.ByNamesQuery;
import com.garnolor.lib.authclient.core.queries.ListAllQuery;

public interface IAuthQueryVisitor {
    void visit(ByIdsQuery authQuery);
    void visit(ByNamesQuery authQuery);
    void visit(ListAllQuery listAllQuery);
}
