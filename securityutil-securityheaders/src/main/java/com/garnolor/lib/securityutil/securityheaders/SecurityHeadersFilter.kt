/*
 * Servlet filter that, once per request, sets its configured headers on the response and then
 * passes control down the chain. Each Header pairs a name and an optional value with a predicate
 * on the request URI.
 */
package com.garnolor.lib.securityutil.securityheaders

import java.io.IOException
import javax.servlet.FilterChain
import javax.servlet.ServletException
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import kotlin.jvm.JvmOverloads
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable
import org.springframework.web.filter.OncePerRequestFilter

class SecurityHeadersFilter(
    private val headers: Array<Header>
) : OncePerRequestFilter() {
    @Throws(IOException::class, ServletException::class)
    public override fun doFilterInternal(
        @NotNull request: HttpServletRequest,
        @NotNull response: HttpServletResponse,
        @NotNull chain: FilterChain
    ) {
        // A header is written only when its value is non-null and its predicate accepts the URI.
        headers.forEach {
            if(it.value != null) {
                if (it.pathFilter(request.requestURI)) {
                    response.setHeader(it.name, it.value)
                }
            }
        }

        // Headers are set before the chain runs, so later filters or handlers can still overwrite
        // them.
        chain.doFilter(request, response)
    }

    data class Header @JvmOverloads constructor(
        @NotNull val name: String,
        @Nullable val value: String? = null,
        @NotNull val pathFilter: (String) -> Boolean = { _ -> true }
    )
}
