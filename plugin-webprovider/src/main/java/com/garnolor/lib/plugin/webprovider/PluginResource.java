/*
 * Spring file-system resource wrapping a bundle file path already checked by AbstractBundlePlugin.
 */
package com.garnolor.lib.plugin.webprovider;

import java.nio.file.Path;

import org.springframework.core.io.FileSystemResource;

public class PluginResource extends FileSystemResource {

    public PluginResource(Path filePath) {
        super(filePath);
    }
}
