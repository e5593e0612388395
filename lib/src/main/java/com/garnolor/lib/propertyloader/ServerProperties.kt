/*
 * Binds the settings under garnolor.server: a port and TLS block under http, plus a top-level TLS
 * block. Each TLS getter resolves its own field through getOrDefault and returns null when neither
 * block sets it.
 */
package com.garnolor.lib.propertyloader

import org.springframework.boot.context.properties.ConstructorBinding

@ConstructorBinding
class ServerProperties(
  private val tls: Tls?,
  private val http: Http?
) {

  companion object {
    /**
     * All fields are null, so this last fallback yields null while still giving the getter a
     * non-null Tls.
     */
    private val defaultTls = Tls(null, null, null, null, null, null)
    fun createDefault() = ServerProperties(null, null)
    const val PREFIX = "garnolor.server"
  }

  // A TLS value set under http.tls wins over one set under tls; otherwise the default applies.
  private fun <T> getOrDefault(getter: (Tls) -> T?): T? {
    // Fallback works field by field: if http.tls exists but its keyAlias is null and tls.keyAlias
    // is "a", the result is "a".
    return http?.tls?.let(getter) ?: tls?.let(getter) ?: getter(defaultTls)
  }

  fun getPort(): Int? {
    return http?.port
  }

  fun isEnabled(): Boolean? {
    return getOrDefault { it.enabled }
  }

  fun getKeyStore(): String? {
    return getOrDefault { it.keyStore }
  }

  fun getKeyStoreType(): String? {
    return getOrDefault { it.keyStoreType }
  }

  fun getKeyStorePassword(): String? {
    return getOrDefault { it.keyStorePassword }
  }

  fun getKeyAlias(): String? {
    return getOrDefault { it.keyAlias }
  }

  fun getKeyPassword(): String? {
    return getOrDefault { it.keyPassword }
  }

  @ConstructorBinding
  data class Http(
    val port: Int?,
    val tls: Tls?
  )

  @ConstructorBinding
  data class Tls(
    val enabled: Boolean?,
    val keyStore: String?,
    val keyStoreType: String?,
    val keyStorePassword: String?,
    val keyAlias: String?,
    val keyPassword: String?
  )
}
