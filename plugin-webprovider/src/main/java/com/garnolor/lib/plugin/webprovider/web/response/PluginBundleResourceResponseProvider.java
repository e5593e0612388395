/*
 * Serves individual files from any loaded plugin bundle under paths of the form
 * plugins/<pluginId>/<resourcePath>. It looks the plugin up in the shared BundlePluginContainer
 * and returns the resource with one-hour caching. Paths outside that prefix, malformed paths and
 * lookups that fail with BundlePluginException all yield NO_PROVIDED_RESPONSE.
 */
package com.garnolor.lib.plugin.webprovider.web.response;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.lib.plugin.webprovider.BundlePluginContainer;
import com.garnolor.lib.plugin.webprovider.BundlePluginException;
import com.garnolor.lib.plugin.webprovider.PluginResource;
import com.garnolor.lib.plugin.webprovider.web.ResponseProvider;

import java.util.concurrent.TimeUnit;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class PluginBundleResourceResponseProvider implements ResponseProvider {
    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(PluginBundleResourceResponseProvider.class);

    private static final String PLUGINS_PATH_PREFIX = "plugins/";
    private final BundlePluginContainer bundlePluginContainer;

    @Override
    public ResponseEntity provideResponse(String path) {
        // The path must be non-null, because startsWith is called on it directly.
        if (!path.startsWith(PLUGINS_PATH_PREFIX)) {
            return NO_PROVIDED_RESPONSE;
        } else {
            String pathWithoutPrefix = path.substring(PLUGINS_PATH_PREFIX.length());

            // Limit 2 splits only at the first slash: "plugins/foo/js/app.js" gives pluginId "foo"
            // and resourcePath "js/app.js", while "plugins/foo" gives one part and "plugins//x" a
            // blank id, and both are rejected below.
            String[] split = pathWithoutPrefix.split("/", 2);
            //if plugin ID or path after plugin ID are missing or blank, return NO_PROVIDED_RESPONSE
            if (split.length != 2 || split[0].isBlank() || split[1].isBlank()) {
                return NO_PROVIDED_RESPONSE;
            }

            String pluginId = split[0];
            String resourcePath = split[1];

            try {
                PluginResource pluginResource = bundlePluginContainer.getPluginBundleByPluginId(pluginId).getPlugin().getPluginResource(resourcePath);
                return ResponseEntity
                        .ok()
                        .cacheControl(CacheControl.maxAge(1, TimeUnit.HOURS))
                        .body(pluginResource);
            } catch (BundlePluginException e) {
                // Only BundlePluginException is caught and logged at debug level with both path
                // parts; any other exception from the lookup chain propagates to the caller.
                log.actionId("bundlePluginResourceNotFound")
                        .failure()
                        .param("pluginId", pluginId)
                        .param("resourcePath", resourcePath)
                        .throwable(e)
                        .debug();
                return NO_PROVIDED_RESPONSE;
            }
        }
    }

    public PluginBundleResourceResponseProvider(final BundlePluginContainer bundlePluginContainer) {
        this.bundlePluginContainer = bundlePluginContainer;
    }
}
