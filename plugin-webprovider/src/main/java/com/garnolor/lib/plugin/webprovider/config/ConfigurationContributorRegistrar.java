package com.garnolor.lib.plugin.webprovider.config;

import java.util.Arrays;
import java.util.List;

/**
 * Registrar of {@link ConfigurationContributor}s.
 */
public interface ConfigurationContributorRegistrar {

    /**
     * Same as {@link #register(List)} just using varargs.
     *
     * @param configurationContributors configurations contributors
     */
    default void register(ConfigurationContributor<?>... configurationContributors) {
        // Arrays.asList returns a fixed-size view backed by the varargs array. Implementations
        // that copy the elements, as ConfigComposer's addAll does, keep no link to it.
        register(Arrays.asList(configurationContributors));
    }

    /**
     * Registers the given {@link ConfigurationContributor}s.
     *
     * @param configurationContributors configurations contributors
     */
    void register(List<ConfigurationContributor<?>> configurationContributors);
}
