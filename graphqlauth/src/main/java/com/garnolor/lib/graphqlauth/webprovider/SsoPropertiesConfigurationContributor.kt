/*
 * Adds SSO settings to the bootstrap configuration under the "sso" key, but only when at least one
 * property is set.
 */
package com.garnolor.lib.graphqlauth.webprovider

import com.garnolor.lib.plugin.webprovider.config.BootstrapConfig
import com.garnolor.lib.plugin.webprovider.config.ConfigurationContributor

import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

@Suppress("UNUSED")
class SsoPropertiesConfigurationContributor(@Nullable data: SSOProperties?) :
    ConfigurationContributor<SSOProperties>(data) {

    override fun contributeTo(@NotNull data: SSOProperties, @NotNull config: BootstrapConfig) {
        val props = listOfNotNull(
            data.authUrl, data.baseUrl, data.logoutUrl, data.tokenUrl, data.clientId
        )

        // For example, with only clientId set the list holds one entry, so the whole object is
        // contributed with its null fields included.
        if (props.isNotEmpty()) {
            config.contribute("sso", data)
        }
    }
}
