/*
 * Resolves and opens the resources that the SSL context provider reads and writes.
 */
package com.garnolor.lib.grpc.server.core.tls

import java.io.InputStream

interface ResourceAccessor {
    fun isNonExistentFile(resource: String?): Boolean
    fun getAbsolutePath(resource: String): String
    fun getInputStream(resource: String): InputStream
}
