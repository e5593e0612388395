/*
 * Resolves TLS resource locations through Spring's ResourceUtils, which accepts classpath:
 * prefixes, URLs or plain file paths.
 */
package com.garnolor.lib.grpc.server.spring

import com.garnolor.lib.grpc.server.core.tls.ResourceAccessor
import org.springframework.util.ResourceUtils
import java.io.InputStream

internal class SpringResourceAccessor : ResourceAccessor {

    /**
     * Null and non-file locations, such as classpath entries, report false; only a file URL naming
     * a missing file reports true.
     */
    override fun isNonExistentFile(resource: String?): Boolean = resource?.run {
        val url = ResourceUtils.getURL(this)
        ResourceUtils.isFileURL(url) && !ResourceUtils.getFile(url).exists()
    } ?: false

    override fun getAbsolutePath(resource: String): String = ResourceUtils.getFile(resource).canonicalPath

    override fun getInputStream(resource: String): InputStream = ResourceUtils.getURL(resource).openStream()

}
