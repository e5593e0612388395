/*
 * Collects configuration contributors as they are registered and, on each compose call, builds a
 * fresh bootstrap config by letting every registered contributor write its entries into it in
 * registration order.
 */
package com.garnolor.lib.plugin.webprovider.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Composes and builds bootstrap config via {@link ConfigurationContributor}s
 * which are contributed via {@link ConfigurationContributorRegistrar}.
 */
public class ConfigComposer implements ConfigurationContributorRegistrar {

    private final List<ConfigurationContributor<?>> configurationContributors = new ArrayList<>();

    /**
     * A later contributor overwrites an earlier one's value when both use the same key.
     */
    public BootstrapConfig composeConfig() {
        BootstrapConfig config = new BootstrapConfig();
        configurationContributors
                .forEach(c -> c.contribute(config));
        return config;
    }

    @Override
    public void register(List<ConfigurationContributor<?>> configurationContributors) {
        this.configurationContributors.addAll(configurationContributors);
    }
}
