/*
 * Spring component that keeps a registry of the bundles of started ResourceBundlePlugin instances,
 * keyed by plugin id. As a plugin state listener, it stores the plugin's PluginBundle on STARTED
 * and removes it on STOPPED. Other plugin types and other states are ignored. Readers get either a
 * snapshot of the whole map or a single bundle by id.
 */
package com.garnolor.lib.plugin.webprovider;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pf4j.Plugin;
import org.pf4j.PluginState;
import org.pf4j.PluginStateEvent;
import org.pf4j.PluginStateListener;
import org.springframework.stereotype.Component;

@Component
public class BundlePluginContainer implements PluginStateListener {

    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(BundlePluginContainer.class);

    /**
     * ConcurrentHashMap is intentionally used as it supports thread safe put, get and remove.
     */
    private final Map<String, PluginBundle> pluginBundles = new ConcurrentHashMap<>();

    @Override
    public void pluginStateChanged(PluginStateEvent event) {
        Plugin plugin = event.getPlugin().getPlugin();
        if (plugin instanceof ResourceBundlePlugin) {
            handleResourcePluginEvent((ResourceBundlePlugin) plugin, event);
        }
    }

    private void handleResourcePluginEvent(ResourceBundlePlugin plugin, PluginStateEvent event) {
        if (event.getPluginState().equals(PluginState.STARTED)) {
            log.eventId("registeringPluginBundle")
                .param("bundle", plugin.getPluginBundle())
                .param("pluginId", plugin.getPluginId())
                .debug();
            // The key is the plugin id, so a restarted plugin replaces its earlier entry.
            pluginBundles.put(plugin.getPluginId(), plugin.getPluginBundle());
        } else if (event.getPluginState().equals(PluginState.STOPPED)) {
            log.eventId("deregisteringPluginBundle")
                .param("pluginId", plugin.getPluginId())
                .debug();
            pluginBundles.remove(plugin.getPluginId());
        }
    }

    public Map<String, PluginBundle> getAllPluginBundles() {
        // Map.copyOf returns an unmodifiable snapshot, so callers cannot change the registry and
        // later registrations do not appear in the copy.
        return Map.copyOf(pluginBundles);
    }

    public PluginBundle getPluginBundleByPluginId(String pluginId) {
        PluginBundle pluginBundle = pluginBundles.get(pluginId);
        // An unknown or stopped plugin id ends here as a BundlePluginException, which maps to HTTP
        // 404.
        if (pluginBundle == null) {
            throw new BundlePluginException(String.format("Plugin bundle under plugin id '%s' does not exist", pluginId));
        }
        return pluginBundle;
    }
}
