/*
 * Serves the single web app plugin allowed at a time, tracking it through PF4J start and stop
 * events in a volatile field that request threads read. Every path goes through the shared
 * index-or-resource logic, with index.html as the index. The public serveIndex returns 404 when no
 * plugin is loaded, while provideResponse returns NO_PROVIDED_RESPONSE. Index configuration
 * combines the environment contributor, a list of all loaded plugin bundles with their file URLs,
 * and the injected contributors. Index responses carry headers from the content security policy
 * configuration, built from the rendered index's init script hash.
 */
package com.garnolor.lib.plugin.webprovider.web.response;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.lib.plugin.webprovider.BundlePluginContainer;
import com.garnolor.lib.plugin.webprovider.WebAppPlugin;
import com.garnolor.lib.plugin.webprovider.config.ConfigurationContributor;
import com.garnolor.lib.plugin.webprovider.config.ConfigurationContributorRegistrar;
import com.garnolor.lib.plugin.webprovider.dto.PluginBundleDto;
import com.garnolor.lib.plugin.webprovider.dto.PluginBundlesDtoConfigurationContributor;
import com.garnolor.lib.plugin.webprovider.web.response.headers.ContentSecurityPolicyConfiguration;
import com.garnolor.lib.plugin.webprovider.web.template.TemplateRenderer;

import java.util.List;
import java.util.stream.Collectors;

import org.pf4j.Plugin;
import org.pf4j.PluginState;
import org.pf4j.PluginStateEvent;
import org.pf4j.PluginStateListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class WebAppResponseProvider extends EnvironmentConfigurationAppResponseProvider<WebAppPlugin> implements PluginStateListener {
    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(WebAppResponseProvider.class);
    private final BundlePluginContainer bundlePluginContainer;
    private final List<ConfigurationContributor<?>> configurationContributors;
    @Autowired
    private ContentSecurityPolicyConfiguration cspConfig;
    /**
     * Volatile so a plugin set by the listener thread is visible to request threads.
     */
    private volatile WebAppPlugin webAppPlugin;

    public WebAppResponseProvider(Environment environment, BundlePluginContainer bundlePluginContainer, List<ConfigurationContributor<?>> configurationContributors) {
        super(environment);
        this.bundlePluginContainer = bundlePluginContainer;
        this.configurationContributors = configurationContributors;
    }

    @Override
    public void pluginStateChanged(PluginStateEvent event) {
        Plugin plugin = event.getPlugin().getPlugin();
        if (!(plugin instanceof WebAppPlugin)) {
            return;
        }

        if (event.getPluginState().equals(PluginState.STARTED)) {
            // A second STARTED web app plugin is rejected while one is registered, and the first
            // stays in place.
            if (webAppPlugin != null) {
                throw new IllegalStateException("Trying to register second WebApp plugin " + plugin.getWrapper().getPlugin() + "; only one is allowed");
            }
            log.eventId("registeringWebAppPlugin")
                    .param("pluginId", plugin.getWrapper().getPluginId())
                    .debug();
            webAppPlugin = (WebAppPlugin) plugin;
        } else if (event.getPluginState().equals(PluginState.STOPPED)) {
            log.eventId("deregisteringWebAppPlugin")
                    .param("pluginId", plugin.getWrapper().getPluginId())
                    .debug();
            // Clears the slot for whichever web app plugin stopped; only one can have been
            // registered.
            webAppPlugin = null;
        }
    }

    public ResponseEntity serveIndex() {
        // A local copy makes the null check and the call below see the same plugin even if it
        // stops concurrently.
        WebAppPlugin webAppPlugin = this.webAppPlugin;
        if (webAppPlugin == null) {
            log.messageId("provideResponse")
                    .param("message", "No web app plugin was loaded, could not resolve path")
                    .warn();
            // Here absence is a plain 404, unlike provideResponse, which returns the sentinel.
            return ResponseEntity.notFound().build();
        }

        return serveIndex(webAppPlugin);
    }

    @Override
    public ResponseEntity provideResponse(String path) {
        WebAppPlugin webAppPlugin = this.webAppPlugin;
        if (webAppPlugin == null) {
            log.messageId("provideResponse")
                    .param("message", "No web app plugin was loaded, could not resolve path")
                    .param("path", path)
                    .warn();
            return NO_PROVIDED_RESPONSE;
        }

        return doProvideResponse(webAppPlugin, path);
    }

    @Override
    protected HttpHeaders getIndexHeaders(TemplateRenderer.RenderedIndex index) {
        // CSP headers are built from the rendered index's init script hash, so they follow the
        // inline script rendered for this request.
        return cspConfig.getHeader(index.getInitScriptHash());
    }

    @Override
    protected void registerConfigContributors(WebAppPlugin plugin, ConfigurationContributorRegistrar registrar) {
        super.registerConfigContributors(plugin, registrar);
        registerPluginBundleDto(registrar);
        registrar.register(configurationContributors);
    }

    private void registerPluginBundleDto(ConfigurationContributorRegistrar registrar) {
        // Built on each index render from the container's current bundles: each map entry becomes
        // a DTO of its key and that bundle's file URLs.
        List<PluginBundleDto> plugins = bundlePluginContainer.getAllPluginBundles()
                .entrySet()
                .stream()
                .map(bundle -> new PluginBundleDto(bundle.getKey(), bundle.getValue().getBundleFileUrls()))
                .collect(Collectors.toList());
        registrar.register(new PluginBundlesDtoConfigurationContributor(plugins));
    }

    @Override
    String getIndexFile(WebAppPlugin plugin) {
        // The index name is fixed here, whereas a static app plugin names its own index file.
        return "index.html";
    }

}
