/*
 * Reads security header values from Spring properties and registers a servlet filter that writes
 * them onto responses. The Content-Security-Policy value comes from one whole-policy property when
 * that is set, and otherwise is assembled from the per-directive values in the nested component.
 * Either way, each space-separated token that parses as a URL is cut down to its scheme and
 * authority. The CSP header is skipped for request URIs under /api, /internal and /websockets.
 */
package com.garnolor.lib.securityutil.securityheaders

import com.garnolor.lib.securityutil.securityheaders.SecurityHeadersFilter.Header
import java.net.URI
import java.net.URL
import org.jetbrains.annotations.Nullable
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.web.servlet.FilterRegistrationBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.stereotype.Component

@Configuration
class SecurityHeadersConfiguration {

  @Value("\${one.security.header.X-Frame-Options:deny}")
  private lateinit var xFrameOptions: String

  @Value("\${one.security.header.Referrer-Policy:strict-origin}")
  private lateinit var referrerPolicy: String

  @Value("\${one.security.header.X-Permitted-Cross-Domain-Policies:none}")
  private lateinit var xPermittedCrossDomainPolicies: String

  @Value("\${one.security.header.X-XSS-Protection:1; mode=block}")
  private lateinit var xXSSProtection: String

  @Value("\${one.security.header.X-Content-Type-Options:nosniff}")
  private lateinit var xContentTypeOptions: String

  /**
   * Defaults to null through SpEL, so the filter leaves this header off unless the property is
   * set.
   */
  @Value("\${one.security.header.Strict-Transport-Security:#{null}}")
  private var strictTransportSecurity: String? = null

  /**
   * When set, this whole policy takes precedence over every per-directive property in
   * ContentSecurityPolicy.
   */
  @Value("\${one.security.header.Content-Security-Policy:#{null}}")
  private var contentSecurityPolicy: String? = null

  @Autowired()
  private lateinit var contentSecurityPolicyConfig: ContentSecurityPolicy

  @Bean
  fun securityHeaderFilter(): FilterRegistrationBean<SecurityHeadersFilter> {
    val registration = FilterRegistrationBean<SecurityHeadersFilter>()
    // Lowest precedence: this filter is ordered after filters registered with any smaller order
    // value.
    registration.order = Int.MAX_VALUE

    // Headers are written in this array's order. Only the CSP entry has a path predicate; the
    // others use the default that accepts every URI.
    registration.filter = SecurityHeadersFilter(
      arrayOf(
        Header("X-Frame-Options", xFrameOptions),
        Header("Referrer-Policy", referrerPolicy),
        Header(
          "Content-Security-Policy",
          contentSecurityPolicy?.replaceUrlInCsp() ?: createCspHeader(contentSecurityPolicyConfig),
          UrlFilter("/api", "/internal", "/websockets")
        ),
        Header("X-Permitted-Cross-Domain-Policies", xPermittedCrossDomainPolicies),
        Header("X-XSS-Protection", xXSSProtection),
        Header("X-Content-Type-Options", xContentTypeOptions),
        Header("Strict-Transport-Security", strictTransportSecurity),
      )
    )
    return registration
  }

  /**
   * Every directive has a default value, so a directive drops out of the built header only when
   * its property is set to a blank value.
   */
  @Component
  final class ContentSecurityPolicy {
    @Value("\${one.security.header.content-security-policy.default-src:'self'}")
    @Nullable
    var defaultSrc: String? = null
      private set

    @Value("\${one.security.header.content-security-policy.style-src:'self' 'unsafe-inline'}")
    @Nullable
    var styleSrc: String? = null
      private set

    @Value("\${one.security.header.content-security-policy.connect-src: 'self' ws:}")
    @Nullable
    var connectSrc: String? = null
      private set

    @Value("\${one.security.header.content-security-policy.script-src:'self' 'unsafe-eval'}")
    @Nullable
    var scriptSrc: String? = null
      private set

    @Value("\${one.security.header.content-security-policy.img-src:'self' https://www.gravatar.com data:}")
    @Nullable
    var imgSrc: String? = null
      private set
  }

  // Builds the header from the configured directives, skipping blank ones
  private fun createCspHeader(cspConfig: ContentSecurityPolicy?): String {
    // mapOf and filterValues keep insertion order, so the directives always appear in this
    // sequence.
    val directives = mapOf(
      "default-src" to replaceUrlInSrc(cspConfig?.defaultSrc),
      "style-src" to replaceUrlInSrc(cspConfig?.styleSrc),
      "connect-src" to replaceUrlInSrc(cspConfig?.connectSrc),
      "script-src" to replaceUrlInSrc(cspConfig?.scriptSrc),
      "img-src" to replaceUrlInSrc(cspConfig?.imgSrc)
    )
      .filterValues { !it.isNullOrBlank() }

    // With the defaults for default-src and style-src only, this gives "default-src 'self';
    // style-src 'self' 'unsafe-inline'".
    return directives.map { (key, value) -> "$key $value" }.joinToString("; ")
  }

  // Matches only request URIs that start with none of the given prefixes
  class UrlFilter(vararg url: String) : (String) -> Boolean {
    private val urlFilter = url
    /**
     * all over no prefixes is true, so UrlFilter() accepts every URI. Matching is by plain string
     * prefix, so "/apidocs" is rejected as well as "/api/x".
     */
    override fun invoke(actualRequestUri: String): Boolean {
      return urlFilter.all { !actualRequestUri.startsWith(it) }
    }
  }

  /**
   * The policy is split only on "; "; each piece then has its URL tokens shortened.
   */
  private fun String.replaceUrlInCsp() =
    this.split("; ").map { directive ->
      replaceUrlInSrc(directive)
    }.joinToString("; ")

  /**
   * A null directive stays null, which createCspHeader then drops. Splitting on single spaces
   * turns repeated spaces into empty tokens, and these are rejoined unchanged.
   */
  private fun replaceUrlInSrc(directive: String?) = directive?.split(" ")
    ?.joinToString(" ") { it.parseToken() }

  private fun String.parseToken(): String {
    val uri = this.parseValidUri()
    if (uri != null) {
      return stripPathFromUri(uri)
    }
    return this
  }

  private fun stripPathFromUri(uri: URI) = uri.toString()
    .removeSuffix(uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "") + (uri.rawFragment?.let { "#$it" } ?: ""))

  /**
   * Any exception from URL or toURI gives null, so tokens such as 'self' are kept verbatim.
   */
  private fun String.parseValidUri(): URI? =
    try {
      URL(this).toURI()
    } catch (e: Exception) {
      null
    }
}
