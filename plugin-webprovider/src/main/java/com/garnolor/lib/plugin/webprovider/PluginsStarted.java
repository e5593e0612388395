/*
 * Spring event published by PluginStarter after the plugin manager has been started.
 */
package com.garnolor.lib.plugin.webprovider;

import org.springframework.context.ApplicationEvent;

public class PluginsStarted extends ApplicationEvent {

    public PluginsStarted(Object source) {
        super(source);
    }
}
