/*
 * Ties the plugin manager's lifecycle to the Spring application. Once the application has started,
 * it starts the plugins and then publishes PluginsStarted. When the bean is destroyed, it stops
 * them. Both calls run inside a logged action.
 */
package com.garnolor.lib.plugin.webprovider;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.one.plugin.SpringPluginManager;

import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;

@RequiredArgsConstructor
public class PluginStarter {

    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(PluginStarter.class);

    private final SpringPluginManager pluginManager;

    private final ApplicationEventPublisher publisher;

    @EventListener(ApplicationStartedEvent.class)
    public void init() {
        log.actionId("plugin-start")
            .run(pluginManager::start)
            .debug();
        // The event is published after the manager's start call returns, so its listeners run once
        // starting is done.
        publisher.publishEvent(new PluginsStarted(this));
    }

    @PreDestroy
    public void stopPlugins() {
        log.actionId("plugin-stop")
            .run(pluginManager::stop)
            .debug();
    }

}
