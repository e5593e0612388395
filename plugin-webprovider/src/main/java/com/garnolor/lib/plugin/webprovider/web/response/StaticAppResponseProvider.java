/*
 * Serves static web apps, each mounted under its own web app path, from plugins that PF4J reports
 * as started, and drops them when they stop. A request path is matched against the registered
 * paths. The bare path without its trailing slash gets a 308 redirect to the slash form; otherwise
 * the remainder after the mount path goes through the shared index-or-resource logic. When no
 * resource matches and the plugin opts in, the index is served instead. Index configuration
 * combines the environment contributor with the injected contributor list, and index responses
 * carry no extra headers.
 */
package com.garnolor.lib.plugin.webprovider.web.response;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.lib.plugin.webprovider.StaticAppPlugin;
import com.garnolor.lib.plugin.webprovider.config.ConfigurationContributor;
import com.garnolor.lib.plugin.webprovider.config.ConfigurationContributorRegistrar;
import com.garnolor.lib.plugin.webprovider.web.template.TemplateRenderer;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.pf4j.Plugin;
import org.pf4j.PluginState;
import org.pf4j.PluginStateEvent;
import org.pf4j.PluginStateListener;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class StaticAppResponseProvider extends EnvironmentConfigurationAppResponseProvider<StaticAppPlugin> implements PluginStateListener {
    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(StaticAppResponseProvider.class);
    /**
     * Backed by a ConcurrentHashMap so lifecycle events can add and remove plugins while request
     * handling streams over the set.
     */
    private final Set<StaticAppPlugin> staticAppPlugins = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final List<ConfigurationContributor<?>> configurationContributors;
    private final HttpServletRequest currentRequest;

    public StaticAppResponseProvider(Environment environment, List<ConfigurationContributor<?>> configurationContributors, HttpServletRequest currentRequest) {
        super(environment);
        this.configurationContributors = configurationContributors;
        this.currentRequest = currentRequest;
    }

    @Override
    public void pluginStateChanged(PluginStateEvent event) {
        Plugin plugin = event.getPlugin().getPlugin();
        if (!(plugin instanceof StaticAppPlugin)) {
            return;
        }
        StaticAppPlugin staticAppPlugin = (StaticAppPlugin) plugin;

        if (event.getPluginState().equals(PluginState.STARTED)) {
            log.eventId("registeringStaticAppPlugin")
                    .param("pluginId", staticAppPlugin.getPluginId())
                    .debug();
            // Validation runs before the add, so a conflicting plugin throws out of the listener
            // and is never registered.
            validateWebAppPath(staticAppPlugin);
            staticAppPlugins.add(staticAppPlugin);
        } else if (event.getPluginState().equals(PluginState.STOPPED)) {
            log.eventId("deregisteringStaticAppPlugin")
                    .param("pluginId", staticAppPlugin.getPluginId())
                    .debug();
            staticAppPlugins.remove(staticAppPlugin);
        }
    }

    private void validateWebAppPath(StaticAppPlugin newPlugin) {
        // Paths conflict when either is a prefix of the other: "app/" and "app/admin/" clash, as
        // do two equal paths. This keeps at most one registered path a prefix of any request path.
        staticAppPlugins.stream()
                .filter(plugin -> plugin.getWebAppPath().startsWith(newPlugin.getWebAppPath()) || newPlugin.getWebAppPath().startsWith(plugin.getWebAppPath()))
                .findFirst()
                .ifPresent(p -> {
                    throw new IllegalStateException(String.format("Registering the same web app path twice is not allowed. Plugin %s tried to register path which was already registered by %s", newPlugin.getPluginId(), p.getPluginId()));
                });
    }

    @Override
    public ResponseEntity provideResponse(String path) {
        // Because registered paths never prefix one another, findFirst's unordered pick over the
        // set never has to choose between two prefix matches.
        Optional<StaticAppPlugin> plugin = staticAppPlugins.stream()
                .filter(p -> path.startsWith(p.getWebAppPath()) || p.matchesPathWithoutTrailingSlash(path))
                .findFirst();
        if (plugin.isPresent()) {
            StaticAppPlugin staticAppPlugin = plugin.get();
            return provideResponse(staticAppPlugin, path);
        } else {
            return NO_PROVIDED_RESPONSE;
        }
    }

    private ResponseEntity provideResponse(StaticAppPlugin plugin, String path) {
        log.eventId("providingResponse")
                .param("pluginId", plugin.getPluginId())
                .param("path", path)
                .debug();
        // The redirect is decided before the mount path is cut off, since a path matched only by
        // this check need not start with the web app path.
        if (plugin.matchesPathWithoutTrailingSlash(path)) {
            return redirectToTrailingSlash();
        }

        // For example, web app path "app/" and request "app/main.js" give "main.js"; the request
        // "app/" gives "", which the base class treats as the index.
        String resourcePath = path.substring(plugin.getWebAppPath().length());
        ResponseEntity response = doProvideResponse(plugin, resourcePath);

        // This is an identity comparison with the shared sentinel. For example, "app/settings"
        // with no such file serves the index when the plugin opts in; otherwise the no-response
        // passes through.
        if (response == NO_PROVIDED_RESPONSE && plugin.shouldServeIndexWhenUnmatched()) {
            log.messageId("provideResponseIndexFallback")
                    .param("pluginId", plugin.getPluginId())
                    .param("notFoundResource", resourcePath)
                    .param("serveInstead", plugin.getIndexFile())
                    .debug();
            response = serveIndex(plugin);
        }

        return response;
    }

    @Override
    protected HttpHeaders getIndexHeaders(TemplateRenderer.RenderedIndex index) {
        return new HttpHeaders();
    }

    private ResponseEntity redirectToTrailingSlash() {
        // Location is the URL of the request being handled plus "/", so ".../app" becomes
        // ".../app/".
        return ResponseEntity
                .status(HttpStatus.PERMANENT_REDIRECT)
                .header("Location", currentRequest.getRequestURL() + "/")
                .build();
    }

    @Override
    protected void registerConfigContributors(StaticAppPlugin plugin, ConfigurationContributorRegistrar registrar) {
        super.registerConfigContributors(plugin, registrar);
        // Injected contributors are registered after the environment contributor that super adds.
        registrar.register(configurationContributors);
    }

    @Override
    String getIndexFile(StaticAppPlugin plugin) {
        return plugin.getIndexFile();
    }
}
