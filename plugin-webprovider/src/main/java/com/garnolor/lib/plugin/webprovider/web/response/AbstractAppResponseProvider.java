/*
 * Serves a plugin's web app. A request for the index, or for the inline script template when the
 * bundle has one, renders the index page; any other path is returned as a plugin resource with
 * one-hour caching. Rendering loads the index template, and when the bundle contains
 * inlineScript.js it renders both templates against a configuration map built anew on each call
 * from contributors the subclass registers. Subclasses supply the index file name, the index
 * response headers and the contributors, and they call doProvideResponse and serveIndex as entry
 * points.
 */
package com.garnolor.lib.plugin.webprovider.web.response;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.lib.plugin.webprovider.AbstractBundlePlugin;
import com.garnolor.lib.plugin.webprovider.BundlePluginException;
import com.garnolor.lib.plugin.webprovider.PluginResource;
import com.garnolor.lib.plugin.webprovider.config.ConfigComposer;
import com.garnolor.lib.plugin.webprovider.config.ConfigurationContributorRegistrar;
import com.garnolor.lib.plugin.webprovider.web.ResponseProvider;
import com.garnolor.lib.plugin.webprovider.web.template.TemplateRenderer;
import com.garnolor.lib.plugin.webprovider.web.template.TemplateUtils;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public abstract class AbstractAppResponseProvider<P extends AbstractBundlePlugin> implements ResponseProvider {
    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(AbstractAppResponseProvider.class);
    private static final String INLINE_SCRIPT_TEMPLATE_FILE = "inlineScript.js";

    /**
     * Since && binds tighter than ||, inlineScript.js counts as the index only when the bundle
     * contains it; a null or blank path, such as the bare app root, also yields the index.
     */
    private boolean shouldServeIndex(P plugin, String path) {
        return path == null
                || path.isBlank()
                || path.equals(getIndexFile(plugin))
                || path.equals(INLINE_SCRIPT_TEMPLATE_FILE) && plugin.bundleContainsResource(INLINE_SCRIPT_TEMPLATE_FILE);
    }

    public ResponseEntity doProvideResponse(P plugin, String path) {
        if (shouldServeIndex(plugin, path)) {
            return serveIndex(plugin);
        } else {
            try {
                return ResponseEntity
                        .ok()
                        .cacheControl(CacheControl.maxAge(1, TimeUnit.HOURS))
                        .body(plugin.getPluginResource(path));
            } catch (BundlePluginException resourceNotFound) {
                // A resource missing from the bundle yields the shared NO_PROVIDED_RESPONSE
                // sentinel rather than an error, so callers can test for it by identity and choose
                // a fallback.
                return NO_PROVIDED_RESPONSE;
            }
        }
    }

    public ResponseEntity<?> serveIndex(P plugin) {
        try {
            TemplateRenderer.RenderedIndex index = renderIndex(plugin);

            String html = index.getIndex();
            return buildResponse(html, index);
        } catch (Exception e) {
            // Any failure while loading or rendering the templates is rethrown unchecked with its
            // cause, so it never turns into a no-response.
            throw new RuntimeException("Unexpected error", e);
        }
    }

    /**
     * Content-Length is the byte length of the same html.getBytes() encoding used for the body, so
     * the two agree; subclass headers are added after the HTML content type.
     */
    private ResponseEntity<?> buildResponse(String html, TemplateRenderer.RenderedIndex index) {
        return ResponseEntity
                .ok()
                .contentLength(html.getBytes().length)
                .contentType(MediaType.TEXT_HTML)
                .headers(getIndexHeaders(index))
                .body(new InputStreamResource(new ByteArrayInputStream(html.getBytes())));
    }

    protected abstract HttpHeaders getIndexHeaders(TemplateRenderer.RenderedIndex index);

    private TemplateRenderer.RenderedIndex renderIndex(P plugin) {
        PluginResource indexResource = plugin.getPluginResource(getIndexFile(plugin));
        String indexTemplateContent = TemplateUtils.getTemplateContent(indexResource);
        // Without the inline script template the raw index template is returned unrendered, with
        // null as the second RenderedIndex value.
        if (!plugin.bundleContainsResource(INLINE_SCRIPT_TEMPLATE_FILE)) {
            return new TemplateRenderer.RenderedIndex(indexTemplateContent, null);
        }

        String inlineScriptTemplate = TemplateUtils.getTemplateContent(plugin.getPluginResource(INLINE_SCRIPT_TEMPLATE_FILE));
        TemplateRenderer<Map<String, Object>> renderer = new TemplateRenderer<>(indexTemplateContent, inlineScriptTemplate);
        return renderer.render(createConfiguration(plugin));
    }

    private Map<String, Object> createConfiguration(P plugin) {
        // A fresh composer per render means configuration reflects the current environment and
        // contributors on every index request.
        ConfigComposer composer = new ConfigComposer();
        registerConfigContributors(plugin, composer);
        return composer.composeConfig().getConfig();
    }

    abstract String getIndexFile(P plugin);

    protected abstract void registerConfigContributors(P plugin, ConfigurationContributorRegistrar registrar);
}
