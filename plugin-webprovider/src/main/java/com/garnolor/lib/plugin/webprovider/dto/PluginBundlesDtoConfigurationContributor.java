/*
 * Wraps a list of plugin bundle descriptions and, when a composer runs it, stores the whole list
 * in the bootstrap config under "pluginBundles", replacing any earlier value for that key.
 */
package com.garnolor.lib.plugin.webprovider.dto;

import com.garnolor.lib.plugin.webprovider.config.BootstrapConfig;
import com.garnolor.lib.plugin.webprovider.config.ConfigurationContributor;

import java.util.List;

/**
 * Adds plugin's static bundle urls to the {@link BootstrapConfig}.
 */
public class PluginBundlesDtoConfigurationContributor extends ConfigurationContributor<List<PluginBundleDto>> {

    public PluginBundlesDtoConfigurationContributor(List<PluginBundleDto> data) {
        super(data);
    }

    @Override
    protected void contributeTo(List<PluginBundleDto> data, BootstrapConfig bootstrapConfig) {
        bootstrapConfig.contribute("pluginBundles", data);
    }
}
