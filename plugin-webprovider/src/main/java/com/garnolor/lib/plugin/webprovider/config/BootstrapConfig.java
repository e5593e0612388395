package com.garnolor.lib.plugin.webprovider.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bootstrap config used for front-end bootstrap.
 */
public class BootstrapConfig {

    /**
     * LinkedHashMap keeps keys in first-contribution order. Overwriting an existing key replaces
     * the value but keeps the key's original position.
     */
    private final Map<String, Object> config = new LinkedHashMap<>();

    /**
     * Contributes a config entry.
     * If there is already such an entry, then an overwrite happens.
     *
     * @param configKey entry key
     * @param value     entry value
     */
    public void contribute(String configKey, Object value) {
        config.put(configKey, value);
    }

    /**
     * @return the underlying config
     */
    public Map<String, Object> getConfig() {
        return config;
    }
}
