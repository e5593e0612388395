package com.garnolor.lib.plugin.webprovider.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Defines the data structure of plugin bundle contribution for frontend.
 * <p>
 * Plugin bundle is a set of all built files involved in the frontend part of the plugin.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class PluginBundleDto {

    /**
     * ID of the plugin.
     */
    private String pluginId;

    /**
     * URL paths of given plugin.
     */
    private List<String> bundleUrls;
}
