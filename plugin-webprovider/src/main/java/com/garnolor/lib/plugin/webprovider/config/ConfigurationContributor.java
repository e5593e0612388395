package com.garnolor.lib.plugin.webprovider.config;

/**
 * Base abstraction of a contributor of data to the bootstrap config.
 *
 * @param <T> type of data being contributed
 */
public abstract class ConfigurationContributor<T> {

    /**
     * Fixed at construction and handed to contributeTo on every contribute call.
     */
    protected final T data;

    public ConfigurationContributor(T data) {
        this.data = data;
    }

    /**
     * Final method is needed to pre-set data object into the parameters
     *
     * @param bootstrapConfig the config object to modify
     */
    public final void contribute(BootstrapConfig bootstrapConfig) {
        // The data passed here is always the one given at construction, so subclasses get it as a
        // parameter and cannot substitute other data.
        contributeTo(data, bootstrapConfig);
    }

    /**
     * Modifies the supplied {@link BootstrapConfig} with the given parameters.
     *
     * @param data            data to contribute to the {@link BootstrapConfig}
     * @param bootstrapConfig the config object to modify
     */
    protected abstract void contributeTo(T data, BootstrapConfig bootstrapConfig);
}
