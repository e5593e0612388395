/*
 * Copies every Spring environment property whose name starts with "plugin.<pluginId>." into the
 * bootstrap config, under the name with that prefix removed. contributeTo first gathers the
 * matching keys by scanning the enumerable property sources, then reads each key's value back
 * through the environment. That way the value comes from the highest-precedence source, even when
 * the key was found in a lower one.
 */
package com.garnolor.lib.plugin.webprovider.config;

import com.garnolor.lib.plugin.webprovider.AbstractBundlePlugin;

import java.util.HashSet;
import java.util.Set;

import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

/**
 * Contributes data from {@link Environment} to {@link BootstrapConfig} for the supplied {@link AbstractBundlePlugin}.
 *
 * @param <P> type of the {@link AbstractBundlePlugin}
 */
public class PluginConfigurationEnvironmentContributor<P extends AbstractBundlePlugin>
        extends ConfigurationContributor<P> {

    private final Environment environment;

    public PluginConfigurationEnvironmentContributor(P data, Environment environment) {
        super(data);
        this.environment = environment;
    }

    @Override
    protected void contributeTo(P plugin, BootstrapConfig bootstrapConfig) {
        Set<String> pluginProperties = collectPluginPropertyKeys(plugin);

        for (String pluginProperty : pluginProperties) {
            bootstrapConfig.contribute(replacePluginPrefix(pluginProperty, plugin), environment.getProperty(pluginProperty));
        }
    }

    private Set<String> collectPluginPropertyKeys(P plugin) {
        Set<String> propertyKeys = new HashSet<>();
        // The cast requires the environment to be an AbstractEnvironment; any other Environment
        // throws ClassCastException here. A key present in several sources is kept only once by
        // the set.
        for (PropertySource<?> propertySource : ((AbstractEnvironment) environment).getPropertySources()) {
            // Only enumerable property sources may be filtered for the wanted properties
            if (propertySource instanceof EnumerablePropertySource<?>) {
                EnumerablePropertySource<?> source = (EnumerablePropertySource<?>) propertySource;
                for (String propertyName : source.getPropertyNames()) {
                    if (propertyName.startsWith(pluginPrefix(plugin))) {
                        propertyKeys.add(propertyName);
                    }
                }
            }
        }
        return propertyKeys;
    }

    private String replacePluginPrefix(String fullPropertyName, P plugin) {
        // replace removes every occurrence, not only the leading one: with plugin id "a", both
        // "plugin.a.x" and "plugin.a.plugin.a.x" become "x".
        return fullPropertyName.replace(pluginPrefix(plugin), "");
    }

    private String pluginPrefix(P plugin) {
        return "plugin." + plugin.getPluginId() + ".";
    }
}
