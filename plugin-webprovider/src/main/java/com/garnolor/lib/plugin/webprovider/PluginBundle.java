/*
 * Immutable value built by ResourceBundlePlugin that pairs the plugin with the URLs of its
 * existing bundle files.
 */
package com.garnolor.lib.plugin.webprovider;

import java.util.List;

import lombok.Value;

@Value
public class PluginBundle {

    ResourceBundlePlugin plugin;

    List<String> bundleFileUrls;

    public PluginBundle(final ResourceBundlePlugin plugin, final List<String> bundleFileUrls) {
        this.plugin = plugin;
        this.bundleFileUrls = bundleFileUrls;
    }
}
