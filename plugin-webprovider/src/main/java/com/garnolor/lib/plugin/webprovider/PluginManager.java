package com.garnolor.lib.plugin.webprovider;

import com.garnolor.one.plugin.RecursivePluginRepository;
import com.garnolor.one.plugin.SpringPluginManager;

import java.nio.file.Paths;

import org.pf4j.CompoundPluginRepository;
import org.pf4j.DevelopmentPluginRepository;
import org.pf4j.PluginRepository;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Plugin manager rooted at the configured plugin directory.
 */
public class PluginManager extends SpringPluginManager {

    public PluginManager(String pluginDir, ApplicationEventPublisher eventPublisher) {
        super(Paths.get(pluginDir), eventPublisher);
    }

    /**
     * Combines a development plugin repository (used only in development mode) with a recursive plugin repository.
     *
     * @return Compound plugin repository
     */
    @Override
    protected PluginRepository createPluginRepository() {
        // The development repository is consulted only while isDevelopment() is true. Both
        // repositories scan the same plugins root.
        return new CompoundPluginRepository()
            .add(new DevelopmentPluginRepository(getPluginsRoot()), this::isDevelopment)
            .add(new RecursivePluginRepository(getPluginsRoot()));
    }

}
