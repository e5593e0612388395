/*
 * Bundle plugin for a static web app whose settings come from staticWebAppConfig.json next to the
 * bundle folder. start() runs the base start first, because setupConfig reads pluginBundleFolder,
 * and then loads the config. The getters read that config, so they only work after start. A config
 * without a path falls back to the plugin id plus a slash.
 */
package com.garnolor.lib.plugin.webprovider;

import com.garnolor.lib.plugin.webprovider.util.ObjectMapperUtils;
import com.garnolor.lib.plugin.webprovider.util.StringUtils;

import java.io.File;
import java.io.IOException;

import lombok.Data;
import org.pf4j.PluginRuntimeException;
import org.pf4j.PluginWrapper;

public class StaticAppPlugin extends AbstractBundlePlugin {

    public static final String STATIC_WEB_APP_CONFIG_JSON = "staticWebAppConfig.json";

    private StaticWebAppConfig config;

    public StaticAppPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Override
    public void start() {
        super.start();
        setupConfig();
    }

    private void setupConfig() {
        try {
            File configFile = pluginBundleFolder.getParent().resolve(STATIC_WEB_APP_CONFIG_JSON).toFile();
            this.config = ObjectMapperUtils.relaxedJsonMapper().readValue(configFile, StaticWebAppConfig.class);

            // The fallback goes through setPath too, so the id is normalised like a path from the
            // JSON.
            if (config.getPath() == null) {
                config.setPath(getPluginId() + "/");
            }

        } catch (IOException e) {
            throw new PluginRuntimeException(e, "Could not load static web app config from plugin {}", getPluginId());
        }
    }

    public String getWebAppPath() {
        return config.getPath();
    }

    public String getIndexFile() {
        return config.getIndexFile();
    }

    public boolean shouldServeIndexWhenUnmatched() {
        return config.isServeIndexWhenUnmatched();
    }

    public boolean matchesPathWithoutTrailingSlash(String path) {
        // With web app path "docs/", the input "docs" matches but "docs/" does not, because a
        // slash is appended before comparing.
        return (path + "/").equals(getWebAppPath());
    }

    @Data
    public static class StaticWebAppConfig {

        private String path;

        /**
         * These defaults apply when the JSON omits the keys.
         */
        private String indexFile = "index.html";

        private boolean serveIndexWhenUnmatched = false;

        public void setPath(String path) {
            // Rejecting null, blank and "/" keeps an app off the root URL, both for a JSON value
            // and for the setupConfig default.
            if (path == null || path.isBlank() || path.equals("/")) {
                throw new PluginRuntimeException("Static web app plugins cannot be on root URL");
            }

            // The path is stored without a leading slash and with a trailing one, so "/docs"
            // becomes "docs/".
            String cleanedPath = StringUtils.stripLeadingSlash(path);
            cleanedPath = cleanedPath.endsWith("/") ? cleanedPath : cleanedPath + "/";

            this.path = cleanedPath;
        }
    }


}
