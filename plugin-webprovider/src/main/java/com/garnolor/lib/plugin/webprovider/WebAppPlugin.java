/*
 * Bundle plugin that uses the base class's folder setup and resource lookups unchanged.
 */
package com.garnolor.lib.plugin.webprovider;

import org.pf4j.PluginWrapper;

public class WebAppPlugin extends AbstractBundlePlugin {

    public WebAppPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

}
