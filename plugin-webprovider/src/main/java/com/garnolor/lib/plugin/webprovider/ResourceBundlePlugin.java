/*
 * Bundle plugin that publishes URLs for the bundle files listed in a bundleConfig.json placed next
 * to the bundle folder. start() chains three steps: the base start sets pluginBundleFolder, then
 * the config is loaded, then the PluginBundle is built from it. Each step needs the one before it.
 * Listed files missing from the bundle folder are dropped with a warning, and the rest become URLs
 * under /plugins/<pluginId>/.
 */
package com.garnolor.lib.plugin.webprovider;

import com.garnolor.lib.plugin.webprovider.util.ObjectMapperUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.pf4j.PluginRuntimeException;
import org.pf4j.PluginWrapper;

public class ResourceBundlePlugin extends AbstractBundlePlugin {

    public static final String PLUGIN_BUNDLES_BASE_PATH = "/plugins";

    private static final String BUNDLE_CONFIG_FILE = "bundleConfig.json";

    private PluginBundle pluginBundle;

    private ResourceBundleConfig config;

    public ResourceBundlePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Override
    public void start() {
        super.start();
        this.config = setupConfig();
        this.pluginBundle = initPluginBundle();
    }

    private ResourceBundleConfig setupConfig() {
        try {
            // The parent of the bundle folder is the plugin's own directory.
            Path configFile = pluginBundleFolder.getParent().resolve(BUNDLE_CONFIG_FILE);
            if (Files.notExists(configFile, LinkOption.NOFOLLOW_LINKS)) {
                // This exception is not an IOException, so it leaves the method as is rather than
                // being wrapped below.
                throw new BundlePluginException(String.format("Plugin %s does not contain bundle config file", getPluginId()));
            }
            return ObjectMapperUtils.relaxedJsonMapper().readValue(configFile.toFile(), ResourceBundleConfig.class);
        } catch (IOException e) {
            throw new PluginRuntimeException(e, "Could not load static web app config from plugin {}", getPluginId());
        }
    }

    public PluginBundle getPluginBundle() {
        return pluginBundle;
    }

    private PluginBundle initPluginBundle() {
        List<String> pluginBundleFileUrls = resolvePluginBundleFileUrls(pluginBundleFolder, config);
        return new PluginBundle(this, pluginBundleFileUrls);
    }

    private List<String> resolvePluginBundleFileUrls(Path pluginBundleFolder, ResourceBundleConfig config) {

        List<String> pluginBundleFiles = config.getBundleFiles().stream()
            .filter(filePath -> {
                // Entries are checked relative to the bundle folder and kept in their config
                // order.
                if (!Files.exists(pluginBundleFolder.resolve(filePath))) {
                    log.warn("Plugin resource file {} found in {} for plugin {} does not exist", filePath, BUNDLE_CONFIG_FILE, getPluginId());
                    return false;
                } else {
                    return true;
                }
            })
            .collect(Collectors.toList());

        // An empty list is only logged; the bundle is still built and registered with no URLs.
        if (pluginBundleFiles.isEmpty()) {
            log.debug("No plugin bundle file for plugin {} found", getPluginId());
        }

        return pluginBundleFiles.stream()
            .map(filePath -> formatResourceUrl(getPluginId(), filePath))
            .collect(Collectors.toList());
    }

    private String formatResourceUrl(String pluginId, String filePath) {
        // For plugin id "charts" and file "js/main.js" this gives "/plugins/charts/js/main.js".
        return String.format("%s/%s/%s", PLUGIN_BUNDLES_BASE_PATH, pluginId, filePath);
    }

    @Data
    private static class ResourceBundleConfig {
        List<String> bundleFiles;
    }
}
