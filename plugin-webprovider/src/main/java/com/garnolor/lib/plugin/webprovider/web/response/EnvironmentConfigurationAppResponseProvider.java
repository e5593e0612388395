/*
 * Gives app providers a configuration contributor built from the plugin and the Spring
 * Environment. Subclasses that override registerConfigContributors call super first, so this
 * contributor is registered before their own.
 */
package com.garnolor.lib.plugin.webprovider.web.response;

import com.garnolor.lib.plugin.webprovider.AbstractBundlePlugin;
import com.garnolor.lib.plugin.webprovider.config.ConfigurationContributorRegistrar;
import com.garnolor.lib.plugin.webprovider.config.PluginConfigurationEnvironmentContributor;

import org.springframework.core.env.Environment;

public abstract class EnvironmentConfigurationAppResponseProvider<P extends AbstractBundlePlugin> extends AbstractAppResponseProvider<P> {

    private final Environment environment;

    @Override
    protected void registerConfigContributors(P plugin, ConfigurationContributorRegistrar registrar) {
        registrar.register(new PluginConfigurationEnvironmentContributor(plugin, environment));
    }

    public EnvironmentConfigurationAppResponseProvider(final Environment environment) {
        this.environment = environment;
    }
}
