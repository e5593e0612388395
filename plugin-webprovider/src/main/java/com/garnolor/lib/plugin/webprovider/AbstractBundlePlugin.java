/*
 * Base for plugins that serve files from a "bundle" directory inside the plugin's own directory.
 * start() runs the parent start and then locates that directory and stores its real path in
 * pluginBundleFolder. Subclasses read this field in their own start, so they must call
 * super.start() first. Lookups resolve a relative path against the folder and require that the
 * file exists and stays under the folder. Any other result is an empty Optional, which the two
 * public lookups turn into false or an exception.
 */
package com.garnolor.lib.plugin.webprovider;

import com.garnolor.one.plugin.LibraryPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Optional;

import org.pf4j.PluginWrapper;

public abstract class AbstractBundlePlugin extends LibraryPlugin {

    private static final String PLUGIN_BUNDLE_FOLDER = "bundle";

    protected Path pluginBundleFolder;

    AbstractBundlePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Override
    public void start() {
        super.start();
        this.pluginBundleFolder = initBundleFolder(getWrapper());
    }

    private static Path initBundleFolder(PluginWrapper wrapper) {
        String pluginId = wrapper.getPluginId();
        try {
            Path bundleFolder = wrapper.getPluginPath().resolve(PLUGIN_BUNDLE_FOLDER);
            if (!Files.exists(bundleFolder) || !Files.isDirectory(bundleFolder) ) {
                throw new BundlePluginException(String.format("Bundle folder for web app plugin %s not found or is not a folder or is not readable: %s", pluginId, bundleFolder));
            }
            // Storing the real path lets the prefix test in resolvePluginResourceFilePath compare
            // two paths in the same absolute form.
            return bundleFolder.toRealPath(LinkOption.NOFOLLOW_LINKS);
        } catch (Exception e) {
            throw new BundlePluginException("Could not access bundle for web app plugin: " + pluginId, e);
        }
    }

    public boolean bundleContainsResource(String resourcePath) {
        // A directory inside the bundle exists but is not a regular file, so it yields false.
        return resolvePluginResourceFilePath(resourcePath).map(path -> path.toFile().isFile()).orElse(false);
    }

    public PluginResource getPluginResource(String resourcePath) {
        return resolvePluginResourceFilePath(resourcePath)
            .map(PluginResource::new)
            .orElseThrow(() -> new BundlePluginException("Plugin resource file does not exist"));
    }

    private Optional<Path> resolvePluginResourceFilePath(String resourcePath) {
        try {
            // toRealPath throws IOException for a missing file, so an absent resource becomes an
            // empty Optional rather than an error.
            Path realResourceFilePath = pluginBundleFolder.resolve(resourcePath).toRealPath(LinkOption.NOFOLLOW_LINKS);

            // This prefix test drops any resolved path that lies outside the bundle folder.
            if (realResourceFilePath.startsWith(pluginBundleFolder)) {
                return Optional.of(realResourceFilePath);
            } else {
                log.error("Security risk: plugin resource file path {} isn't prefixed with plugin's {} bundle folder {}",
                    realResourceFilePath, getPluginId(), pluginBundleFolder);
                return Optional.empty();
            }

        } catch (IOException e) {
            return Optional.empty();
        }
    }

    public String getPluginId() {
        return this.wrapper.getPluginId();
    }

}
