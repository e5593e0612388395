/*
 * Copies garnolor.server settings to the standard Spring Boot server.* keys while the environment
 * is being prepared. It binds ServerProperties, or uses the empty default when nothing binds,
 * writes each non-null resolved value into a Properties object, and appends that as the
 * SpringServerAlias source.
 */
package com.garnolor.lib.propertyloader

import java.util.Properties

import org.springframework.boot.SpringApplication
import org.springframework.boot.context.properties.bind.Binder
import org.springframework.boot.env.EnvironmentPostProcessor
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.core.env.PropertiesPropertySource

@Order(Ordered.HIGHEST_PRECEDENCE + 32)
class SpringServerAliasEnvironmentProcessor : EnvironmentPostProcessor {
  override fun postProcessEnvironment(
    environment: ConfigurableEnvironment?,
    application: SpringApplication?
  ) {
    val binder = Binder.get(environment)
    val serverProperties =
      binder.bind(ServerProperties.PREFIX, ServerProperties::class.java).orElseGet {
        ServerProperties.createDefault()
      }

    val springProperties = Properties().apply {
      // Standard Spring properties are prefixed "server.".
      // For our main configuration, the prefix "garnolor.server." is preferred.
      // The supported values are translated here to the form expected by the
      // Spring ecosystem.
      serverProperties.getPort()?.let { put("server.port", it) }
      serverProperties.getKeyStore()?.let { put("server.ssl.key-store", it) }
      serverProperties.getKeyStorePassword()?.let { put("server.ssl.key-store-password", it) }
      serverProperties.getKeyStoreType()?.let { put("server.ssl.key-store-type", it) }
      serverProperties.getKeyPassword()?.let { put("server.ssl.key-password", it) }
      serverProperties.getKeyAlias()?.let { put("server.ssl.key-alias", it) }
      serverProperties.isEnabled()?.let { put("server.ssl.enabled", it) }
    }
    val source = PropertiesPropertySource("SpringServerAlias", springProperties)
    // addLast gives this source the lowest precedence, so a server.* key already set elsewhere,
    // such as server.port, overrides the translated value.
    environment?.propertySources?.addLast(source)
  }
}
