// Stand-in for the maker's com.garnolor.one.plugin.SpringPluginManager: a pf4j DefaultPluginManager over one root.
package com.garnolor.one.plugin;

import java.nio.file.Path;

import org.pf4j.DefaultPluginManager;
import org.springframework.context.ApplicationEventPublisher;

public class SpringPluginManager extends DefaultPluginManager {

    protected final ApplicationEventPublisher eventPublisher;

    public SpringPluginManager(Path pluginsRoot, ApplicationEventPublisher eventPublisher) {
        super(pluginsRoot);
        this.eventPublisher = eventPublisher;
    }

    public void start() {
        loadPlugins();
        startPlugins();
    }

    public void stop() {
        stopPlugins();
    }
}
