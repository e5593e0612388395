/*
 * Unchecked exception carrying a message plus a fixed UNAUTHORIZED state label.
 */
package com.garnolor.lib.graphqlauth.exception

class GQLException(message: String?) : RuntimeException(message) {
    private val state: String = "UNAUTHORIZED"
}
